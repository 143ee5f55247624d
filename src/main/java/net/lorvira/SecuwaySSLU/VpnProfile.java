package net.lorvira.SecuwaySSLU;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * OpenVPN 접속 프로파일. ConfigParser가 만들고 ProfileManager가 files/&lt;uuid&gt;.vp로 저장합니다.
 */
public class VpnProfile implements Serializable {

	public static final String EXTRA_PROFILEUUID = "de.blinkt.openvpn.profileUUID";

	private final UUID mUuid = UUID.randomUUID();

	public String profileType;

	public List<Connection> mConnections = new ArrayList<Connection>();

	/** inline &lt;ca&gt;, &lt;cert&gt;, &lt;key&gt; 블록의 내용 */
	public String mCa, mCert, mKey;

	public UUID getUUID() {
		return mUuid;
	}

	/**
	 * remote 한 줄.
	 */
	public static class Connection implements Serializable {
		public String mServerName;
		public int mServerPort;
		public boolean mUseUdp;
	}
}
