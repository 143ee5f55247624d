package net.lorvira.SecuwaySSLU.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

/**
 * 사용자 아이디, 패스워드, SMS 코드를 AES-128/CBC로 암호화합니다. 키와 IV는 게이트웨이와 공유하는 상수입니다.
 */
public class AesStringEncoder {

	private static final byte[] KEY = Hex.decode("81ab1d27235734e9eac01e034d3a7680");

	private static final byte[] IV = Hex.decode("c9af633623db511645e2ff7089261c4f");

	/**
	 * UTF-8 문자열을 암호화하여 대문자 16진수 문자열로 반환합니다.
	 */
	public String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
			return Hex.toHexString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8))).toUpperCase();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
