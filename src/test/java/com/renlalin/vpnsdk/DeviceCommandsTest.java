/*
 * Tests the device and utility commands: internet check, port probe, ping and AES detection,
 * bandwidth lookup, log reading and posting, setting switches, and the int and JSON-callback forms
 * of CmdProc. Most checks go through the base class helpers. run sends a JSON command, await pumps
 * the main looper until a notification with the given code arrives, and error or call read its
 * error code or data. A failing command is seen in the error code of its notification.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class DeviceCommandsTest extends SdkTestBase {

    @Test
    public void checkInternetCountsRealTransportsOnly() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // A network with a cellular transport counts as connected.
        assertEquals(OVS_ERR_OK, error(OVS_CMD_CHECK_INTERNET, OVS_NOTIFY_CHECK_INTERNET));

        NetworkCapabilities vpnOnly = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpnOnly).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpnOnly);
        // A network whose only transport is VPN counts as no internet.
        assertEquals(OVS_ERR_INTERNET_DISCONNECTED, error(OVS_CMD_CHECK_INTERNET, OVS_NOTIFY_CHECK_INTERNET));
    }

    @Test
    public void intFormAndJsonCallback() {
        // GET_DEVICEID later answers this value as device_id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        List<Object[]> own = new ArrayList<>();
        // In the int form the callback comes second, then ip, proto and port in order. The base
        // callback still gets the notification too, since await finds it in the base list.
        VPNSDK.CmdProc(OVS_CMD_CHECK_PORT, (code, err, data) -> own.add(new Object[]{code, err}), "127.0.0.1", "tcp", api.port());
        await(OVS_NOTIFY_CHECK_PORT);
        assertEquals(OVS_ERR_OK, own.get(0)[1]);

        List<String> json = new ArrayList<>();
        // The cast picks the overload whose callback receives each notification as one JSON
        // string.
        VPNSDK.InitOVSCore((VPNSDK.OVSNotifyCB) json::add, app);
        VPNSDK.CmdProc(OVS_CMD_GET_DEVICEID, null);
        long end = System.currentTimeMillis() + 20000;
        // No sleep is needed; each idle runs what the SDK posted to the main looper.
        while (json.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gson reads JSON numbers into a plain Map as Double, hence 10.0 and 0.0.
        Map<?, ?> message = new Gson().fromJson(json.get(0), Map.class);
        assertEquals(10.0, message.get("code"));
        assertEquals(0.0, message.get("err"));
        assertEquals("9774d56d682e549c", ((Map<?, ?>) message.get("data")).get("device_id"));
    }

    @Test
    public void checkPort() throws Exception {
        int closed;
        // Port 0 asks the system for a free port; closing the socket leaves a port number with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertEquals(OVS_ERR_PORT_CLOSED, error(OVS_CMD_CHECK_PORT, OVS_NOTIFY_CHECK_PORT, "ip_addr", "127.0.0.1", "port", closed, "proto", "tcp"));
        assertEquals(OVS_ERR_OK, error(OVS_CMD_CHECK_PORT, OVS_NOTIFY_CHECK_PORT, "ip_addr", "127.0.0.1", "port", api.port(), "proto", "tcp"));
        // Only tcp can be probed; udp is answered with OVS_ERR_MISSING_PARAMS, even on an open
        // port.
        assertEquals(OVS_ERR_MISSING_PARAMS, error(OVS_CMD_CHECK_PORT, OVS_NOTIFY_CHECK_PORT, "ip_addr", "127.0.0.1", "port", api.port(), "proto", "udp"));
    }

    @Test
    public void pingAndAesNeedSystemTools() {
        // /system/bin/ping and /system/bin/cat are not on this machine
        assertEquals(OVS_ERR_WEB_API, error(OVS_CMD_GET_PING_RESULT, OVS_NOTIFY_GET_PING_RESULT, "ip_addr", "127.0.0.1"));
        Map<String, Object> aes = call(OVS_CMD_CHECK_AES, OVS_NOTIFY_CHECK_AES);
        // The AES check also fails without the system tool, but it answers data with AES_Support
        // false instead of an error.
        assertEquals(false, aes.get("AES_Support"));
    }

    @Test
    public void bandwidthOfAServer() {
        Map<String, Object> bandwidth = call(OVS_CMD_GET_BANDWIDTH, OVS_NOTIFY_GET_BANDWIDTH, "ip_addr", "127.0.0.2");
        // Bandwidth is answered as a string; an IP the API does not know fails with
        // OVS_ERR_WEB_API.
        assertEquals("10000", bandwidth.get("bandwidth"));
        assertEquals(OVS_ERR_WEB_API, error(OVS_CMD_GET_BANDWIDTH, OVS_NOTIFY_GET_BANDWIDTH, "ip_addr", "203.0.113.9"));
    }

    @Test
    public void logsAreReadAndPosted() throws Exception {
        loggedIn();
        try (FileWriter w = new FileWriter(new File(app.getCacheDir(), "openvpn.log"))) {
            // The file has no trailing newline; GET_LOGS returns every line with one, so the last
            // line gains a newline.
            w.write("Initialization Sequence Completed\nSIGTERM received");
        }
        Map<String, Object> logs = call(OVS_CMD_GET_LOGS, OVS_NOTIFY_GET_LOGS);
        assertEquals("Initialization Sequence Completed\nSIGTERM received\n", logs.get("data"));

        call(OVS_CMD_POST_LOGS, OVS_NOTIFY_POST_LOGS, "data", "client log");
        // a null data posts the VPN log file
        VPNSDK.CmdProc("{\"cmd\":" + OVS_CMD_POST_LOGS + ",\"data\":{\"data\":null}}");
        assertEquals(OVS_ERR_OK, await(OVS_NOTIFY_POST_LOGS)[1]);
        List<Map<String, String>> saved = api.savedLogs();
        assertEquals("client log", saved.get(0).get("data"));
        assertEquals("$$token$$", saved.get(0).get("client_email"));
        // Each saved log gets a positive timestamp; entries are kept in the order they were
        // posted.
        assertTrue(Long.parseLong(saved.get(0).get("timestamp")) > 0);
        assertEquals(logs.get("data"), saved.get(1).get("data"));
    }

    @Test
    public void settingsCommands() {
        call(OVS_CMD_SET_LOGGING, OVS_NOTIFY_SET_LOGGING, "status", "enable");
        call(OVS_CMD_SET_LOGGING, OVS_NOTIFY_SET_LOGGING, "status", "disable");
        // status takes only enable or disable; any other value, or no value, is rejected.
        assertEquals(OVS_ERR_MISSING_PARAMS, error(OVS_CMD_SET_LOGGING, OVS_NOTIFY_SET_LOGGING, "status", "loud"));
        call(OVS_CMD_ENABLE_XOR, OVS_NOTIFY_ENABLE_XOR, "status", "enable");
        assertEquals(OVS_ERR_MISSING_PARAMS, error(OVS_CMD_ENABLE_XOR, OVS_NOTIFY_ENABLE_XOR));
        assertEquals(OVS_ERR_MISSING_PARAMS, error(OVS_CMD_SET_VPN_TYPE, OVS_NOTIFY_SET_VPN_TYPE));
        // an unreadable command is answered with code 0
        VPNSDK.CmdProc("not json");
        assertEquals(OVS_ERR_MISSING_PARAMS, await(OVS_NOTIFY_UNKNOWN)[1]);
    }
}
