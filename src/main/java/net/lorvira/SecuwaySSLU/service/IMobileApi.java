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
	 * @param userId
	 * @param userPw
	 * @param url
	 */
	public String requestAuth(String userId, String userPw, String url) throws RemoteException;

	/**
	 * 인증 요청(코드 포함).
	 * 
	 * @param userId
	 * @param userPw
	 * @param url
	 * @param userCode
	 * @param mode
	 */
	public String requestAuthWithCode(String userId, String userPw,
			String url, String userCode, int mode) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param userId
	 * @param userPw
	 * @param access_token
	 * @param url
	 * @param plain
	 */
	public String requestSignedData(String userId, String userPw,
			String access_token, String url, String plain) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param userId
	 * @param userPw
	 * @param access_token
	 * @param url
	 * @param plain
	 * @param symmetricKey
	 */
	public String requestSignedDataWithKey(String userId, String userPw,
			String access_token, String url, String plain, String symmetricKey) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param userId
	 * @param userPw
	 * @param access_token
	 * @param url
	 * @param plain
	 * @param encMethod
	 */
	public String requestSignedDataWithMode(String userId, String userPw,
			String access_token, String url, String plain, int encMethod) throws RemoteException;

	/**
	 * 서명값 생성.
	 * 
	 * @param userId
	 * @param userPw
	 * @param url
	 * @param plain
	 * @param isCacheCertificate
	 */
	public String requestSignedDataFlag(String userId, String userPw,
			String url, String plain, boolean isCacheCertificate) throws RemoteException;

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
	 * @param userId
	 * @param userPw
	 * @param url
	 */
	public String requestRegistration(String userId, String userPw, String url) throws RemoteException;

	/**
	 * 원격 호출 구현 클래스.
	 */
	public static abstract class Stub extends Binder implements IMobileApi {

		private static final String DESCRIPTOR = "net.lorvira.SecuwaySSLU.service.IMobileApi";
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
			@SuppressWarnings("unused")
			String result;

			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_RequestAuth:
				data.enforceInterface(DESCRIPTOR);
				result = this.requestAuth(data.readString(),
						data.readString(), data.readString());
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
				result = this.requestSignedDataWithMode(data.readString(),
						data.readString(), data.readString(), data.readString(),
						data.readString(), data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_RequestSignedDataFlag:
				data.enforceInterface(DESCRIPTOR);
				result = this.requestSignedDataFlag(data.readString(),
						data.readString(), data.readString(), data.readString(),
						0 != data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			case TRANSACTION_ClearSession:
				data.enforceInterface(DESCRIPTOR);
				this.clearSession();
				reply.writeNoException();
				return true;
			case TRANSACTION_GetStatusCode:
				data.enforceInterface(DESCRIPTOR);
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
			return super.onTransact(code, data, reply, flags);
		}
	}

}
