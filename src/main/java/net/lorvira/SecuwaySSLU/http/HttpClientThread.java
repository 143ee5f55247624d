/*
 * Sends one hand-built form POST over a raw socket, plain or TLS according to scheme, reads the
 * whole reply until the peer closes, and reports the outcome to an Android Handler as a Message.
 * Callers construct it, call buildPostRequest (and optionally setMarkers), then start the thread;
 * run picks sendHttp or sendHttps, both of which fill response and hand it to parseResponse. The
 * request and response buffers live on the instance, so each object serves one exchange. Message
 * what is 61 on a connection or I/O failure, 60 when the reply lacks 200 OK or a marker, and
 * successCode otherwise.
 */
package net.lorvira.SecuwaySSLU.http;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.lorvira.SecuwaySSLU.crypto.RsaUtil;
import net.lorvira.SecuwaySSLU.ssl.SocketCloser;
import net.lorvira.SecuwaySSLU.ssl.DefaultTrustSocketFactory;

/** https와 http POST 요청을 전송하는 스레드 작업자. 성공 여부와 응답문자열은 handler로 전송한다 */
public class HttpClientThread extends Thread {
    /**
     * Package-visible so the owner can assign it; while it is null, postResult drops every result
     * silently.
     */
    Handler handler;
    private String host;
    private String charset;
    private String scheme;
    private int port;

    /**
     * Full request text, header block and body, built by buildPostRequest and written to the
     * socket unchanged.
     */
    private StringBuffer request;
    /**
     * Raw reply including status line and headers; parseResponse trims it in place before
     * extracting the result.
     */
    private StringBuffer response;

    private String startMarker;
    private String endMarker;

    /**
     * Message code posted when a 200 reply is parsed without error.
     */
    private int successCode;

