/*
 * Robolectric tests that drive OpenVPNService only through what it exchanges with the app:
 * started-service intents, explicit control broadcasts, the binder, status and byte-count
 * broadcasts, the foreground notification and the SDK listeners. Each connect test first has
 * VpnConfig write a configuration, which records a start request, and then startFromSdk builds the
 * service from that intent. Broadcasts and looper work stay pending until idle() runs the main
 * looper, so every helper that acts also idles. The service field is shared with the @After
 * method, which stops whatever the test left running.
 */
package com.selsano.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.renlalin.vpnsdk.KeyManager;
import com.renlalin.vpnsdk.VpnConfig;
import com.renlalin.vpnsdk.interfaces.BytesUpdatedListener;
import com.renlalin.vpnsdk.interfaces.ConnectStatusChangedListener;
import com.wireguard.crypto.KeyPair;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The service's jobs V1..V5, with OpenVPNService started on the intent VpnConfig builds.
@RunWith(RobolectricTestRunner.class)
public class OpenVPNServiceTest {
    /**
     * Robolectric records every broadcast and service start made through this application, and the
     * helpers read those records back with shadowOf(app).
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    /**
     * Tests that start or build a service assign it here so stopVpn can end it; tests that build
     * services inline without assigning leave it as it was.
     */
    private OpenVPNService service;

    @After
    public void stopVpn() {
        // Null when the test never assigned a service.
        if (service != null)
            service.stopVPN();
        // Runs whatever main-looper work stopping left pending, before the next test starts.
        idle();
    }

    private static void idle() {
        // With a paused main looper, queued messages and broadcast deliveries run only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VpnConfig vpnConfig() {
        // Reflection reaches the constructor whatever its access; the three strings are passed in
        // this order.
        return ReflectionHelpers.callConstructor(VpnConfig.class, ClassParameter.from(String.class, "user"),
                ClassParameter.from(String.class, "secret"), ClassParameter.from(String.class, pkg));
    }

    /** Starts the service on the intent VpnConfig handed to startForegroundService. */
    private ServiceController<OpenVPNService> startFromSdk() {
        // Takes the oldest recorded start request, which the preceding config call made; without
        // such a call this is null and the service starts without an intent.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<OpenVPNService> controller = Robolectric.buildService(OpenVPNService.class, intent).create();
        service = controller.get();
        // Flags 0 and start id 1.
        controller.startCommand(0, 1);
        idle();
        return controller;
    }

    /**
     * Rebuilt from the broadcast record on each call, so it always holds every status sent so far,
     * in send order.
     */
    private List<String> statuses() {
        List<String> result = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((pkg + ".VPN_STATUS").equals(intent.getAction()) && intent.hasExtra("status"))
                result.add(intent.getStringExtra("status"));
        return result;
    }

    private void control(int cmd) {
        // setPackage makes the broadcast explicit to this app; idling delivers it to the service's
        // receiver before returning.
        app.sendBroadcast(new Intent(pkg + ".VPNSERVICE").setPackage(pkg).putExtra("CMD", cmd));
        idle();
    }

