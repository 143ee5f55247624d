package net.lorvira.SecuwaySSLU.crypto;

import org.bouncycastle.crypto.engines.ARIAEngine;

/**
 * ARIA-128-CBC(PBES2, PBKDF2)로 보호된 개인키 파일을 열어 키의 난수 R을 Base64로 반환합니다. 비밀번호로 열리지
 * 않으면 "nok"를 반환합니다.
 */
public class AriaKeyVerifier {

	public String decryptAria(String keyPath, String password) {
		return PrivateKeyDecryptor.decrypt(new ARIAEngine(), keyPath, password);
	}
}
