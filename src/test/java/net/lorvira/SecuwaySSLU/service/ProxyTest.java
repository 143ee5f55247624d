package net.lorvira.SecuwaySSLU.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.util.ArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    static final String REQUEST = "OPEN 10.10.0.5:80\n";

    /** A TLS peer for localhost: reads the request text, answers with code, then echoes. */
    static ServerSocket peer(String code) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gateway/tls.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                assertArrayEquals(REQUEST.getBytes(), socket.getInputStream().readNBytes(REQUEST.length()));
                socket.getOutputStream().write(code.getBytes());
                socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (Exception closed) {
                // the test is over
            }
        }).start();
        return server;
    }

    static ProxyServer proxy(ServerSocket peer) throws Exception {
        ProxyServer.remoteHost = "localhost";
        ProxyServer.remotePort = peer.getLocalPort();
        ProxyServer proxy = new ProxyServer(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), REQUEST);
        proxy.start();
        return proxy;
    }

    static String exchange(ProxyServer proxy, String text) throws Exception {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.serverSocket.getLocalPort())) {
            client.setSoTimeout(3000);
            client.getOutputStream().write(text.getBytes());
            return new String(client.getInputStream().readNBytes(text.length()));
        } catch (SocketException reset) {
            // the proxy closed the connection with "text" unread
            return "";
        }
    }

    @Test
    public void relaysThroughTlsAfterThePeerAnswersZero() throws Exception {
        try (ServerSocket peer = peer("0")) {
            assertEquals("ping over the tunnel", exchange(proxy(peer), "ping over the tunnel"));
        }
        // the proxy closes the client's connection when the peer refuses or can't be reached
        try (ServerSocket peer = peer("1")) {
            assertEquals("", exchange(proxy(peer), "ping"));
        }
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("", exchange(proxy(closed), "ping"));
    }

    @Test
    public void stopAllStopsTheServersAndTellsTheService() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        SecuwaySSLService service = Robolectric.buildService(SecuwaySSLService.class).create().get();
        SecuwaySSLService.connectionState = 1;
        ServerSocket peer = peer("0");
        ProxyController controller = new ProxyController();
        controller.context = application;
        controller.notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.handler = service.mainHandler;
        controller.proxyServers = new ArrayList<>();
        ProxyServer proxy = proxy(peer);
        controller.proxyServers.add(proxy);

        controller.stopAll();
        proxy.join(5000);
        assertFalse(proxy.isAlive());
        assertTrue(proxy.serverSocket.isClosed());
        assertEquals(0, shadowOf(controller.notificationManager).size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SecuwaySSLService.connectionState);
        peer.close();
    }
}
