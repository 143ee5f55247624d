/*
 * Hands socket creation to the platform's TLS factory, built from an SSLContext initialised with
 * the default key and trust managers. The three overloads that receive a host name pass their
 * socket through verifyHost. verifyHost handshakes at once and checks the certificate against that
 * name with the default HTTPS hostname verifier. The InetAddress overloads and the unconnected
 * createSocket() return the delegate's socket without that step.
 */
package net.lorvira.SecuwaySSLU.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 플랫폼 기본 인증서 검증을 사용하는 SSLSocketFactory
 */
public class DefaultTrustSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory delegate;

	/**
	 * 생성자
	 */
	public DefaultTrustSocketFactory() {
		try {
			// 플랫폼 기본 인증서 검증을 사용하는 SSLSocketFactory를 생성합니다.
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(null, null, new SecureRandom());
			this.delegate = sslcontext.getSocketFactory();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * SocketFactory 반환
	 */
	public static SocketFactory createFactory() {
		// Each call builds a new factory with its own SSLContext.
		return (new DefaultTrustSocketFactory());
	}

	@Override
	public Socket createSocket() throws IOException {
		return (SSLSocket) this.delegate.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return verifyHost(this.delegate.createSocket(host, port), host);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException {
		return verifyHost(this.delegate.createSocket(host, port, localHost,
				localPort), host);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return (SSLSocket) this.delegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {
		return (SSLSocket) this.delegate.createSocket(address, port,
				localAddress, localPort);
	}

	@Override
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {
		// TLS is layered over the existing socket s; with autoClose set, the close on a failed
		// check also closes s.
		return verifyHost(this.delegate.createSocket(s, host, port, autoClose), host);
	}

	/**
	 * Starting the handshake here makes its errors surface from createSocket.
	 * SSLPeerUnverifiedException is also an IOException, so a name mismatch closes the socket too
	 * before the exception is rethrown.
	 */
	private static Socket verifyHost(Socket socket, String host) throws IOException {
		SSLSocket sslSocket = (SSLSocket) socket;
		try {
			sslSocket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
				throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
			}
		} catch (IOException e) {
			sslSocket.close();
			throw e;
		}
		return sslSocket;
	}

	String[] cipherSuites = null;

	@Override
	public String[] getDefaultCipherSuites() {
		return cipherSuites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return cipherSuites;
	}
}
