/*
 * Produces test fixtures: RSA pairs, short-lived X.509 certificates, PEM files, and encrypted key
 * files in the layout PrivateKeyDecryptor reads. writeKey mirrors the decryptor step for step. It
 * stores R as a BIT STRING attribute and derives a 128-bit key with PBKDF2 from an 8-byte salt
 * over 2048 rounds. It then encrypts in padded CBC mode with a random 16-byte IV and records salt,
 * rounds, PRF and IV in PBES2 parameters.
 */
package net.lorvira.SecuwaySSLU.crypto;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;
import org.bouncycastle.asn1.nsri.NSRIObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test keys and certificates, made with Bouncy Castle (not with the project's classes). */
public class TestKeys {

    /** kim's random number R in stubs/gateway/users.txt */
    public static final String KIM_R = "hIGqE2w529NGcYbIj1YXzkS9iRg=";

    /**
     * A fresh 2048-bit pair per call; a test needing the same key in several files must reuse the
     * returned pair.
     */
    public static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for dn with subject's key, signed by issuerKey under issuerDn. */
    public static X509Certificate certificate(String dn, KeyPair subject, String issuerDn, KeyPair issuer) throws Exception {
        // The serial is the current time in milliseconds, and validity runs from 60000 ms (one
        // minute) before now to 86400000 ms (one day) after. Passing the same DN and pair for
        // subject and issuer gives a self-signed certificate.
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L),
                new X500Name(dn), subject.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    public static void writePem(File file, X509Certificate certificate) throws Exception {
        // MIME encoding with 64-character lines and '\n' breaks gives the PEM body; it has no
        // trailing break, so one is added before the END line.
        String body = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded());
        Files.writeString(file.toPath(), "-----BEGIN CERTIFICATE-----\n" + body + "\n-----END CERTIFICATE-----\n");
    }

    /** A PKCS#8 key under PBES2 (PBKDF2; ARIA-128-CBC with HMAC-SHA256, or SEED-CBC with HMAC-SHA1), with R when random is given. */
    public static void writeKey(File file, KeyPair pair, String random, String password, boolean aria) throws Exception {
        // The JCA encoding of an RSA private key is already a PrivateKeyInfo; it is rebuilt only
        // to attach the attribute set.
        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(pair.getPrivate().getEncoded());
        // The OID must equal PrivateKeyDecryptor.RANDOM_NUMBER and the value must be a BIT STRING,
        // because the decryptor looks the attribute up by that OID and reads it with
        // ASN1BitString.
        DERSet attributes = random == null ? null : new DERSet(new Attribute(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3"),
                new DERSet(new DERBitString(Base64.getDecoder().decode(random)))));
        byte[] data = new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(), attributes).getEncoded();

        SecureRandom rnd = new SecureRandom();
        byte[] salt = new byte[8];
        byte[] iv = new byte[16];
        rnd.nextBytes(salt);
        rnd.nextBytes(iv);
        // The ARIA variant names HMAC-SHA256 as its PRF, so the decryptor picks SHA256Digest; the
        // SEED variant leaves the PRF out and is read with SHA-1.
        PBKDF2Params kdf = aria
                ? new PBKDF2Params(salt, 2048, new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
                : new PBKDF2Params(salt, 2048);
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(aria ? new SHA256Digest() : new SHA1Digest());
        // The salt and the 2048 rounds here must equal those stored in kdf, since the decryptor
        // derives its key from the stored values.
        generator.init(password.getBytes(StandardCharsets.UTF_8), salt, 2048);
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(aria ? new ARIAEngine() : new SEEDEngine()));
        cipher.init(true, new ParametersWithIV(generator.generateDerivedParameters(128), iv));
        // Output includes the padding; e.g. 1200 bytes of DER become 1216, because PKCS#7 adds a
        // whole 16-byte block when the input is already aligned.
        byte[] encrypted = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, encrypted, 0);
        // For encryption getOutputSize is exact, so doFinal fills the array and its returned count
        // is not needed.
        cipher.doFinal(encrypted, length);

        // The decryptor ignores this scheme OID and uses whichever engine its caller supplies, so
        // the OID only has to describe the file correctly.
        PBES2Parameters pbes2 = new PBES2Parameters(new KeyDerivationFunc(PKCSObjectIdentifiers.id_PBKDF2, kdf),
                new EncryptionScheme(aria ? NSRIObjectIdentifiers.id_aria128_cbc : KISAObjectIdentifiers.id_seedCBC, new DEROctetString(iv)));
        Files.write(file.toPath(), new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_PBES2, pbes2), encrypted).getEncoded());
    }
}
