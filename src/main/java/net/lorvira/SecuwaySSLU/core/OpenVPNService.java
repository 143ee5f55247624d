/*
 * Opens a tunnel to the first remote of the profile named in the start intent and reports progress
 * to StatusManager. The engine starts on its own thread. The engine field, read and written only
 * under the service's monitor, marks the current session. A thread whose engine was replaced by a
 * later start, or cleared by onDestroy, reports nothing, and in that case onDestroy alone reports
 * the disconnect.
 */
package net.lorvira.SecuwaySSLU.core;

import android.content.Intent;
import android.net.VpnService;

import net.lorvira.SecuwaySSLU.VpnProfile;
import vpnengine.OpenVpnEngine;

/**
 * 프로파일로 VPN 터널을 시작하고 상태를 StatusManager로 알립니다. 서비스가 종료되면 터널을 닫습니다.
 */
public class OpenVPNService extends VpnService {

	private OpenVpnEngine engine;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(VpnProfile.EXTRA_PROFILEUUID));
		// A null intent or an unknown UUID stops the service without reporting any state.
		if (profile == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		final VpnProfile.Connection remote = profile.mConnections.get(0);
		final OpenVpnEngine tunnel = new OpenVpnEngine(remote.mServerName, remote.mServerPort, remote.mUseUdp);
		synchronized (this) {
			engine = tunnel;
		}
		StatusManager.updateState("CONNECTING", remote.mServerName, ConnectionLevel.LEVEL_CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean up = tunnel.start();
				synchronized (OpenVPNService.this) {
					if (engine != tunnel) {
						return; // stopped meanwhile: onDestroy has reported it
					}
					if (up) {
						StatusManager.updateState("CONNECTED", remote.mServerName, ConnectionLevel.LEVEL_CONNECTED);
					} else {
						StatusManager.updateState("NOPROCESS", "서버 응답이 없습니다.", ConnectionLevel.LEVEL_NOTCONNECTED);
					}
				}
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		OpenVpnEngine stopped;
		synchronized (this) {
			stopped = engine;
			engine = null;
			if (stopped != null) {
				// Reported only while a session existed, so a repeated onDestroy, or one after a
				// failed lookup, stays silent.
				StatusManager.updateState("NOPROCESS", "", ConnectionLevel.LEVEL_NOTCONNECTED);
			}
		}
		if (stopped != null) {
			stopped.stop();
		}
		super.onDestroy();
	}
}
