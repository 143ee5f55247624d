package net.lorvira.SecuwaySSLU.http;

import static net.lorvira.SecuwaySSLU.service.ClientApp.gateway;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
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
        // no end marker: nothing is posted
        assertNull(new Caller("http", ports[0]).post("/client/SmsSend.jsp", "01011112222", "alert(\"", "</none>"));
    }
}
