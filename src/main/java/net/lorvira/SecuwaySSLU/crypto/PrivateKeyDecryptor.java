/*
 * Opens a password-protected PKCS#8 key file and extracts one attribute from the decrypted key.
 * decrypt reads the whole DER file and takes the salt, iteration count, PRF and IV from the PBES2
 * parameters. It derives a key with PBKDF2 and runs the caller's block cipher in padded CBC mode.
 * It then returns the first RANDOM_NUMBER value in Base64. Any exception, whether from the file,
 * the padding or ASN.1 parsing, becomes "nok".
 */
package net.lorvira.SecuwaySSLU.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.io.Streams;

/**
 * SEED-CBC(PBES2, PBKDF2)로 보호된 개인키 파일(PKCS#8 EncryptedPrivateKeyInfo, DER)을 열어 키의 난수 R을
 * Base64로 반환합니다. 비밀번호로 열리지 않으면 "nok"를 반환합니다.
 */
public class PrivateKeyDecryptor {

	/** 개인키 속성 중 난수 R (BIT STRING) */
	static final ASN1ObjectIdentifier RANDOM_NUMBER = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");

	/**
	 * @param mode 서비스의 모드 (11, 12 모두 같은 방식으로 엽니다)
	 * @param keyPath 개인키 파일 경로
	 * @param password 개인키 비밀번호
	 */
	public String decryptByVersion(int mode, String keyPath, String password) {
		return decrypt(new SEEDEngine(), keyPath, password);
	}

	/**
	 * Package-private and engine-agnostic, so the caller picks the cipher. The encryption scheme's
	 * own algorithm identifier is never read, so a wrong password or cipher shows up only as a
	 * padding or parsing failure.
	 */
	static String decrypt(BlockCipher engine, String keyPath, String password) {
		try {
			byte[] der;
			InputStream in = new FileInputStream(new File(keyPath));
			try {
				der = Streams.readAll(in);
			} finally {
				in.close();
			}
			EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(der);
			PBES2Parameters pbes2 = PBES2Parameters.getInstance(info.getEncryptionAlgorithm().getParameters());
			PBKDF2Params kdf = PBKDF2Params.getInstance(pbes2.getKeyDerivationFunc().getParameters());
			// Only HMAC-SHA256 is matched by OID; any other PRF is treated as HMAC-SHA1.
			Digest prf = kdf.getPrf().getAlgorithm().equals(PKCSObjectIdentifiers.id_hmacWithSHA256) ? new SHA256Digest() : new SHA1Digest();
			PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(prf);
			generator.init(password.getBytes(StandardCharsets.UTF_8), kdf.getSalt(), kdf.getIterationCount().intValue());
			// 128 bits give the 16-byte key that SEED and ARIA-128 both take.
			KeyParameter key = (KeyParameter) generator.generateDerivedParameters(128);
			// The scheme parameters must be an OCTET STRING holding the CBC IV.
			byte[] iv = ASN1OctetString.getInstance(pbes2.getEncryptionScheme().getParameters()).getOctets();

			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(engine));
			cipher.init(false, new ParametersWithIV(key, iv));
			byte[] encrypted = info.getEncryptedData();
			// getOutputSize is an upper bound; length, once doFinal has stripped the padding, is
			// the real plaintext size, so only that prefix is parsed. Bad padding makes doFinal
			// throw.
			byte[] plain = new byte[cipher.getOutputSize(encrypted.length)];
			int length = cipher.processBytes(encrypted, 0, encrypted.length, plain, 0);
			length += cipher.doFinal(plain, length);

			PrivateKeyInfo keyInfo = PrivateKeyInfo.getInstance(Arrays.copyOf(plain, length));
			ASN1Set attributes = keyInfo.getAttributes();
			if (attributes != null) {
				for (ASN1Encodable element : attributes) {
					Attribute attribute = Attribute.getInstance(element);
					if (attribute.getAttrType().equals(RANDOM_NUMBER)) {
						// Only the first value of the first matching attribute counts; its BIT
						// STRING bytes are encoded, so for example 20 bytes become 28 Base64
						// characters.
						ASN1BitString random = ASN1BitString.getInstance(attribute.getAttrValues().getObjectAt(0));
						return new Base64Encoder().encode(random.getOctets());
					}
				}
			}
			// A key that opens but carries no such attribute yields "" rather than "nok", so
			// callers can tell the two cases apart.
			return "";
		} catch (Exception e) {
			return "nok";
		}
	}
}