    /**
     * constructor
     *
     * @param scheme  "https"이면 https, "http"이면 http
     */
    public HttpClientThread(String scheme, String host, int port, String charset) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.charset = charset;
    }

    /**
     * String 형 문자열을 rsa 암호화
     *
     * @param str 암호화 할 문자열
     * @return 암호화된 문자열
     */
    private String encryptParam(String str) {
        return str != null && !str.equals("") ? RsaUtil.encrypt(str) : null;

    }

    /** 주어진 요청을 http로 전송한다 */
    private void sendHttp() {
        Socket socket = null;
        OutputStreamWriter osw = null;
        BufferedReader bReader = null;

        try {
            socket = new Socket(host, port);
            // Each read blocks at most 10 000 ms; a timeout surfaces as an IOException and is
            // posted as 61.
            socket.setSoTimeout(10000);

            osw = new OutputStreamWriter(socket.getOutputStream(), charset);
            osw.write(request.toString().toCharArray());
            osw.flush();

            char[] buffer = new char[1024];
            int nBytes = 0;

            response = new StringBuffer();

            bReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset), 1024);

            // Reading stops only at end of stream, so the reply is complete only once the server
            // closes the connection, which an HTTP/1.0 exchange leads it to do.
            while (true) {
                nBytes = bReader.read(buffer);

                if (nBytes == -1)
                    break;

                response.append(buffer, 0, nBytes);
            }

            parseResponse();
        } catch (UnknownHostException e) {
            // The plain path posts the stack trace prefixed with "ERROR: " as the message object,
            // whereas the https path posts null.
            StringWriter exceptionWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(exceptionWriter));

            String exception = "ERROR: " + exceptionWriter.toString();
            postResult(exception, 61);

        } catch (IOException e) {
            StringWriter exceptionWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(exceptionWriter));
            String exception = "ERROR: " + exceptionWriter.toString();

            postResult(exception, 61);
        } finally {
            // 모든 리소스를 해제한다
            SocketCloser.closeQuietly(bReader);
            SocketCloser.closeQuietly(osw);
            SocketCloser.closeQuietly(socket);
        }
    }

    /** 주어진 요청을 https로 전송한다 */
    private void sendHttps() {

        SSLSocket sslSocket = null;
        OutputStreamWriter osw = null;
        BufferedReader bReader = null;
        response = new StringBuffer();

        try {

            sslSocket = (SSLSocket) ((SSLSocketFactory) DefaultTrustSocketFactory.createFactory()).createSocket(host, port);
            // The handshake is forced first so that a session exists for the hostname check below.
            sslSocket.startHandshake();
            // A name mismatch is thrown as SSLPeerUnverifiedException, an IOException, so it lands
            // in the catch below and posts 61 with no text.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
            }

            osw = new OutputStreamWriter(sslSocket.getOutputStream(), charset);
            osw.write(request.toString().toCharArray());
            osw.flush();
            char[] buffer = new char[1024];
            int nBytes = 0;

            bReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream(), charset), 1024);

            while (true) {
                nBytes = bReader.read(buffer);

                if (nBytes == -1)
                    break;

                response.append(buffer, 0, nBytes);
            }

            parseResponse();
        } catch (UnknownHostException e) {
            // 응답 실패한 경우
            e.printStackTrace();
            postResult(null, 61);
        } catch (IOException e) {
            e.printStackTrace();
            postResult(null, 61);
        } finally {
            // 모든 리소스를 해제한다
            SocketCloser.closeQuietly(bReader);
            SocketCloser.closeQuietly(osw);
            SocketCloser.closeQuietly(sslSocket);
        }
    }

    /** 응답결과의 markers를 이용해 중간축출 한다 */
    private void parseResponse() {
        try {
            // The status text is searched anywhere in the buffer, headers and body included.
            if (response.indexOf("200 OK") == -1) {
                // 200 OK안보이면
                postResult(null, 60);
                return;
            }

            int start;
            int end;

            // 200 OK, markers 세팅 안됐으면
            if (startMarker == null || startMarker.equals("")) {
                postResult(null, successCode);
                return;
            }
            start = response.indexOf(startMarker);

            // Drops everything before the start marker; if the marker is absent, start is -1,
            // delete throws, and the catch posts 60.
            response = response.delete(0, start);

            // Example: with markers "<r>" and "</r>" and a reply ending "...<r>abc</r>", the
            // buffer becomes "<r>abc</r>", start is 0+3=3, end is 6, and "abc" is posted.
            start = response.indexOf(startMarker) + startMarker.length();
            // end의 첫 위치 찾음
            if (endMarker == null || endMarker.equals("")) {
                end = response.length();
            } else {
                end = response.indexOf(endMarker);
            }

            // If endMarker is not found, 60 is posted as for a missing startMarker.
            if (end != -1)
                postResult(response.subSequence(start, end).toString(), successCode);
            else
                postResult(null, 60);

        } catch (Exception e) {
            // 200 OK, 마커있는데, 응답결과에는 마커가 없으면...
            postResult(null, 60);
        }

    }

    /**
     * 결과를 핸들러로 넘겨줌
     *
     * @param strResult 결과
     * @param number 결과
     */
    protected void postResult(String strResult, int number) {
        if (this.handler != null) {
            // what carries the result code and obj the string, which may be null.
            Message msg = Message.obtain(this.handler, number, strResult);
            this.handler.sendMessage(msg);
        }
    }

    /**
     * 응답결과에서 긁어올 부분의 시작과 끝 마커들을 셋팅
     *
     * @param startMarker 긁어올 부분의 시작위치 마커
     * @param endMarker 긁어올 부분의 끝 위치 마커
     */
    public void setMarkers(String startMarker, String endMarker) {
        this.startMarker = startMarker;
        this.endMarker = endMarker;
    }

    /**
     * 요청객체 생성
     *
     * @param path 요청 할 path
     * @param postParams 요청파라미터들을 담은 해쉬맵
     * @throws UnsupportedEncodingException charset을 지원하지 않는 경우
     */
    public void buildPostRequest(String path, HashMap<String, String> postParams) throws UnsupportedEncodingException {
        StringBuffer contents = new StringBuffer();
        // HashMap keys come out in no fixed order, so parameter order in the body can vary between
        // runs.
        Iterator<String> iter = postParams.keySet().iterator();

        while (iter.hasNext()) {
            String key = iter.next();
            String value = postParams.get(key);

            // Null or empty values are left out entirely, key included.
            if (value == null || value.equals(""))
                continue;

            contents.append(key);
            contents.append("=");

            // Only the value of a key ending in "_rsa" is encrypted; the key name is sent
            // unchanged. Values are form-encoded in charset.
            if (key.endsWith("_rsa"))
                contents.append(URLEncoder.encode(this.encryptParam(value), charset));
            else
                contents.append(URLEncoder.encode(value, charset));

            if (iter.hasNext())
                contents.append("&");
        }

        request = new StringBuffer();
        request.append("POST ").append(path).append(" HTTP/1.0\r\n");
        request.append("Content-Type:application/x-www-form-urlencoded;charset=");
        request.append(charset).append("\n");
        request.append("Accept-Encoding: binary\n");
        request.append("HOST: ").append(host).append(":").append(port).append("\n");
        request.append("Content-Length:");
        // Content-Length is the body's byte count in charset, the same encoding the send methods
        // use when writing, so it matches what goes on the wire.
        request.append(contents.toString().getBytes(charset).length).append("\n");
        // The blank line ends the header block; the body follows with no terminator.
        request.append("Cache-Control: no-cache\n\n");
        request.append(contents.toString());
    }

    @Override
    public void run() {
        // buildPostRequest must have run before start, since both senders read request without a
        // null check; a scheme other than "https" or "http" ends the thread without posting
        // anything.
        if (scheme.equals("https"))
            sendHttps();
        else if (scheme.equals("http"))
            sendHttp();
    }
}
