package net.lorvira.SecuwaySSLU.service;

import java.io.Closeable;
import java.io.IOException;

/**
 * null을 허용하는 스트림/소켓 종료 유틸리티. 종료 중 IOException은 기록만 하고 던지지 않습니다.
 */
public final class StreamUtil {

	public static void close(Closeable closeable) {
		closeQuietly(closeable);
	}

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
