/*
 * Stand-in for the OpenVPN engine and the device's tun interface, which are not rebuilt here.
 * It only opens the transport to the profile's first remote -- a TCP connection, or for UDP one
 * datagram and its echo -- and says whether the remote answered. No tunnel traffic flows.
 */
package vpnengine;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVpnEngine {

    private static final int TIMEOUT_MS = 5000;

    private final String host;
    private final int port;
    private final boolean udp;
    private Closeable transport;

    public OpenVpnEngine(String host, int port, boolean udp) {
        this.host = host;
        this.port = port;
        this.udp = udp;
    }

    /** Opens the transport; true when the remote answered. */
    public synchronized boolean start() {
        try {
            InetSocketAddress remote = new InetSocketAddress(host, port);
            if (udp) {
                DatagramSocket socket = new DatagramSocket();
                transport = socket;
                socket.setSoTimeout(TIMEOUT_MS);
                socket.connect(remote);
                byte[] hello = "hello".getBytes("US-ASCII");
                socket.send(new DatagramPacket(hello, hello.length));
                socket.receive(new DatagramPacket(new byte[hello.length], hello.length));
            } else {
                Socket socket = new Socket();
                transport = socket;
                socket.connect(remote, TIMEOUT_MS);
            }
            return true;
        } catch (IOException e) {
            stop();
            return false;
        }
    }

    public synchronized void stop() {
        if (transport != null) {
            try {
                transport.close();
            } catch (IOException ignored) {
            }
            transport = null;
        }
    }
}
