/*
 * Writes encrypted PKCS#8 files with TestKeys into a temporary folder and reads them back through
 * AriaKeyVerifier and PrivateKeyDecryptor. It runs under Robolectric, which supplies the
 * android.util.Base64 that Base64Encoder calls. The first test expects R from each cipher with its
 * own password, and "nok" for a wrong password, a swapped cipher or a missing file. The second
 * expects an empty string from a key without R.
 */
package net.lorvira.SecuwaySSLU.crypto;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.security.KeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyDecryptorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensAriaAndSeedKeysAndRefusesWrongPasswordOrCipher() throws Exception {
        // One RSA pair and one R serve both files, so only the cipher and password differ.
        KeyPair pair = TestKeys.rsa();
        File aria = folder.newFile("aria.key");
        File seed = folder.newFile("seed.key");
        TestKeys.writeKey(aria, pair, TestKeys.KIM_R, "pass-aria", true);
        TestKeys.writeKey(seed, pair, TestKeys.KIM_R, "pass-seed", false);

        assertEquals(TestKeys.KIM_R, new AriaKeyVerifier().decryptAria(aria.getPath(), "pass-aria"));
        assertEquals(TestKeys.KIM_R, new PrivateKeyDecryptor().decryptByVersion(11, seed.getPath(), "pass-seed"));
        // Mode 12 opens the SEED file exactly as mode 11 does.
        assertEquals(TestKeys.KIM_R, new PrivateKeyDecryptor().decryptByVersion(12, seed.getPath(), "pass-seed"));

        assertEquals("nok", new AriaKeyVerifier().decryptAria(aria.getPath(), "wrong"));
        assertEquals("nok", new PrivateKeyDecryptor().decryptByVersion(11, seed.getPath(), "wrong"));
        // a SEED key is not opened as an ARIA key, nor the other way round
        assertEquals("nok", new AriaKeyVerifier().decryptAria(seed.getPath(), "pass-seed"));
        assertEquals("nok", new PrivateKeyDecryptor().decryptByVersion(11, aria.getPath(), "pass-aria"));
        // A path that was never created fails when the file is opened, which also maps to "nok".
        assertEquals("nok", new PrivateKeyDecryptor().decryptByVersion(11, new File(folder.getRoot(), "missing.key").getPath(), "pass-seed"));
    }

    @Test
    public void keyWithoutRandomNumberGivesEmptyR() throws Exception {
        File key = folder.newFile("nor.key");
        // A null random writes the key with no attribute set at all.
        TestKeys.writeKey(key, TestKeys.rsa(), null, "pw", false);
        assertEquals("", new PrivateKeyDecryptor().decryptByVersion(11, key.getPath(), "pw"));
    }
}