    private String lastTitle() {
        // Title of the last notification passed to startForeground.
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Polls for up to 5 s in 50 ms steps, idling each time so work handed to the main looper can
     * fill the list; on timeout it returns quietly and the caller's assertion fails instead.
     */
    private void waitFor(List<?> list, int size) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (list.size() < size && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }

    // V1, V2 (WireGuard), V3 (broadcasts), V4 (CMD 2, CMD 1)
    @Test
    public void wireGuardConnectReachesSdkListenerAndControlStopsIt() throws Exception {
        // SDKCore is built and initialized by reflection, then both listeners are attached before
        // any connect.
        Object sdk = ReflectionHelpers.callConstructor(Class.forName("com.renlalin.vpnsdk.SDKCore"));
        ReflectionHelpers.callInstanceMethod(sdk, "initializeSDK", ClassParameter.from(Context.class, app),
                ClassParameter.from(String.class, "key"));
        // Copy-on-write lists, because listener calls may come from other threads while the test
        // reads.
        final List<String> heard = new CopyOnWriteArrayList<>();
        final List<Long> bytesIn = new CopyOnWriteArrayList<>();
        ReflectionHelpers.callInstanceMethod(sdk, "setStatusChangedListener", ClassParameter.from(
                ConnectStatusChangedListener.class, (ConnectStatusChangedListener) state -> heard.add(state.name())));
        ReflectionHelpers.callInstanceMethod(sdk, "setBytesUpdatedListener", ClassParameter.from(
                BytesUpdatedListener.class, (BytesUpdatedListener) (in, out, speedIn, speedOut) -> bytesIn.add(in)));

        final VpnConfig config = vpnConfig();
        // Kept so every log line can later be checked for it.
        final String privateKey = new KeyPair().getPrivateKey().toBase64();
        // The callback hands the generated WireGuard text as cfg to generateConfigFileForClient
        // with "wg", and that call records the start request startFromSdk picks up.
        config.generateWgConfig(app, "192.0.2.10", "51820", new KeyPair().getPublicKey().toBase64(),
                privateKey, "10.7.0.2/32", new KeyManager.DnsConfig("192.0.2.53", "192.0.2.54"),
                cfg -> config.generateConfigFileForClient(app, "", "wg", "", false, cfg, null));
        startFromSdk();

        // The first byte update arrives only after CONNECTING and CONNECTED were heard, with 0
        // bytes in.
        waitFor(bytesIn, 1);
        assertEquals(Arrays.asList("CONNECTING", "CONNECTED"), heard);
        assertEquals(0L, (long) bytesIn.get(0));
        assertEquals("Connected: WireGuard", lastTitle());
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains(privateKey));

        // CMD 2 leaves the last heard state at CONNECTED, while CMD 1 ends with FINISHED and the
        // service stopping itself.
        control(2);
        assertEquals("CONNECTED", heard.get(heard.size() - 1));

        control(1);
        assertEquals("FINISHED", heard.get(heard.size() - 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // V1 with a null intent, V2 (OpenVPN, IPSec, Shadowsocks: no engine or TUN here)
    @Test
    public void otherProtocolsReportTheirEnd() throws Exception {
        // An OpenVPN client text with no engine present ends in EXITING.
        vpnConfig().generateConfigFileForClient(app, "", "", "", false, "client\nremote 192.0.2.10 1194\n", null);
        startFromSdk();
        assertEquals("EXITING", statuses().get(statuses().size() - 1));

        // The system restarts the service without an intent: the last connection starts again.
        Robolectric.buildService(OpenVPNService.class).create().get().onStartCommand(null, 0, 2);
        idle();
        assertEquals(Arrays.asList("EXITING", "EXITING"), statuses());

        // An explicit CONNECT intent with protocol "ipsec" adds the third status, again EXITING.
        Robolectric.buildService(OpenVPNService.class, new Intent(app, OpenVPNService.class)
                .setAction(OpenVPNService.CONNECT).putExtra("protocol", "ipsec")).create().startCommand(0, 3);
        idle();
        assertEquals(3, statuses().size());
        assertEquals("EXITING", statuses().get(2));

        // The parts after the first "&&&" become DNS servers, and the host from the second
        // argument joins them as /32 entries in the TUN settings checked below.
        vpnConfig().generateConfigFileForClient(app, "192.0.2.10", "ss2", "8388", false, "k3y&&&192.0.2.53&&&192.0.2.54", null);
        startFromSdk();
        List<String> statuses = new ArrayList<>();
        long end = System.currentTimeMillis() + 5000;
        // statuses() builds a new list each time, so it is re-read on every pass until FAILED
        // appears or 5 s pass.
        while (!statuses.contains("FAILED") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
            statuses = statuses();
        }
        assertEquals("FAILED", statuses.get(statuses.size() - 1));
        String tun = service.vpnInterface.config().getConfig();
        assertTrue(tun, tun.contains("ip 10.111.222.1/24"));
        assertTrue(tun, tun.contains("routes [0.0.0.0/0]"));
        assertTrue(tun, tun.contains("192.0.2.10/32, 192.0.2.53/32, 192.0.2.54/32"));
        assertTrue(tun, tun.contains("dns [192.0.2.53, 192.0.2.54]"));

        // A TUN that cannot be built (no address) ends a blocking open with null.
        service.vpnInterface = new OpenVPNInterface();
        // true asks for a blocking open; an interface with no address gives null.
        assertNull(service.openTUN(true));
    }

    // V3: the ongoing notification, its title and rates
    @Test
    public void notificationShowsStateTitleAndReadableTotals() {
        // An intent with no action starts the service idle, titled Disconnected.
        ServiceController<OpenVPNService> controller = Robolectric.buildService(OpenVPNService.class,
                new Intent(app, OpenVPNService.class)).create().startCommand(0, 1);
        service = controller.get();
        assertEquals("Disconnected", lastTitle());

        // AUTH and TCP_CONNECT map to Connecting, CONNECTED to "Connected: OpenVPN", and any other
        // state back to Disconnected.
        service.sendStatusBroadcast("AUTH");
        assertEquals("Connecting", lastTitle());
        service.sendStatusBroadcast("TCP_CONNECT");
        assertEquals("Connecting", lastTitle());
        service.sendStatusBroadcast("CONNECTED");
        assertEquals("Connected: OpenVPN", lastTitle());
        service.sendStatusBroadcast("SOMETHING_ELSE");
        assertEquals("Disconnected", lastTitle());

        // Same totals twice: no rate; totals step by 1024 only when strictly above it.
        service.sendByteCount(1536000, 1024);
        service.sendByteCount(1536000, 1024);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("↓ 0 bit/s 1 MB - ↑ 0 bit/s 1024 B", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification is flagged as ongoing.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // 5·1024⁵ B steps through KB, MB and GB down to 5120 TB and stops there although 5120 >
        // 1024, so TB is the largest unit; 1025 B becomes 1 KB.
        service.sendByteCount(1025, 5L * 1024 * 1024 * 1024 * 1024 * 1024);
        service.sendByteCount(1025, 5L * 1024 * 1024 * 1024 * 1024 * 1024);
        assertEquals("↓ 0 bit/s 1 KB - ↑ 0 bit/s 5120 TB",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        // The last broadcast is the byte count, carrying the raw 1025.
        Intent bytes = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(pkg + ".BYTECOUNT", bytes.getAction());
        assertEquals(1025, bytes.getLongExtra("bytesIn", 0));
    }

    // V4: binding, the control binder, onRevoke, CMD 2 with nothing running
    @Test
    public void controlBinderAndRevokeStopTheVpn() throws Exception {
        // create() alone registers the control receiver: CMD 2 with nothing running broadcasts
        // EXITING.
        ServiceController<OpenVPNService> controller = Robolectric.buildService(OpenVPNService.class).create();
        service = controller.get();
        control(2);
        assertEquals(Arrays.asList("EXITING"), statuses());

        // An intent for the service class gets the control binder, while the VpnService action
        // gets a different binder.
        IBinder binder = service.onBind(new Intent(app, OpenVPNService.class));
        assertSame(service.asBinder(), binder);
        ((IOpenVPNServiceInternal) binder).stopVPN();
        assertEquals("FINISHED", statuses().get(1));
        assertNotSame(binder, service.onBind(new Intent("android.net.VpnService")));

        // A revoke also broadcasts FINISHED; the unknown CMD 7 broadcasts nothing.
        service.onRevoke();
        assertEquals(Arrays.asList("EXITING", "FINISHED", "FINISHED"), statuses());
        control(7);
        assertEquals(3, statuses().size());
    }

    // V5: the management protocol, one line at a time
    @Test
    public void managementAnswersTheEngine() throws Exception {
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        // A fresh interface, so the NEED-OK lines below build its settings from empty.
        service.vpnInterface = new OpenVPNInterface();
        // The socket name is "mgmtsocket" inside the given directory.
        OpenVPNManagement management = new OpenVPNManagement(app.getCacheDir().getAbsolutePath(), service,
                new AuthData("user", "pa\"ss\\"));
        assertEquals(new File(app.getCacheDir(), "mgmtsocket").getPath(), management.socketName());

        // False before any STATE line; once one has been handled it returns true and rebroadcasts
        // the last state, here CONNECTED.
        assertFalse(management.updateState());
        // STATE and BYTECOUNT lines need no reply (null); the second STATE field is broadcast, and
        // the byte count is the third broadcast, index 2.
        assertNull(management.handleLine(">STATE:1700000000,AUTH,,,,,,"));
        assertNull(management.handleLine(">STATE:1700000001,CONNECTED,SUCCESS,10.8.0.2,192.0.2.10,1194,,"));
        assertNull(management.handleLine(">BYTECOUNT:4096,2048"));
        assertEquals(Arrays.asList("AUTH", "CONNECTED"), statuses());
        Intent bytes = shadowOf(app).getBroadcastIntents().get(2);
        assertEquals(4096, bytes.getLongExtra("bytesIn", 0));
        assertEquals(2048, bytes.getLongExtra("bytesOut", 0));
        assertTrue(management.updateState());
        assertEquals("CONNECTED", statuses().get(2));

        // A hold is answered by releasing it.
        assertEquals("hold release", management.handleLine(">HOLD:Waiting for hold release:0"));
        // The realm 'Auth' is copied from the prompt, and quotes and backslashes in the
        // credentials are escaped with a backslash: pa"ss\ is sent as "pa\"ss\\".
        assertEquals("username 'Auth' \"user\"\npassword 'Auth' \"pa\\\"ss\\\\\"",
                management.handleLine(">PASSWORD:Need 'Auth' username/password"));

        assertEquals("needok 'IFCONFIG' ok", management.handleLine(">NEED-OK:Need 'IFCONFIG' confirmation MSG:10.8.0.2 255.255.255.0 1500 subnet"));
        management.handleLine(">NEED-OK:Need 'ROUTE' confirmation MSG:10.9.1.0 255.255.255.0");
        management.handleLine(">NEED-OK:Need 'DNSSERVER' confirmation MSG:192.0.2.53");
        management.handleLine(">NEED-OK:Need 'IFCONFIG6' confirmation MSG:fd00::2/64 1500");
        management.handleLine(">NEED-OK:Need 'ROUTE6' confirmation MSG:::/0");
        assertEquals(new OpenVPNConfig("ip 10.8.0.2/24\nip6 fd00::2/64\nroutes [10.9.1.0/24, ::/0]\nexcluded []\ndns [192.0.2.53]\ndisallowed null"),
                service.vpnInterface.config());
        // The persist-tun question is answered OPEN_BEFORE_CLOSE.
        assertEquals("needok 'PERSIST_TUN_ACTION' OPEN_BEFORE_CLOSE",
                management.handleLine(">NEED-OK:Need 'PERSIST_TUN_ACTION' confirmation"));
        // No TUN can be opened here.
        assertEquals("needok 'OPENTUN' cancel", management.handleLine(">NEED-OK:Need 'OPENTUN' confirmation MSG:tun"));

        // After stop, updateState reports false again.
        management.stop();
        assertFalse(management.updateState());
    }

    // V5: OPENTUN hands the engine the descriptor openTUN gives
    @Test
    public void openTunAnswersOkWhenTheTunOpens() throws Exception {
        // The subclass overrides the no-argument openTUN so OPENTUN can succeed without a real
        // TUN; the four-argument constructor takes null credentials and a socket name "isocket".
        final ParcelFileDescriptor tun = new ParcelFileDescriptor(new FileDescriptor());
        OpenVPNService opening = new OpenVPNService() {
            @Override
            public ParcelFileDescriptor openTUN() {
                return tun;
            }
        };
        OpenVPNManagement management = new OpenVPNManagement(app.getCacheDir().getPath(), opening, null, "isocket");
        assertEquals("needok 'OPENTUN' ok", management.handleLine(">NEED-OK:Need 'OPENTUN' confirmation MSG:tun"));
        // The private field fdToSend holds the descriptor that is to go to the engine.
        assertSame(tun, ReflectionHelpers.getField(management, "fdToSend"));
    }
}
