/*
 * Builds SSL sockets from a TLS SSLContext set up with the installed default managers and adds
 * nothing of its own to the delegate's sockets. The handshake is left to each socket's first read,
 * write or explicit startHandshake call, so certificate errors appear there rather than from
 * createSocket.
 */
package net.lorvira.SecuwaySSLU.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps the default TLS factory; every createSocket forwards to it and casts the result to
 * SSLSocket.
 */
public class DefaultTrustSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    String cipherSuites[] = null;

    /**
     * If getInstance or init throws, the error is printed and delegate stays null.
     */
    public DefaultTrustSocketFactory() {

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // 플랫폼 기본 trust manager로 서버 인증서를 검증한다
            context.init(null, null, new SecureRandom());
            this.delegate = context.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call builds a new SSLContext.
     */
    public static SocketFactory createFactory() {
        return new DefaultTrustSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The returned socket is unconnected; the caller must connect it before use.
        return (SSLSocket) delegate.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Connects to host and port at once, while TLS negotiation waits for first use.
        return (SSLSocket) delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return (SSLSocket) delegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost,
            int localPort) throws IOException {
        return (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
    }

    /**
     * s must already be connected; host and port describe the peer to the TLS layer rather than
     * open a new connection.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // With autoClose true, closing the returned socket also closes s.
        return (SSLSocket) delegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return cipherSuites;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return cipherSuites;

    }

}
