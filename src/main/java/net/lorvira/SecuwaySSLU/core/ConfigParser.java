/*
 * Builds one VpnProfile from OpenVPN client config text in a single pass over its lines. Inline
 * blocks fill the CA, cert and key fields as they are met. Remote lines are only collected, and
 * become connections after the last line, so a proto line anywhere in the file sets the transport
 * of every remote that names none. The profile is created along with the parser, so a second parse
 * on the same instance appends more connections to it.
 */
package net.lorvira.SecuwaySSLU.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import net.lorvira.SecuwaySSLU.VpnProfile;

/**
 * OpenVPN 클라이언트 설정(client.conf)을 읽어 VpnProfile을 만듭니다: remote(여러 개), proto, inline
 * &lt;ca&gt;/&lt;cert&gt;/&lt;key&gt; 블록. 그 밖의 옵션은 엔진이 처리하므로 건너뜁니다.
 */
public class ConfigParser {

	public static class ConfigParseError extends Exception {
		public ConfigParseError(String message) {
			super(message);
		}
	}

	private final VpnProfile profile = new VpnProfile();

	public void parse(Reader reader) throws IOException, ConfigParseError {
		BufferedReader in = new BufferedReader(reader);
		boolean useUdp = true;
		List<String[]> remotes = new ArrayList<String[]>();
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			// An opening tag such as "<ca>" yields "ca" by dropping its first and last characters;
			// a block with any other tag is still read to its end and then discarded.
			if (line.startsWith("<") && !line.startsWith("</")) {
				String tag = line.substring(1, line.length() - 1);
				String body = readInline(in, tag);
				if (tag.equals("ca")) {
					profile.mCa = body;
				} else if (tag.equals("cert")) {
					profile.mCert = body;
				} else if (tag.equals("key")) {
					profile.mKey = body;
				}
				continue;
			}
			String[] args = line.split("\\s+");
			if (args[0].equals("proto")) {
				useUdp = isUdp(args[1]);
			} else if (args[0].equals("remote")) {
				if (args.length < 2) {
					throw new ConfigParseError("remote에 서버 주소가 없습니다.");
				}
				remotes.add(args);
			}
		}
		if (remotes.isEmpty()) {
			throw new ConfigParseError("remote가 없습니다.");
		}
		for (String[] args : remotes) {
			VpnProfile.Connection connection = new VpnProfile.Connection();
			connection.mServerName = args[1];
			connection.mServerPort = args.length > 2 ? Integer.parseInt(args[2]) : 1194;
			// a protocol on the remote line overrides "proto" for that remote only
			connection.mUseUdp = args.length > 3 ? isUdp(args[3]) : useUdp;
			profile.mConnections.add(connection);
		}
	}

	/**
	 * Any value not starting with "tcp" counts as UDP, so "tcp-client" is TCP and "udp6" is UDP.
	 */
	private static boolean isUdp(String proto) {
		return !proto.startsWith("tcp");
	}

	/**
	 * Block lines keep their indentation and each gets a trailing '\n'; end of input before the
	 * closing tag throws ConfigParseError.
	 */
	private static String readInline(BufferedReader in, String tag) throws IOException, ConfigParseError {
		StringBuilder body = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals("</" + tag + ">")) {
				return body.toString();
			}
			body.append(line).append('\n');
		}
		throw new ConfigParseError("</" + tag + "> 태그가 없습니다.");
	}

	public VpnProfile getProfile() {
		return profile;
	}
}
