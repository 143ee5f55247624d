/*
 * Encodes bytes as standard padded Base64 on a single line.
 */
package net.lorvira.SecuwaySSLU.crypto;

import android.util.Base64;

/**
 * Base64 인코더 (줄바꿈 없음).
 */
public class Base64Encoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
