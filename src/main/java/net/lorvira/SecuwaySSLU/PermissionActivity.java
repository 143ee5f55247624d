/*
 * Requests both storage permissions as soon as it is created and finishes once any answer arrives,
 * granted or not; request code 1 is never checked.
 */
package net.lorvira.SecuwaySSLU;

import android.app.Activity;
import android.os.Bundle;

/**
 * 인증서 파일을 읽기 위한 저장소 권한을 사용자에게 요청합니다.
 */
public class PermissionActivity extends Activity {

	private static final String[] PERMISSIONS = { "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestPermissions(PERMISSIONS, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		finish();
	}
}
