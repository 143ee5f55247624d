/*
 * X509 trust manager whose client and server checks return without examining certificates, and
 * which reports null accepted issuers.
 */
package net.lorvira.SecuwaySSLU.service;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 모든 인증서를 신뢰합니다.
 */
public class TrustAllManager implements X509TrustManager {
	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) {
		return;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] cert, String authType) {
		return;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
