/*
 * Stops OpenVPNService, whose onDestroy stops any running engine and reports the disconnect, then
 * finishes at once; stopping a service that is not running has no effect.
 */
package net.lorvira.SecuwaySSLU.SecuwaySSL;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.lorvira.SecuwaySSLU.core.OpenVPNService;

/**
 * VPN 터널을 종료합니다.
 */
public class DisconnectVPN extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopService(new Intent(this, OpenVPNService.class));
		finish();
	}
}
