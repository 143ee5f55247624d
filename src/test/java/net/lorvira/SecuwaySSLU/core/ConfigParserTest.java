/*
 * Checks ConfigParser on in-memory text through parse and getProfile. It covers port and transport
 * defaults for remotes, the skipping of other options such as dev, route and verb, the contents of
 * inline blocks, and the inputs that raise ConfigParseError.
 */
package net.lorvira.SecuwaySSLU.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import net.lorvira.SecuwaySSLU.VpnProfile;

public class ConfigParserTest {

    /**
     * A fresh parser for each call, since each parser fills the single profile it owns.
     */
    static VpnProfile parse(String config) throws Exception {
        ConfigParser parser = new ConfigParser();
        parser.parse(new StringReader(config));
        return parser.getProfile();
    }

    @Test
    public void readsRemotesProtoAndInlineBlocks() throws Exception {
        VpnProfile profile = parse("client\ndev tun\nremote a.example 443\nremote 10.0.0.2\nremote b.example 1195 udp\n"
                + "proto tcp\nroute 10.10.0.0 255.255.0.0\n<ca>\nCA line 1\nCA line 2\n</ca>\n<cert>\nCERT\n</cert>\n<key>\nKEY\n</key>\nverb 1\n");
        // "proto" holds for every remote that names none, wherever it stands
        assertEquals(List.of("a.example 443 tcp", "10.0.0.2 1194 tcp", "b.example 1195 udp"), profile.mConnections.stream()
                .map(c -> c.mServerName + " " + c.mServerPort + (c.mUseUdp ? " udp" : " tcp")).collect(Collectors.toList()));
        // Each block line keeps its '\n', so the two-line CA ends with a newline.
        assertEquals(List.of("CA line 1\nCA line 2\n", "CERT\n", "KEY\n"), List.of(profile.mCa, profile.mCert, profile.mKey));
        // without "proto" OpenVPN's default, udp
        assertEquals(true, parse("remote c.example\n").mConnections.get(0).mUseUdp);
    }

    @Test
    public void failsWithoutARemoteOrAClosingTag() {
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("client\nproto tcp\n"));
        // "remote " trims to the lone token "remote", so the missing-server check throws.
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("client\nremote \nproto tcp\n"));
        // The <ca> block never closes, so readInline hits end of input and throws.
        assertThrows(ConfigParser.ConfigParseError.class, () -> parse("remote a.example\n<ca>\nCA\n"));
    }
}
