/*
 * Runs an Android bound service whose IMobileApi binder logs a user in to a server through
 * SecuwayVpnLoginClient. It supports one-time codes, a certificate with its key file, a
 * certificate with its CA file, certificate plus password variants, and SMS codes. When the result
 * is "0", the server's combined reply is split into four parts and written as files under
 * files/config. client.conf is then parsed by ConfigParser into a VpnProfile, saved through
 * ProfileManager and handed to the LaunchVPN activity. The static connectionState is set by the
 * message handler, by some successful logins and by StatusManager callbacks posted to the main
 * looper, and getStatusCode reads it. onCreate registers with StatusManager and binds
 * OpenVPNService, onDestroy undoes both, and clearSession deletes the written files and saved
 * profiles before starting DisconnectVPN.
 */
package net.lorvira.SecuwaySSLU.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.security.Principal;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lorvira.SecuwaySSLU.LaunchVPN;
import net.lorvira.SecuwaySSLU.PermissionActivity;
import net.lorvira.SecuwaySSLU.SecuwaySSL.DisconnectVPN;
import net.lorvira.SecuwaySSLU.VpnProfile;
import net.lorvira.SecuwaySSLU.core.ConfigParser;
import net.lorvira.SecuwaySSLU.core.ConnectionLevel;
import net.lorvira.SecuwaySSLU.core.OpenVPNService;
import net.lorvira.SecuwaySSLU.core.ProfileManager;
import net.lorvira.SecuwaySSLU.core.StatusManager;
import net.lorvira.SecuwaySSLU.core.StatusManager.StatusListener;
import net.lorvira.SecuwaySSLU.crypto.AriaKeyVerifier;
import net.lorvira.SecuwaySSLU.crypto.Base64Decoder;
import net.lorvira.SecuwaySSLU.crypto.Base64Encoder;
import net.lorvira.SecuwaySSLU.crypto.PrivateKeyDecryptor;

/**
 * Implements StatusListener so that StatusManager can push connection level changes into
 * connectionState while the service is registered, between onCreate and onDestroy.
 */
public class SecuwaySSLService extends Service implements StatusListener {
    /**
     * Shared by every instance because it is static. It holds 0, 1 or 2. onStatusChanged writes 1
     * for LEVEL_CONNECTED, 0 for LEVEL_NOTCONNECTED and 2 for any other level, and requestAuth and
     * requestSignedDataFlag write 2 after a "0" login. getStatusCode returns it unchanged to
     * binder clients.
     */
    static int connectionState;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the service, the main thread for a framework-created Service. It maps message
     * codes 71 and 68 to state 0, 69 to 1 and 70 to 2, and ignores any other code.
     */
    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 71:
                    connectionState = 0;
                    break;
                // Besides resetting the state, code 68 calls stopAll on the pending
                // disconnectCallback and then clears the field, so a second 68 message finds null
                // and only resets the state.
                case 68:
                    connectionState = 0;
                    if (SecuwaySSLService.disconnectCallback != null) {
                        SecuwaySSLService.disconnectCallback.stopAll();
                        SecuwaySSLService.disconnectCallback = null;
                        break;
                    }
                    break;
                case 69:
                    connectionState = 1;
                    break;
                case 70:
                    connectionState = 2;
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Both callbacks do nothing. The object exists so that bindService in onCreate can keep
     * OpenVPNService bound, and so that onDestroy can pass the same instance to unbindService.
     */
    private ServiceConnection vpnConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * mode values compared by the certificate methods: modeCertAuth selects AriaKeyVerifier. Every
     * other value goes to PrivateKeyDecryptor.decryptByVersion. modeNoAuth additionally replaces
     * the decryption result with "0" after the password check has passed.
     */
    final int modeCertAuth = 10;
    final int modeKeyAuth = 11;
    final int modeNoAuth = 12;

    private final int maxRetries = 100;
    /**
     * Refreshed from Settings.Secure at the start of each login request and passed to the login
     * client together with macAddress.
     */
    private String androidId;
    /**
     * The two storage permissions checkPermissions tests at runtime on API 23 and above, before
     * any certificate file under requestAuthWithCode or requestSignedDataWithMode is read.
     */
    private String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * Rebuilt as a new list on every checkPermissions call, so it only reflects the latest check.
     */
    private List<String> missingPermissions;
    /**
     * Overwritten with StatusManager's status string on every status change, on the main thread.
     */
    private String profileLabel;
    /**
     * Set from the login client after a "0" result. When true, the login methods return a fixed
     * message and never write configuration files or launch a profile.
     */
    static boolean webTunnelUnsupported = false;
    /**
     * Static login results, written only after the server answers "0". userName receives the
     * caller's username argument, which can be empty when the certificate CN was used to log in
     * instead.
     */
    static String userName = "";
    static String serverUrl = "";
    /**
     * Consumed by mainHandler when a message with code 68 arrives: stopAll is called once and the
     * reference is dropped.
     */
    static ProxyController disconnectCallback;
    private String macAddress;

