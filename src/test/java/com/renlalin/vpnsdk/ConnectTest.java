/*
 * Tests the connect commands from the command to the start of the VPN service. Each command goes
 * as JSON through VPNSDK.CmdProc via the base class helpers. For OpenVPN, WireGuard and
 * Shadowsocks the test checks the extras of the Intent handed to OpenVPNService; for IKEv2 it
 * checks the VpnManager profile state. Most tests first log in a new paid account, so key and flag
 * caches start empty for that account. The request counters on api show which keys and flags the
 * SDK fetched and which it reused. started consumes one queued service start, so each connect that
 * should launch the service needs exactly one started call after it.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.VpnManager;
import android.net.VpnProfileState;
import android.os.Looper;
import android.provider.Settings;

import com.selsano.openvpn.OpenVPNService;
import com.selsano.openvpn.ShadowSocksConfig;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends SdkTestBase {
    /**
     * Passed as wg_pubkey and compared with the peer public key of the parsed WireGuard config, so
     * the SDK must carry it through unchanged.
     */
    private static final String SERVER_KEY = "zA7Vxd0qL5dI1dC4CMsmF2EbvN7YMhyYw1w9jfzhzVI=";

    @Before
    public void grantVpnPermission() {
        // A null prepare result makes VpnService.prepare report the permission as already granted,
        // so connects go on without a consent activity; this runs after the base class's @Before.
        ShadowVpnService.setPrepareResult(null);
        // a device has an id; the key requests carry it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    }

    /** Waits for the next start of OpenVPNService and answers its intent. */
    private Intent started() throws InterruptedException {
        // The 20-second deadline covers work the SDK does on background threads before it starts
        // the service.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs posted work first; otherwise a start queued by a posted
            // task would not be seen yet.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService removes the intent it returns, so a later call sees only newer
            // starts.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                assertEquals(OpenVPNService.class.getName(), intent.getComponent().getClassName());
                assertEquals("OPENVPN_SERVICE_CONNECT", intent.getAction());
                return intent;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("OpenVPNService not started");
    }

    /**
     * Uses call, so the connecting notification must carry OVS_ERR_OK; ipv6_leak is fixed at 1 for
     * every OpenVPN connect here.
     */
    private void connectOpenVpn(String ip, String proto, int port, int killSwitch) {
        call(OVS_CMD_CONNECT, OVS_NOTIFY_VPN_CONNECTING, "ip_addr", ip, "proto", proto, "port", port,
                "ipv6_leak", 1, "kill_switch", killSwitch);
    }

    @Test
    public void openVpnFromTemplate() throws Exception {
        Map<String, Object> account = loggedIn();
        call(OVS_CMD_SET_ENCRYPTION, OVS_NOTIFY_SET_ENCRYPTION, "cipher", "AES-256-CBC");
        call(OVS_CMD_DISALLOW_PACKAGES, OVS_NOTIFY_DISALLOW_PACKAGES, "packages", "com.example.bank");
        // Kill switch 1 is what puts persist-tun into the config below; the port 443 test passes 0
        // and checks that persist-tun is absent.
        connectOpenVpn("127.0.0.1", "udp", 1194, 1);
        Intent intent = started();
        assertEquals("udp", intent.getStringExtra("protocol"));
        assertEquals(account.get("username"), intent.getStringExtra("username"));
        assertEquals(account.get("password"), intent.getStringExtra("password"));
        assertEquals("com.example.bank", intent.getStringExtra("disallowed_packages"));
        String config = intent.getStringExtra("config");
        assertTrue(config.startsWith("machine-readable-output\nallow-recursive-routing\n"));
        assertTrue(config.contains("\nproto udp\nremote 127.0.0.1 1194\n"));
        // The status file path is built from the app's cache dir, so it is compared against the
        // same File rather than a fixed string.
        assertTrue(config.contains("\nstatus " + new File(app.getCacheDir(), "openvpn_status.log") + "\n"));
        assertTrue(config.contains("\ncomp-lzo\npersist-tun\nconnect-retry-max infinite\npreresolve\n"));
        // The block-outside-dns line comes out commented with #, directly before the CA block.
        assertTrue(config.contains("\n#setenv opt block-outside-dns\n<ca>\n-----BEGIN CERTIFICATE-----"));
        // The cipher set before connecting decides the auth line: AES-256-CBC is followed by auth
        // SHA512, while BF-CBC in the next test gets auth SHA1.
        assertTrue(config.endsWith("</ca>\ncipher AES-256-CBC\nauth SHA512\n"));
        assertFalse(config.contains("%%"));

        // The current profile echoes the connect arguments; the port comes back as the string
        // "1194" although it was sent as an int.
        Map<String, Object> profile = call(OVS_CMD_GET_CURRENT_PROFILE, OVS_NOTIFY_GET_CURRENT_PROFILE);
        assertEquals("127.0.0.1", profile.get("server_ip"));
        assertEquals("udp", profile.get("protocol"));
        assertEquals("1194", profile.get("server_port"));

        // run, not call: a server change has no notification of its own and is seen as a
        // disconnect, a new connecting notification and a fresh service start with the new remote
        // and the old port.
        run(OVS_CMD_CHANGE_VPN_SERVER, "ip_addr", "127.0.0.2", "server_name", "Loopback DE");
        await(OVS_NOTIFY_VPN_DISCONNECTED);
        await(OVS_NOTIFY_VPN_CONNECTING);
        assertTrue(started().getStringExtra("config").contains("\nremote 127.0.0.2 1194\n"));

        call(OVS_CMD_DISCONNECT, OVS_NOTIFY_VPN_DISCONNECTED);
        // Once disconnected there is no current profile, and the command reports
        // OVS_ERR_VPN_DISCONNECTED instead of data.
        assertEquals(OVS_ERR_VPN_DISCONNECTED, error(OVS_CMD_GET_CURRENT_PROFILE, OVS_NOTIFY_GET_CURRENT_PROFILE));
        Map<String, Object> status = call(OVS_CMD_GET_STATUS, OVS_NOTIFY_GET_STATUS);
        assertEquals(VPNSDK.VPN_NOTIFY_STATUS.VPN_NOTIFY_DISCONNECTED, status.get("VPN_Status"));
    }

    @Test
    public void port443AddsTheServersTlsKey() throws Exception {
        loggedIn();
        call(OVS_CMD_SET_ENCRYPTION, OVS_NOTIFY_SET_ENCRYPTION, "cipher", "BF-CBC");
        connectOpenVpn("127.0.0.2", "tcp", 443, 0);
        // Kill switch 0 leaves persist-tun out.
        String config = started().getStringExtra("config");
        assertFalse(config.contains("persist-tun"));
        // On port 443 a tls-crypt block follows the auth line; its key comes from
        // /api/public/tlscrypt/ plus the server IP, requested exactly once.
        assertTrue(config.contains("\ncipher BF-CBC\nauth SHA1\n<tls-crypt>\n-----BEGIN OpenVPN Static key V1-----\n"));
        assertTrue(config.endsWith("-----END OpenVPN Static key V1-----\n</tls-crypt>\n"));
        assertEquals(1, api.requests("/api/public/tlscrypt/127.0.0.2"));

        // no TLS key for a server the API does not know: nothing is started
        connectOpenVpn("198.51.100.77", "tcp", 443, 0);
        // The connecting notification still arrived with OVS_ERR_OK, since connectOpenVpn asserts
        // it, but no service start was queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectWithConfigFile() throws Exception {
        loggedIn();
        File ovpn = new File(app.getCacheDir(), "own.ovpn");
        try (FileWriter w = new FileWriter(ovpn)) {
            w.write("client\nremote 127.0.0.1 1194\n");
        }
        // The config is passed as a file path; the file written above must exist when the command
        // runs.
        call(OVS_CMD_CONNECT_WITH_CONFIG, OVS_NOTIFY_VPN_CONNECTING, "config", ovpn.getPath());
        Intent intent = started();
        assertEquals("", intent.getStringExtra("protocol"));
        // An own config gets only machine-readable-output appended, and the protocol extra is the
        // empty string instead of udp or tcp.
        assertEquals("client\nremote 127.0.0.1 1194\nmachine-readable-output\n", intent.getStringExtra("config"));

        // A path to a file that does not exist fails with OVS_ERR_LOGIN_FAILED on the
        // connect-failed notification.
        assertEquals(OVS_ERR_LOGIN_FAILED, error(OVS_CMD_CONNECT_WITH_CONFIG, OVS_NOTIFY_VPN_CONNECT_FAILED,
                "config", new File(app.getCacheDir(), "missing.ovpn").getPath()));
    }

    /**
     * Sends the connect with run, so it waits for no notification and relies on started. It then
     * parses the config text with the WireGuard library, so fields can be compared instead of raw
     * text.
     */
    private Config connectWg(String ipv6Prefix) throws Exception {
        run(OVS_CMD_CONNECT, "ip_addr", "127.0.0.1", "port", 51820, "wg_pubkey", SERVER_KEY, "ipv6_prefix", ipv6Prefix);
        Intent intent = started();
        assertEquals("wg", intent.getStringExtra("protocol"));
        return Config.parse(new ByteArrayInputStream(intent.getStringExtra("config").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void wireguardAndShadowsocksKeysFromTheApi() throws Exception {
        loggedIn();
        // The VPN type set here applies to every following connect until it is set again.
        call(OVS_CMD_SET_VPN_TYPE, OVS_NOTIFY_SET_VPN_TYPE, "vpn_type", VPNSDK.VPN_TYPES.WIREGUARD);
        Config wg = connectWg(null);
        assertEquals("[10.64.0.2/32]", wg.getInterface().getAddresses().toString());
        assertEquals("[/198.51.100.1, /198.51.100.2]", wg.getInterface().getDnsServers().toString());
        assertEquals(SERVER_KEY, wg.getPeers().get(0).getPublicKey().toBase64());
        // The endpoint is built from ip_addr and port as host:port.
        assertEquals("127.0.0.1:51820", wg.getPeers().get(0).getEndpoint().get().toString());
        // the int form takes the WireGuard connect's own arguments in order
        VPNSDK.CmdProc(OVS_CMD_CONNECT, null, "127.0.0.1", 51820, SERVER_KEY);
        // The int form also launches the service, and this call consumes that start so the next
        // connectWg sees its own.
        assertEquals("wg", started().getStringExtra("protocol"));

        // a key kept without IPv6 is fetched again when IPv6 is asked for, then kept
        Config wg6 = connectWg("fd00:64::");
        assertEquals("[10.64.0.2/32, fd00:64:0:0:0:0:0:2/128]", wg6.getInterface().getAddresses().toString());
        // The refetch for IPv6 keeps the same private key; only the addresses change.
        assertEquals(wg.getInterface().getKeyPair().getPrivateKey().toBase64(),
                wg6.getInterface().getKeyPair().getPrivateKey().toBase64());
        connectWg("fd00:64::");
        // Two addWGkey requests in total: one for the first connect and one for the IPv6 refetch.
        // The third connect with the same prefix used the kept key.
        assertEquals(2, api.requests("/api/public/addWGkey"));
        // The ad-block flag is fetched once per login and then reused across connects.
        assertEquals(1, api.requests("/api/public/GetAdBlock"));

        // turning ad-block on changes the kept flag: the ad-block DNS pair is used at once
        call(OVS_CMD_SET_ADBLOCK, OVS_NOTIFY_SET_ADBLOCK, "adblock", "1");
        // With ad-block on, the DNS pair switches from .1/.2 to .11/.12 without any new key or
        // flag request.
        assertEquals("[/198.51.100.11, /198.51.100.12]", connectWg("fd00:64::").getInterface().getDnsServers().toString());
        assertEquals(1, api.requests("/api/public/GetAdBlock"));
        assertEquals(2, api.requests("/api/public/addWGkey"));

        call(OVS_CMD_SET_VPN_TYPE, OVS_NOTIFY_SET_VPN_TYPE, "vpn_type", VPNSDK.VPN_TYPES.SHADOWSOCKS);
        call(OVS_CMD_CONNECT, OVS_NOTIFY_VPN_CONNECTING, "ip_addr", "127.0.0.2", "port", 8388);
        Intent intent = started();
        // Shadowsocks is sent to the service as protocol ss2, with a JSON config that
        // ShadowSocksConfig reads back.
        assertEquals("ss2", intent.getStringExtra("protocol"));
        ShadowSocksConfig ss = ShadowSocksConfig.fromJSON(intent.getStringExtra("config"));
        assertEquals("127.0.0.2", ss.serverAddress);
        assertEquals("8388", ss.serverPort);
        assertEquals("chacha20-ietf-poly1305", ss.method);
        assertEquals(24, ss.password.length());
        // Ad-block is still on from above, so the Shadowsocks DNS is the ad-block server.
        assertEquals("198.51.100.11", ss.dns1);
        assertEquals(1, api.requests("/api/public/addSS2key"));

        // after logout the caches are emptied, so a new login fetches the flag again
        call(OVS_CMD_LOGOUT, OVS_NOTIFY_LOGOUT);
        loggedIn();
        call(OVS_CMD_CONNECT, OVS_NOTIFY_VPN_CONNECTING, "ip_addr", "127.0.0.2", "port", 8388);
        // The new account's flag is fetched again and is off, so dns1 is back to .1; GetAdBlock
        // has now been requested twice.
        assertEquals("198.51.100.1", ShadowSocksConfig.fromJSON(started().getStringExtra("config")).dns1);
        assertEquals(2, api.requests("/api/public/GetAdBlock"));
    }

    @Test
    public void noKeysForFreeOrClosedAccounts() {
        // A free plan account gets no WireGuard key: the connect ends in a disconnected
        // notification and the ad-block flag is never requested.
        login(newAccount("free"), PASSWORD);
        call(OVS_CMD_SET_VPN_TYPE, OVS_NOTIFY_SET_VPN_TYPE, "vpn_type", VPNSDK.VPN_TYPES.WIREGUARD);
        run(OVS_CMD_CONNECT, "ip_addr", "127.0.0.1", "port", 51820, "wg_pubkey", SERVER_KEY);
        await(OVS_NOTIFY_VPN_DISCONNECTED);
        assertEquals(0, api.requests("/api/public/GetAdBlock"));

        loggedIn();
        // After the account is closed through CLOSE_CLIENT, a Shadowsocks connect also ends
        // disconnected: no key request and no service start.
        call(OVS_CMD_CLOSE_CLIENT, OVS_NOTIFY_CLOSE_CLIENT);
        call(OVS_CMD_SET_VPN_TYPE, OVS_NOTIFY_SET_VPN_TYPE, "vpn_type", VPNSDK.VPN_TYPES.SHADOWSOCKS);
        run(OVS_CMD_CONNECT, "ip_addr", "127.0.0.2", "port", 8388);
        await(OVS_NOTIFY_VPN_DISCONNECTED);
        assertEquals(0, api.requests("/api/public/addSS2key"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void ikev2ThroughVpnManager() throws Exception {
        loggedIn();
        call(OVS_CMD_SET_VPN_TYPE, OVS_NOTIFY_SET_VPN_TYPE, "vpn_type", VPNSDK.VPN_TYPES.IKEv2);
        // IKEv2 takes only server_name; it goes through VpnManager, so no OpenVPNService start is
        // expected.
        run(OVS_CMD_CONNECT, "server_name", "127.0.0.2");
        VpnManager vpnManager = app.getSystemService(VpnManager.class);
        long end = System.currentTimeMillis() + 20000;
        // Polls the provisioned profile until it reports STATE_CONNECTED, and fails once 20
        // seconds pass.
        while (vpnManager.getProvisionedVpnProfileState() == null
                || vpnManager.getProvisionedVpnProfileState().getState() != VpnProfileState.STATE_CONNECTED) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertNotNull(vpnManager.getProvisionedVpnProfileState().getSessionId());
        // A connect without arguments is rejected with OVS_ERR_MISSING_PARAMS on the
        // connect-failed notification.
        assertEquals(OVS_ERR_MISSING_PARAMS, error(OVS_CMD_CONNECT, OVS_NOTIFY_VPN_CONNECT_FAILED));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusAndByteCountBroadcasts() {
        String pkg = app.getPackageName();
        // Byte count notifications are sent only after this switch is on.
        call(OVS_CMD_SET_IOCOUNT, OVS_NOTIFY_SET_IOCOUNT, "status", true);
        // Service broadcasts use actions prefixed with the package name and are limited to this
        // package; bytesIn and bytesOut map to data_in and data_out.
        app.sendBroadcast(new Intent(pkg + ".BYTECOUNT").setPackage(pkg).putExtra("bytesIn", 5000L).putExtra("bytesOut", 700L));
        // await returns {code, err, data}, so index 2 is the notification's data.
        Map<String, Object> counts = (Map<String, Object>) await(OVS_NOTIFY_VPN_IOCOUNT)[2];
        assertEquals(5000L, counts.get("data_in"));
        assertEquals(700L, counts.get("data_out"));
        Map<String, Object> total = call(OVS_CMD_IOCOUNT, OVS_NOTIFY_IOCOUNT);
        // Only one byte count broadcast was sent, so the total equals it.
        assertEquals(5000L, total.get("data_in"));

        // while paused the SDK does not hear the service
        call(OVS_CMD_PAUSE, OVS_NOTIFY_PAUSE, "status", true);
        app.sendBroadcast(new Intent(pkg + ".VPN_STATUS").setPackage(pkg).putExtra("status", "CONNECTED"));
        // Idling delivers the broadcast while the SDK is still paused.
        shadowOf(Looper.getMainLooper()).idle();
        call(OVS_CMD_PAUSE, OVS_NOTIFY_PAUSE, "status", false);
        // The CONNECTED status sent during the pause left the state unchanged.
        assertFalse(VPNSDK.isVpnActive());
        app.sendBroadcast(new Intent(pkg + ".VPN_STATUS").setPackage(pkg).putExtra("status", "CONNECTED"));
        await(OVS_NOTIFY_VPN_CONNECTED);
        assertTrue(VPNSDK.isVpnActive());

        // After FinalizeOVSCore the EXITING broadcast does not reach the SDK, so the active state
        // stays as it was.
        VPNSDK.FinalizeOVSCore();
        app.sendBroadcast(new Intent(pkg + ".VPN_STATUS").setPackage(pkg).putExtra("status", "EXITING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(VPNSDK.isVpnActive());
    }
}
