package net.lorvira.SecuwaySSLU.core;

/**
 * VPN 연결 단계.
 */
public enum ConnectionLevel {
	LEVEL_CONNECTED, LEVEL_CONNECTING, LEVEL_NOTCONNECTED
}