    /**
     * A single binder shared by every client of onBind. Each method blocks its calling thread
     * during network logins, file reads and permission polling, and reports its outcome as a
     * String. That string is the server code, "0" on success, or a fixed message text.
     */
    private final IMobileApi.Stub serviceBinder = new IMobileApi.Stub() {
        @Override
        public String requestAuth(String server, final String username, String otp) throws RemoteException {
            // Device identifiers are read before the URL check, so they are refreshed even when
            // the address is rejected.
            androidId = getAndroidId();
            macAddress = getMacAddress();
            // Always passes 1 as the verification flag to the login client for this login type.
            int isVerify = 1;
            if (server.indexOf("://") > 0) {
                String resultCode = null;
                SecuwayVpnLoginClient client = new SecuwayVpnLoginClient(username, otp, server, isVerify, androidId, macAddress, getApplicationContext());
                resultCode = client.login();
                // Only the exact string "0" counts as success. Null or any other code skips
                // configuration handling and is returned as is.
                if (resultCode != null && resultCode.equals("0")) {
                    userName = username;
                    serverUrl = server;
                    webTunnelUnsupported = client.isWebTunnelOnly();
                    // When the web-tunnel-only flag is set, the method returns early. No files are
                    // written and connectionState is not changed.
                    if (SecuwaySSLService.webTunnelUnsupported) {
                        return "\uc6f9\ud130\ub110\ub9c1\uc740 \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.";
                    } else {
                        String returnConfig = client.getConfigResult();
                        // A "0" login with a null or empty configuration reply skips setup
                        // entirely. The method still sets state 2 and returns "0" without
                        // launching a profile.
                        if (returnConfig != null && !returnConfig.equals("")) {
                            // config, ca, cert and key, separated by "$$"
                            String[] results = returnConfig.split("\\$\\$", -1);
                            String configResult = "";
                            String caResult = "";
                            String certResult = "";
                            String keyResult = "";
                            // split never yields null elements, so only emptiness is really tested
                            // here. Each of the four parts must be non-empty or the matching fixed
                            // error is returned. A reply with fewer than four parts fails at the
                            // array index instead.
                            if (results[0] != null && !results[0].equals("")) {
                                // The reply encodes newlines as '|' and literal '|' as '@'.
                                // Newlines are restored first, so the restored pipes are not
                                // turned into newlines. For example "remote h 443|x@y" becomes
                                // "remote h 443" followed by a line "x|y".
                                configResult = results[0].replaceAll("\\|", "\n");
                                configResult = configResult.replaceAll("\\@", "\\|");
                            } else {
                                return "config \uc5d0\ub7ec";
                            }
                            if (results[1] != null && !results[1].equals("")) {
                                // The CA, certificate and key parts only get '|' turned into
                                // newlines. An '@' in them stays as it is.
                                caResult = results[1].replaceAll("\\|", "\n");
                            } else {
                                return "ca \uc5d0\ub7ec";
                            }
                            if (results[2] != null && !results[2].equals("")) {
                                certResult = results[2].replaceAll("\\|", "\n");
                            } else {
                                return "cert \uc5d0\ub7ec";
                            }

                            if (results[3] != null && !results[3].equals("")) {
                                keyResult = results[3].replaceAll("\\|", "\n");
                            } else {
                                return "key \uc5d0\ub7ec";
                            }
                            // The files must be written before parsing, because the parser reads
                            // back the client.conf written here rather than the in-memory string.
                            writeConfigFiles(configResult, caResult, certResult, keyResult);

                            ConfigParser parser = new ConfigParser();
                            InputStream is = null;
                            InputStreamReader ir = null;
                            try {
                                // This path has to match the directory and name that
                                // writeConfigFiles uses.
                                File conf = new File(getApplicationContext().getFilesDir().getPath() + "/config/client.conf");
                                is = new BufferedInputStream(new FileInputStream(conf));
                                ir = new InputStreamReader(is);
                                parser.parse(ir);
                                VpnProfile vp = parser.getProfile();
                                // The profile type is set before launchVpnProfile so that the
                                // saved copy carries it.
                                vp.profileType = "sslvpn";
                                launchVpnProfile(vp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "config \uc5d0\ub7ec";
                            } finally {
                                // Each stream is closed in its own try with empty catches, so a
                                // failure closing the first cannot stop the second close.
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (Exception e2) {
                                }
                                try {
                                    if (ir != null) {
                                        ir.close();
                                    }
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                }

                // Only reached after a "0" login that either had no configuration reply or
                // finished launching. Every early return above leaves connectionState unchanged.
                if (resultCode != null && resultCode.equals("0")) {
                    connectionState = 2;
                }
                return resultCode;
            }
            return "주소 형식이 올바르지 않습니다.";
        }

        @Override
        public String requestAuthWithCode(String server, final String username, String certPath, String keyPassword, int mode) throws RemoteException {
            // startPermissionActivity returns at once. The user's answer arrives asynchronously,
            // which is why the loop below polls.
            if (!checkPermissions()) {
                startPermissionActivity();
            }

            // wait up to 20 seconds for the user to grant storage permissions
            for (int i = 0; i < 20; i++) {
                if (!checkPermissions()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignore) {
                    }
                } else {
                    break;
                }
            }
            if (!checkPermissions()) {
                return "권한이 거부되어 실행할 수 없습니다.";
            }

            if (server.indexOf("://") > 0) {
                String resultCode = null;
                String keySrc = null;
                File fCertificate = new File(certPath);
                if (!fCertificate.exists()) {
                    return "인증서 파일이 없습니다.";
                }
                androidId = getAndroidId();
                macAddress = getMacAddress();
                String ext0 = "";
                String ext1 = "";

                // Maps the certificate suffix to its key suffix. For example
                // "/sdcard/u/signCert.der" gives "/sdcard/u/signPri.key" and "a/user.crt" gives
                // "a/user.key". Any other suffix returns the invalid certificate message before
                // any key is read.
                if (certPath.endsWith("Cert.der")) {
                    ext0 = "Cert.der";
                    ext1 = "Pri.key";
                } else if (certPath.endsWith("env.cer")) {
                    ext0 = "env.cer";
                    ext1 = "env.key";
                } else if (certPath.endsWith(".crt")) {
                    ext0 = ".crt";
                    ext1 = ".key";
                } else {
                    return "인증서가 올바르지 않습니다.";
                }
                keySrc = certPath.replace(ext0, ext1);
                String resultDecrypt = "";
                // modeCertAuth checks the key with AriaKeyVerifier. Every other mode, modeKeyAuth
                // and modeNoAuth included, goes through decryptByVersion with the mode value.
                if (mode == modeCertAuth) {
                    resultDecrypt = new AriaKeyVerifier().decryptAria(keySrc, keyPassword);
                } else {
                    resultDecrypt = new PrivateKeyDecryptor().decryptByVersion(mode, keySrc, keyPassword);
                }

                // The decryptors signal a wrong password with the string "nok". Any other value is
                // passed on to the server as the decryption result.
                if (resultDecrypt.equals("nok")) {
                    return "인증서 비밀번호가 틀렸습니다.";
                }
                // modeNoAuth still requires a password check that does not answer "nok", but then
                // sends "0" in place of the decrypted value.
                if (mode == modeNoAuth) {
                    resultDecrypt = "0";
                }

                File src = new File(certPath);
                InputStream is = null;
                X509Certificate cert = null;
                String certBody = "";
                try {
                    // .crt files are read as PEM text. The markers are stripped and the body is
                    // base64-decoded to DER before parsing. .der and .cer files go to the X509
                    // factory as binary.
                    if (certPath.endsWith(".crt")) {
                        byte[] buf = new byte[1024];
                        StringBuffer sb = new StringBuffer();
                        FileInputStream fis = new FileInputStream(src);
                        int numRead = 0;
                        while ((numRead = fis.read(buf)) != -1) {
                            // Bytes are turned into text with the platform default charset, which
                            // is enough for the ASCII PEM content.
                            sb.append(new String(buf, 0, numRead));
                        }
                        fis.close();

                        String content = sb.toString();
                        content = content.replace("-----BEGIN CERTIFICATE-----", "");
                        content = content.replace("-----END CERTIFICATE-----", "");
                        Base64Decoder b64 = new Base64Decoder();
                        byte[] temp = b64.decode(content);
                        is = new ByteArrayInputStream(temp);
                        CertificateFactory cf = CertificateFactory.getInstance("X509");
                        cert = (X509Certificate) cf.generateCertificate(is);

                    } else {
                        is = new FileInputStream(src);
                        CertificateFactory cf = CertificateFactory.getInstance("X509");
                        cert = (X509Certificate) cf.generateCertificate(is);
                        is.close();
                    }
                    // The certificate is re-encoded from its parsed DER form, so every accepted
                    // file format reaches the server as the same base64 text.
                    Base64Encoder b64e = new Base64Encoder();
                    certBody = b64e.encode(cert.getEncoded());
                } catch (Exception e) {
                    return "인코딩에 실패했습니다.";
                }

                SecuwayVpnLoginClient client = new SecuwayVpnLoginClient(username, certBody, resultDecrypt, server, androidId, macAddress, getApplicationContext());
                resultCode = client.loginWithCert();
                // Successful handling matches requestAuth, except that connectionState is not set
                // here. It changes later through onStatusChanged.
                if (resultCode != null && resultCode.equals("0")) {
                    userName = username;
                    serverUrl = server;
                    webTunnelUnsupported = client.isWebTunnelOnly();
                    if (SecuwaySSLService.webTunnelUnsupported) {
                        return "웹터널링은 지원하지 않습니다.";
                    } else {
                        String returnConfig = client.getConfigResult();
                        if (returnConfig != null && !returnConfig.equals("")) {
                            String[] results = returnConfig.split("\\$\\$", -1);
                            String configResult = "";
                            String caResult = "";
                            String certResult = "";
                            String keyResult = "";
                            if (results[0] != null && !results[0].equals("")) {
                                configResult = results[0].replaceAll("\\|", "\n");
                                configResult = configResult.replaceAll("\\@", "\\|");
                            } else {
                                return "config \uc5d0\ub7ec";
                            }
                            if (results[1] != null && !results[1].equals("")) {
                                caResult = results[1].replaceAll("\\|", "\n");
                            } else {
                                return "ca \uc5d0\ub7ec";
                            }
                            if (results[2] != null && !results[2].equals("")) {
                                certResult = results[2].replaceAll("\\|", "\n");
                            } else {
                                return "cert \uc5d0\ub7ec";
                            }
                            if (results[3] != null && !results[3].equals("")) {
                                keyResult = results[3].replaceAll("\\|", "\n");
                            } else {
                                return "key \uc5d0\ub7ec";
                            }
                            writeConfigFiles(configResult, caResult, certResult, keyResult);
                            InputStream is1 = null;
                            InputStreamReader ir = null;
                            try {
                                ConfigParser parser = new ConfigParser();
                                File conf = new File(getApplicationContext().getFilesDir().getPath() + "/config/client.conf");
                                is1 = new BufferedInputStream(new FileInputStream(conf));
                                ir = new InputStreamReader(is1);
                                parser.parse(ir);
                                VpnProfile vp = parser.getProfile();
                                vp.profileType = "sslvpn";
                                launchVpnProfile(vp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "config \uc5d0\ub7ec";
                            } finally {
                                try {
                                    if (is1 != null) {
                                        is1.close();
                                    }
                                } catch (Exception e2) {
                                }
                                try {
                                    if (ir != null) {
                                        ir.close();
                                    }
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                }
                return resultCode;
            }
            return "주소 형식이 올바르지 않습니다.";
        }

        @Override
        public String requestSignedData(String server, String caPath, String certPath, String ocspUrl, String username) throws RemoteException {
            if (server.indexOf("://") > 0) {
                File src = new File(certPath);
                String loginName = username;
                if (src.exists()) {
                    byte[] buf = new byte[1024];
                    StringBuffer sb = new StringBuffer();
                    String content = "";
                    try {
                        FileInputStream fis = new FileInputStream(certPath);
                        int numRead = 0;
                        while ((numRead = fis.read(buf)) != -1) {
                            sb.append(new String(buf, 0, numRead));
                        }
                        fis.close();
                        content = sb.toString();
                        // Text before the BEGIN marker is dropped only when the marker starts at
                        // index 2 or later. A marker at index 0 or 1, or a missing marker, leaves
                        // the content untouched.
                        int idx = content.indexOf("-----BEGIN CERTIFICATE-----");
                        if (idx > 1) {
                            content = content.substring(idx);
                        }
                        // Removes the BEGIN line for either line ending and an END marker preceded
                        // by '\n'. The remaining base64 keeps its inner line breaks and is used as
                        // certBody.
                        content = content.replace("-----BEGIN CERTIFICATE-----\r\n", "");
                        content = content.replace("-----BEGIN CERTIFICATE-----\n", "");
                        content = content.replace("\n-----END CERTIFICATE-----", "");
                    } catch (Exception e) {
                        return "인증서 읽기에 실패하였습니다.";
                    }

                    String certBody = content;
                    // without a user name, the certificate's CN is used to log in
                    if (username == null || username.equals("")) {
                        Base64Decoder b64 = new Base64Decoder();
                        byte[] temp = b64.decode(certBody);
                        ByteArrayInputStream is = new ByteArrayInputStream(temp);
                        CertificateFactory cf;
                        X509Certificate cert;
                        try {
                            cf = CertificateFactory.getInstance("X509");
                            cert = (X509Certificate) cf.generateCertificate(is);
                        } catch (Exception e) {
                            return "인증서 정보 읽기에 실패하였습니다.";
                        }

                        Principal princ = cert.getSubjectDN();
                        String name = extractBetween(princ.getName(), "CN=", ",");
                        loginName = name;
                    }

                    File caSrc = new File(caPath);
                    String caBody = "";
                    if (caSrc.exists()) {
                        buf = new byte[1024];
                        sb = new StringBuffer();
                        try {
                            FileInputStream fis = new FileInputStream(caPath);
                            int numRead = 0;
                            while ((numRead = fis.read(buf)) != -1) {
                                sb.append(new String(buf, 0, numRead));
                            }
                            fis.close();
                            caBody = sb.toString();
                            // The CA text is cut to start at its first BEGIN marker and to end
                            // before the first END marker, so only the first certificate of a
                            // bundle is kept, with a trailing newline. The END marker replace
                            // below finds nothing left after this cut.
                            int idx = caBody.indexOf("-----BEGIN CERTIFICATE-----");
                            if (idx > 1) {
                                caBody = caBody.substring(idx);
                            }
                            idx = caBody.indexOf("-----END CERTIFICATE-----");
                            if (idx > 1) {
                                caBody = caBody.substring(0, idx);
                            }
                            caBody = caBody.replace("-----BEGIN CERTIFICATE-----\r\n", "");
                            caBody = caBody.replace("-----BEGIN CERTIFICATE-----\n", "");
                            caBody = caBody.replace("\n-----END CERTIFICATE-----", "");
                        } catch (Exception e) {
                            return "ca 인증서 읽기에 실패하였습니다.";
                        }
                    } else {
                        // A missing CA file stops the login before device identifiers are read or
                        // the server is contacted.
                        return "CA 인증서를 읽을 수 없습니다.";
                    }
                    androidId = getAndroidId();
                    macAddress = getMacAddress();
                    // This client constructor carries the CA body and OCSP URL, and loginCertCa
                    // sends them with the certificate body.
                    SecuwayVpnLoginClient client = new SecuwayVpnLoginClient(loginName, certBody, caBody, server, ocspUrl, androidId, macAddress, getApplicationContext());
                    String resultCode = client.loginCertCa();
                    if (resultCode != null && resultCode.equals("0")) {
                        // The caller's argument is stored, not loginName, so userName can be empty
                        // after a CN-based login.
                        userName = username;
                        serverUrl = server;
                        webTunnelUnsupported = client.isWebTunnelOnly();
                        if (SecuwaySSLService.webTunnelUnsupported) {
                            return "웹터널링은 지원하지 않습니다.";
                        } else {
                            String returnConfig = client.getConfigResult();
                            if (returnConfig != null && !returnConfig.equals("")) {
                                String[] results = returnConfig.split("\\$\\$", -1);
                                String configResult = "";
                                String caResult = "";
                                String certResult = "";
                                String keyResult = "";
                                if (results[0] != null && !results[0].equals("")) {
                                    configResult = results[0].replaceAll("\\|", "\n");
                                    configResult = configResult.replaceAll("\\@", "\\|");
                                } else {
                                    return "config \uc5d0\ub7ec";
                                }
                                if (results[1] != null && !results[1].equals("")) {
                                    caResult = results[1].replaceAll("\\|", "\n");
                                } else {
                                    return "ca \uc5d0\ub7ec";
                                }
                                if (results[2] != null && !results[2].equals("")) {
                                    certResult = results[2].replaceAll("\\|", "\n");
                                } else {
                                    return "cert \uc5d0\ub7ec";
                                }
                                if (results[3] != null && !results[3].equals("")) {
                                    keyResult = results[3].replaceAll("\\|", "\n");
                                } else {
                                    return "key \uc5d0\ub7ec";
                                }
                                writeConfigFiles(configResult, caResult, certResult, keyResult);
                                InputStream is = null;
                                InputStreamReader ir = null;
                                try {
                                    ConfigParser parser = new ConfigParser();
                                    File conf = new File(getApplicationContext().getFilesDir().getPath() + "/config/client.conf");
                                    is = new BufferedInputStream(new FileInputStream(conf));
                                    ir = new InputStreamReader(is);
                                    parser.parse(ir);
                                    VpnProfile vp = parser.getProfile();
                                    vp.profileType = "sslvpn";
                                    launchVpnProfile(vp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "config \uc5d0\ub7ec";
                                } finally {
                                    try {
                                        if (is != null) {
                                            is.close();
                                        }
                                    } catch (Exception e2) {
                                    }
                                    try {
                                        if (ir != null) {
                                            ir.close();
                                        }
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                        }

                    }
                    // Returns the server's code, which can be null, whether or not a profile was
                    // launched.
                    return resultCode;
                } else {
                    return "인증서를 읽을 수 없습니다.";
                }
            }
            return "주소 형식이 올바르지 않습니다.";
        }

        @Override
        public String requestSignedDataWithMode(String server, final String username, String password, String certPath, String keyPassword, int mode) throws RemoteException {
            if (!checkPermissions()) {
                startPermissionActivity();
            }

            // wait up to 20 seconds for the user to grant storage permissions
            for (int i = 0; i < 20; i++) {
                if (!checkPermissions()) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignore) {
                    }
                } else {
                    break;
                }
            }
            if (!checkPermissions()) {
                return "권한이 거부되어 실행할 수 없습니다.";
            }

            if (server.indexOf("://") > 0) {
                String resultCode = null;
                String keySrc = null;
                File fCertificate = new File(certPath);
                if (!fCertificate.exists()) {
                    return "인증서 파일이 없습니다.";
                }
                androidId = getAndroidId();
                macAddress = getMacAddress();
                String ext0 = "";
                String ext1 = "";

                if (certPath.endsWith("Cert.der")) {
                    ext0 = "Cert.der";
                    ext1 = "Pri.key";
                } else if (certPath.endsWith("env.cer")) {
                    ext0 = "env.cer";
                    ext1 = "env.key";
                } else if (certPath.endsWith(".crt")) {
                    ext0 = ".crt";
                    ext1 = ".key";
                } else {
                    return "인증서가 올바르지 않습니다.";
                }
                keySrc = certPath.replace(ext0, ext1);
                String resultDecrypt = "";
                // Same mode split as in requestAuthWithCode: only modeCertAuth uses the Aria
                // check.
                if (mode == modeCertAuth) {
                    resultDecrypt = new AriaKeyVerifier().decryptAria(keySrc, keyPassword);
                } else {
                    resultDecrypt = new PrivateKeyDecryptor().decryptByVersion(mode, keySrc, keyPassword);
                }

                if (resultDecrypt.equals("nok")) {
                    return "인증서 비밀번호가 틀렸습니다.";
                }
                if (mode == modeNoAuth) {
                    resultDecrypt = "0";
                }

                File src = new File(certPath);
                InputStream is = null;
                X509Certificate cert = null;
                String certBody = "";
                try {
                    // Same two certificate paths as in requestAuthWithCode: PEM text for .crt,
                    // binary for the other suffixes.
                    if (certPath.endsWith(".crt")) {
                        byte[] buf = new byte[1024];
                        StringBuffer sb = new StringBuffer();
                        FileInputStream fis = new FileInputStream(src);
                        int numRead = 0;
                        while ((numRead = fis.read(buf)) != -1) {
                            sb.append(new String(buf, 0, numRead));
                        }
                        fis.close();
                        String content = sb.toString();
                        content = content.replace("-----BEGIN CERTIFICATE-----", "");
                        content = content.replace("-----END CERTIFICATE-----", "");
                        Base64Decoder b64 = new Base64Decoder();
                        byte[] temp = b64.decode(content);
                        is = new ByteArrayInputStream(temp);
                        CertificateFactory cf = CertificateFactory.getInstance("X509");
                        cert = (X509Certificate) cf.generateCertificate(is);
                    } else {
                        is = new FileInputStream(src);
                        CertificateFactory cf = CertificateFactory.getInstance("X509");
                        cert = (X509Certificate) cf.generateCertificate(is);
                        is.close();
                    }
                    Base64Encoder b64e = new Base64Encoder();
                    certBody = b64e.encode(cert.getEncoded());
                } catch (Exception e) {
                    return "인코딩에 실패했습니다.";
                }

                // Unlike requestAuthWithCode, this client also receives the account password and
                // the raw mode value.
                SecuwayVpnLoginClient client = new SecuwayVpnLoginClient(username, password, certBody, resultDecrypt, server, androidId, macAddress, mode, getApplicationContext());
                resultCode = client.loginPwCert();
                // A "0" reply is handled as in the other certificate logins, and connectionState
                // is left to onStatusChanged.
                if (resultCode != null && resultCode.equals("0")) {
                    userName = username;
                    serverUrl = server;
                    webTunnelUnsupported = client.isWebTunnelOnly();
                    if (SecuwaySSLService.webTunnelUnsupported) {
                        return "웹터널링은 지원하지 않습니다.";
                    } else {
                        String returnConfig = client.getConfigResult();
                        if (returnConfig != null && !returnConfig.equals("")) {
                            String[] results = returnConfig.split("\\$\\$", -1);
                            String configResult = "";
                            String caResult = "";
                            String certResult = "";
                            String keyResult = "";
                            if (results[0] != null && !results[0].equals("")) {
                                configResult = results[0].replaceAll("\\|", "\n");
                                configResult = configResult.replaceAll("\\@", "\\|");
                            } else {
                                return "config \uc5d0\ub7ec";
                            }
                            if (results[1] != null && !results[1].equals("")) {
                                caResult = results[1].replaceAll("\\|", "\n");
                            } else {
                                return "ca \uc5d0\ub7ec";
                            }
                            if (results[2] != null && !results[2].equals("")) {
                                certResult = results[2].replaceAll("\\|", "\n");
                            } else {
                                return "cert \uc5d0\ub7ec";
                            }
                            if (results[3] != null && !results[3].equals("")) {
                                keyResult = results[3].replaceAll("\\|", "\n");
                            } else {
                                return "key \uc5d0\ub7ec";
                            }
                            writeConfigFiles(configResult, caResult, certResult, keyResult);
                            InputStream is1 = null;
                            InputStreamReader ir = null;
                            try {
                                ConfigParser parser = new ConfigParser();
                                File conf = new File(getApplicationContext().getFilesDir().getPath() + "/config/client.conf");
                                is1 = new BufferedInputStream(new FileInputStream(conf));
                                ir = new InputStreamReader(is1);
                                parser.parse(ir);
                                VpnProfile vp = parser.getProfile();
                                vp.profileType = "sslvpn";
                                launchVpnProfile(vp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "config \uc5d0\ub7ec";
                            } finally {
                                try {
                                    if (is1 != null) {
                                        is1.close();
                                    }
                                } catch (Exception e2) {
                                }
                                try {
                                    if (ir != null) {
                                        ir.close();
                                    }
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                }
                return resultCode;
            }
            return "주소 형식이 올바르지 않습니다.";
        }

        @Override
        public String requestSignedDataWithKey(String server, String caPath, String certPath, String ocspUrl, String username, String password) throws RemoteException {
            if (server.indexOf("://") > 0) {
                File src = new File(certPath);
                String loginName = username;
                if (src.exists()) {
                    byte[] buf = new byte[1024];
                    StringBuffer sb = new StringBuffer();
                    String content = "";
                    try {
                        FileInputStream fis = new FileInputStream(certPath);
                        int numRead = 0;
                        while ((numRead = fis.read(buf)) != -1) {
                            sb.append(new String(buf, 0, numRead));
                        }
                        fis.close();
                        content = sb.toString();
                        int idx = content.indexOf("-----BEGIN CERTIFICATE-----");
                        if (idx > 1) {
                            content = content.substring(idx);
                        }
                        content = content.replace("-----BEGIN CERTIFICATE-----\r\n", "");
                        content = content.replace("-----BEGIN CERTIFICATE-----\n", "");
                        content = content.replace("\n-----END CERTIFICATE-----", "");
                    } catch (Exception e) {
                        return "인증서 읽기에 실패하였습니다.";
                    }

                    String certBody = content;
                    Base64Decoder b64 = new Base64Decoder();
                    // Decoding happens even when a username was supplied, so a certificate that
                    // cannot be parsed fails here in every case.
                    byte[] temp = b64.decode(certBody);
                    ByteArrayInputStream is = new ByteArrayInputStream(temp);
                    CertificateFactory cf;
                    X509Certificate cert;
                    try {
                        cf = CertificateFactory.getInstance("X509");
                        cert = (X509Certificate) cf.generateCertificate(is);
                    } catch (Exception e) {
                        return "인증서 정보 읽기에 실패하였습니다.";
                    }

                    Principal princ = cert.getSubjectDN();
                    // The CN is taken from the subject name as in requestSignedData. It replaces
                    // loginName only when username is null or empty.
                    String name = extractBetween(princ.getName(), "CN=", ",");
                    // without a user name, the certificate's CN is used to log in
                    if (username == null || username.equals("")) {
                        loginName = name;
                    }
                    // userName holds the CN from here on, but a "0" login later overwrites it with
                    // the username argument.
                    userName = name;

                    File caSrc = new File(caPath);
                    String caBody = "";
                    if (caSrc.exists()) {
                        buf = new byte[1024];
                        sb = new StringBuffer();
                        try {
                            FileInputStream fis = new FileInputStream(caPath);
                            int numRead = 0;
                            while ((numRead = fis.read(buf)) != -1) {
                                sb.append(new String(buf, 0, numRead));
                            }
                            fis.close();
                            caBody = sb.toString();
                            int idx = caBody.indexOf("-----BEGIN CERTIFICATE-----");
                            if (idx > 1) {
                                caBody = caBody.substring(idx);
                            }
                            // As in requestSignedData, only the first certificate of the CA file
                            // is kept.
                            idx = caBody.indexOf("-----END CERTIFICATE-----");
                            if (idx > 1) {
                                caBody = caBody.substring(0, idx);
                            }
                            caBody = caBody.replace("-----BEGIN CERTIFICATE-----\r\n", "");
                            caBody = caBody.replace("-----BEGIN CERTIFICATE-----\n", "");
                            caBody = caBody.replace("\n-----END CERTIFICATE-----", "");
                        } catch (Exception e) {
                            return "ca 인증서 읽기에 실패하였습니다.";
                        }
                    } else {
                        return "CA 인증서를 읽을 수 없습니다.";
                    }
                    androidId = getAndroidId();
                    macAddress = getMacAddress();
                    // The login name, password, certificate body, first CA certificate, OCSP URL
                    // and device identifiers all go to the client in one constructor call.
                    SecuwayVpnLoginClient client = new SecuwayVpnLoginClient(loginName, password, certBody, caBody, server, ocspUrl, androidId, macAddress, getApplicationContext());
                    String resultCode = client.loginPwCertCa();
                    if (resultCode != null && resultCode.equals("0")) {
                        userName = username;
                        serverUrl = server;
                        webTunnelUnsupported = client.isWebTunnelOnly();
                        if (SecuwaySSLService.webTunnelUnsupported) {
                            return "웹터널링은 지원하지 않습니다.";
                        } else {
                            String returnConfig = client.getConfigResult();
                            if (returnConfig != null && !returnConfig.equals("")) {
                                String[] results = returnConfig.split("\\$\\$", -1);
                                String configResult = "";
                                String caResult = "";
                                String certResult = "";
                                String keyResult = "";
                                if (results[0] != null && !results[0].equals("")) {
                                    configResult = results[0].replaceAll("\\|", "\n");
                                    configResult = configResult.replaceAll("\\@", "\\|");
                                } else {
                                    return "config \uc5d0\ub7ec";
                                }
                                if (results[1] != null && !results[1].equals("")) {
                                    caResult = results[1].replaceAll("\\|", "\n");
                                } else {
                                    return "ca \uc5d0\ub7ec";
                                }
                                if (results[2] != null && !results[2].equals("")) {
                                    certResult = results[2].replaceAll("\\|", "\n");
                                } else {
                                    return "cert \uc5d0\ub7ec";
                                }
                                if (results[3] != null && !results[3].equals("")) {
                                    keyResult = results[3].replaceAll("\\|", "\n");
                                } else {
                                    return "key \uc5d0\ub7ec";
                                }
                                writeConfigFiles(configResult, caResult, certResult, keyResult);
                                InputStream is1 = null;
                                InputStreamReader ir = null;
                                try {
                                    ConfigParser parser = new ConfigParser();
                                    File conf = new File(getApplicationContext().getFilesDir().getPath() + "/config/client.conf");
                                    is1 = new BufferedInputStream(new FileInputStream(conf));
                                    ir = new InputStreamReader(is1);
                                    parser.parse(ir);
                                    VpnProfile vp = parser.getProfile();
                                    vp.profileType = "sslvpn";
                                    launchVpnProfile(vp);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return "config \uc5d0\ub7ec";
                                } finally {
                                    try {
                                        if (is1 != null) {
                                            is1.close();
                                        }
                                    } catch (Exception e2) {
                                    }
                                    try {
                                        if (ir != null) {
                                            ir.close();
                                        }
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                        }

                    }
                    return resultCode;
                }
                // Returned when the certificate file does not exist, before the CA file is looked
                // at.
                return "인증서를 읽을 수 없습니다.";
            }
            return "주소 형식이 올바르지 않습니다.";
        }

        @Override
        public String requestSignedDataFlag(final String server, final String username, String password, String smsCode, boolean smsMode) throws RemoteException {
            androidId = getAndroidId();
            macAddress = getMacAddress();
            if (server.indexOf("://") > 0) {
                String resultCode = null;
                // Device identifiers were read before the URL check, as in requestAuth.
                SecuwayVpnLoginClient client = new SecuwayVpnLoginClient(username, password, server, smsCode, androidId, macAddress, smsMode, getApplicationContext());
                resultCode = client.loginSms();
                if (resultCode != null && resultCode.equals("0")) {
                    userName = username;
                    serverUrl = server;
                    webTunnelUnsupported = client.isWebTunnelOnly();
                    if (SecuwaySSLService.webTunnelUnsupported) {
                        return "웹터널링은 지원하지 않습니다.";
                    } else {
                        String returnConfig = client.getConfigResult();
                        if (returnConfig != null && !returnConfig.equals("")) {
                            String[] results = returnConfig.split("\\$\\$", -1);
                            String configResult = "";
                            String caResult = "";
                            String certResult = "";
                            String keyResult = "";
                            if (results[0] != null && !results[0].equals("")) {
                                configResult = results[0].replaceAll("\\|", "\n");
                                configResult = configResult.replaceAll("\\@", "\\|");
                            } else {
                                return "config \uc5d0\ub7ec";
                            }

                            if (results[1] != null && !results[1].equals("")) {
                                caResult = results[1].replaceAll("\\|", "\n");
                            } else {
                                return "ca \uc5d0\ub7ec";
                            }

                            if (results[2] != null && !results[2].equals("")) {
                                certResult = results[2].replaceAll("\\|", "\n");
                            } else {
                                return "cert \uc5d0\ub7ec";
                            }

                            if (results[3] != null && !results[3].equals("")) {
                                keyResult = results[3].replaceAll("\\|", "\n");
                            } else {
                                return "key \uc5d0\ub7ec";
                            }
                            // The same four files are written, so a newer login replaces the
                            // configuration left by any earlier one.
                            writeConfigFiles(configResult, caResult, certResult, keyResult);

                            ConfigParser parser = new ConfigParser();
                            InputStream is = null;
                            InputStreamReader ir = null;
                            try {
                                File conf = new File(getApplicationContext().getFilesDir().getPath() + "/config/client.conf");
                                is = new BufferedInputStream(new FileInputStream(conf));
                                ir = new InputStreamReader(is);
                                parser.parse(ir);
                                VpnProfile vp = parser.getProfile();
                                vp.profileType = "sslvpn";
                                launchVpnProfile(vp);
                            } catch (Exception e) {
                                e.printStackTrace();
                                return "config \uc5d0\ub7ec";
                            } finally {
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (Exception e2) {
                                }
                                try {
                                    if (ir != null) {
                                        ir.close();
                                    }
                                } catch (Exception e2) {
                                }
                            }
                        }
                    }
                }

                // As in requestAuth, this is reached only on "0" without an early return.
                if (resultCode != null && resultCode.equals("0")) {
                    connectionState = 2;
                }
                return resultCode;
            }
            return "주소 형식이 올바르지 않습니다.";
        }

        @Override
        public void clearSession() throws RemoteException {
            clearCachedFiles();
            ProfileManager.clearAll(getApplication());
            startDisconnectActivity();
        }

        @Override
        public int getStatusCode() throws RemoteException {
            return connectionState;
        }

        @Override
        public String requestRegistration(String server, String phoneNumber, String certId) throws RemoteException {
            if (server.indexOf("://") > 0) {
                SmsClient client = new SmsClient(server, phoneNumber, certId);
                return client.send();
            }
            return "주소 형식이 올바르지 않습니다.";
        }
    };

    /**
     * From API 22 on, it reads the hardware address of the interface named "wlan0". It returns ""
     * if none exists, if the address is null or if enumeration throws. Older versions take the
     * address from WifiManager's connection info.
     */
    private String getMacAddress() {
        if (android.os.Build.VERSION.SDK_INT > 21) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : interfaces) {

                    // Only the first interface named "wlan0", compared without case, is used. All
                    // others are skipped.
                    if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Formatter prints a negative byte as its unsigned value, so 0x0A and -1
                        // give "0A:" and "FF:". The bytes {0x0A, 0x1B} produce "0A:1B" once the
                        // last colon is removed.
                        mac.append(String.format("%02X:", b));
                    }

                    // Removes the trailing colon. An empty address array leaves the builder empty
                    // and returns "".
                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "";
        } else {
            WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            return wifiInf.getMacAddress();
        }
    }

    /**
     * Returns the text after the first extStart, up to the next extEnd, or to the end if extEnd
     * does not follow. "CN=user01,OU=dev" gives "user01", and "O=org,CN=user01" gives "user01". If
     * extStart is absent, indexOf gives -1 and start becomes extStart.length() - 1.
     */
    private String extractBetween(String content, String extStart, String extEnd) {
        int start = content.indexOf(extStart) + extStart.length();
        int end = content.indexOf(extEnd, start);
        return end == -1 ? content.substring(start) : content.substring(start, end);
    }

    // writes the received OpenVPN config, CA, certificate and key into files/config
    private void writeConfigFiles(String configResult, String caResult, String certResult, String keyResult) {
        // mkdir creates only the last directory level and quietly returns false when it already
        // exists, so repeated logins reuse the folder.
        File configDir = new File(getApplicationContext().getFilesDir().getPath() + "/config");
        configDir.mkdir();
        // Each FileOutputStream truncates its file, so every call fully replaces the previous
        // content. An exception stops the remaining writes, leaving later files from an earlier
        // login, and the caller still parses whatever client.conf exists.
        try {
            File configFile = new File(configDir.getPath(), "client.conf");
            if (!configFile.exists()) {
                configFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(configFile);
            // getBytes uses the platform default charset to write the decoded configuration text.
            fos.write(configResult.getBytes());
            fos.close();

            File caFile = new File(configDir.getPath(), "ca.crt");
            if (!caFile.exists()) {
                caFile.createNewFile();
            }
            fos = new FileOutputStream(caFile);
            fos.write(caResult.getBytes());
            fos.close();

            File certFile = new File(configDir.getPath(), "client.crt");
            if (!certFile.exists()) {
                certFile.createNewFile();
            }
            fos = new FileOutputStream(certFile);
            fos.write(certResult.getBytes());
            fos.close();

            File keyFile = new File(configDir.getPath(), "client.key");
            if (!keyFile.exists()) {
                keyFile.createNewFile();
            }
            fos = new FileOutputStream(keyFile);
            fos.write(keyResult.getBytes());
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the profile, registers it in the ProfileManager instance, and then starts LaunchVPN
     * with the profile UUID as a string extra, by which it finds the profile.
     */
    private void launchVpnProfile(VpnProfile vp) {
        getProfileManager().saveProfile(getApplication(), vp);
        getProfileManager().addProfile(vp);
        Intent intent = new Intent(getApplication(), LaunchVPN.class);
        // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK. Without it
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(LaunchVPN.EXTRA_KEY, vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    private ProfileManager getProfileManager() {
        return ProfileManager.getInstance(getApplication());
    }

    /**
     * Opens PermissionActivity in a new task and returns at once, leaving the caller to poll
     * checkPermissions.
     */
    private void startPermissionActivity() {
        Intent intent = new Intent(getApplication(), PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Below API 23 there are no runtime permissions, so it returns true. From API 23 it collects
     * every denied storage permission and succeeds only when none is missing.
     */
    private boolean checkPermissions() {
        missingPermissions = new ArrayList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : storagePermissions) {
                if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                    missingPermissions.add(permission);
                }
            }
            return missingPermissions.isEmpty();
        }
        return true;
    }

    /**
     * Started from the service's own context, so the new task flag is needed here as well.
     */
    private void startDisconnectActivity() {
        Intent intent = new Intent(SecuwaySSLService.this, DisconnectVPN.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Reads the device's ANDROID_ID from secure settings. It is called again at each login so the
     * value is current.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Deletes the four files writeConfigFiles creates, then every file in the files directory root
     * whose name ends in ".vp". Failed deletes are ignored. The loop over the root returns early
     * when the directory cannot be listed.
     */
    private void clearCachedFiles() {
        int idx = 0;
        String[] cacheConfigs = {"client.crt", "client.key", "ca.crt", "client.conf"};
        for (idx = 0; idx < cacheConfigs.length; idx++) {
            File fileToClear = new File(getApplicationContext().getFilesDir().getPath() + "/config", cacheConfigs[idx]);
            fileToClear.delete();
        }
        File ovpnDir = new File(getApplicationContext().getFilesDir().getPath());
        String[] ovpnFiles = ovpnDir.list();
        if (ovpnFiles == null) return;
        for (idx = 0; idx < ovpnFiles.length; idx++) {
            if (ovpnFiles[idx].endsWith(".vp")) {
                File ovpnFile = new File(getApplicationContext().getFilesDir().getPath(), ovpnFiles[idx]);
                ovpnFile.delete();
            }
        }
    }

    /**
     * Called by StatusManager on whatever thread reports the change. It posts to the main looper
     * so that profileLabel and connectionState are written on the same thread as mainHandler's
     * updates.
     */
    @Override
    public void onStatusChanged(String state, String message, int resId, ConnectionLevel level) {
        (new Handler(
                Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                SecuwaySSLService.this.profileLabel = StatusManager.getStatusString(SecuwaySSLService.this.getApplication());
                // For example, LEVEL_CONNECTED gives 1, LEVEL_NOTCONNECTED gives 0, and any other
                // level gives 2.
                SecuwaySSLService.connectionState = level.equals(ConnectionLevel.LEVEL_CONNECTED) ? 1 : (level.equals(ConnectionLevel.LEVEL_NOTCONNECTED) ? 0 : 2);
            }
        });
    }

    /**
     * Status text messages are ignored. Only level changes update state.
     */
    @Override
    public void onMessage(String s) {

    }

    /**
     * Every binding client receives the same stub, so all clients share one set of static login
     * fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * Registers with StatusManager before and after binding. BIND_AUTO_CREATE creates
     * OpenVPNService if it is not already running and keeps it alive while the binding lasts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        StatusManager.addListener(this);
        Intent i = new Intent(this, OpenVPNService.class);
        i.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(i, vpnConnection, Context.BIND_AUTO_CREATE);
        StatusManager.addListener(this);
    }

    /**
     * Unbinds with the same connection object used in onCreate and removes the listener as many
     * times as onCreate added it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(vpnConnection);
        StatusManager.removeListener(this);
        StatusManager.removeListener(this);
    }

}
