/*
 * Sends one form POST to a fixed path, carrying an AES-encrypted user id and an optional encrypted
 * password, and returns the message found in the server's alert call. The constructor parses
 * scheme, host and port from the URL and encrypts the credentials. send builds the request and
 * opens a plain or TLS socket depending on the scheme. It then reads until the server closes the
 * connection into responseBuffer and cuts out the quoted text. Connection failures and missing
 * markers return fixed Korean messages instead of throwing.
 */
package net.lorvira.SecuwaySSLU.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.lorvira.SecuwaySSLU.crypto.AesStringEncoder;

/**
 * SMS 발송 요청 클라이언트.
 */
public class SmsClient {

	private String host = "";
	private String port = "";
	private String userIdEncrypted = "";
	private String passwordEncrypted = "";
	private boolean useSsl;

	private SSLSocketFactory sslFactory;
	private SSLSocket sslSocket;
	private Socket plainSocket;

	private BufferedWriter writer;
	private BufferedReader reader;

	private StringBuffer requestBuffer;
	private StringBuffer responseBuffer;

	private char[] readBuffer;
	private char[] requestChars;

	/**
	 * 생성자
	 * 
	 * @param url
	 * @param userId
	 * @param password
	 */
	public SmsClient(String url, String userId, String password) {
		// The user id is always encrypted; an empty password stays empty, which later drops the
		// password field from the body.
		AesStringEncoder encoder = new AesStringEncoder();
		userIdEncrypted = encoder.encrypt(userId);
		if (password.equals("")) {
			passwordEncrypted = "";
		} else {
			passwordEncrypted = encoder.encrypt(password);
		}

		// 서버의 기본 포트(80/443) 지정
		String[] hostAndPort = url.split("://");
		String scheme = hostAndPort[0];
		hostAndPort = hostAndPort[1].split(":");
		// Any scheme other than exactly "https" is treated as plain HTTP with default port 80.
		if (scheme.equals("https")) {
			useSsl = true;
			port = "443";
		} else {
			useSsl = false;
			port = "80";
		}

		// 서버의 포트 지정
		if (hostAndPort.length == 1) {
			host = hostAndPort[0];
		} else {
			host = hostAndPort[0];
			port = hostAndPort[1];
		}
	}

	/**
	 * 요청 메시지를 생성합니다.
	 */
	private char[] buildRequest() {
		requestBuffer = new StringBuffer();
		requestBuffer.append("POST /client/SmsSend.jsp HTTP/1.0\n");
		requestBuffer.append("Content-Type:application/x-www-form-urlencoded;charset=utf8\n");
		requestBuffer.append("Accept-Encoding: binary\n");
		requestBuffer.append("HOST: " + host + ":" + port + "\n");

		// Content-Length counts characters: 11 is the length of "userid_rsa=" and 12 of
		// "&userpw_rsa="; for example a 24-character encrypted id with no password gives 35.
		int contentLength = 11;
		if (passwordEncrypted.equals("")) {
			contentLength += userIdEncrypted.length();
		} else {
			contentLength += 12;
			contentLength += userIdEncrypted.length();
			contentLength += passwordEncrypted.length();
		}

		requestBuffer.append("Content-Length: " + contentLength + "\n");
		// The empty line ends the headers; everything after it is the form body counted above.
		requestBuffer.append("Cache-Contorl: no-cache\n\n");

		if (passwordEncrypted.equals("")) {
			requestBuffer.append("userid_rsa=" + userIdEncrypted);
		} else {
			requestBuffer.append("userid_rsa=" + userIdEncrypted + "&userpw_rsa=" + passwordEncrypted);
		}

		// The request is kept in requestChars as well as returned.
		requestChars = requestBuffer.toString().toCharArray();

		return requestChars;
	}

