package net.lorvira.SecuwaySSLU.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginRequestTest {

    /** Each login request: its Content-Length counts its body, it names its login type, and the gateway's error text comes back. */
    @Test
    public void everyLoginRequestCountsItsBodyAndNamesItsType() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String url = "http://localhost:" + server.getLocalPort();
            List<Map.Entry<String, Callable<String>>> logins = new ArrayList<>();
            logins.add(Map.entry("1", () -> new SecuwayVpnLoginClient("alice", "pw", url, 1, "pc-id", "aa:bb", context).login()));
            logins.add(Map.entry("2", () -> new SecuwayVpnLoginClient("kim", "Y2VydA==", "Ug==", url, "pc-id", "aa:bb", context).loginWithCert()));
            logins.add(Map.entry("4", () -> new SecuwayVpnLoginClient("kim", "pw", "Y2VydA==", "Ug==", url, "pc-id", "aa:bb", 11, context).loginPwCert()));
            logins.add(Map.entry("2", () -> new SecuwayVpnLoginClient("alice", "Y2VydA==", "Y2E=", url, "ocsp", "pc-id", null, context).loginCertCa()));
            logins.add(Map.entry("2", () -> new SecuwayVpnLoginClient("alice", "pw", "Y2VydA==", "Y2E=", url, "ocsp", null, "aa:bb", context).loginPwCertCa()));
            logins.add(Map.entry("3", () -> new SecuwayVpnLoginClient("alice", "", url, "123456", "pc-id", "aa:bb", true, context).loginSms()));
            logins.add(Map.entry("5", () -> new SecuwayVpnLoginClient("alice", "pw", url, "123456", null, null, true, context).loginSms()));
            logins.add(Map.entry("31", () -> new SecuwayVpnLoginClient("alice", "", url, "123456", "pc-id", null, false, context).loginSms()));
            logins.add(Map.entry("51", () -> new SecuwayVpnLoginClient("alice", "pw", url, "123456", null, "aa:bb", false, context).loginSms()));
            for (Map.Entry<String, Callable<String>> login : logins) {
                Future<String> answer = executor.submit(login.getValue());
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(300);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                    int length = -1;
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        if (line.startsWith("Content-Length: ")) {
                            length = Integer.parseInt(line.substring(16));
                        }
                    }
                    StringBuilder body = new StringBuilder();
                    try {
                        for (int c = in.read(); c != -1; c = in.read()) {
                            body.append((char) c);
                        }
                    } catch (SocketTimeoutException endOfRequest) {
                        // the client keeps the connection open for the answer
                    }
                    assertEquals(body.toString(), body.length(), length);
                    assertTrue(body.toString(), body.toString().contains("&loginselect=" + login.getKey() + "&"));
                    socket.getOutputStream().write("HTTP/1.0 200 OK\n\nerror=refused by test\n".getBytes(StandardCharsets.US_ASCII));
                }
                assertEquals("refused by test", answer.get());
            }
        } finally {
            executor.shutdownNow();
        }
    }
}
