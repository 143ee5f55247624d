package net.lorvira.SecuwaySSLU.http;

import static net.lorvira.SecuwaySSLU.service.ClientApp.gateway;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientThreadTest {

    /** A caller that receives postResult; one request a thread. */
    static class Caller extends HttpClientThread {
        final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

        Caller(String scheme, int port) {
            super(scheme, "localhost", port, "utf8");
        }

        @Override
        protected void postResult(String strResult, int number) {
            results.add(new Object[] { number, strResult });
        }

        Object[] post(String path, String phone, String startMarker, String endMarker) throws Exception {
            HashMap<String, String> params = new HashMap<>();
            params.put("userid_rsa", phone);
            buildPostRequest(path, params);
            setMarkers(startMarker, endMarker);
            start();
            join(15000);
            return results.poll();
        }
    }

    @Test
    public void postsOverHttpAndHttpsWithRsaValues() throws Exception {
        int[] ports = { gateway().httpPort(), gateway().httpsPort() };
        // the gateway finds the phone only if userid_rsa arrived RSA-encrypted
        Object[] sent = { 0, "인증번호를 발송했습니다." };
        assertArrayEquals(sent, new Caller("http", ports[0]).post("/client/SmsSend.jsp", "01011112222", "alert(\"", "\");"));
        assertArrayEquals(sent, new Caller("https", ports[1]).post("/client/SmsSend.jsp", "01011112222", "alert(\"", "\");"));
    }

    @Test
    public void reportsNon200UnreachableAndMarkerFaults() throws Exception {
        int[] ports = { gateway().httpPort(), gateway().httpsPort() };
        assertArrayEquals(new Object[] { 60, null }, new Caller("http", ports[0]).post("/client/none.jsp", "01011112222", "alert(\"", "\");"));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(61, new Caller("http", closed).post("/client/SmsSend.jsp", "01011112222", null, null)[0]);
        assertArrayEquals(new Object[] { 61, null }, new Caller("https", closed).post("/client/SmsSend.jsp", "01011112222", null, null));
        // no start marker in the answer
        assertArrayEquals(new Object[] { 60, null }, new Caller("http", ports[0]).post("/client/SmsSend.jsp", "01011112222", "<none>", "\");"));
        // no end marker
        assertArrayEquals(new Object[] { 60, null }, new Caller("http", ports[0]).post("/client/SmsSend.jsp", "01011112222", "alert(\"", "</none>"));
    }

    @Test
    public void formEncodesValuesAndCountsTheirBytes() throws Exception {
        // answers with the body of exactly Content-Length bytes
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket socket = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                int length = 0;
                for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                    length = line.startsWith("Content-Length:") ? Integer.parseInt(line.substring(15)) : length;
                }
                char[] body = new char[length];
                for (int n = 0; n < length; n += in.read(body, n, length - n)) {
                }
                socket.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n<v>" + new String(body) + "</v>").getBytes(StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                // the test fails on the result
            }
        }).start();
        Caller caller = new Caller("http", server.getLocalPort());
        HashMap<String, String> params = new HashMap<>();
        params.put("memo", "a+b&c=d 김철수");
        caller.buildPostRequest("/echo", params);
        caller.setMarkers("<v>", "</v>");
        caller.start();
        caller.join(15000);
        Object[] result = caller.results.poll();
        assertEquals(0, result[0]);
        assertEquals("a+b&c=d 김철수", URLDecoder.decode(((String) result[1]).substring("memo=".length()), "utf8"));
    }
}
