/*
 * X509 trust manager whose client and server checks return without throwing, so any certificate
 * chain passes, and which reports no accepted issuers.
 */
package net.lorvira.SecuwaySSLU.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
