/*
 * Stand-in for the VPN gateway (not part of the app): one small program on loopback that answers
 * the client's two pages over http and https and keeps a tunnel port open.
 *
 *   POST /client/logincheck_embedded.jsp  checks a login against users.txt and answers
 *       error=0, tdifull and data (the OpenVPN settings, RSA-encrypted with rsa-private.pem),
 *       or error=<reason>
 *   POST /client/SmsSend.jsp              makes a 6-digit code for a known phone and prints it
 *       (the SMS carrier's stand-in), answering with a script alert
 *   tunnel port                           accepts TCP connections and echoes UDP datagrams
 *
 * Run: java stubs/gateway/vpngateway/VpnGateway.java HTTP_PORT HTTPS_PORT TUNNEL_PORT [DIR]
 * (DIR, default stubs/gateway, holds users.txt, rsa-private.pem, tls.p12 and the vpn-*.pem files).
 */
package vpngateway;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VpnGateway {

    /** The client's AES key and IV (a copy of the constants in AesStringEncoder). */
    private static final byte[] AES_KEY = hex("81ab1d27235734e9eac01e034d3a7680");
    private static final byte[] AES_IV = hex("c9af633623db511645e2ff7089261c4f");
    private static final Charset EUC_KR = Charset.forName("EUC-KR");
    private static final String PASSWORD = "changeit";

    public static class User {
        public String id, password, phone, name, dept, code, random, tdifull;
    }

    private final Path dir;
    /** The users of users.txt by id. */
    public final Map<String, User> users = new HashMap<>();
    private final PrivateKey rsaKey;
    private ServerSocket http, https, tunnel;
    private DatagramSocket tunnelUdp;

    /** The last SMS code sent to each user id. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** vpnwanip as sent to clients: "127.0.0.1 TUNNEL_PORT" once started. */
    public volatile String tunnelAddress = "";
    /** protocol as sent to clients: 0 TCP, 1 UDP. */
    public volatile String protocol = "0";
    /** Whether the client key is sent; if not, the key= line is empty. */
    public volatile boolean sendsKey = true;

    public static void main(String[] args) throws Exception {
        VpnGateway gateway = new VpnGateway(Path.of(args.length > 3 ? args[3] : "stubs/gateway"));
        gateway.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("gateway: http " + gateway.httpPort() + ", https " + gateway.httpsPort()
                + ", tunnel " + gateway.tunnelAddress);
        Thread.currentThread().join(); // serve until stopped (the server threads are daemons)
    }

    public VpnGateway(Path dir) throws Exception {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("users.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length < 8 || f[0].startsWith("#")) {
                continue;
            }
            User u = new User();
            u.id = f[0]; u.password = f[1]; u.phone = f[2]; u.name = f[3];
            u.dept = f[4]; u.code = f[5]; u.random = f[6]; u.tdifull = f[7];
            users.put(u.id, u);
        }
        byte[] der = Base64.getMimeDecoder().decode(pem("rsa-private.pem").replaceAll("-----[A-Z ]+-----", ""));
        rsaKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    public void start(int httpPort, int httpsPort, int tunnelPort) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dir.resolve("tls.p12").toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        http = new ServerSocket(httpPort, 50, loopback);
        https = tls.getServerSocketFactory().createServerSocket(httpsPort, 50, loopback);
        tunnel = new ServerSocket(tunnelPort, 50, loopback);
        tunnelUdp = new DatagramSocket(tunnel.getLocalPort(), loopback);
        tunnelAddress = "127.0.0.1 " + tunnel.getLocalPort();
        acceptLoop(http, true);
        acceptLoop(https, true);
        acceptLoop(tunnel, false);
        daemon(() -> {
            byte[] buf = new byte[2048];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                tunnelUdp.receive(packet);
                tunnelUdp.send(packet);
            }
        });
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    public int httpsPort() {
        return https.getLocalPort();
    }

    public void stop() {
        close(http);
        close(https);
        close(tunnel);
        close(tunnelUdp);
    }

    interface Loop {
        void run() throws Exception;
    }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (Exception closed) {
                // the socket was closed: stop
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop(ServerSocket server, boolean web) {
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                daemon(() -> {
                    try (Socket s = client) {
                        if (web) {
                            serve(s);
                        } else {
                            s.getInputStream().transferTo(OutputStream.nullOutputStream());
                        }
                    }
                });
            }
        });
    }

    /** Reads one request (header lines end in "\n" or "\r\n"; form values are percent-decoded) and answers it. */
    private void serve(Socket socket) throws Exception {
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] requestLine = in.readLine().split(" ");
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        char[] body = new char[length];
        for (int read = 0; read < length; ) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new IllegalStateException("body shorter than Content-Length");
            }
            read += n;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String page;
        Charset charset = StandardCharsets.UTF_8;
        if (requestLine[1].equals("/client/logincheck_embedded.jsp")) {
            page = login(form);
            charset = EUC_KR;
        } else if (requestLine[1].equals("/client/SmsSend.jsp")) {
            page = sms(form);
        } else {
            socket.getOutputStream().write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html; charset=" + charset.name() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(page.getBytes(charset));
        out.flush();
    }

    private String login(Map<String, String> form) throws Exception {
        if (!"x".equals(decrypt(form.get("evalue")))) {
            return "error=잘못된 요청입니다.\n";
        }
        User user = users.get(decrypt(form.get("userid_rsa")));
        if (user == null) {
            return "error=등록되지 않은 사용자입니다.\n";
        }
        String password = decrypt(form.get("userpw_rsa"));
        String select = String.valueOf(form.get("loginselect"));
        boolean passwordOk = user.password.equals(password);
        String smsCode = smsCodes.get(user.id);
        boolean smsOk = smsCode != null && smsCode.equals(decrypt(form.get("usersms_rsa")));
        String rnum = String.valueOf(form.get("rnum"));
        boolean ok;
        if (select.equals("1")) {
            ok = passwordOk;
        } else if (select.equals("2") && form.containsKey("cert")) {
            ok = certificate(form.get("cert")) != null && (rnum.equals(user.random) || rnum.equals("0"));
        } else if (select.equals("2")) {
            ok = issuedBy(form.get("usercert"), form.get("cacert")) && (password == null || passwordOk);
        } else if (select.equals("4")) {
            ok = passwordOk && certificate(form.get("cert")) != null && rnum.equals(user.random);
        } else if (select.equals("3") || select.equals("31")) {
            ok = smsOk;
        } else if (select.equals("5") || select.equals("51")) {
            ok = passwordOk && smsOk;
        } else {
            return "error=지원하지 않는 로그인 방식입니다.\n";
        }
        if (!ok) {
            return "error=인증에 실패했습니다.\n";
        }
        String data = "userid=" + user.code + "||" + user.name + "||" + user.dept + "\n"
                + "vpnwanip=" + tunnelAddress + "\n"
                + "protocol=" + protocol + "\n"
                + "server=10.10.0.0 MASK 255.255.0.0#192.168.100.0 MASK 255.255.255.0#\n"
                + "cipher=AES-128-CBC\n"
                + "internet=0\n"
                + "zip=1\n"
                + "idle=5\n"
                + "rootcert=" + pem("vpn-ca.pem").replace("\n", "|") + "\n"
                + "cert=" + pem("vpn-client.pem").replace("\n", "|") + "\n"
                + "key=" + (sendsKey ? pem("vpn-client.key").replace("\n", "|") : "") + "\n"
                + "\n";
        return "error=0\ntdifull=" + user.tdifull + "\ndata=" + rsaEncrypt(data.getBytes(EUC_KR)) + "\n";
    }

    private String sms(Map<String, String> form) throws Exception {
        String phone = decrypt(form.get("userid_rsa"));
        for (User user : users.values()) {
            if (user.phone.equals(phone)) {
                String code = String.format("%06d", new SecureRandom().nextInt(1000000));
                smsCodes.put(user.id, code);
                System.out.println("SMS to " + phone + ": " + code);
                return "<script>alert(\"인증번호를 발송했습니다.\");history.back();</script>";
            }
        }
        return "<script>alert(\"등록되지 않은 전화번호입니다.\");history.back();</script>";
    }

    private static X509Certificate certificate(String base64) {
        try {
            byte[] der = Base64.getMimeDecoder().decode(base64.trim());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean issuedBy(String userCert, String caCert) {
        X509Certificate user = certificate(String.valueOf(userCert));
        X509Certificate ca = certificate(String.valueOf(caCert));
        try {
            user.verify(ca.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A form value: 512 hex digits are RSA (the gateway's public key), shorter ones AES; null stays null. */
    private String decrypt(String hex) throws Exception {
        if (hex == null || hex.isEmpty()) {
            return null;
        }
        Cipher cipher;
        if (hex.length() == 512) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsaKey);
        } else {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(AES_IV));
        }
        try {
            return new String(cipher.doFinal(hex(hex)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** PKCS#1 v1.5 with the private key, in 245-byte pieces of 256 encrypted bytes each, as hex. */
    private String rsaEncrypt(byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, rsaKey);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += 245) {
            out.write(cipher.doFinal(plain, i, Math.min(245, plain.length - i)));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : out.toByteArray()) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private String pem(String name) throws Exception {
        return Files.readString(dir.resolve(name), StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
        }
    }
}
