package net.lorvira.SecuwaySSLU.core;

import android.app.Application;

/**
 * 애플리케이션 클래스. 로그인 응답으로 받은 사용자 정보를 보관합니다.
 */
public class ICSOpenVPNApplication extends Application {

	public String userName = "", userDept = "", userCode = "";

	public void setUserInfo(String userName, String userDept, String userCode) {
		this.userName = userName;
		this.userDept = userDept;
		this.userCode = userCode;
	}
}
