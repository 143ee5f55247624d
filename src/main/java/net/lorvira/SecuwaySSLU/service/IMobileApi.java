/*
 * Defines a Binder remote interface whose calls take server addresses, user names, certificate
 * paths and passwords and return a string, except clearSession (no result) and getStatusCode (an
 * int). The nested Stub is the receiving side. Its onTransact checks the interface descriptor and
 * reads the arguments from the Parcel in declaration order. It then calls the matching abstract
 * method and writes a no-exception header followed by the result. An implementation subclasses
 * Stub and fills in the methods.
 */
package net.lorvira.SecuwaySSLU.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 원격 호출 인터페이스.
 */
public interface IMobileApi extends IInterface {
	/**
	 * 인증 요청.
	 * 
	 * @param server
	 * @param username
	 * @param otp
	 */
	public String requestAuth(String server, String username, String otp) throws RemoteException;

	/**
	 * 인증 요청(코드 포함).
	 * 
	 * @param server
	 * @param username
	 * @param certPath
	 * @param keyPassword
	 * @param mode
	 */
	public String requestAuthWithCode(String server, String username,
			String certPath, String keyPassword, int mode) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param server
	 * @param caPath
	 * @param certPath
	 * @param ocspUrl
	 * @param username
	 */
	public String requestSignedData(String server, String caPath,
			String certPath, String ocspUrl, String username) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param server
	 * @param caPath
	 * @param certPath
	 * @param ocspUrl
	 * @param username
	 * @param password
	 */
	public String requestSignedDataWithKey(String server, String caPath,
			String certPath, String ocspUrl, String username, String password) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param server
	 * @param username
	 * @param password
	 * @param certPath
	 * @param keyPassword
	 * @param mode
	 */
	public String requestSignedDataWithMode(String server, String username,
			String password, String certPath, String keyPassword, int mode) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param server
	 * @param username
	 * @param password
	 * @param smsCode
	 * @param smsMode
	 */
	public String requestSignedDataFlag(String server, String username,
			String password, String smsCode, boolean smsMode) throws RemoteException;

	/**
	 * 세션 종료.
	 */
	public void clearSession() throws RemoteException;

	/**
	 * 상태 코드 조회.
	 */
	public int getStatusCode() throws RemoteException;
	
	/**
	 * 등록 요청.
	 * 
	 * @param server
	 * @param phoneNumber
	 * @param certId
	 */
	public String requestRegistration(String server, String phoneNumber, String certId) throws RemoteException;

	/**
	 * 원격 호출 구현 클래스.
	 */
	public static abstract class Stub extends Binder implements IMobileApi {

		/**
		 * Interface token: enforceInterface rejects any parcel whose header does not carry exactly
		 * this string, and INTERFACE_TRANSACTION replies with it, so the calling side must use the
		 * same text.
		 */
		private static final String DESCRIPTOR = "net.lorvira.SecuwaySSLU.service.IMobileApi";
		/**
		 * Codes are offsets 0 to 8 from FIRST_CALL_TRANSACTION, each used once though declared out
		 * of order (for example requestSignedDataFlag is +8); both sides must agree on each
		 * number, so renumbering one breaks existing callers.
		 */
		static final int TRANSACTION_RequestAuth = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_RequestSignedData = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_RequestSignedDataWithKey = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_RequestSignedDataWithMode = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_ClearSession = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_GetStatusCode = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_RequestSignedDataFlag = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_RequestRegistration = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_RequestAuthWithCode = (IBinder.FIRST_CALL_TRANSACTION + 3);
		

		/**
		 * 생성자.
		 */
		public Stub() {
			// Registering this object under DESCRIPTOR lets a same-process queryLocalInterface
			// with that descriptor return it directly instead of going through a parcel.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * this를 IBinder 형태로 반환합니다.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * 원격 호출 동작 구현.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			String result;

			// Parcels carry no field names, so every case must read values in exactly the order
			// and types the caller wrote them; a swapped read silently shifts every later
			// argument.
			switch (code) {
			// The framework's interface-name query is answered before any descriptor check, since
			// it is how a caller learns the descriptor.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_RequestAuth:
				data.enforceInterface(DESCRIPTOR);
				result = this.requestAuth(data.readString(),
						data.readString(), data.readString());
				// The no-exception header must precede the payload because the reading side
				// consumes the exception status first.
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_RequestSignedData:
				data.enforceInterface(DESCRIPTOR);
				result = this.requestSignedData(data.readString(),
						data.readString(), data.readString(), data.readString(),
						data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_RequestSignedDataWithKey:
				data.enforceInterface(DESCRIPTOR);
				result = this.requestSignedDataWithKey(data.readString(),
						data.readString(), data.readString(), data.readString(),
						data.readString(), data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_RequestSignedDataWithMode:
				data.enforceInterface(DESCRIPTOR);
				// The last argument, mode, travels as an int, after five strings.
				result = this.requestSignedDataWithMode(data.readString(),
						data.readString(), data.readString(), data.readString(),
						data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_RequestSignedDataFlag:
				data.enforceInterface(DESCRIPTOR);
				// The boolean smsMode is sent as an int; any nonzero value becomes true, so 1
				// gives true and 0 gives false.
				result = this.requestSignedDataFlag(data.readString(),
						data.readString(), data.readString(), data.readString(),
						0 != data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_ClearSession:
				data.enforceInterface(DESCRIPTOR);
				// With no return value, the reply holds only the no-exception header.
				this.clearSession();
				reply.writeNoException();
				return true;
			case TRANSACTION_GetStatusCode:
				data.enforceInterface(DESCRIPTOR);
				// Unlike the other calls, this result is written with writeInt, so the reader must
				// use readInt.
				int ret = getStatusCode();
				reply.writeNoException();
				reply.writeInt(ret);
				return true;
			case TRANSACTION_RequestRegistration:
				data.enforceInterface(DESCRIPTOR);
				result = this.requestRegistration(data.readString(),
						data.readString(), data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_RequestAuthWithCode:
				data.enforceInterface(DESCRIPTOR);
				result = this.requestAuthWithCode(data.readString(),
						data.readString(), data.readString(), data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			// Codes not matched above are passed to Binder's own handling rather than rejected
			// here.
			return super.onTransact(code, data, reply, flags);
		}
	}

}
