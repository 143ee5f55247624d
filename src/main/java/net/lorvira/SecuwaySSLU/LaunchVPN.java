/*
 * Starts OpenVPNService for the profile whose UUID arrives in the EXTRA_KEY extra, passing it on
 * under VpnProfile.EXTRA_PROFILEUUID, then finishes immediately.
 */
package net.lorvira.SecuwaySSLU;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.lorvira.SecuwaySSLU.core.OpenVPNService;
import net.lorvira.SecuwaySSLU.core.ProfileManager;

/**
 * 전달받은 UUID의 프로파일로 OpenVPNService를 시작합니다.
 */
public class LaunchVPN extends Activity {

	public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String uuid = getIntent().getStringExtra(EXTRA_KEY);
		// A missing extra gives a null UUID, and a UUID absent from ProfileManager's in-memory map
		// also gives null; either way no service starts.
		if (ProfileManager.get(this, uuid) != null) {
			Intent intent = new Intent(this, OpenVPNService.class);
			intent.putExtra(VpnProfile.EXTRA_PROFILEUUID, uuid);
			startService(intent);
		}
		finish();
	}
}
