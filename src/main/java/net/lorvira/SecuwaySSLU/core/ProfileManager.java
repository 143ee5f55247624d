/*
 * Keeps profiles in one process-wide map keyed by UUID string; getInstance creates the single
 * instance lazily, and the static helpers go through it. get looks only in this map, which
 * addProfile fills. saveProfile writes a profile with Java serialization to a private file named
 * after its UUID.
 */
package net.lorvira.SecuwaySSLU.core;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvira.SecuwaySSLU.VpnProfile;

/**
 * VPN 프로파일 목록. 프로파일은 files/&lt;uuid&gt;.vp로 저장됩니다.
 */
public class ProfileManager {

	private static ProfileManager instance;

	private final Map<String, VpnProfile> profiles = new ConcurrentHashMap<String, VpnProfile>();

	public static synchronized ProfileManager getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	public static VpnProfile get(Context context, String uuid) {
		// A null UUID returns null before the lookup, since ConcurrentHashMap rejects null keys.
		return uuid == null ? null : getInstance(context).profiles.get(uuid);
	}

	public static void clearAll(Context context) {
		getInstance(context).profiles.clear();
	}

	public void addProfile(VpnProfile profile) {
		// Adding a profile with the same UUID replaces the earlier one.
		profiles.put(profile.getUUID().toString(), profile);
	}

	public void saveProfile(Context context, VpnProfile profile) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.getUUID().toString() + ".vp", Context.MODE_PRIVATE));
			try {
				out.writeObject(profile);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
