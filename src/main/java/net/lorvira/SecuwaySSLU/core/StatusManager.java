/*
 * Keeps the last state and message and passes each update to every registered listener on the
 * caller's thread while holding the class lock. The listener list is copy-on-write, so a listener
 * added or removed during a broadcast does not disturb the loop in progress.
 */
package net.lorvira.SecuwaySSLU.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * VPN 상태를 보관하고 등록된 리스너에 알립니다.
 */
public class StatusManager {

	public interface StatusListener {
		void onStatusChanged(String state, String message, int resId, ConnectionLevel level);

		void onMessage(String message);
	}

	private static final List<StatusListener> listeners = new CopyOnWriteArrayList<StatusListener>();

	private static String lastState = "NOPROCESS";

	private static String lastMessage = "";

	public static void addListener(StatusListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(StatusListener listener) {
		listeners.remove(listener);
	}

	public static synchronized void updateState(String state, String message, ConnectionLevel level) {
		lastState = state;
		lastMessage = message;
		for (StatusListener listener : listeners) {
			// resId is always 0 here.
			listener.onStatusChanged(state, message, 0, level);
		}
	}

	public static synchronized String getStatusString(Context context) {
		// An empty message shows the state alone, e.g. "NOPROCESS"; otherwise the result looks
		// like "CONNECTED: host".
		return lastMessage.equals("") ? lastState : lastState + ": " + lastMessage;
	}
}