	/**
	 * 요청을 보내고 응답 중 alert 안의 문자열을 반환합니다.
	 */
	public String send() {

		if (!useSsl) { // HTTP
			try {
				InetAddress addr = InetAddress.getByName(host);
				InetSocketAddress sockaddr = new InetSocketAddress(addr, Integer.parseInt(port));

				plainSocket = new Socket();
				// Connection attempts give up after 30000 ms, which surfaces as an exception and
				// the failure message.
				plainSocket.connect(sockaddr, 30000);

				// These local writer and reader variables hide the fields of the same names, which
				// only the TLS path fills.
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(plainSocket.getOutputStream()));
				writer.write(buildRequest());
				writer.flush();
				BufferedReader reader = new BufferedReader(new InputStreamReader(plainSocket.getInputStream(), "utf8"));

				readBuffer = new char[1024];
				responseBuffer = new StringBuffer();

				// Reading stops only at end of stream, which relies on the server closing the
				// connection after an HTTP/1.0 reply.
				while (true) {
					int cnt = 0;

					if ((cnt = reader.read(readBuffer)) == -1)
						break;
					responseBuffer.append(readBuffer, 0, cnt);
				}
				/* close all streams */
				StreamUtil.close(writer);
				StreamUtil.close(reader);
			} catch (IOException e) {
				e.printStackTrace();
				return "서버 연결에 실패했습니다.";
			} catch (Exception e) {
				e.printStackTrace();
				return "서버 연결에 실패했습니다.";
			} finally {
				// The socket is closed on success and failure alike; the response is already in
				// responseBuffer.
				StreamUtil.close(plainSocket);
			}
		} else { // HTTPS
			try {
				// SSL 클라이언트 소켓 생성
				sslFactory = (SSLSocketFactory) DefaultTrustSocketFactory.createFactory();
				sslSocket = (SSLSocket) sslFactory.createSocket(host, Integer.parseInt(port));
				sslSocket.setTcpNoDelay(true);
				// A read that blocks longer than 30 seconds throws, and the catch below returns
				// the SSL failure message.
				sslSocket.setSoTimeout(30000); // 타임아웃 30초 지정

				// 출력 스트림
				writeRequest(sslSocket, buildRequest());

				// 입력 스트림
				readResponse(sslSocket);
			} catch (Exception e) {
				e.printStackTrace();

				return "서버 연결에 실패했습니다.(SSL통신)";
			} finally {
				StreamUtil.close(sslSocket);
			}
		}

		// 수신된 응답값 문자열 reader(alert 안의 문자열)
		int start_index = responseBuffer.indexOf("alert(\"");

		// Extraction example: for 'x alert("sent"); y', deleting through the 7 characters of
		// 'alert("' leaves 'sent"); y', then cutting at index 4 returns "sent".
		if (start_index < 0) {
			return "통신이 원활하지 않습니다.";
		} else {
			responseBuffer = responseBuffer.delete(0, start_index + 7);
		}

		int end_index = responseBuffer.indexOf("\");");

		if (end_index < 0) {
			return "통신이 원활하지 않습니다.";
		} else {
			responseBuffer = responseBuffer.delete(end_index, responseBuffer.length());
		}

		return responseBuffer.toString();
	}

	/**
	 * SSL 입력 스트림 reader.
	 * 
	 * @param sslSocket
	 * @throws IOException
	 */
	public void readResponse(SSLSocket sslSocket) throws IOException {
		// Fills the responseBuffer field that send parses afterwards, so send must call this
		// before extracting the message.
		readBuffer = new char[1024];

		reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream(), "utf8"));

		responseBuffer = new StringBuffer();

		while (true) {
			int cnt = 0;

			if ((cnt = reader.read(readBuffer)) == -1)
				return;
			responseBuffer.append(readBuffer, 0, cnt);
		}
	}

	/**
	 * SSL 출력 스트림 writer.
	 * 
	 * @param sslSocket
	 * @param chars
	 * @throws IOException
	 */
	public void writeRequest(SSLSocket sslSocket, char[] chars) throws IOException {
		// OutputStreamWriter without a charset encodes with the platform default, unlike the
		// reader, which decodes UTF-8.
		writer = new BufferedWriter(new OutputStreamWriter(sslSocket.getOutputStream()));
		writer.write(chars);
		writer.flush();
	}
}
