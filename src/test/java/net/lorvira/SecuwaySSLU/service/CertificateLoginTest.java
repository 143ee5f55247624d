package net.lorvira.SecuwaySSLU.service;

import static net.lorvira.SecuwaySSLU.service.ClientApp.call;
import static net.lorvira.SecuwaySSLU.service.SecuwaySSLServiceTest.REFUSED;
import static net.lorvira.SecuwaySSLU.service.SecuwaySSLServiceTest.http;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.lorvira.SecuwaySSLU.crypto.TestKeys;

@RunWith(RobolectricTestRunner.class)
public class CertificateLoginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File der, env, crt;

    /** kim's certificate in the three file forms: xxxCert.der + xxxPri.key (ARIA), xxxenv.cer + xxxenv.key (SEED), x.crt + x.key (SEED, no R). */
    @Before
    public void certificates() throws Exception {
        KeyPair keys = TestKeys.rsa();
        X509Certificate certificate = TestKeys.certificate("O=Test,CN=kim", keys, "CN=Test CA", TestKeys.rsa());
        der = folder.newFile("kimCert.der");
        env = folder.newFile("kimenv.cer");
        crt = folder.newFile("kim.crt");
        Files.write(der.toPath(), certificate.getEncoded());
        Files.write(env.toPath(), certificate.getEncoded());
        TestKeys.writePem(crt, certificate);
        TestKeys.writeKey(folder.newFile("kimPri.key"), keys, TestKeys.KIM_R, "pw-aria", true);
        TestKeys.writeKey(folder.newFile("kimenv.key"), keys, TestKeys.KIM_R, "pw-seed", false);
        TestKeys.writeKey(folder.newFile("kim.key"), keys, null, "pw-crt", false);
    }

    @Test
    public void certificateWithRandomNumberInEachFormAndMode() throws Exception {
        assertEquals("0", call("requestAuthWithCode", http(), "kim", der, "pw-aria", 10));
        assertEquals("0", call("requestAuthWithCode", http(), "kim", env, "pw-seed", 11));
        // mode 12 sends rnum "0": a key without R is enough
        assertEquals("0", call("requestAuthWithCode", http(), "kim", crt, "pw-crt", 12));
        assertEquals(REFUSED, call("requestAuthWithCode", http(), "kim", crt, "pw-crt", 11));
        assertEquals("인증서 비밀번호가 틀렸습니다.", call("requestAuthWithCode", http(), "kim", der, "wrong", 10));
        assertEquals("인증서 파일이 없습니다.", call("requestAuthWithCode", http(), "kim", new File(folder.getRoot(), "noneCert.der"), "pw-aria", 10));
        assertEquals("인증서가 올바르지 않습니다.", call("requestAuthWithCode", http(), "kim", folder.newFile("kim.pem"), "pw-aria", 10));
    }

    @Test
    public void passwordCertificateAndRandomNumber() throws Exception {
        assertEquals("0", call("requestSignedDataWithMode", http(), "kim", "kim123", env, "pw-seed", 11));
        assertEquals(REFUSED, call("requestSignedDataWithMode", http(), "kim", "wrong", env, "pw-seed", 11));
    }

    @Test
    public void refusedStoragePermissionStopsTheCall() throws Exception {
        ClientApp.allowPermissions = false;
        try {
            assertEquals("권한이 거부되어 실행할 수 없습니다.", call("requestAuthWithCode", http(), "kim", der, "pw-aria", 10));
        } finally {
            ClientApp.allowPermissions = true;
        }
    }
}
