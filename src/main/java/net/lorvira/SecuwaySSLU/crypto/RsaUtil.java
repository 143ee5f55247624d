/*
 * Wraps one fixed RSA public key, stored as Base64 X.509 SubjectPublicKeyInfo, in PKCS#1 v1.5
 * ciphers. encrypt turns a UTF-8 string into a single RSA block. decrypt splits hex text into
 * 256-byte blocks, opens each with the same public key and joins the results as EUC-KR text. Both
 * wrap every failure in IllegalStateException.
 */
package net.lorvira.SecuwaySSLU.crypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.util.encoders.Hex;

/**
 * 게이트웨이의 RSA 공개키(2048비트)로 값을 암호화하고, 게이트웨이가 개인키로 암호화한 응답 데이터를 복호화합니다.
 */
public class RsaUtil {

	private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA8DC5Tq7K0SmzkzFRH6UEiw+lmxBUSMpZnrC/+Hzao0Fw2OXtXJlAeAaaWJqAANOdBDQOhRD1dtgu8UpqOmkX4m9eYhrAlmv4xncYOy2f76VQVYZhZoHUEn6GkjjhxxDvw/QlMNeqL88wMhRuhQxIGxXQW7RhmOmJ0qSfyF/Tl9XDUxpFdup1+3k3o4D9JnO029hfSwiZwrJecswdS3B4Na/PfflMJtaJ44JjRAc6VxW/pyyVwgxRX6g2KAFxui2qjuaqZemvsKcITTVJJtbY9n2rvxjtpWck3CwOS8eDQ+rY/q/xx66ClqNxR64OOM6G3Xr7y7vSZqNhd87WrP42swIDAQAB";

	/**
	 * One ciphertext block of a 2048-bit modulus is 256 bytes.
	 */
	private static final int BLOCK_SIZE = 256;

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		// The key is decoded and a fresh Cipher is built on each call, so calls share no cipher
		// state.
		byte[] der = new Base64Decoder().decode(PUBLIC_KEY);
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher;
	}

	/**
	 * 공개키로 암호화하여 대문자 16진수 문자열로 반환합니다.
	 */
	public static String encrypt(String plain) {
		try {
			// One PKCS#1 v1.5 block carries at most 245 bytes with a 2048-bit key (256 minus 11),
			// so longer UTF-8 input throws.
			return Hex.toHexString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8))).toUpperCase();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 256바이트 블록들을 공개키로 각각 복호화하여 이어 붙이고 EUC-KR 문자열로 반환합니다.
	 */
	public static String decrypt(String hex) {
		try {
			byte[] data = Hex.decode(hex);
			Cipher cipher = cipher(Cipher.DECRYPT_MODE);
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			for (int i = 0; i < data.length; i += BLOCK_SIZE) {
				// Math.min passes a shorter final chunk as is; 512 decoded bytes, for example, are
				// opened as two blocks at offsets 0 and 256.
				plain.write(cipher.doFinal(data, i, Math.min(BLOCK_SIZE, data.length - i)));
			}
			return new String(plain.toByteArray(), "EUC-KR");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
