/*
 * Runs a VPN session over OpenVPN, IPsec, Shadowsocks or WireGuard, chosen by the protocol that
 * ConfigManager reads from the start intent. It keeps a foreground notification that shows the
 * state and traffic rates, and it reports state and byte counts through broadcasts whose action
 * names carry the package name. A start goes from onStartCommand to startVPNService, then to one
 * start method per protocol, then to createNotification. Later status and byte counts pass through
 * sendStatusBroadcast and sendByteCount, and both of these refresh the notification. Static fields
 * hold the management, instance, WireGuard and timer state. The service stops itself once the last
 * registered thread name is removed.
 */
package com.selsano.openvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.wireguard.android.backend.BackendException;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class OpenVPNService extends GoBackend.VpnService implements IOpenVPNServiceInternal
{
    /**
     * onStartCommand builds the ConfigManager from the intent's extras only when the intent action
     * equals this value.
     */
    public static final String CONNECT = "OPENVPN_SERVICE_CONNECT";

    private static final String CHANNEL_ID = "openvpn_notify";

    /**
     * Assigned in onCreate as the package name plus a suffix; it is static and stays null until
     * the first onCreate.
     */
    private static String BROADCAST_STATUS;

    /**
     * Built in onCreate like the status action; unlike status broadcasts, these broadcasts do not
     * refresh the notification.
     */
    private static String BROADCAST_SERVICE_STATUS;

    /**
     * Action for the periodic traffic totals sent by sendByteCount.
     */
    private static String BROADCAST_BYTECOUNT;

    public static final String SERVICE_STATUS_CONNECTING = "CONNECTING";

    public static final String SERVICE_STATUS_FAILED = "FAILED";

    /**
     * Shared by every service instance. startVPN and startIPSEC replace it, and startShadowsocks
     * stops it and sets it to null.
     */
    private static OpenVPNManagement management = null;

    /**
     * The running OpenVPN, IPsec or Shadowsocks instance; WireGuard sessions use tunnel and
     * backend instead.
     */
    private static IVPNInstance vpnInstance = null;

    /**
     * Rebuilt by each non-WireGuard start. openTUN reads it to fill the VpnService.Builder, so it
     * must be set before a tunnel is opened.
     */
    public OpenVPNInterface vpnInterface;

    /**
     * Kept so getReopenStatus can compare it with the configuration the current interface holds.
     */
    private OpenVPNConfig lastConfig = null;

    private AuthData lastAuth = null;

    /**
     * Null when ConfigManager gives no list; otherwise the semicolon-separated string split into
     * entries, so "com.a;com.b" gives two.
     */
    private List<String> disallowedPackages = null;

    /**
     * Gates showNotification: while it is false, status and byte-count updates post nothing.
     * createNotification sets it to true and stopService sets it to false, both only on Android O
     * and later.
     */
    private static boolean serviceRunning = true;

    /**
     * Registered in onCreate for the action package name plus ".VPNSERVICE". The int extra CMD
     * selects the command: 1 stops, 2 reports state, and any other value, including a missing
     * extra (-1), is ignored.
     */
    private BroadcastReceiver serviceControlReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            switch (intent.getIntExtra("CMD", -1))
            {
                // stopVPN
                case 1:
                    stopVPN();
                    break;
                // updateState
                case 2:
                    updateState();
                    break;
            }
        }
    };

    /**
     * Names of work that keeps the service alive. Being a set, registering the same name twice
     * still needs only one unregister to remove it.
     */
    private Set<String> registeredThreads = new HashSet<>();
    
    /**
     * Polls WireGuard statistics once a second. up replaces it, and it is cancelled when the
     * tunnel goes DOWN.
     */
    private static Timer timer;
    /**
     * Last status sent. showNotification maps it through OpenVPNState to pick the notification
     * title.
     */
    private String status = "DISCONNECTED";
    private String lastExitStatus;
    /**
     * Label shown after "Connected: " in the notification title; startVPNService sets it for each
     * protocol.
     */
    private String lastProtocol = "OpenVPN";
    /**
     * Cumulative totals from the latest sendByteCount; the prev values and lastTime are the
     * snapshot from the previous notification refresh, used for rates.
     */
    private long bytesIn = 0;
    private long bytesOut = 0;
    private long prevBytesIn = 0;
    private long prevBytesOut = 0;
    private long lastTime = 0;

    /**
     * WireGuard session state, static like the other session fields; set to null when the tunnel
     * reports DOWN or after stopVPN brings it down.
     */
    private static WgTunnel tunnel;
    private static Tunnel.State currentState;
    private static GoBackend backend;

    public void registerThread(String thread) {
        Log.d("OpenVPN", "Thread registered: " + thread);
        registeredThreads.add(thread);
    }

    /**
     * When the set becomes empty, the service stops. This happens even if the name was never
     * registered, as long as no other name remains.
     */
    public void unregisterThread(String thread) {
        Log.d("OpenVPN", "Thread unregistered: " + thread);
        registeredThreads.remove(thread);
        Log.d("OpenVPN", "Threads running: " + registeredThreads.toString());
        if (registeredThreads.size() == 0) {
            stopService();
        }
    }

    /**
     * On O and later, clears serviceRunning and removes the foreground notification before
     * stopSelf; on older releases it only calls stopSelf.
     */
    public void stopService()
    {
        Log.d("OpenVPN", "STOP SERVICE INVOKED FROM INSTANCE " + this.hashCode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            serviceRunning = false;
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Draws the drawable at its intrinsic size, so it needs a drawable with a positive width and
     * height, because Bitmap.createBitmap rejects zero or negative sizes.
     */
    private Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Only acts on O and later. It sets serviceRunning back to true, so a stopped service can show
     * again, then makes sure the channel exists and posts the notification through
     * startForeground.
     */
    private void createNotification()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            serviceRunning = true;
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // IMPORTANCE_NONE keeps the channel silent; creating a channel whose id already exists
            // does not add a second one.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "openvpn", NotificationManager.IMPORTANCE_NONE);

            mChannel.setLightColor(Color.RED);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);

            showNotification();
            Log.d("OpenVPN", "SERVICE STARTED INSTANCE " + this.hashCode());
        }
    }

    /**
     * Formats a byte count in steps of 1024 through KB up to TB.
     */
    private String readableBytes(long bytes) {
        String unit = "B";
        String[] units = new String[] { "KB", "MB", "GB", "TB" };
        return readableBytes(bytes, unit, units);
    }

    /**
     * Divides while the value is strictly above 1024 and units remain, with integer truncation.
     * For example, 1536000 becomes 1500 KB and then "1 MB"; exactly 1024 stays "1024 B", and
     * values past TB keep the TB unit.
     */
    private String readableBytes(long bytes, String unit, String[] units) {
        for (String tempUnit: units) {
            if (bytes > 1024) {
                bytes = bytes / 1024;
                unit = tempUnit;
            } else {
                break;
            }
        }
        return Long.toString(bytes)  + " " + unit;
    }

    @Override
    public void onDestroy() {
        Log.d("OpenVPN", "DESTROY INVOKED");
        // Pairs with the registration in onCreate.
        unregisterReceiver(serviceControlReceiver);
        super.onDestroy();
    }

    /**
     * Returns the default when there is no bundle, or when the key is missing or holds an empty
     * string.
     */
    private String getValueFromBundle(Bundle bundle, String key, String defaultValue)
    {
        if (bundle == null)
            return defaultValue;

        String value = bundle.getString(key, "");
        if("".equals(value))
            value = defaultValue;

        return value;
    }

    /**
     * Builds and posts the foreground notification and returns it, or returns null below O or once
     * the service has stopped. Each call also moves the rate snapshot forward, so rates cover the
     * time since the previous refresh from any caller.
     */
    private Notification showNotification()
    {
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O)
        {
            return null;
        }

        if (!serviceRunning)
        {
            return null;
        }

        Log.d("OpenVPN", "Notification is shown");

        /*Notification settings come from the application's manifest meta-data*/

        Resources resources = getApplicationContext().getResources();
        String packageName = getApplicationContext().getPackageName();
        // Defaults, each of which a non-empty manifest meta-data entry can replace.
        String icon = "ic_stat_name";
        String pendingActivity = ".MainActivity";
        String pendingIntentAction = "android.intent.action.MAIN";

        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            icon = getValueFromBundle(bundle, "VPN_NOTIFICATION_ICON", icon);
            pendingActivity = getValueFromBundle(bundle, "VPN_PENDING_INTENT_ACTIVITY", pendingActivity);
            pendingIntentAction = getValueFromBundle(bundle, "VPN_PENDING_INTENT", pendingIntentAction);

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, the defaults stay in use.
            e.printStackTrace();
        }

        // The icon name must match a drawable in the app's package; getIdentifier returns 0 when
        // none matches.
        int iconResId = resources.getIdentifier(icon, "drawable", packageName);

        Drawable iconDrawable = resources.getDrawable( iconResId );

        Bitmap largeIcon = drawableToBitmap(getPackageManager().getApplicationIcon(getApplicationInfo()));
        Bitmap smallIcon = drawableToBitmap(iconDrawable);

        Intent resultIntent = new Intent(pendingIntentAction);
        StringBuilder builder = new StringBuilder();

        // A leading dot means the activity is relative to the package, so ".MainActivity" becomes
        // the package name followed by ".MainActivity"; any other value is taken as a full class
        // name.
        if (pendingActivity.startsWith("."))
        {
            builder.append(packageName);
        }
        builder.append(pendingActivity);

        resultIntent.setComponent(new ComponentName(packageName, builder. toString()));
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addNextIntentWithParentStack(resultIntent);

        // Gets a PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

        // Levels 1 and 2 show "Connecting", level 3 shows "Connected" with the protocol, and any
        // other level shows "Disconnected".
        switch (OpenVPNState.fromString(status).getLevel()) {
            case 1:
            case 2:
                notificationBuilder.setContentTitle("Connecting");
                break;
            case 3:
                notificationBuilder.setContentTitle("Connected: " + lastProtocol);
                break;
            default:
                notificationBuilder.setContentTitle("Disconnected");
        }

        // The rate is the change since the last refresh divided by the elapsed milliseconds;
        // multiplying by 8000 turns bytes per millisecond into bits per second. For example,
        // 125000 bytes over 1000 ms gives 1,000,000 bit/s, which is shown as "976 kbit/s".
        long in = bytesIn - prevBytesIn;
        long out = bytesOut - prevBytesOut;
        long currentTime = new Date().getTime();
        long timeDiff = currentTime - lastTime;
        lastTime = currentTime;
        double bitsPerSecIn = 0;
        double bitsPerSecOut = 0;
        // A zero interval, from two refreshes in the same millisecond, leaves both rates at 0
        // instead of dividing by zero.
        if (timeDiff > 0) {
            bitsPerSecIn = in * 8000.0 / timeDiff;
            bitsPerSecOut = out * 8000.0 / timeDiff;
        }
        // Saves the snapshot so the next refresh measures only new traffic.
        prevBytesIn = bytesIn;
        prevBytesOut = bytesOut;

        String unit = "bit/s";
        String[] units = new String[] { "kbit/s", "Mbit/s", "Gbit/s", "Tbit/s" };

        long bitsPerSecInRounded = Math.round(bitsPerSecIn);
        long bitsPerSecOutRounded = Math.round(bitsPerSecOut);

        // Reuses the 1024-step formatter with bit units, so rates are shown in binary multiples.
        String inStr = readableBytes(bitsPerSecInRounded, unit, units);
        String outStr = readableBytes(bitsPerSecOutRounded, unit, units);

        String bytesInStr = readableBytes(bytesIn);
        String bytesOutStr = readableBytes(bytesOut);
        // Shows, for each direction, the rate followed by the session total, for example "↓ 976
        // kbit/s 12 MB - ↑ ...".
        notificationBuilder.setContentText("↓ " + inStr + " " + bytesInStr + " - ↑ " + outStr + " "  + bytesOutStr);

        // The text changes about every second, so only the first post may alert; ongoing keeps the
        // user from swiping it away.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);


        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setSmallIcon(iconResId);
        notificationBuilder.setPriority(Notification.PRIORITY_MIN);

        notificationBuilder.setContentIntent(resultPendingIntent);

        Notification notification = notificationBuilder.build();

        // 101 is the id of the foreground notification, reused on every update.
        startForeground(101, notification);

        return notification;

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Runs before any start or bind, so the broadcast action names are set before anything is
        // sent.
        String packageName = getApplicationContext().getPackageName();

        BROADCAST_STATUS = packageName + ".VPN_STATUS";
        BROADCAST_SERVICE_STATUS = packageName + ".SERVICE_STATUS";
        BROADCAST_BYTECOUNT = packageName + ".BYTECOUNT";

        // The receiver is not exported, so only broadcasts from this app can send stop or update
        // commands.
        // ContextCompat.registerReceiver with flags needs androidx.core 1.9, which this build cannot take.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(serviceControlReceiver, new IntentFilter(packageName + ".VPNSERVICE"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(serviceControlReceiver, new IntentFilter(packageName + ".VPNSERVICE"));
    }
    /**
     * Reads the config, auth data, excluded packages and protocol from ConfigManager, then starts
     * one protocol. "ipsec", "ss2" and "wg" select IKEv2, Shadowsocks and WireGuard; any other
     * value, including null, selects OpenVPN. An IOException from a start sends FAILED.
     */
    private void startVPNService(ConfigManager configManager) {
        try {
            lastConfig = new OpenVPNConfig(configManager.getConfig());
            lastAuth = configManager.getAuthData();

            String disallowedPackages = configManager.getDisallowedPackages();

            if(disallowedPackages == null)
                this.disallowedPackages = null;
            else
                this.disallowedPackages = Arrays.asList(disallowedPackages.split(";"));


            String protocol = configManager.getProtocol();

            Log.d("VPNService", "Starting with protocol: " + protocol)
            ;
            // Resets the counters and the rate clock so the first rate of the new session leaves
            // out earlier traffic.
            bytesIn = 0;
            bytesOut = 0;
            prevBytesIn = 0;
            prevBytesOut = 0;
            lastTime = new Date().getTime();
            if("ipsec".equals(protocol))
            {
                lastProtocol = "IKEv2";
                this.startIPSEC(lastConfig, lastAuth);
            }
            else if("ss2".equals(protocol))
            {
                lastProtocol = "Stealth Mode";
                this.startShadowsocks(lastConfig);
            }
            else if("wg".equals(protocol)) {
                lastProtocol = "WireGuard";
                this.startWg(lastConfig);
            }
            else
            {
                lastProtocol = "OpenVPN";
                this.startVPN(lastConfig, lastAuth, this.disallowedPackages);
            }
        } catch (IOException e) {
            Log.e("VPNService", "Starting failed", e);
            sendStatusBroadcast(SERVICE_STATUS_FAILED);
        }

        // This also runs when starting failed, so the service still goes to the foreground.
        createNotification();
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("VPNService", "onStartCommand");
        // With a null intent, no component, or a component from another package, the intent's
        // extras are not used; the session starts from a ConfigManager built without an intent.
        if(intent == null || intent.getComponent() == null) {
            Log.d("VPNService", "Intent is NULL");
            startVPNService(new ConfigManager(this, null));
            return START_NOT_STICKY;
        }

        if(!intent.getComponent().getPackageName().equals(getPackageName())) {
            Log.d("VPNService", "Intent is NULL");
            startVPNService(new ConfigManager(this, null));
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        if(CONNECT.equals(action))
        {
            Log.d("VPNService", "CONNECT ACTION");
            startVPNService(new ConfigManager(this, intent));
            return START_NOT_STICKY;
        }
        else
        {
            Log.d("VPNService", "INTENT IS NOT NULL");
        }

        // Any other action only ensures the channel and posts the foreground notification.
        createNotification();

        return START_NOT_STICKY;
    }

    /**
     * Maps UP to CONNECTED, DOWN to FINISHED and TOGGLE to CONNECTING.
     */
    private void notifyStatus(Tunnel.State state) {
        switch (state) {
            case UP:
                sendStatusBroadcast("CONNECTED");
                break;
            case DOWN:
                sendStatusBroadcast("FINISHED");
                break;
            case TOGGLE:
                sendStatusBroadcast(SERVICE_STATUS_CONNECTING);
                break;
        }
    }

    /**
     * Runs on the WG_UP thread started by startWg, so its sleeps do not block the caller. Each
     * UNABLE_TO_START_VPN failure waits 2 s and retries; startWg passes 5, which allows up to six
     * attempts. Any other failure, or running out of retries, releases the WG registration and
     * sends FINISHED.
     */
    private void up(Config config, int tries_left) {
        try {
            Log.d("WG", config.toString());
            backend.setState(tunnel, Tunnel.State.UP, config);
            // Cancels the previous poller so at most one statistics task runs.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            timer = new Timer();

            // First run after 1 s and then every second. Each run sends the cumulative rx and tx
            // totals, which refreshes the notification and broadcasts the counts.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    try {
                        Statistics stats = backend.getStatistics(tunnel);
                        sendByteCount(stats.totalRx(), stats.totalTx());
                    } catch (Exception e) {
                        // Any error while reading statistics stops polling for the rest of the
                        // session. The task cancels itself: a tunnel going DOWN may have dropped
                        // the timer already.
                        cancel();
                    }
                }

            }, 1000, 1000);

        } catch (BackendException e) {
            if (e.getReason().equals(BackendException.Reason.UNABLE_TO_START_VPN) && tries_left > 0) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                up(config, tries_left - 1);
            } else {
                Log.d("WG", "Set state failed");
                // This can be the last registered name, in which case it also stops the service.
                unregisterThread("WG");
                sendStatusBroadcast("FINISHED");
            }
        } catch (Exception e) {
            Log.d("WG", e.toString());
            Log.d("WG", "Set state failed");
            unregisterThread("WG");
            sendStatusBroadcast("FINISHED");
        }
    }

    /**
     * Needs KitKat or later. The "WG" registration keeps the service alive until the tunnel goes
     * down or setup fails. After the listener and backend are set, the config text is parsed, and
     * only then is the tunnel brought up on a separate thread.
     */
    public void startWg(final OpenVPNConfig config) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            registerThread("WG");

            Log.d("WG", "Connecting...");
            sendStatusBroadcast(SERVICE_STATUS_CONNECTING);

            // Starts as DOWN until the listener reports a change.
            currentState = Tunnel.State.DOWN;

            // Every change updates currentState and broadcasts it. DOWN also releases the
            // registration, which may stop the service, cancels polling, and clears tunnel and
            // backend so updateState and stopVPN skip WireGuard.
            tunnel = new WgTunnel(new WgTunnel.StateChangeListener() {
                @Override
                public void onStateChanged(Tunnel.State tunnelState) {
                    currentState = tunnelState;
                    notifyStatus(tunnelState);
                    if (tunnelState == Tunnel.State.DOWN) {
                        unregisterThread("WG");
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                        tunnel = null;
                        backend = null;
                    }
                    Log.d("WG", "State changed");
                }
            });

            backend = new GoBackend(this);
            GoBackend.setAlwaysOnCallback(new GoBackend.AlwaysOnCallback() {
                @Override
                public void alwaysOnTriggered() {
                    Log.d("WG", "always on triggered");
                }
            });
            super.onStartCommand(null, 0, 0);

            // The config text is encoded as UTF-8 so Config.parse can read it as a stream.
            InputStream stream = new ByteArrayInputStream(config.getWGConfig().getBytes(StandardCharsets.UTF_8));

            final Config wgConfig;
            try {
                wgConfig = Config.parse(stream);
            } catch (BadConfigException | IOException e) {
                // Only the length is logged, not the config contents.
                Log.d("WG", "Config: " + config.getWGConfig().length() + " chars");
                Log.d("WG", "Bad config");
                sendStatusBroadcast("FINISHED");
                unregisterThread("WG");
                return;
            }

            VPNThread thread = new VPNThread(new Runnable() {
                @Override
                public void run() {
                    up(wgConfig, 5);
                }
            }, "WG_UP");
            thread.start();
        } else {
            sendStatusBroadcast("FINISHED");
            stopService();
        }
    }

    /**
     * Shadowsocks uses no management channel, so any existing one is stopped and dropped. A
     * running instance is stopped and replaced; if the new one fails to initialize, EXITING is
     * sent and no interface is built.
     */
    public void startShadowsocks(OpenVPNConfig config) throws IOException {
        if(management != null)
        {
            management.stop();
            management = null;
        }

        if(vpnInstance != null && vpnInstance.isRunning())
        {
            vpnInstance.stop();
        }

        vpnInstance = new ShadowSocksVPNInstance(this.getApplicationContext(), this);

        if(vpnInstance.initialized())
        {
            vpnInterface = new OpenVPNInterface();

            ShadowSocksConfig ssConfig = config.getShadowsocksConfig();
            // The cast holds because vpnInstance was just assigned a ShadowSocksVPNInstance.
            vpnInterface.setIP(((ShadowSocksVPNInstance)vpnInstance).getIp());
            // Routes everything, then passes the server and both DNS addresses to
            // addExcludedNetwork as single hosts with prefix 32.
            vpnInterface.addRoute("0.0.0.0 0.0.0.0");
            vpnInterface.addExcludedNetwork(ssConfig.serverAddress, 32);
            vpnInterface.addExcludedNetwork(ssConfig.dns1, 32);
            vpnInterface.addExcludedNetwork(ssConfig.dns2, 32);
            vpnInterface.addDNS(ssConfig.dns1);
            vpnInterface.addDNS(ssConfig.dns2);

            // There is no management socket for this protocol, so null is passed in its place.
            vpnInstance.start(config, null);
        }
        else
        {

            this.sendStatusBroadcast("EXITING");
        }
    }

    /**
     * Always leaves a fresh management object made with the cache directory and the "isocket"
     * argument, stopping any earlier one first, and then replaces the instance.
     */
    public void startIPSEC(OpenVPNConfig config, AuthData auth) throws IOException {
        if(management == null)
        {
            management = new OpenVPNManagement(this.getApplicationContext().getCacheDir().getAbsolutePath(), this, auth, "isocket");
        }
        else
        {
            management.stop();
            management = new OpenVPNManagement(this.getApplicationContext().getCacheDir().getAbsolutePath(), this, auth, "isocket");
        }

        if(vpnInstance != null && vpnInstance.isRunning())
            vpnInstance.stop();

        vpnInstance = new IPSecInstance(this.getApplicationContext(), this);

        if(vpnInstance.initialized())
        {
            // Management runs before the instance starts, and the instance is given the management
            // socket name.
            management.run();

            vpnInterface = new OpenVPNInterface();

            vpnInstance.start(config, management.socketName());
        }
        else
        {
            this.sendStatusBroadcast("EXITING");
        }
    }

    /**
     * Same sequence as the IPsec start, but the management object is made without the extra
     * argument. The interface carries the disallowed packages when a list is given.
     */
    public void startVPN(OpenVPNConfig config, AuthData auth, List<String> disallowedPackages) throws IOException {
        if(management == null)
        {
            management = new OpenVPNManagement(this.getApplicationContext().getCacheDir().getAbsolutePath(), this, auth);
        }
        else
        {
            management.stop();
            management = new OpenVPNManagement(this.getApplicationContext().getCacheDir().getAbsolutePath(), this, auth);
        }

        if(vpnInstance != null && vpnInstance.isRunning())
            vpnInstance.stop();

        vpnInstance = new OpenVPNInstance(this.getApplicationContext(), this);

        if(vpnInstance.initialized())
        {
            management.run();

            if(disallowedPackages == null)
                vpnInterface = new OpenVPNInterface();
            else
                vpnInterface = new OpenVPNInterface(disallowedPackages);

            vpnInstance.start(config, management.socketName());
        }
        else
        {
            this.sendStatusBroadcast("EXITING");
        }

        if (vpnInstance != null) {
            Log.d("OpenVPN", "VPN Instance is not null");
        } else {
            Log.d("OpenVPN", "VPN Instance is null");
        }
    }

    public void startVPN(OpenVPNConfig config, AuthData auth) throws IOException {
        startVPN(config, auth, null);
    }



    /**
     * Returns NOACTION when the interface already holds lastConfig, OPEN_AFTER_CLOSE on Android
     * 4.4.1 and 4.4.2, and OPEN_BEFORE_CLOSE otherwise. vpnInterface must be set before this is
     * called.
     */
    public String getReopenStatus()
    {
        if(vpnInterface.config().equals(lastConfig))
            return "NOACTION";

        String release = Build.VERSION.RELEASE;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
                (release.startsWith("4.4.1") || release.startsWith("4.4.2")) )
            return "OPEN_AFTER_CLOSE";

        return "OPEN_BEFORE_CLOSE";
    }

    private void AddLocalNetworks() throws SocketException {
        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        for (NetworkInterface networkInterface : interfaces) {
            List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();

            for (InterfaceAddress address : addresses) {
                if(address.getAddress() instanceof Inet4Address && !address.getAddress().
                        getHostAddress().startsWith("127.") )
                {
                    this.vpnInterface.addExcludedNetwork(
                            address.getAddress().getHostAddress(), address.getNetworkPrefixLength());
                    
                }
            }
        }
    }

    public ParcelFileDescriptor  openTUN() {
        return openTUN(false);
    }

    /**
     * Returns null when vpnInterface supplies no builder or when establish throws. A failure to
     * list local networks is only logged, and the tunnel opens without those exclusions.
     */
    public ParcelFileDescriptor  openTUN(boolean blocking)
    {

        try {
            this.AddLocalNetworks();

        } catch (SocketException e) {
            e.printStackTrace();
        }

        VpnService.Builder builder = vpnInterface.getBuilder(new VpnService.Builder());

        if(builder == null)
            return null;

        // Blocking mode is set only when requested and only on Lollipop or later.
        if(blocking && Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP)
        {
            builder = builder.setBlocking(blocking);
        }

        // The session name labels this connection in the system VPN settings.
        builder.setSession("OpenVPNSession");

        ParcelFileDescriptor descriptor;
        try
        {
            descriptor = builder.establish();
        } catch (Exception e)
        {
            Log.e("OPENTUN", e.toString());
            return null;
        }

        return descriptor;
    }

    /**
     * Stores the status before refreshing the notification so the title matches it. Only receivers
     * holding ACCESS_NETWORK_STATE get the broadcast, and the message extra is added only when it
     * is not null.
     */
    public void sendStatusBroadcast(String status, String message)
    {
        this.status = status;
        Intent i = new Intent();
        i.setAction(this.BROADCAST_STATUS);
        if(message !=  null)
            i.putExtra("message", message);

        i.putExtra("status", status);

        this.sendBroadcast(i,"android.permission.ACCESS_NETWORK_STATE");

        showNotification();
    }

    public void sendStatusBroadcast(String status)
    {
        sendStatusBroadcast(status, null);
    }

    /**
     * Updates the stored status but, unlike sendStatusBroadcast, does not refresh the
     * notification.
     */
    public void sendServiceStatusBroadcast(String status)
    {
        this.status = status;

        Intent intent = new Intent();
        intent.setAction(this.BROADCAST_SERVICE_STATUS);
        intent.putExtra("status", status);

        this.sendBroadcast(intent,"android.permission.ACCESS_NETWORK_STATE");
    }


    @Override
    public void onRevoke()
    {
        // Tears down every protocol before the base class handles the revoke.
        stopVPN();
        super.onRevoke();
    }

    /**
     * If management reports that it handled the request by returning true, nothing else runs.
     * Otherwise a running Shadowsocks instance reports CONNECTED, a live WireGuard tunnel reports
     * the backend's current state, and anything else reports EXITING.
     */
    @Override
    public void updateState()
    {
        if(management != null)
        {
            if(management.updateState())
                return;
        }

        if(vpnInstance != null && vpnInstance instanceof ShadowSocksVPNInstance && vpnInstance.isRunning())
        {
            sendStatusBroadcast("CONNECTED");
        } else if (backend != null && tunnel != null) {
            currentState = backend.getState(tunnel);
            notifyStatus(currentState);
        }
        else
        {
            sendStatusBroadcast("EXITING");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        String action = intent != null ? intent.getAction() : null;

        // The system binds with the VpnService action and gets the base binder; any other intent,
        // including null, gets the internal control binder.
        if ("android.net.VpnService".equals(action))
            return super.onBind(intent);


        return this.mBinder;
    }

    /**
     * Each call forwards to the method of the same name on the service.
     */
    private IBinder mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN() throws RemoteException {
            OpenVPNService.this.stopVPN();
        }

        @Override
        public void onRevoke() throws RemoteException {
            OpenVPNService.this.onRevoke();
        }

        @Override
        public void updateState() throws RemoteException {
            OpenVPNService.this.updateState();
        }
    };

    /**
     * Stops and drops the instance, and stops management but keeps the reference. It brings any
     * WireGuard tunnel down, and if that throws, tunnel and backend are kept. FINISHED is sent in
     * every case.
     */
    @Override
    public void stopVPN() {
        Log.e("OpenVPN", "Trying to stop");
        if(vpnInstance != null)
        {
            Log.d("OpenVPN", "Stopping VPN Instance");
            vpnInstance.stop();
            vpnInstance = null;
            Log.d("OpenVPN", "VPN instance set to null");
        }

        if(management != null) {
            Log.d("OpenVPN", "Stopping VPN Management");
            management.stop();
        }

        if (backend != null && tunnel != null) {
            try {
                backend.setState(tunnel, Tunnel.State.DOWN, null);
                backend = null;
                tunnel = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        sendStatusBroadcast("FINISHED");
    }

    @Override
    public IBinder asBinder() {
        return this.mBinder;
    }

    /**
     * Only the accessor pair here reads or writes this value.
     */
    public String getLastExitStatus() {
        return lastExitStatus;
    }

    public void setLastExitStatus(String lastExitStatus) {
        this.lastExitStatus = lastExitStatus;
    }

    /**
     * The arguments are cumulative session totals, not deltas. The notification refresh turns them
     * into rates, and then they are broadcast as the long extras bytesIn and bytesOut.
     */
    public void sendByteCount(long rxbytes, long txbytes) {
        bytesIn = rxbytes;
        bytesOut = txbytes;
        showNotification();

        Intent intent = new Intent();
        intent.setAction(BROADCAST_BYTECOUNT);
        intent.putExtra("bytesIn", rxbytes);
        intent.putExtra("bytesOut", txbytes);
        sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
    }
}
