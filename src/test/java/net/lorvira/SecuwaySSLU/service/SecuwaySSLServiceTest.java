package net.lorvira.SecuwaySSLU.service;

import static net.lorvira.SecuwaySSLU.service.ClientApp.call;
import static net.lorvira.SecuwaySSLU.service.ClientApp.gateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.lorvira.SecuwaySSLU.core.ConnectionLevel;
import net.lorvira.SecuwaySSLU.core.ICSOpenVPNApplication;
import net.lorvira.SecuwaySSLU.core.ProfileManager;
import net.lorvira.SecuwaySSLU.core.StatusManager;
import net.lorvira.SecuwaySSLU.crypto.TestKeys;
import vpngateway.VpnGateway;

@RunWith(RobolectricTestRunner.class)
public class SecuwaySSLServiceTest {

    static final String REFUSED = "인증에 실패했습니다.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String http() throws Exception {
        return "http://localhost:" + gateway().httpPort();
    }

    static String https() throws Exception {
        return "https://localhost:" + gateway().httpsPort();
    }

    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    static String[] profiles() {
        return files().list((dir, name) -> name.endsWith(".vp"));
    }

    @Test
    public void bindsAndAnswersThroughTheBinder() throws Exception {
        assertEquals(0, call("getStatusCode"));
        assertEquals("주소 형식이 올바르지 않습니다.", call("requestAuth", "localhost", "alice", "alice123"));
    }

    @Test
    public void idPasswordLoginWritesTheConfigAndConnects() throws Exception {
        // the status code after each tunnel state, read once the service has taken it
        List<Integer> codes = new ArrayList<>();
        StatusManager.StatusListener recorder = new StatusManager.StatusListener() {
            public void onStatusChanged(String state, String message, int resId, ConnectionLevel level) {
                new Handler(Looper.getMainLooper()).post(() -> codes.add(SecuwaySSLService.connectionState));
            }

            public void onMessage(String message) {
            }
        };
        assertEquals(0, call("getStatusCode"));
        StatusManager.addListener(recorder);
        try {
            assertEquals("0", call("requestAuth", http(), "alice", "alice123"));
        } finally {
            StatusManager.removeListener(recorder);
        }
        assertEquals(List.of(2, 1), codes);
        assertEquals(1, call("getStatusCode"));

        String conf = Files.readString(new File(files(), "config/client.conf").toPath());
        assertTrue(conf, conf.contains("proto tcp\nremote " + gateway().tunnelAddress + "\n"));
        assertTrue(conf, conf.contains("route 10.10.0.0 255.255.0.0\nroute 192.168.100.0 255.255.255.0\n"));
        assertTrue(conf, conf.contains("cipher AES-128-CBC\n"));
        assertTrue(conf, conf.contains("<ca>\n-----BEGIN CERTIFICATE-----\n"));
        assertTrue(conf, conf.contains("-----END PRIVATE KEY-----\n</key>\n"));
        assertTrue(Files.readString(new File(files(), "config/client.key").toPath()).startsWith("-----BEGIN PRIVATE KEY-----"));
        assertEquals(1, profiles().length);
        assertEquals("sslvpn", ProfileManager.get(RuntimeEnvironment.getApplication(), profiles()[0].replace(".vp", "")).profileType);
        // userid=CODE||NAME||DEPT
        ICSOpenVPNApplication application = (ICSOpenVPNApplication) RuntimeEnvironment.getApplication();
        assertEquals(List.of("A001", "김철수", "개발팀"), List.of(application.userCode, application.userName, application.userDept));
    }

    @Test
    public void httpsLoginAndTheErrorPaths() throws Exception {
        assertEquals("0", call("requestAuth", https(), "alice", "alice123"));
        assertEquals(REFUSED, call("requestAuth", https(), "alice", "wrong"));
        assertEquals("등록되지 않은 사용자입니다.", call("requestAuth", http(), "nobody", "x"));
        int closed = closedPort();
        assertEquals("서버 연결에 실패했습니다.", call("requestAuth", "http://localhost:" + closed, "alice", "alice123"));
        assertEquals("서버 연결에 실패했습니다.(SSL통신)", call("requestAuth", "https://localhost:" + closed, "alice", "alice123"));
        // bob's row says tdifull 1
        assertEquals("웹터널링은 지원하지 않습니다.", call("requestAuth", http(), "bob", "bob123"));
    }

    @Test
    public void smsCodeRegistrationAndLogin() throws Exception {
        assertEquals("인증번호를 발송했습니다.", call("requestRegistration", http(), "01011112222", ""));
        String code = gateway().smsCodes.get("alice");
        assertEquals(REFUSED, call("requestSignedDataFlag", http(), "alice", "", code.equals("000000") ? "111111" : "000000", true));
        assertEquals("0", call("requestSignedDataFlag", http(), "alice", "", code, true));
        assertEquals("0", call("requestSignedDataFlag", https(), "alice", "alice123", code, false));
        assertEquals(REFUSED, call("requestSignedDataFlag", http(), "alice", "wrong", code, true));
        assertEquals("등록되지 않은 전화번호입니다.", call("requestRegistration", https(), "01099999999", ""));
    }

    @Test
    public void certificateAndCaLogins() throws Exception {
        KeyPair caKeys = TestKeys.rsa();
        KeyPair userKeys = TestKeys.rsa();
        X509Certificate ca = TestKeys.certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys);
        File caFile = folder.newFile("ca.pem");
        File userFile = folder.newFile("alice.pem");
        File strangerFile = folder.newFile("stranger.pem");
        TestKeys.writePem(caFile, ca);
        TestKeys.writePem(userFile, TestKeys.certificate("O=Test,CN=alice", userKeys, "CN=Test CA", caKeys));
        TestKeys.writePem(strangerFile, TestKeys.certificate("O=Test,CN=alice", userKeys, "CN=Other CA", TestKeys.rsa()));

        // an empty id logs in with the certificate's CN, wherever it stands in the subject
        assertEquals("0", call("requestSignedData", http(), caFile, userFile, "ocsp", ""));
        File cnOnlyFile = folder.newFile("cn.pem");
        TestKeys.writePem(cnOnlyFile, TestKeys.certificate("CN=alice", userKeys, "CN=Test CA", caKeys));
        assertEquals("0", call("requestSignedData", http(), caFile, cnOnlyFile, "ocsp", ""));
        assertEquals(REFUSED, call("requestSignedData", http(), caFile, strangerFile, "ocsp", "alice"));
        assertEquals("인증서를 읽을 수 없습니다.", call("requestSignedData", http(), caFile, new File(folder.getRoot(), "none.pem"), "ocsp", ""));
        assertEquals("0", call("requestSignedDataWithKey", https(), caFile, userFile, "ocsp", "alice", "alice123"));
        assertEquals(REFUSED, call("requestSignedDataWithKey", http(), caFile, userFile, "ocsp", "alice", "wrong"));
    }

    @Test
    public void tunnelEndsNotConnectedWhenItsPortDoesNotAnswer() throws Exception {
        String address = gateway().tunnelAddress;
        gateway().tunnelAddress = "127.0.0.1 " + closedPort();
        try {
            assertEquals("0", call("requestAuth", http(), "alice", "alice123"));
        } finally {
            gateway().tunnelAddress = address;
        }
        assertEquals(0, call("getStatusCode"));
    }

    @Test
    public void brokenConfigStartsNoTunnel() throws Exception {
        String address = gateway().tunnelAddress;
        gateway().tunnelAddress = "";
        SecuwaySSLService.connectionState = 0;
        try {
            assertEquals("config 에러", call("requestAuth", http(), "alice", "alice123"));
        } finally {
            gateway().tunnelAddress = address;
        }
        assertEquals(0, profiles().length);
        assertEquals(0, call("getStatusCode"));
    }

    @Test
    public void emptyUserFieldsLogInAndAnEmptyKeyIsAKeyError() throws Exception {
        VpnGateway.User alice = gateway().users.get("alice");
        String dept = alice.dept;
        alice.dept = "";
        try {
            assertEquals("0", call("requestAuth", http(), "alice", "alice123"));
            ICSOpenVPNApplication application = (ICSOpenVPNApplication) RuntimeEnvironment.getApplication();
            assertEquals(List.of("A001", "김철수", ""), List.of(application.userCode, application.userName, application.userDept));
            gateway().sendsKey = false;
            assertEquals("key 에러", call("requestAuth", http(), "alice", "alice123"));
        } finally {
            alice.dept = dept;
            gateway().sendsKey = true;
        }
    }

    @Test
    public void clearSessionDeletesTheSessionAndStopsTheTunnel() throws Exception {
        assertEquals("0", call("requestAuth", http(), "alice", "alice123"));
        assertEquals(1, call("getStatusCode"));
        String uuid = profiles()[0].replace(".vp", "");

        call("clearSession");
        assertEquals(0, new File(files(), "config").list().length);
        assertEquals(0, profiles().length);
        Application application = RuntimeEnvironment.getApplication();
        assertNull(ProfileManager.get(application, uuid));
        assertEquals(0, call("getStatusCode"));
    }
}
