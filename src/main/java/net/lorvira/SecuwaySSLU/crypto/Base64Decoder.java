/*
 * Decodes Base64 with Android's DEFAULT flags; malformed input throws IllegalArgumentException.
 */
package net.lorvira.SecuwaySSLU.crypto;

import android.util.Base64;

/**
 * Base64 디코더 (줄바꿈은 건너뜁니다).
 */
public class Base64Decoder {

	public byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
