package net.lorvira.SecuwaySSLU.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * 알림 기능을 가진 Helper 클래스입니다.
 */
public final class NotificationHelper {
	/**
	 * NotificationManager 반환
	 * 
	 * @param context
	 */
	private static NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * 알림 취소
	 * 
	 * @param id
	 * @param context
	 */
	public static void cancelNotification(int id, Context context) {
		getNotificationManager(context).cancel(id);
	}

	/**
	 * 알림 표시
	 * 
	 * @param id
	 * @param context
	 * @param nm
	 * @param file
	 * @param content
	 */
	public static void showNotification(int id, Context context, NotificationManager nm, File file, String content) {
		Notification n = new Notification(R.drawable.icon, " " + content, System.currentTimeMillis());
		n.flags |= Notification.FLAG_NO_CLEAR;
		n.flags |= Notification.FLAG_ONGOING_EVENT;

		Intent i = new Intent(context, SecuwaySSLService.class);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nm.notify(id, n);
	}
}
