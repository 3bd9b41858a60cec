/*
 * Tests service parts on their own under Robolectric, without a connection. ConfigManager
 * instances share the last connect through the app, so one built with an intent stores it and one
 * built with null reads it back. OpenVPNInterface settings are checked by reading the private
 * address and route lists of the VpnService.Builder it fills, via reflection.
 */
package com.selsano.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// Rules of the service's parts: states, the kept connection, the Shadowsocks config, the TUN settings.
@RunWith(RobolectricTestRunner.class)
public class OpenVPNPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void statesReadAsTheirLevels() {
        // Null and unknown names read as level 0, the same as FINISHED and EXITING; levels rise to
        // 1 for RECONNECTING, 2 for ASSIGN_IP and 3 for CONNECTED.
        assertEquals(0, OpenVPNState.fromString(null).getLevel());
        assertEquals(0, OpenVPNState.fromString("NO_SUCH_STATE").getLevel());
        assertEquals(0, OpenVPNState.fromString("FINISHED").getLevel());
        assertEquals(0, OpenVPNState.fromString("EXITING").getLevel());
        assertEquals(1, OpenVPNState.fromString("RECONNECTING").getLevel());
        assertEquals(2, OpenVPNState.fromString("ASSIGN_IP").getLevel());
        assertEquals("GET_CONFIG", OpenVPNState.fromString("GET_CONFIG").toString());
        assertEquals(3, OpenVPNState.fromString("CONNECTED").getLevel());
    }

    @Test
    public void nullIntentRestartsTheLastConnectionOnly() {
        new ConfigManager(app, new Intent().putExtra("protocol", "udp").putExtra("config", "client\n")
                .putExtra("username", "u1").putExtra("password", "p1").putExtra("disallowed_packages", "a;b"));
        // A null intent reads back the extras of the last intent a ConfigManager was built with.
        ConfigManager restarted = new ConfigManager(app, null);
        assertEquals("udp", restarted.getProtocol());
        assertEquals("client\n", restarted.getConfig());
        assertEquals("u1", restarted.getAuthData().getUsername());
        assertEquals("p1", restarted.getAuthData().getPassword());
        assertEquals("a;b", restarted.getDisallowedPackages());

        // A newer connection without disallowed packages leaves none of the older ones behind.
        new ConfigManager(app, new Intent().putExtra("protocol", "wg").putExtra("config", "[Interface]\n"));
        restarted = new ConfigManager(app, null);
        assertEquals("wg", restarted.getProtocol());
        // Extras the newer intent lacks come back null, not from the older intent.
        assertNull(restarted.getDisallowedPackages());
        assertNull(restarted.getAuthData().getUsername());
    }

    @Test
    public void shadowsocksConfigSplitsDnsAndRoundTrips() {
        ShadowSocksConfig config = new ShadowSocksConfig("192.0.2.10", "8388", "chacha20-ietf-poly1305",
                "k&y=&&&192.0.2.53&&&192.0.2.54");
        // An OpenVPNConfig built from the JSON text recovers the Shadowsocks settings.
        ShadowSocksConfig back = new OpenVPNConfig(config.toJSON()).getShadowsocksConfig();
        assertEquals("192.0.2.10", back.serverAddress);
        assertEquals("8388", back.serverPort);
        assertEquals("chacha20-ietf-poly1305", back.method);
        assertEquals("k&y=", back.password);
        assertEquals("192.0.2.53", back.dns1);
        assertEquals("192.0.2.54", back.dns2);

        ShadowSocksConfig plain = new ShadowSocksConfig("192.0.2.10", "8388", "aes-256-gcm", "key");
        assertEquals("key", plain.password);
        assertNull(ShadowSocksConfig.fromJSON(plain.toJSON()).dns1);
        // Text that is not Shadowsocks JSON yields no Shadowsocks config.
        assertNull(new OpenVPNConfig("[Interface]\n").getShadowsocksConfig());
    }

    @Test
    public void tunSettingsBuildOnlyWithAnAddress() {
        // A created service instance is needed to make its inner Builder.
        VpnService service = Robolectric.buildService(OpenVPNService.class).create().get();
        OpenVPNInterface tun = new OpenVPNInterface();
        tun.addRoute("0.0.0.0 0.0.0.0");
        // Without an IP the builder is not filled at all, even with a route.
        assertNull(tun.getBuilder(service.new Builder()));

        tun.setIP("10.8.0.6 10.8.0.5");
        tun.addRoute("10.9.1.7 255.255.255.0");
        tun.addRoute("10.9.1.7 255.255.255.0");
        tun.addExcludedNetwork("192.0.2.10", 32);
        tun.addDNS("192.0.2.53");
        VpnService.Builder builder = tun.getBuilder(service.new Builder());
        assertNotNull(builder);
        assertEquals("[10.8.0.6/32]", ReflectionHelpers.getField(builder, "mAddresses").toString());
        String routes = ReflectionHelpers.getField(builder, "mRoutes").toString();
        assertTrue(routes, routes.contains("0.0.0.0/0") && routes.contains("10.9.1.0/24") && routes.contains("192.0.2.10/32"));
        assertEquals(3, ReflectionHelpers.<java.util.List<?>>getField(builder, "mRoutes").size());

        // The same settings again compare equal; a new route does not.
        OpenVPNInterface same = new OpenVPNInterface();
        // CIDR forms give the same config as the address pair and dotted masks above.
        same.setIP("10.8.0.6/32");
        same.addRoute("0.0.0.0/0");
        same.addRoute("10.9.1.7/24");
        same.addExcludedNetwork("192.0.2.10", 32);
        same.addDNS("192.0.2.53");
        assertEquals(tun.config(), same.config());
        same.addRoute("10.10.0.0 255.255.0.0");
        assertTrue(!tun.config().equals(same.config()));

        // Android refuses a loopback DNS server: nothing to open.
        tun.addDNS("127.0.0.1");
        assertNull(tun.getBuilder(service.new Builder()));
    }
}
