/*
 * Holds a list of proxy server threads and shuts them down together. stopAll briefly posts and
 * then cancels notification id 1, and sends message 71 to the handler. Then, for each server
 * thread still alive, it sets its stop flag and closes its listening socket. The context,
 * notificationManager and proxyServers fields must be set before stopAll is called.
 */
package net.lorvira.SecuwaySSLU.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * 프록시 서버들을 관리하는 스레드
 * 
 */
public class ProxyController extends Thread {
	NotificationManager notificationManager;

	Context context;
	ArrayList<ProxyServer> proxyServers;

	Handler handler;

	/**
	 * 중단
	 */
	public void stopAll() {
		NotificationHelper.showNotification(1, context, notificationManager, null, "종료 중");

		NotificationHelper.cancelNotification(1, context);
		sendMessage(71);

		for (int i = 0; i < proxyServers.size(); i++) {
			if (proxyServers.get(i).isAlive()) {

				proxyServers.get(i).stopRequested = true;
				// Closing the listening socket makes a blocked accept throw, so the server loop
				// sees the stop flag and exits.
				closeConnection(i);

			}
		}
	}

	/**
	 * 커넥션 종료
	 * 
	 * @param number
	 */
	public void closeConnection(int number) {
		try {
			if (proxyServers.get(number).serverSocket != null) {
				proxyServers.get(number).serverSocket.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 핸들러로 메시지 전송
	 * 
	 * @param target
	 */
	protected void sendMessage(int target) {
		if (handler != null) {
			Message message = Message.obtain(handler, target);
			handler.sendMessage(message);
		}
	}
}
