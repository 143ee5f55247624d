package net.lorvira.SecuwaySSLU.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 프록시 역할을 하는 서버입니다.
 */
public class ProxyServer extends Thread {

	public boolean stopRequested = false;
	ServerSocket serverSocket;

	Socket clientSocket;

	private String requestText;		// 원격 서버에 처음 보내는 내용

	public static String remoteHost;
	public static int remotePort;

	/**
	 * 생성자
	 * 
	 * @param serverSocket 클라이언트 접속을 받을 서버 소켓
	 * @param requestText 원격 서버에 처음 보내는 내용
	 */
	public ProxyServer(ServerSocket serverSocket, String requestText) {
		this.serverSocket = serverSocket;
		this.requestText = requestText;
	}

	/**
	 * Proxy 서버 시작.
	 */
	public void run() {
		// 중지 요청이 있을 때까지 접속을 받습니다.
		while (!stopRequested) {
			try {
				// Accept 대기.
				clientSocket = serverSocket.accept();
				// 클라이언트가 접속했을 경우 클라이언트 소켓과 연결된 스레드를 생성하여 시작
				Thread thread = new Thread(new TunnelHandler(clientSocket));
				thread.start();
			} catch (Exception e) {
				if (stopRequested) { // 중지 요청 상태라면 서버 소켓을 닫고 종료합니다.
					StreamUtil.close(serverSocket);
					return;
				}
			}
		}
	}

	/**
	 * 클라이언트 연결 처리 핸들러
	 */
	class TunnelHandler implements Runnable {
		Socket clientSocket;
		SSLSocketFactory sslFactory = null;
		SSLSocket sslSocket = null;

		/**
		 * 생성자
		 * 
		 * @param socket
		 */
		TunnelHandler(Socket socket) {
			clientSocket = socket;
		}

		/**
		 * 원격 서버와 연결 후 중계 스레드를 시작합니다.
		 */
		@Override
		public void run() {
			BufferedInputStream responseIn = null; // 원격 서버 응답값을 읽기 위한 입력 스트림
			BufferedOutputStream requestOut = null; // 원격 서버로 보내기 위한 요청 스트림
			try {
				// SSL 클라이언트 소켓 생성
				sslFactory = (SSLSocketFactory) DefaultTrustSocketFactory.createFactory();
				sslSocket = (SSLSocket) sslFactory.createSocket(remoteHost, remotePort);

				// 원격 서버로 요청 내용 전송
				requestOut = new BufferedOutputStream(sslSocket.getOutputStream(), 1024);
				requestOut.write(requestText.getBytes());
				requestOut.flush();

				// 원격 서버 응답값을 읽기 위한 입력 스트림
				responseIn = new BufferedInputStream(sslSocket.getInputStream(), 1024);

				// 응답 첫 바이트가 "0"이면 중계를 시작합니다.
				byte chars[] = new byte[1];
				responseIn.read(chars);
				String code = new String(chars);
				if (code.equals("0")) {

					// 클라이언트가 입력한 스트림을 서버로 보내주기 위한 데몬 스레드 생성.
					Thread clientToServerThread = new Thread(new ClientToServerRelay(requestOut, clientSocket));
					clientToServerThread.setDaemon(true);
					clientToServerThread.start();

					// 서버가 보내온 내용을 클라이언트로 전달하기 위한 데몬 스레드 생성.
					Thread serverToClientThread = new Thread(new ServerToClientRelay(responseIn, clientSocket));
					serverToClientThread.setDaemon(true);
					serverToClientThread.start();
				} else {
					// 중계하지 않으면 두 소켓을 닫습니다.
					StreamUtil.close(sslSocket);
					StreamUtil.close(clientSocket);
				}
			} catch (Exception e) {
				// close all
				StreamUtil.close(sslSocket);
				StreamUtil.close(clientSocket);
				if (stopRequested) {
					// 중지 요청 상태일 경우 서버 소켓을 닫습니다.
					StreamUtil.close(serverSocket);
				}
			}
		}
	}

	/**
	 * 클라이언트 > 서버 중계 스레드
	 */
	class ClientToServerRelay implements Runnable {

		BufferedOutputStream output;
		Socket socket;

		/**
		 * 생성자
		 * 
		 * @param output
		 * @param socket
		 */
		ClientToServerRelay(BufferedOutputStream output, Socket socket) {
			this.output = output;
			this.socket = socket;

		}

		@Override
		public void run() {
			BufferedInputStream input = null;
			// 클라이언트로 부터 실제 서버로 요청값을 전달하기 위한 처리를 합니다.
			try {
				byte[] b = new byte[1024];
				int read;
				input = new BufferedInputStream(socket.getInputStream());
				while (!(((read = input.read(b)) == -1) || (read <= 0))) {
					output.write(b, 0, read);
					output.flush();
				}

				// 스트림이 끝나면 잠시 대기 후 닫습니다.
				try {
					Thread.sleep(3000);
				} catch (Exception ex) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// close all
				StreamUtil.close(output);
				StreamUtil.close(input);
			}
		}
	}

	/**
	 * 서버 > 클라이언트 스레드
	 */
	class ServerToClientRelay implements Runnable {

		BufferedInputStream input; // 서버로 부터 응답값을 클라이언트로 보내기 위한 입력 스트림
		Socket socket;

		/**
		 * 생성자
		 * 
		 * @param input
		 * @param socket
		 */
		ServerToClientRelay(BufferedInputStream input, Socket socket) {
			this.input = input;
			this.socket = socket;
		}

		@Override
		public void run() {
			BufferedOutputStream output = null; // 서버의 응답값을 클라이언트로 전달하기 위한 출력 스트림

			try {
				byte[] b = new byte[1024];
				int read;

				output = new BufferedOutputStream(socket.getOutputStream(), 1024);

				while (!(((read = input.read(b)) == -1) || (read <= 0))) {
					output.write(b, 0, read);
					output.flush();
				}

				// 스트림이 끝나면 잠시 대기 후 닫습니다.
				try {
					Thread.sleep(3000);
				} catch (Exception ex) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// close all
				StreamUtil.close(output);
				StreamUtil.close(input);

			}
		}
	}
}
