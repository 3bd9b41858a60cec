/*
 * Turns numbered commands, or JSON command strings, into calls on a shared SDKCore. Every outcome
 * is reported as a notification made of a notify code, an error code and a data object. CmdProc
 * names the positional arguments from the assoc table, can register a one-shot callback for the
 * notify codes that command produces, and runs executeCommand on a new thread; there
 * processCommand checks the named parameters before a CommandProcessor acts on them. Each notify
 * call is posted to the main looper and delivered to the JSON callback, the raw command callback
 * and any matching one-shot callbacks. Connect commands store server, port, protocol and flags in
 * fields, then start the tunnel directly or, when user consent is still needed, launch
 * VPNActivity, which starts the same tunnel once consent is granted; InitOVSCore must run first
 * because the permission checks and the activity launch use the stored Context.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.selsano.openvpn.OpenVPNState;
import com.renlalin.vpnsdk.interfaces.AdblockListener;
import com.renlalin.vpnsdk.interfaces.AddClientListener;
import com.renlalin.vpnsdk.interfaces.BandwidthListener;
import com.renlalin.vpnsdk.interfaces.BytesUpdatedListener;
import com.renlalin.vpnsdk.interfaces.ConnectStatusChangedListener;
import com.renlalin.vpnsdk.interfaces.LoginListener;
import com.renlalin.vpnsdk.interfaces.NotificationListener;
import com.renlalin.vpnsdk.interfaces.ProductsListener;
import com.renlalin.vpnsdk.interfaces.ResultListener;
import com.renlalin.vpnsdk.interfaces.ServerListListener;
import com.renlalin.vpnsdk.rest.model.ProductInfo;
import com.renlalin.vpnsdk.rest.model.ServerInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VPNSDK {

    /**
     * The single shared instance, created when the class loads. Every static entry point,
     * VPNActivity and both listeners act on it, so all commands share one set of fields and one
     * SDKCore.
     */
    static private VPNSDK instance = new VPNSDK();
    /**
     * Request codes for the consent screen. The CONNECT variants pass one as the "VPN" extra,
     * VPNActivity hands it to startActivityForResult, and onActivityResult uses it to choose the
     * start method. 999 is also the default when no extra is given, which is how a plain OpenVPN
     * connect is routed.
     */
    private static final int VPN_REQUEST = 999;
    private static final int VPN_IPSEC_REQUEST = 998;
    private static final int VPN_SHADOWSOCKS_REQUEST = 997;
    private static final int VPN_WITH_CONFIG_REQUEST = 996;
    private static final int VPN_WIREGUARD_REQUEST = 995;
    /**
     * One-shot callbacks registered by CmdProc, each with the notify codes it waits for. Access is
     * synchronized on the list itself because CmdProc adds from the caller's thread while notify
     * reads and removes on the main thread. An entry is removed after the first notification whose
     * code it lists.
     */
    private final List<CommandCallback> commandCallbacks = new ArrayList<>();

    /**
     * Receives every notification as a JSON string. Only the OVSNotifyCB overload of InitOVSCore
     * sets it; the other overload leaves it as it was.
     */
    private OVSNotifyCB callback;
    /**
     * Receives every notification as raw code, error and data. Only the CommandNotifyCB overload
     * sets it, so after calls to both overloads both callbacks stay active.
     */
    private CommandNotifyCB commandCallback;
    /**
     * Set by GET_STATUS so that the next state change from statusChangedListener is answered as a
     * GET_STATUS reply instead of a connect or disconnect notification. It is cleared after that
     * one reply, or when updateState returns an error.
     */
    private boolean updateStateRequested = false;
    /**
     * Chooses which CONNECT branch runs and which argument names CmdProc uses for a connect.
     * SET_VPN_TYPE changes it, CONNECT_WITH_CONFIG forces it to OPENVPN, and GET_STATUS passes it
     * to updateState.
     */
    private int vpnType = VPN_TYPES.OPENVPN;
    private Context mContext;
    private SDKCore sdkCore = new SDKCore();

    /**
     * Read by startVPN to build the cipher line of the generated config. "BF-CBC" pairs with auth
     * SHA1 and any other value with auth SHA512; SET_ENCRYPTION replaces it.
     */
    private String mCipher = "BF-CBC";  // default cipher
    private boolean mXor = false;       // xor scrambling
    /**
     * Path of a full OpenVPN config file. CONNECT_WITH_CONFIG sets it and startVPNWithConfig reads
     * the whole file.
     */
    private String mVPNConfigPath;
    /**
     * Only the value 1 turns the kill switch on when startVPN or startVPNWithConfig call connect.
     * CONNECT sets it from kill_switch and CONNECT_WITH_CONFIG sets it to 1.
     */
    private int mKillSwitch = 0;
    private int mIpv6Leak = 0;

    /**
     * Details of the last connect request, read by the start methods and reported by
     * GET_CURRENT_PROFILE. mServerName holds ip_addr for OpenVPN, WireGuard and Shadowsocks and
     * holds server_name for IKEv2. Ports are kept as strings.
     */
    private String mServerProtocol;
    private String mServerPort;
    private String mServerName;


    /**
     * Values for vpnType, set through SET_VPN_TYPE with the "vpn_type" parameter.
     */
    public static class VPN_TYPES{
        public final static int OPENVPN = 0;
        public final static int IKEv2 = 1;
        public final static int WIREGUARD = 2;
        public final static int SHADOWSOCKS = 3;
    }

    /**
     * Values carried under "VPN_Status" in GET_STATUS replies. statusChangedListener derives them
     * from the level and name of the tunnel state.
     */
    public static class VPN_NOTIFY_STATUS{
        public final static int VPN_NOTIFY_DISCONNECTED = 0;
        public final static int VPN_NOTIFY_CONNECTING = 1;
        public final static int VPN_NOTIFY_CONNECTED = 2;
        public final static int VPN_NOTIFY_CONN_FAILED = 3;
        public final static int VPN_NOTIFY_ABNORMALLY_DISCONNECTED = 4;
        public final static int VPN_NOTIFY_AUTH = 5;
        public final static int VPN_NOTIFY_ASSIGNIP = 6;
        public final static int VPN_NOTIFY_GETCONFIG = 7;
    }

    /**
     * Values sent as the error part of every notification, with 0 meaning success. A failure is
     * reported under the notify code of the command that failed, except for exceptions caught in
     * executeCommand, which use OVS_NOTIFY_UNKNOWN.
     */
    public static class OVS_ERROR_CODES
    {
        public final static int OVS_ERR_OK = 0;
        public final static int OVS_ERR_MISSING_PARAMS = 1;
        public final static int OVS_ERR_WEB_API = 2;
        public final static int OVS_ERR_RESP_INVALID = 3;
        public final static int OVS_ERR_LOGIN_FAILED = 4;
        public final static int OVS_ERR_INTERNET_DISCONNECTED = 5;
        public final static int OVS_ERR_FAILED_GET_DEVICEID = 6;
        public final static int OVS_ERR_PORT_CLOSED = 7;
        public final static int OVS_ERR_SET_FAILED = 8;
        public final static int OVS_ERR_FAILED_ADD_CLIENT = 9;
        public final static int OVS_ERR_VPN_DISCONNECTED = 10;
        public final static int OVS_ERR_NO_ACTIVE_PLAN = 11;
        public final static int OVS_ERR_NO_PERMISSION = 99;
    }

    /**
     * Codes sent as the first part of every notification. They are numbered separately from the
     * command codes even where the values match, and the assoc table records which of them finish
     * each command.
     */
    public static class OVS_NOTIFY_CODES
    {
        public final static int OVS_NOTIFY_UNKNOWN = 0;
        public final static int OVS_NOTIFY_LOGIN = 1;
        public final static int OVS_NOTIFY_GET_SERVLIST = 2;
        public final static int OVS_NOTIFY_VPN_CONNECTING = 3;
        public final static int OVS_NOTIFY_VPN_CONNECTED = 4;
        public final static int OVS_NOTIFY_VPN_DISCONNECTED = 5;
        public final static int OVS_NOTIFY_VPN_CONNECT_FAILED = 6;
        public final static int OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED = 7;
        public final static int OVS_NOTIFY_GET_STATUS = 8;

        public final static int OVS_NOTIFY_CHECK_INTERNET = 9;
        public final static int OVS_NOTIFY_GET_DEVICEID = 10;
        public final static int OVS_NOTIFY_CHECK_PORT = 11;
        public final static int OVS_NOTIFY_SET_API_DOMAIN = 12;
        public final static int OVS_NOTIFY_SET_API_KEY = 13;
        public final static int OVS_NOTIFY_GET_PING_RESULT = 14;
        public final static int OVS_NOTIFY_CHECK_AES = 15;
        public final static int OVS_NOTIFY_GET_BANDWIDTH = 16;
        public final static int OVS_NOTIFY_SET_ENCRYPTION = 17;
        public final static int OVS_NOTIFY_SET_IOCOUNT = 18;
        public final static int OVS_NOTIFY_VPN_IOCOUNT = 19;
        public final static int OVS_NOTIFY_GET_CONNECTION_SPEED = 20;
        public final static int OVS_NOTIFY_GET_CURRENT_PROFILE = 21;
        public final static int OVS_NOTIFY_GET_ACCOUNT_TYPE = 22;
        public final static int OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL = 23;
        public final static int OVS_NOTIFY_GET_ACCOUNT_EXP_DATE = 24;
        public final static int OVS_NOTIFY_ADD_CLIENT = 25;
        public final static int OVS_NOTIFY_CLOSE_CLIENT = 26;
        public final static int OVS_NOTIFY_RESET_PASSWORD = 27;
        public final static int OVS_NOTIFY_LOGIN_REQUEST = 28;
        public final static int OVS_NOTIFY_GET_SERVLIST_BYGEO = 29;
        public final static int OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY = 30;
        public final static int OVS_NOTIFY_START_NOTIFICATIONS = 31;
        public final static int OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG = 32;
        public final static int OVS_NOTIFY_SEND_NOTIFICATION = 33;
        public final static int OVS_NOTIFY_ENABLE_XOR = 34;
        public final static int OVS_NOTIFY_SET_LOGGING = 35;
        public final static int OVS_NOTIFY_WAKEUP = 36;
        public final static int OVS_NOTIFY_UNSECURE_WIFI = 37;
        public final static int OVS_NOTIFY_LOGOUT = 46;
        public final static int OVS_NOTIFY_EXPIRED = 45;
        public final static int OVS_NOTIFY_SHOW_NOTIFICATION = 43;
        public final static int OVS_NOTIFY_STOP_NOTIFICATIONS = 44;
        public final static int OVS_NOTIFY_GET_LOGS = 53;
        public final static int OVS_NOTIFY_POST_LOGS = 54;
        public final static int OVS_NOTIFY_DISALLOW_PACKAGES = 55;
        public final static int OVS_NOTIFY_PAUSE = 56;
        public final static int OVS_NOTIFY_IOCOUNT = 52;
        public final static int OVS_NOTIFY_CHANGE_PLAN = 50;
        public final static int OVS_NOTIFY_SET_VPN_TYPE = 51;
        public final static int OVS_NOTIFY_CANCEL_PLAN = 58;
        public final static int OVS_NOTIFY_GET_PRODUCTS = 57;
        public final static int OVS_NOTIFY_NEW_PRODUCT = 59;
        public final static int OVS_NOTIFY_SET_VPN_CREDENTIALS = 62;
        public final static int OVS_NOTIFY_SET_ADBLOCK = 81;
        public static final int OVS_NOTIFY_GET_ADBLOCK = 82;
    }

    /**
     * Command codes for CmdProc and for the "cmd" field of a JSON command. The numbered CmdProc
     * drops any code with no assoc entry, such as OVS_CMD_GET_CONNECTION_SPEED, and sends no
     * notification for it.
     */
    public static class OVS_CMD_CODES
    {
        public final static int OVS_CMD_UNKNOWN = 0;
        public final static int OVS_CMD_LOGIN = 1;
        public final static int OVS_CMD_GET_SERVLIST = 2;
        public final static int OVS_CMD_CONNECT = 3;
        public final static int OVS_CMD_DISCONNECT = 4;
        public final static int OVS_CMD_GET_STATUS = 5;
        public final static int OVS_CMD_CHECK_INTERNET = 6;
        public final static int OVS_CMD_GET_DEVICEID = 7;
        public final static int OVS_CMD_CHECK_PORT = 8;
        public final static int OVS_CMD_SET_API_DOMAIN = 9;
        public final static int OVS_CMD_SET_API_KEY = 10;
        public final static int OVS_CMD_GET_PING_RESULT = 11;
        public final static int OVS_CMD_CHECK_AES = 12;
        public final static int OVS_CMD_GET_BANDWIDTH = 13;
        public final static int OVS_CMD_SET_ENCRYPTION = 14;
        public final static int OVS_CMD_SET_IOCOUNT = 15;
        public final static int OVS_CMD_GET_CONNECTION_SPEED = 16;
        public final static int OVS_CMD_GET_CURRENT_PROFILE = 17;
        public final static int OVS_CMD_GET_ACCOUNT_TYPE = 18;
        public final static int OVS_CMD_GET_ACCOUNT_CREDENTIAL = 19;
        public final static int OVS_CMD_GET_ACCOUNT_EXP_DATE = 20;
        public final static int OVS_CMD_ADD_CLIENT = 21;
        public final static int OVS_CMD_CLOSE_CLIENT = 22;
        public final static int OVS_CMD_RESET_PASSWORD = 23;
        public final static int OVS_CMD_GET_SERVLIST_BYGEO = 24;
        public final static int OVS_CMD_GET_SERVLIST_BYCOUNTRY = 25;
        public final static int OVS_CMD_START_NOTIFICATIONS = 26;
        public final static int OVS_CMD_WRITE_NOTIFICATION_CONFIG = 27;
        public final static int OVS_CMD_PAUSE = 28;
        public final static int OVS_CMD_ENABLE_XOR = 29;
        public final static int OVS_CMD_SET_LOGGING = 33;
        public final static int OVS_CMD_STOP_NOTIFICATIONS = 37;
        public final static int OVS_CMD_GET_LOGS = 40;
        public final static int OVS_CMD_POST_LOGS = 39;
        public final static int OVS_CMD_LOGOUT = 38;
        public final static int OVS_CMD_IOCOUNT = 34;
        public final static int OVS_CMD_CHANGE_PLAN = 50;
        public final static int OVS_CMD_SET_VPN_TYPE = 51;
        public final static int OVS_CMD_DISALLOW_PACKAGES = 42;
        public final static int OVS_CMD_CHANGE_VPN_SERVER = 41;
        public final static int OVS_CMD_GET_PRODUCTS = 57;
        public final static int OVS_CMD_NEW_PRODUCT = 59;
        public final static int OVS_CMD_CANCEL_PLAN = 58;
        public final static int OVS_CMD_CONNECT_WITH_CONFIG = 61;
        public final static int OVS_CMD_SET_VPN_CREDENTIALS = 62;
        public final static int OVS_CMD_SET_ADBLOCK = 81;
        public final static int OVS_CMD_GET_ADBLOCK = 82;
    }

    /**
     * Built once when the class loads. For each command it lists the notify codes that complete
     * it, which are used to match one-shot callbacks. It also lists, in order, the names CmdProc
     * gives to positional arguments.
     */
    private static Map<Integer, AssocParams> assoc = getAssoc();

    /**
     * Stores the JSON callback and the context, initializes the core and registers the status
     * listener. An error string from initializeSDK is reported as OVS_NOTIFY_UNKNOWN with
     * OVS_ERR_RESP_INVALID and the text under "error". Because notify posts to the main looper,
     * that report arrives after this method has returned.
     */
    private void initialize(final OVSNotifyCB callback, final Context context) {
        this.callback = callback;
        this.mContext = context;

        final String errMsg = sdkCore.initializeSDK(context, "");

        sdkCore.setStatusChangedListener(statusChangedListener);

        if (errMsg != null)
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID,
                    toMap("error", errMsg));
    }

    /**
     * Same steps as the JSON overload, but keeps a raw CommandNotifyCB. The other callback field
     * is left untouched.
     */
    private void initialize(final CommandNotifyCB callback, final Context context) {
        this.commandCallback = callback;
        this.mContext = context;

        final String errMsg = sdkCore.initializeSDK(context, "");

        sdkCore.setStatusChangedListener(statusChangedListener);

        if (errMsg != null)
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID,
                    toMap("error", errMsg));
    }

    /**
     * Always returns 0; an initialization failure shows up only as a notification. Calling it
     * again replaces the context and runs initializeSDK again.
     */
    public static int InitOVSCore(OVSNotifyCB notifyCB,
                                  Context context) {
        instance.initialize(notifyCB, context);
        return 0;
    }

    public static int InitOVSCore(CommandNotifyCB notifyCB,
                                  Context context) {
        instance.initialize(notifyCB, context);
        return 0;
    }

    /**
     * Only finalizes the core. Callbacks, context, stored server details and pending one-shot
     * callbacks stay as they are.
     */
    public static void FinalizeOVSCore() {
        instance.sdkCore.finalizeSDK();
    }

    /**
     * True whenever the class has loaded, because instance is assigned at class initialization and
     * is not reassigned here. It does not show whether InitOVSCore has run.
     */
    protected static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The null checks guard the chain; the answer itself comes from the core.
     */
    public static boolean isVpnActive() {
        return instance != null && instance.sdkCore != null &&
                instance.sdkCore.isVpnActive();
    }

    // Extras are given as key/value pairs; only Integer and String values are passed on
    private void startActivity(Class<?> activityClass, Object... extras) {
        Intent intent = new Intent(mContext, activityClass);
        // Extras are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException at
        // extras[i + 1]. A value that is null or of another type is skipped, and the activity then
        // reads its default for that key.
        for (int i = 0; i < extras.length; i += 2) {
            String key = extras[i].toString();
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof String) {
                intent.putExtra(key, (String) value);
            }
        }
        Log.d("VPNActivity", intent.toString());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // activity, such as an application context. Excluding it from recents keeps the consent
        // screen out of the recent apps list.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        mContext.startActivity(intent);
    }

    // VPNService Initialization
    public static class VPNActivity extends Activity {

        /**
         * Copied from the launch intent in onStart, only on the WireGuard path that shows the
         * consent screen. The thread started in onActivityResult reads them; for other request
         * codes they keep their null defaults.
         */
        private String pubKey = null;
        private String ipv6Prefix = null;

        /**
         * Results for other request codes are ignored and the activity stays open. On RESULT_OK,
         * the start method for the request code runs on a new thread, which keeps tunnel setup off
         * the main thread. Any other result reports OVS_NOTIFY_VPN_DISCONNECTED with
         * OVS_ERR_NO_PERMISSION.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == VPN_REQUEST ||
                    requestCode == VPN_IPSEC_REQUEST ||
                    requestCode == VPN_SHADOWSOCKS_REQUEST ||
                    requestCode == VPN_WITH_CONFIG_REQUEST ||
                    requestCode == VPN_WIREGUARD_REQUEST) {
                if (resultCode == RESULT_OK) {
                    switch (requestCode) {
                        case VPN_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startVPN();
                                }
                            }).start();
                            break;
                        case VPN_IPSEC_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startIKEv2();
                                }
                            }).start();
                            break;
                        case VPN_SHADOWSOCKS_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startShadowsocks();
                                }
                            }).start();
                            break;
                        case VPN_WITH_CONFIG_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startVPNWithConfig();
                                }
                            }).start();
                            break;
                        case VPN_WIREGUARD_REQUEST:
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    instance.startWireguard(pubKey, ipv6Prefix);
                                }
                            }).start();
                            break;
                    }
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED,
                                    OVS_ERROR_CODES.OVS_ERR_NO_PERMISSION,
                                    null);
                        }
                    }).start();
                }
                // Closes the activity in both the granted and the refused case, after the start or
                // the refusal report has been handed to its thread.
                finish();
            }
        }

        /**
         * Runs the consent step for the request code in the "VPN" extra. A launch with no extra
         * counts as VPN_REQUEST, which is how the plain OpenVPN connect reaches startVPN.
         */
        @Override
        protected void onStart() {
            super.onStart();
            int requestCode = getIntent().getIntExtra("VPN", VPN_REQUEST);
            if (requestCode == VPN_IPSEC_REQUEST) {
                // From Android 11, an IKEv2 request uses the VpnManager profile consent intent
                // instead of VpnService.prepare. A null intent closes the activity with no tunnel
                // started and no notification sent. The return keeps the VpnService path from also
                // running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent profile = instance.provisionIkev2Profile();
                    if (profile != null) {
                        startActivityForResult(profile, requestCode);
                    } else {
                        finish();
                    }
                    return;
                }
            }

            // A null intent means the app already holds VPN permission, so the activity closes and
            // nothing is started here. Callers check prepare themselves and start directly in that
            // case.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                Log.d("VPNActivity", "Requested: " + Integer.toString(requestCode));
                // Stored in fields so the thread started from onActivityResult can pass the key
                // and prefix to startWireguard.
                if (requestCode == VPN_WIREGUARD_REQUEST) {
                    pubKey = getIntent().getStringExtra("PUBKEY");
                    ipv6Prefix = getIntent().getStringExtra("IPV6_PREFIX");
                    Log.d("VPNActivity", "Pub key: " + pubKey);
                    Log.d("VPNActivity", "IPV6 key: " + ipv6Prefix);
                }
                // The same request code is passed so that onActivityResult can tell which tunnel
                // was asked for.
                startActivityForResult(intent, requestCode);
            } else {
                finish();
            }
        }
    }

    /**
     * These names fix positional order only, because processCommand later looks values up by name,
     * so the two orders may differ. For ADD_CLIENT the fourth positional argument is countrycode,
     * although executeCommand reads type third; for CHECK_PORT the second argument is proto. The
     * CONNECT entry lists the OpenVPN names, and CmdProc swaps in other names for other VPN types.
     */
    private static Map<Integer, AssocParams> getAssoc() {
        Map<Integer, AssocParams> ret = new HashMap<>();

        ret.put(OVS_CMD_LOGIN, new AssocParams(new Integer[]{OVS_NOTIFY_LOGIN},
                new String[]{"username", "password"}));
        ret.put(OVS_CMD_GET_SERVLIST, new AssocParams(new Integer[]{OVS_NOTIFY_GET_SERVLIST},
                new String[]{"premium"}));
        // Connect-type commands wait on five codes. A one-shot callback is removed after the first
        // of them to arrive, so the caller hears only that first state.
        ret.put(OVS_CMD_CONNECT_WITH_CONFIG, new AssocParams(new Integer[]
                {OVS_NOTIFY_VPN_CONNECTING, OVS_NOTIFY_VPN_CONNECTED, OVS_NOTIFY_VPN_CONNECT_FAILED,
                        OVS_NOTIFY_VPN_DISCONNECTED, OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED},
                new String[]{"config"}));
        ret.put(OVS_CMD_CONNECT, new AssocParams(new Integer[]{OVS_NOTIFY_VPN_CONNECTING,
                OVS_NOTIFY_VPN_CONNECTED, OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_NOTIFY_VPN_DISCONNECTED,
                OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED}, new String[]
                {"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}));
        ret.put(OVS_CMD_CHANGE_VPN_SERVER, new AssocParams(new Integer[]{OVS_NOTIFY_VPN_CONNECTING,
                OVS_NOTIFY_VPN_CONNECTED, OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_NOTIFY_VPN_DISCONNECTED,
                OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED}, new String[]{"ip_addr", "server_name"}));
        // executeCommand sends no notification for a disconnect. A callback for it completes only
        // when a DISCONNECTED notification comes from statusChangedListener.
        ret.put(OVS_CMD_DISCONNECT, new AssocParams(new Integer[]{OVS_NOTIFY_VPN_DISCONNECTED},
                new String[]{}));
        ret.put(OVS_CMD_LOGOUT, new AssocParams(new Integer[]{OVS_NOTIFY_LOGOUT}, new String[]{}));
        ret.put(OVS_CMD_GET_STATUS, new AssocParams(new Integer[]{OVS_NOTIFY_GET_STATUS},
                new String[]{}));
        ret.put(OVS_CMD_CHECK_INTERNET, new AssocParams(new Integer[]{OVS_NOTIFY_CHECK_INTERNET},
                new String[]{}));
        ret.put(OVS_CMD_GET_DEVICEID, new AssocParams(new Integer[]{OVS_NOTIFY_GET_DEVICEID},
                new String[]{}));
        ret.put(OVS_CMD_CHECK_PORT, new AssocParams(new Integer[]{OVS_NOTIFY_CHECK_PORT},
                new String[]{"ip_addr", "proto", "port"}));
        ret.put(OVS_CMD_SET_API_DOMAIN, new AssocParams(new Integer[]{OVS_NOTIFY_SET_API_DOMAIN},
                new String[]{"api_domain"}));
        ret.put(OVS_CMD_SET_API_KEY, new AssocParams(new Integer[]{OVS_NOTIFY_SET_API_KEY},
                new String[]{"api_key"}));
        ret.put(OVS_CMD_GET_PING_RESULT, new AssocParams(new Integer[]{OVS_NOTIFY_GET_PING_RESULT},
                new String[]{"ip_addr"}));
        ret.put(OVS_CMD_CHECK_AES, new AssocParams(new Integer[]{OVS_NOTIFY_CHECK_AES},
                new String[]{}));
        ret.put(OVS_CMD_GET_BANDWIDTH, new AssocParams(new Integer[]{OVS_NOTIFY_GET_BANDWIDTH},
                new String[]{"ip_addr"}));
        ret.put(OVS_CMD_SET_ENCRYPTION, new AssocParams(new Integer[]{OVS_NOTIFY_SET_ENCRYPTION},
                new String[]{"cipher"}));
        ret.put(OVS_CMD_SET_IOCOUNT, new AssocParams(new Integer[]{OVS_NOTIFY_SET_IOCOUNT},
                new String[]{"status"}));
        ret.put(OVS_CMD_GET_CURRENT_PROFILE, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_CURRENT_PROFILE}, new String[]{}));
        ret.put(OVS_CMD_GET_ACCOUNT_TYPE, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_ACCOUNT_TYPE}, new String[]{}));
        ret.put(OVS_CMD_GET_ACCOUNT_CREDENTIAL, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL}, new String[]{}));
        ret.put(OVS_CMD_GET_ACCOUNT_EXP_DATE, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_ACCOUNT_EXP_DATE}, new String[]{}));
        // The last three names are optional in executeCommand, so a caller may pass only the first
        // four arguments.
        ret.put(OVS_CMD_ADD_CLIENT, new AssocParams(new Integer[]{
                OVS_NOTIFY_ADD_CLIENT}, new String[]{"email", "password", "countrycode", "type",
                "first_name", "last_name", "company_name"}));
        ret.put(OVS_CMD_CLOSE_CLIENT, new AssocParams(new Integer[]{
                OVS_NOTIFY_CLOSE_CLIENT}, new String[]{}));
        ret.put(OVS_CMD_RESET_PASSWORD, new AssocParams(new Integer[]{
                OVS_NOTIFY_RESET_PASSWORD}, new String[]{"email"}));
        ret.put(OVS_CMD_GET_SERVLIST_BYGEO, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_SERVLIST_BYGEO}, new String[]{"premium"}));
        // Country comes first, then premium: passing "DE" and false gives country "DE" and a full
        // list instead of premium-only servers.
        ret.put(OVS_CMD_GET_SERVLIST_BYCOUNTRY, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY}, new String[]{"country", "premium"}));
        ret.put(OVS_CMD_SET_LOGGING, new AssocParams(new Integer[]{
                OVS_NOTIFY_SET_LOGGING}, new String[]{"status"}));
        ret.put(OVS_CMD_ENABLE_XOR, new AssocParams(new Integer[]{OVS_NOTIFY_ENABLE_XOR},
                new String[]{"status"}));
        ret.put(OVS_CMD_PAUSE, new AssocParams(new Integer[]{OVS_NOTIFY_PAUSE},
                new String[]{"status"}));
        ret.put(OVS_CMD_IOCOUNT, new AssocParams(new Integer[]{OVS_NOTIFY_IOCOUNT},
                new String[]{}));
        ret.put(OVS_CMD_GET_LOGS, new AssocParams(new Integer[]{OVS_NOTIFY_GET_LOGS},
                new String[]{}));
        ret.put(OVS_CMD_POST_LOGS, new AssocParams(new Integer[]{OVS_NOTIFY_POST_LOGS},
                new String[]{"data"}));
        ret.put(OVS_CMD_DISALLOW_PACKAGES, new AssocParams(new Integer[]{OVS_NOTIFY_DISALLOW_PACKAGES},
                new String[]{"packages"}));
        ret.put(OVS_CMD_START_NOTIFICATIONS, new AssocParams(new Integer[]{
                OVS_NOTIFY_START_NOTIFICATIONS}, new String[]{}));
        ret.put(OVS_CMD_WRITE_NOTIFICATION_CONFIG, new AssocParams(new Integer[]{
                OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG}, new String[]{"next_request_ts",
                        "next_display_ts"}));
        ret.put(OVS_CMD_STOP_NOTIFICATIONS, new AssocParams(new Integer[]{
                OVS_NOTIFY_STOP_NOTIFICATIONS}, new String[]{}));
        ret.put(OVS_CMD_CHANGE_PLAN, new AssocParams(new Integer[]{
                OVS_NOTIFY_CHANGE_PLAN}, new String[]{"type"}));
        ret.put(OVS_CMD_SET_VPN_TYPE, new AssocParams(new Integer[]{
                OVS_NOTIFY_SET_VPN_TYPE}, new String[]{"vpn_type"}));
        ret.put(OVS_CMD_SET_VPN_CREDENTIALS, new AssocParams(new Integer[]{
                OVS_NOTIFY_SET_VPN_CREDENTIALS}, new String[]{"user", "password"}));
        ret.put(OVS_CMD_NEW_PRODUCT, new AssocParams(new Integer[]{
                OVS_NOTIFY_NEW_PRODUCT}, new String[]{"type"}));
        ret.put(OVS_CMD_GET_PRODUCTS, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_PRODUCTS}, new String[]{}));
        ret.put(OVS_CMD_CANCEL_PLAN, new AssocParams(new Integer[]{
                OVS_NOTIFY_CANCEL_PLAN}, new String[]{"type"}));
        ret.put(OVS_CMD_SET_ADBLOCK, new AssocParams(new Integer[]{
                OVS_NOTIFY_SET_ADBLOCK}, new String[]{"adblock"}));
        ret.put(OVS_CMD_GET_ADBLOCK, new AssocParams(new Integer[]{
                OVS_NOTIFY_GET_ADBLOCK}, new String[]{}));
        return ret;
    }

    /**
     * Does nothing, not even notify, for a code missing from assoc. The callback is added before
     * the worker thread starts, so even a fast reply finds it. Arguments beyond the known names
     * are ignored and missing ones are left out of the map, so processCommand reports
     * OVS_ERR_MISSING_PARAMS for a required name. A null argument counts as present with a null
     * value.
     */
    public static void CmdProc(int command, CommandNotifyCB commandNotifyCB, Object... args) {
        final Map<String, Object> data = new HashMap<>();
        if (assoc.containsKey(command)) {
            final AssocParams params = assoc.get(command);
            if (commandNotifyCB != null) {
                synchronized (instance.commandCallbacks) {
                    instance.commandCallbacks.add(new CommandCallback(commandNotifyCB, params.codes));
                }
            }
            // A connect takes the arguments of the current VPN type, in the order its case reads them
            String[] names = command != OVS_CMD_CONNECT || instance.vpnType == VPN_TYPES.OPENVPN ? params.params
                    : instance.vpnType == VPN_TYPES.IKEv2 ? new String[]{"server_name"}
                    : new String[]{"ip_addr", "port", "wg_pubkey", "ipv6_prefix"};
            // Example with vpnType WIREGUARD: arguments "host", 51820 and "key" give ip_addr
            // "host", port 51820 and wg_pubkey "key". ipv6_prefix is absent, which is allowed
            // because executeCommand marks it optional. A null args array leaves the map empty.
            if (names != null && args != null) {
                for (int i = 0; i < names.length; i++) {
                    if (i < args.length) {
                        data.put(names[i], args[i]);
                    }
                }
            }

            // Each call gets its own thread, so two commands issued back to back, such as
            // SET_VPN_TYPE and then CONNECT, may run in either order or at the same time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    instance.executeCommand(command, data);
                }
            }).start();
        }
    }

    /**
     * Parsing happens on the worker thread. No one-shot callback is registered, so results reach
     * only the two global callbacks. Text that fails to parse is reported as OVS_NOTIFY_UNKNOWN
     * with OVS_ERR_MISSING_PARAMS.
     */
    public static void CmdProc(final String szCmdData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                instance.executeCommand(szCmdData);
            }
        }).start();
    }

    /**
     * Only builds a task and posts it, so it returns at once and delivery happens later on the
     * main thread, in posting order. Gson turns "code", "err" and "data" into JSON for the JSON
     * callback, and the raw callback gets the same three values. Both see every notification,
     * whether or not a one-shot callback also matches.
     */
    private void notify(final int code, final int error, final Object data) {
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    HashMap<String, Object> message = new HashMap<>();
                    message.put("code", code);
                    message.put("err", error);
                    message.put("data", data);
                    callback.onNotify(new Gson().toJson(message));
                }
                if (commandCallback != null) {
                    commandCallback.onNotify(code, error, data);
                }

                // Matches are collected first and removed afterwards, because removing from
                // commandCallbacks inside a for-each loop over it would throw
                // ConcurrentModificationException.
                synchronized (commandCallbacks) {
                    List<CommandCallback> execute = new ArrayList<>();
                    for (CommandCallback cb : commandCallbacks) {
                        for (Integer notification : cb.notifications) {
                            // The Integer is unboxed for the comparison. The break means a
                            // callback that lists a code more than once is still taken only once.
                            if (notification == code) {
                                execute.add(cb);
                                break;
                            }
                        }
                    }
                    // Every callback waiting on this code fires for the same notification and is
                    // then dropped, so each one sees at most one notification.
                    for (CommandCallback cb : execute) {
                        cb.callback.onNotify(code, error, data);
                        commandCallbacks.remove(cb);
                    }
                }
            }
        };

        // Before InitOVSCore the context is null and the process main looper is used directly. The
        // new Handler on each call is only a way to post.
        Handler handler = mContext == null ?
                new Handler(Looper.getMainLooper()) : new Handler(mContext.getMainLooper());
        handler.post(notify);
    }

    /**
     * Wraps one pair in a mutable HashMap, used for single-field notification data such as the
     * "error" text.
     */
    private Map<String, Object> toMap(final String key, final Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * code is the notify code for both errors and the result. Names starting with '*' are optional
     * and become null when absent. Presence is tested with containsKey, so a key present with a
     * null value passes and the processor sees null. A null result means the processor notifies on
     * its own, usually from an asynchronous listener.
     */
    private void processCommand(final String[] requiredParams,
                                final int code,
                                final Map<String, Object> commandData,
                                final SDKClasses.CommandProcessor processor) {
        // Null command data is accepted only when nothing is required, as for LOGOUT or
        // GET_PRODUCTS sent as JSON without "data".
        if (commandData == null && requiredParams.length > 0) {
            notify(code, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
        } else {
            Object[] params = new Object[requiredParams.length];

            // Example with the WireGuard names ip_addr, port, wg_pubkey and *ipv6_prefix, and data
            // holding only the first three: the loop fills params[0] to params[2] and sets
            // params[3] to null. If "wg_pubkey" is missing instead, the third pass sends
            // OVS_ERR_MISSING_PARAMS and returns before the processor runs.
            for (int i = 0; i < requiredParams.length; i++) {
                String name = requiredParams[i];
                boolean optional = name.startsWith("*");
                if (optional) {
                    name = name.substring(1);
                }
                if (commandData.containsKey(name)) {
                    params[i] = commandData.get(name);
                } else if (!optional) {
                    notify(code, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
                    return;
                } else {
                    params[i] = null;
                }
            }

            // Exceptions from onRun, such as a ClassCastException on a wrongly typed value, are
            // not caught here; they reach the catch in executeCommand.
            SDKClasses.CommandResult result = processor.onRun(code, params);
            if (result != null) {
                notify(code, result.getResult(), result.getData());
            }
        }
    }

    /**
     * Gson fills SDKCommand from the JSON text, and its cmd and data then go through the same
     * switch as the numbered entry point. Gson turns JSON numbers inside an Object map into
     * Double, which is why numeric parameters elsewhere are checked for Double before Integer.
     */
    private void executeCommand(final String cmd) {
        try {
            final SDKClasses.SDKCommand command = new Gson().fromJson(cmd, SDKClasses.SDKCommand.class);
            executeCommand(command.cmd, command.data);
        } catch (Exception e) {
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
            e.printStackTrace();
        }
    }

    /**
     * A Double is truncated, so 443.0 gives 443 and 1.9 gives 1. An Integer is unboxed, and
     * anything else goes through its string form, so "8080" gives 8080. A non-numeric string
     * throws NumberFormatException and null throws NullPointerException; executeCommand catches
     * both and reports them under OVS_NOTIFY_UNKNOWN.
     */
    private static int toInt(Object o) {
        if (o instanceof Double) {
            return ((Double) o).intValue();
        } else if (o instanceof Integer) {
            return (int) o;
        } else {
            return Integer.parseInt(o.toString());
        }
    }

    /**
     * Needs Android 11 (API 30), where VpnManager and provisionVpnProfile exist, and both callers
     * check SDK_INT first. The profile is built from mServerName, so that field must be set
     * beforehand. provisionVpnProfile returns a consent intent when the user still has to approve
     * the profile, and null when no consent is needed.
     */
    protected Intent provisionIkev2Profile() {
        VpnManager vpnManager = (VpnManager) mContext.getSystemService(Context.VPN_MANAGEMENT_SERVICE);
        return vpnManager.provisionVpnProfile(sdkCore.generateIkev2Profile(mServerName));
    }

    /**
     * A code with no case does nothing. Any exception thrown synchronously in a case, including
     * inside processCommand and its processor, is caught at the end; exceptions inside
     * asynchronous listeners are not.
     */
    private void executeCommand(final int command, final Map<String, Object> commandData) {
        try {
            switch (command) {
                // The processor returns null because the reply comes later from the LoginListener.
                // Success sends the map from AccountDetails, and each of the three handled failure
                // reasons maps to its own error code.
                case OVS_CMD_LOGIN:
                    processCommand(new String[]{"username", "password"},
                            OVS_NOTIFY_LOGIN, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(final int code, Object[] params) {
                            final String email = (String) params[0];
                            final String password = (String) params[1];

                            sdkCore.login(email, password, new LoginListener() {
                                @Override
                                public void onLoginFailed(FailReason reason) {
                                    switch (reason) {
                                        case NO_PERMISSION:
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_NO_PERMISSION, null);
                                            break;
                                        case LOGIN_FAILED:
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                                            break;
                                        case NO_ACTIVE_PLAN:
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_NO_ACTIVE_PLAN, null);
                                            break;
                                    }
                                }
                                @Override
                                public void onLoginSuccess(AccountDetails accountDetails) {
                                    VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, accountDetails.toMap());
                                }
                            });
                            return null;
                        }
                    });
                    break;
                // premium defaults to true when absent, and a value that is not a Boolean throws
                // ClassCastException. The reply maps each server name to a list of four
                // single-entry maps. LinkedHashMap keeps the core's order, and a later server with
                // the same name replaces an earlier one.
                case OVS_CMD_GET_SERVLIST:
                    boolean getServlistPremiumOnly = true;
                    if (commandData != null && commandData.containsKey("premium")) {
                        getServlistPremiumOnly = (Boolean) commandData.get("premium");
                    }
                    sdkCore.getServerList(getServlistPremiumOnly, new ServerListListener() {
                        @Override
                        public void onSuccess(List<ServerInfo> servers) {
                            Map<String, List<Map<String, Object>>> serverMap = new LinkedHashMap<>();
                            List<Map<String, Object>> services;
                            for (ServerInfo server: servers) {
                                services = new ArrayList<>();
                                services.add(toMap("ip", server.getServerIP()));
                                services.add(toMap("tcp_ports", server.getTcpPorts()));
                                services.add(toMap("upd_ports", server.getUdpPorts()));
                                services.add(toMap("flag", server.getFlag()));
                                serverMap.put(server.getServerName(), services);
                            }
                            VPNSDK.this.notify(OVS_NOTIFY_GET_SERVLIST, OVS_ERROR_CODES.OVS_ERR_OK, serverMap);
                        }

                        @Override
                        public void onFailed() {
                            VPNSDK.this.notify(OVS_NOTIFY_GET_SERVLIST, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });
                    break;
                // vpnType changes before the config check, so it stays OPENVPN even if the command
                // then fails because config is missing.
                case OVS_CMD_CONNECT_WITH_CONFIG:
                    vpnType = VPN_TYPES.OPENVPN;
                    processCommand(new String[]{"config"}, OVS_NOTIFY_VPN_CONNECT_FAILED, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(int code, Object[] params) {
                            // ovpn configuration
                            mServerName = "";
                            mServerPort = "";
                            mServerProtocol = "";

                            // default values
                            mKillSwitch = 1;
                            mIpv6Leak = 1;

                            // Only the path is stored here. startVPNWithConfig reads the file
                            // after consent when VpnService.prepare returns an intent, or at once
                            // on this worker thread otherwise. Clearing the server fields above
                            // means GET_CURRENT_PROFILE reports the cleared values for this
                            // connection.
                            mVPNConfigPath = (String) params[0];
                            if (VpnService.prepare(mContext) != null) {
                                startActivity(VPNActivity.class, "VPN", VPN_WITH_CONFIG_REQUEST);
                            } else {
                                startVPNWithConfig();
                            }
                            return null;
                        }
                    });
                    break;
                // The branch follows vpnType at the moment this runs on the worker thread. Each
                // branch reports missing parameters under OVS_NOTIFY_VPN_CONNECT_FAILED.
                case OVS_CMD_CONNECT:
                    switch (vpnType) {
                        case VPN_TYPES.OPENVPN:
                            processCommand(new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"},
                                    OVS_NOTIFY_VPN_CONNECT_FAILED, commandData,
                                    new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    String server = (String) params[0];
                                    String port;
                                    // The port may arrive as a Double from JSON, an Integer from
                                    // CmdProc, or a string. 1194.0 and 1194 both become "1194",
                                    // and "1194" is kept; a null port throws at toString.
                                    Object o = params[2];
                                    if (o instanceof Double) {
                                        port = Integer.toString(((Double) o).intValue());
                                    } else if (o instanceof Integer) {
                                        port = Integer.toString((Integer) o);
                                    } else {
                                        port = o.toString();
                                    }
                                    String protocol = (String) params[1];
                                    // Both flags go through toInt, so 1, 1.0 and "1" all count as
                                    // 1. Only a kill_switch of exactly 1 later turns the kill
                                    // switch on in connect.
                                    int kill_switch = toInt(params[4]);
                                    int ipv6_leak = toInt(params[3]);

                                    mServerName = server;
                                    mServerPort = port;
                                    mServerProtocol = protocol;
                                    mKillSwitch = kill_switch;
                                    mIpv6Leak = ipv6_leak;

                                    // No extras are passed, so VPNActivity treats the launch as
                                    // VPN_REQUEST and later calls startVPN. This is the same
                                    // method used when permission is already held.
                                    if (VpnService.prepare(mContext) != null) {
                                        startActivity(VPNActivity.class);
                                    } else {
                                        startVPN();
                                    }
                                    return null;
                                }
                            });
                            break;
                        case VPN_TYPES.IKEv2:
                            processCommand(new String[]{"server_name"},
                                    OVS_NOTIFY_VPN_CONNECT_FAILED, commandData,
                                    new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    Object server = params[0];
                                    // server_name can be present with a null value, because
                                    // processCommand checks only for the key. That case returns
                                    // OVS_ERR_MISSING_PARAMS as a VPN_CONNECT_FAILED notification.
                                    if (server == null) {
                                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                                    }
                                    mServerName = (String) server;
                                    // From Android 11, consent is tied to the provisioned IKEv2
                                    // profile rather than to VpnService, and a null intent means
                                    // the tunnel starts here. VPNActivity provisions the profile
                                    // again in onStart to get the intent it shows.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        if (provisionIkev2Profile() != null) {
                                            startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                        } else {
                                            startIKEv2();
                                        }
                                    } else if (VpnService.prepare(mContext) != null) {
                                        startActivity(VPNActivity.class, "VPN", VPN_IPSEC_REQUEST);
                                    } else {
                                        startIKEv2();
                                    }
                                    return null;
                                }
                            });
                            break;
                        case VPN_TYPES.WIREGUARD:
                            processCommand(new String[]{"ip_addr", "port", "wg_pubkey", "*ipv6_prefix"},
                                    OVS_NOTIFY_VPN_CONNECT_FAILED, commandData,
                                    new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // Port handling matches the OpenVPN branch. params[3] is null
                                    // when ipv6_prefix is absent, and startWireguard then uses the
                                    // public key alone.
                                    mServerName = (String) params[0];
                                    String port;
                                    Object o = params[1];
                                    if (o instanceof Double) {
                                        port = Integer.toString(((Double) o).intValue());
                                    } else if (o instanceof Integer) {
                                        port = Integer.toString((Integer) o);
                                    } else {
                                        port = o.toString();
                                    }
                                    mServerPort = port;
                                    if (VpnService.prepare(mContext) != null) {
                                        // The extras carry the key and prefix to VPNActivity. A
                                        // null prefix is dropped by startActivity, so the activity
                                        // reads null, the same value the direct call below passes.
                                        startActivity(VPNActivity.class, "VPN", VPN_WIREGUARD_REQUEST,
                                                "PUBKEY", (String) params[2],
                                                "IPV6_PREFIX", (String) params[3]);
                                    } else {
                                        startWireguard((String) params[2], (String) params[3]);
                                    }
                                    return null;
                                }
                            });
                            break;
                        case VPN_TYPES.SHADOWSOCKS:
                            processCommand(new String[]{"ip_addr", "port"},
                                    OVS_NOTIFY_VPN_CONNECT_FAILED, commandData,
                                    new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // Only the address and port are kept; startShadowsocks reads
                                    // both from the fields.
                                    mServerName = (String) params[0];
                                    String port;
                                    Object o = params[1];
                                    if (o instanceof Double) {
                                        port = Integer.toString(((Double) o).intValue());
                                    } else if (o instanceof Integer) {
                                        port = Integer.toString((Integer) o);
                                    } else {
                                        port = o.toString();
                                    }
                                    mServerPort = port;
                                    if (VpnService.prepare(mContext) != null) {
                                        startActivity(VPNActivity.class, "VPN", VPN_SHADOWSOCKS_REQUEST);
                                    } else {
                                        startShadowsocks();
                                    }
                                    return null;
                                }
                            });
                            break;
                        // SET_VPN_TYPE stores any integer without a range check, so an unknown
                        // type reaches this branch and gets an "error" text.
                        default:
                            notify(OVS_NOTIFY_VPN_CONNECT_FAILED, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS,
                                    toMap("error", "Unknown VPN type"));
                            break;
                    }
                    break;
                case OVS_CMD_CHANGE_VPN_SERVER:
                    // ip_addr becomes mServerName. Protocol, port, cipher and kill switch stay as
                    // the last connect left them.
                    processCommand(new String[]{"ip_addr", "server_name"},
                            OVS_NOTIFY_VPN_CONNECT_FAILED, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(int code, Object[] params) {
                            mServerName = (String) params[0];
                            sdkCore.disconnect();
                            // The wait runs on its own thread so the worker returns at once. It
                            // checks the core every 100 ms for as long as the tunnel is active,
                            // then calls startVPN, which builds an OpenVPN config from the stored
                            // fields whatever vpnType is.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (true) {
                                        if (!sdkCore.isVpnActive()) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    startVPN();
                                }
                            }).start();
                            return null;
                        }
                    });
                    break;
                case OVS_CMD_DISCONNECT:
                    // No notification is sent here; the outcome is whatever statusChangedListener
                    // reports next.
                    sdkCore.disconnect();
                    break;
                case OVS_CMD_GET_STATUS:
                    // The flag is raised before updateState so that the state change it triggers
                    // is taken as the status reply. On an error string the flag is lowered again
                    // and the error is reported instead.
                    updateStateRequested = true;
                    final String err = sdkCore.updateState(vpnType);
                    if (err != null) {
                        updateStateRequested = false;
                        notify(OVS_NOTIFY_GET_STATUS, OVS_ERROR_CODES.OVS_ERR_RESP_INVALID,
                                toMap("error", err));
                    }
                    break;
                case OVS_CMD_CHECK_INTERNET:
                    if (sdkCore.isNetworkAvailable()) {
                        notify(OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_OK, null);
                    } else {
                        notify(OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_INTERNET_DISCONNECTED,
                                null);
                    }
                    break;
                case OVS_CMD_GET_DEVICEID:
                    notify(OVS_NOTIFY_GET_DEVICEID, OVS_ERROR_CODES.OVS_ERR_OK,
                            toMap("device_id", sdkCore.getUUID()));
                    break;
                case OVS_CMD_CHECK_PORT:
                    processCommand(new String[]{"ip_addr", "port", "proto"},
                            OVS_NOTIFY_CHECK_PORT, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(int code, Object[] params) {
                            // Only "tcp" is accepted; any other protocol, "udp" included, returns
                            // OVS_ERR_MISSING_PARAMS. The port goes through toInt, so 443.0 and
                            // "443" both work.
                            if (!"tcp".equals(params[2])) {
                                return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                            }
                            if (sdkCore.isPortOpened((String) params[0], toInt(params[1]))) {
                                return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                            } else {
                                return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_PORT_CLOSED);
                            }
                        }
                    });
                    break;
                case OVS_CMD_SET_API_DOMAIN:
                    processCommand(new String[]{"api_domain"}, OVS_NOTIFY_SET_API_DOMAIN, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(int code, Object[] params) {
                            String domain = (String) params[0];
                            sdkCore.setAPIDomain(domain);
                            return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                    break;
                case OVS_CMD_SET_API_KEY:
                    processCommand(new String[]{"api_key"}, OVS_NOTIFY_SET_API_KEY, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(int code, Object[] params) {
                            String key = (String) params[0];
                            sdkCore.setAPIKey(key);
                            return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                    break;
                case OVS_CMD_GET_PING_RESULT:
                    processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_GET_PING_RESULT, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(int code, Object[] params) {
                            // A null in the first element means the measurement failed, which is
                            // reported as OVS_ERR_WEB_API. The reply echoes the address and gives
                            // that first element as "time".
                            String[] data = sdkCore.getLatencyAndPacketLost((String) params[0]);
                            if (data[0] == null) {
                                return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_WEB_API);
                            } else {
                                Map<String, Object> result = new HashMap<>();
                                result.put("ip_addr", params[0]);
                                result.put("time", data[0]);
                                return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK, result);
                            }
                        }
                    });
                    break;
                case OVS_CMD_CHECK_AES:
                    notify(OVS_NOTIFY_CHECK_AES, OVS_ERROR_CODES.OVS_ERR_OK,
                            toMap("AES_Support", sdkCore.isAESSupproted()));
                    break;
                case OVS_CMD_GET_BANDWIDTH:
                    processCommand(new String[]{"ip_addr"}, OVS_NOTIFY_GET_BANDWIDTH, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(final int code, Object[] params) {
                            final String ip_addr = (String) params[0];
                            sdkCore.getBandwidth(ip_addr, new BandwidthListener() {
                                @Override
                                public void onFailed() {
                                    VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                                }

                                @Override
                                public void onSuccess(String bandwidth) {
                                    VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK,
                                            toMap("bandwidth", bandwidth));
                                }
                            });
                            return null;
                        }
                    });
                    break;
                case OVS_CMD_SET_ENCRYPTION:
                    processCommand(new String[]{"cipher"}, OVS_NOTIFY_SET_ENCRYPTION, commandData,
                                new SDKClasses.CommandProcessor() {
                                    @Override
                                    public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                        // The cipher is only stored and takes effect on the next
                                        // startVPN. It plays no part in a connection started from
                                        // a config file, whose text is passed unchanged.
                                        mCipher = (String) params[0];
                                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                    }
                                }
                            );
                    break;
                case OVS_CMD_SET_IOCOUNT:
                    processCommand(new String[]{"status"}, OVS_NOTIFY_SET_IOCOUNT, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // The (boolean) cast needs a Boolean; a string such as
                                    // "enable" throws ClassCastException and is reported under
                                    // OVS_NOTIFY_UNKNOWN. True installs a listener that forwards
                                    // each byte-count update as OVS_NOTIFY_VPN_IOCOUNT with totals
                                    // and speeds, and false removes it by passing null.
                                    boolean enabled = (boolean) params[0];
                                    if (enabled) {
                                        sdkCore.setBytesUpdatedListener(new BytesUpdatedListener() {
                                            @Override
                                            public void updateByteCount(long dataIn, long dataOut, long speedIn, long speedOut) {
                                                Map<String, Object> data = new HashMap<>();
                                                data.put("data_in", dataIn);
                                                data.put("speed_in", speedIn);
                                                data.put("data_out", dataOut);
                                                data.put("speed_out", speedOut);
                                                VPNSDK.this.notify(OVS_NOTIFY_VPN_IOCOUNT, OVS_ERROR_CODES.OVS_ERR_OK, data);
                                            }
                                        });
                                    } else {
                                        sdkCore.setBytesUpdatedListener(null);
                                    }
                                    return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            }
                    );
                    break;
                case OVS_CMD_GET_CURRENT_PROFILE:
                    // Answers only while the tunnel is active. The values are the fields stored by
                    // the last connect, and "server_ip" carries mServerName, which is the server
                    // name for IKEv2.
                    if (sdkCore.isVpnActive()) {
                        Map<String, Object> currentProfileData = new HashMap<>();
                        currentProfileData.put("server_ip", mServerName);
                        currentProfileData.put("protocol", mServerProtocol);
                        currentProfileData.put("server_port", mServerPort);
                        notify(OVS_NOTIFY_GET_CURRENT_PROFILE, OVS_ERROR_CODES.OVS_ERR_OK,
                                currentProfileData);
                    } else {
                        notify(OVS_NOTIFY_GET_CURRENT_PROFILE,
                                OVS_ERROR_CODES.OVS_ERR_VPN_DISCONNECTED, null);
                    }
                    break;
                case OVS_CMD_GET_ACCOUNT_TYPE:
                    // All three account queries answer OVS_ERR_LOGIN_FAILED when no user is logged
                    // in.
                    if (sdkCore.isLoggedIn()) {
                        notify(OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_OK,
                                toMap("account_type", sdkCore.getAccountType()));
                    } else {
                        notify(OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED,
                                null);
                    }
                    break;
                case OVS_CMD_GET_ACCOUNT_CREDENTIAL:
                    if (sdkCore.isLoggedIn()) {
                        AccountDetails accountDetails = sdkCore.getAccountDetails();
                        Map<String, Object> accountInfo = new HashMap<>();
                        accountInfo.put("username", accountDetails.getUserName());
                        accountInfo.put("password", accountDetails.getPassword());
                        notify(OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL, OVS_ERROR_CODES.OVS_ERR_OK,
                                accountInfo);
                    } else {
                        notify(OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL,
                                OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                    break;
                case OVS_CMD_GET_ACCOUNT_EXP_DATE:
                    if (sdkCore.isLoggedIn()) {
                        notify(OVS_NOTIFY_GET_ACCOUNT_EXP_DATE, OVS_ERROR_CODES.OVS_ERR_OK,
                                toMap("exp_date", sdkCore.getAccountExpDate()));
                    } else {
                        notify(OVS_NOTIFY_GET_ACCOUNT_EXP_DATE,
                                OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                    break;
                case OVS_CMD_ADD_CLIENT:
                    // The first four names are required. first_name, last_name and company_name
                    // may be left out, and are then passed to createAccount as null.
                    processCommand(new String[]{"email", "password", "type", "countrycode", "*first_name",
                            "*last_name", "*company_name"}, OVS_NOTIFY_ADD_CLIENT,
                                commandData, new SDKClasses.CommandProcessor() {
                                    @Override
                                    public SDKClasses.CommandResult onRun(final int code, Object[] params) {
                                        String email = (String) params[0];
                                        String password = (String) params[1];
                                        String type = (String) params[2];
                                        String countryCode = (String) params[3];
                                        String first_name = (String) params[4];
                                        String last_name = (String) params[5];
                                        String company_name = (String) params[6];

                                        sdkCore.createAccount(email, password, type,
                                                countryCode, first_name, last_name, company_name,
                                                new AddClientListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                                    }

                                                    @Override
                                                    public void onFailed(String errMsg) {
                                                        VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_FAILED_ADD_CLIENT,
                                                                toMap("err", errMsg));
                                                    }
                                                });
                                        return null;
                                    }
                                }
                            );
                    break;
                case OVS_CMD_CLOSE_CLIENT:
                    // With no required names, null command data is accepted.
                    processCommand(new String[]{}, OVS_NOTIFY_CLOSE_CLIENT, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(final int code, Object[] params) {
                                    sdkCore.closeAccount(new AddClientListener() {
                                        @Override
                                        public void onSuccess() {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }
                                        @Override
                                        public void onFailed(String errMsg) {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                                    toMap("err", errMsg));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_RESET_PASSWORD:
                    processCommand(new String[]{"email"}, OVS_NOTIFY_RESET_PASSWORD, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(final int code, Object[] params) {
                                    String email = (String) params[0];
                                    sdkCore.resetPassword(email, new AddClientListener() {
                                        @Override
                                        public void onSuccess() {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }
                                        @Override
                                        public void onFailed(String errMsg) {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                                    toMap("err", errMsg));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_GET_SERVLIST_BYGEO:
                    boolean getServlistByGeoPremiumOnly = true;
                    if (commandData != null && commandData.containsKey("premium")) {
                        getServlistByGeoPremiumOnly = (Boolean) commandData.get("premium");
                    }
                    // Keyed by server IP, so for a duplicate IP the last server is kept. The
                    // values are the ServerInfo objects themselves, which Gson serializes for the
                    // JSON callback.
                    sdkCore.getServerList(getServlistByGeoPremiumOnly, new ServerListListener() {
                        @Override
                        public void onSuccess(List<ServerInfo> servers) {
                            Map<String, ServerInfo> serverMap = new LinkedHashMap<>();
                            for (ServerInfo server: servers) {
                                serverMap.put(server.getServerIP(), server);
                            }
                            VPNSDK.this.notify(OVS_NOTIFY_GET_SERVLIST_BYGEO, OVS_ERROR_CODES.OVS_ERR_OK, serverMap);
                        }

                        @Override
                        public void onFailed() {
                            VPNSDK.this.notify(OVS_NOTIFY_GET_SERVLIST_BYGEO, OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                    null);
                        }
                    });
                    break;
                case OVS_CMD_GET_SERVLIST_BYCOUNTRY:
                    // premium is read here, before processCommand, because the processor receives
                    // only the country value. The final copy lets the anonymous class capture it.
                    boolean getServlistByCountryPremiumOnly = true;
                    if (commandData != null && commandData.containsKey("premium")) {
                        getServlistByCountryPremiumOnly = (Boolean) commandData.get("premium");
                    }
                    final boolean finalPremium = getServlistByCountryPremiumOnly;
                    processCommand(new String[]{"country"}, OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY,
                            commandData, new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(final int code, final Object[] params) {
                    sdkCore.getServerList(finalPremium, new ServerListListener() {
                        @Override
                        public void onSuccess(List<ServerInfo> servers) {
                            Map<String, ServerInfo> serverMap = new LinkedHashMap<>();
                            for (ServerInfo server: servers) {
                                // Matching uses String.equals against the requested value, so a
                                // country passed as another type never matches and the reply is an
                                // empty map.
                                if (server.getCountry().equals(params[0])) {
                                    serverMap.put(server.getServerIP(), server);
                                }
                            }
                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, serverMap);
                        }

                        @Override
                        public void onFailed() {
                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });
                            return null;
                        }
                    }
                    );
                    break;
                case OVS_CMD_LOGOUT:
                    // Logout completes synchronously, so the OK reply is sent as soon as
                    // sdkCore.logout returns.
                    processCommand(new String[]{}, OVS_NOTIFY_LOGOUT, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(final int code,
                                                                      final Object[] params) {
                                    sdkCore.logout();
                                    return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            }
                    );
                    break;
                case OVS_CMD_GET_LOGS:
                    processCommand(new String[]{}, OVS_NOTIFY_GET_LOGS, commandData,
                                new SDKClasses.CommandProcessor() {
                                    @Override
                                    public SDKClasses.CommandResult onRun(final int code,
                                                                          final Object[] params) {
                                        return new SDKClasses.CommandResult(
                                                OVS_ERROR_CODES.OVS_ERR_OK,
                                                toMap("data", sdkCore.getVPNLog()));
                                    }
                                }
                        );
                    break;
                case OVS_CMD_POST_LOGS:
                    processCommand(new String[]{"data"}, OVS_NOTIFY_POST_LOGS, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(final int code,
                                                                      final Object[] params) {
                            ResultListener resultListener = new ResultListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(OVS_NOTIFY_POST_LOGS, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed() {
                                    VPNSDK.this.notify(OVS_NOTIFY_POST_LOGS, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                                }
                            };
                            // "data" must be present for processCommand, but a null value selects
                            // the postLogs overload without a log string; otherwise the given text
                            // is posted. The listener reports both outcomes.
                            if (params[0] == null) {
                                sdkCore.postLogs(resultListener);
                            } else {
                                String logString = (String) params[0];
                                sdkCore.postLogs(logString, resultListener);
                            }
                            return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_IOCOUNT:
                    // Sends its own notification and returns null, so processCommand sends no
                    // second one. It reports totals only, without the speeds the SET_IOCOUNT
                    // listener includes.
                    processCommand(new String[]{}, OVS_NOTIFY_IOCOUNT, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(final int code,
                                                                      final Object[] params) {
                                    Map<String, Object> data = new HashMap<>();
                                    data.put("data_in", instance.sdkCore.getBytesIn());
                                    data.put("data_out", instance.sdkCore.getBytesOut());
                                    VPNSDK.this.notify(OVS_NOTIFY_IOCOUNT,
                                            OVS_ERROR_CODES.OVS_ERR_OK,
                                            data);
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CHANGE_PLAN:
                    processCommand(new String[]{"type"}, OVS_NOTIFY_CHANGE_PLAN, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(final int code,
                                                                      final Object[] params) {
                                    sdkCore.changePlan((String) params[0],
                                            new AddClientListener() {
                                                @Override
                                                public void onSuccess() {
                                                    VPNSDK.this.notify(code,
                                                            OVS_ERROR_CODES.OVS_ERR_OK,
                                                            null);
                                                }

                                                @Override
                                                public void onFailed(String errMsg) {
                                                    VPNSDK.this.notify(code,
                                                            OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                                            toMap("message", errMsg));
                                                }
                                            });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_SET_VPN_TYPE:
                    processCommand(new String[]{"vpn_type"}, OVS_NOTIFY_SET_VPN_TYPE, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(final int code, final Object[] params) {
                                    // A Double from JSON is truncated, so 2.0 becomes 2
                                    // (WIREGUARD), and an Integer is unboxed; a string throws
                                    // ClassCastException. No range check is made, so an unknown
                                    // value is rejected only later, by CONNECT.
                                    Object type = params[0];
                                    if (type instanceof Double) {
                                        vpnType = ((Double) type).intValue();
                                    }
                                    else {
                                        vpnType = (int)type;
                                    }
                                    return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            });
                    break;
                case OVS_CMD_DISALLOW_PACKAGES:
                    processCommand(new String[]{"packages"}, OVS_NOTIFY_DISALLOW_PACKAGES, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // The packages value is handed to the core as a single string.
                                    sdkCore.setDisallowedPackages((String) params[0]);
                                    return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            }
                    );
                    break;
                case OVS_CMD_PAUSE:
                    processCommand(new String[]{"status"}, OVS_NOTIFY_PAUSE, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // Needs a Boolean, as SET_IOCOUNT does; true pauses the core
                                    // and false resumes it.
                                    boolean status = (boolean)params[0];
                                    if (status) {
                                        sdkCore.pauseSDK();
                                    } else {
                                        sdkCore.resumeSDK();
                                    }
                                    return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            }
                    );
                    break;
                case OVS_CMD_ENABLE_XOR:
                    processCommand(new String[]{"status"}, OVS_NOTIFY_ENABLE_XOR, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // Accepts a Boolean or the string "enable". Any other value,
                                    // such as "on" or 1, turns XOR off.
                                    Object xor = params[0];
                                    if (xor instanceof Boolean) {
                                        mXor = (boolean) xor;
                                    } else {
                                        mXor = "enable".equals(xor);
                                    }
                                    return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            }
                    );
                    break;
                case OVS_CMD_SET_LOGGING:
                    processCommand(new String[]{"status"}, OVS_NOTIFY_SET_LOGGING, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // Only the exact strings "enable" and "disable" are accepted;
                                    // any other string returns OVS_ERR_MISSING_PARAMS. A value
                                    // that is not a string throws at the cast.
                                    String parameter = (String) params[0];
                                    if ("enable".equals(parameter) || "disable".equals(parameter)) {
                                        sdkCore.setLogging("enable".equals(parameter));
                                    } else {
                                        return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                                    }
                                    return new SDKClasses.CommandResult(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            }
                    );
                    break;
                case OVS_CMD_NEW_PRODUCT:
                    processCommand(new String[]{"type"}, OVS_NOTIFY_NEW_PRODUCT, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    sdkCore.newProduct((String) params[0], new AddClientListener() {
                                        @Override
                                        public void onSuccess() {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }

                                        @Override
                                        public void onFailed(String errMsg) {
                                            VPNSDK.this.notify(code,
                                                    OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                                    toMap("message", errMsg));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_GET_PRODUCTS:
                    processCommand(new String[]{}, OVS_NOTIFY_GET_PRODUCTS, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    // The product list itself is sent as the data object, and Gson
                                    // serializes it for the JSON callback.
                                    sdkCore.getProducts(new ProductsListener() {
                                        @Override
                                        public void onSuccess(List<ProductInfo> data) {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, data);
                                        }

                                        @Override
                                        public void onFailed(String errMsg) {
                                            VPNSDK.this.notify(code,
                                                    OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                                    toMap("message", errMsg));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CANCEL_PLAN:
                    processCommand(new String[]{"type"}, OVS_NOTIFY_CANCEL_PLAN, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    sdkCore.cancelPlan((String) params[0], new AddClientListener() {
                                        @Override
                                        public void onSuccess() {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }

                                        @Override
                                        public void onFailed(String errMsg) {
                                            VPNSDK.this.notify(code,
                                                    OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                                    toMap("err", errMsg));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_SET_VPN_CREDENTIALS:
                    processCommand(new String[]{"user", "password"},
                            OVS_NOTIFY_SET_VPN_CREDENTIALS, commandData,
                            new SDKClasses.CommandProcessor() {
                        @Override
                        public SDKClasses.CommandResult onRun(int code, Object[] params) {
                            String user = (String) params[0];
                            String password = (String) params[1];

                            // A rejected pair is reported as OVS_ERR_LOGIN_FAILED, the same error
                            // code the login command uses.
                            sdkCore.setAccountDetails(user, password, new ResultListener() {
                                @Override
                                public void onSuccess() {
                                    VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                }

                                @Override
                                public void onFailed() {
                                    VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                                }
                            });
                            return null;
                        }
                    });
                    break;
                case OVS_CMD_SET_ADBLOCK:
                    processCommand(new String[]{"adblock"}, OVS_NOTIFY_SET_ADBLOCK, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    String adblock = (String) params[0];

                                    // The success reply carries null data; the adblock value the
                                    // core returns is not passed on.
                                    sdkCore.setAdblock(adblock, new AdblockListener() {
                                        @Override
                                        public void onSuccess(String adblock) {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }

                                        @Override
                                        public void onFailed(String errMsg) {
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_WEB_API,
                                                    toMap("message", errMsg));
                                        }
                                    });
                                    return null;
                                }
                            });
                    break;
                case OVS_CMD_GET_ADBLOCK:
                    processCommand(new String[]{}, OVS_NOTIFY_GET_ADBLOCK, commandData,
                            new SDKClasses.CommandProcessor() {
                                @Override
                                public SDKClasses.CommandResult onRun(int code, Object[] params) {
                                    sdkCore.getAdblock(new AdblockListener() {
                                        @Override
                                        public void onSuccess(String adblock) {
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("adblock", adblock);

                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_OK, data);
                                        }

                                        @Override
                                        public void onFailed(String errMsg) {
                                            Map<String, Object> data = new HashMap<>();
                                            data.put("message", errMsg);
                                            VPNSDK.this.notify(code, OVS_ERROR_CODES.OVS_ERR_WEB_API, data);
                                        }
                                    });
                                    return null;
                                }
                            });
                    break;
            }
        } catch (Exception ex) {
            // Errors caught here use OVS_NOTIFY_UNKNOWN, which no assoc entry lists. A one-shot
            // callback waiting on this command is therefore not completed and stays in
            // commandCallbacks.
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
            ex.printStackTrace();
        }
    }

    /**
     * Turns core notification events into SDK notifications. "request" forwards the message parsed
     * by Gson as a map, "display" sends the message under "url", and "expire" sends
     * OVS_NOTIFY_EXPIRED with an empty map. Any other display type is ignored.
     */
    private static NotificationListener notificationListener = new NotificationListener() {
        @Override
        public void onNotify(String displayType, String message) {
            if ("request".equals(displayType)) {
                instance.notify(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_SEND_NOTIFICATION,
                        OVS_ERROR_CODES.OVS_ERR_OK,
                        new Gson().fromJson(message, Map.class));
            } else if ("display".equals(displayType)) {
                Map<String, Object> data = new HashMap<>();
                data.put("url", message);
                data.put("window_size", "");

                instance.notify(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_SHOW_NOTIFICATION,
                        OVS_ERROR_CODES.OVS_ERR_OK, data);
            } else if ("expire".equals(displayType)) {
                instance.notify(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_EXPIRED,
                        OVS_ERROR_CODES.OVS_ERR_OK, new HashMap<>());
            }
        }
    };

    /**
     * Shared by initialize and every start method. With updateStateRequested set, the next state
     * change is answered as GET_STATUS with a VPN_Status value and the flag is cleared. Otherwise
     * the level is mapped to a connect-state notification.
     */
    private static ConnectStatusChangedListener statusChangedListener = new ConnectStatusChangedListener() {
        @Override
        public void onStatusChanged(OpenVPNState openVPNState) {
            Log.d("VPNSDK", "State changed: " + openVPNState.toString());
            if (instance.updateStateRequested) {
                int status = VPN_NOTIFY_STATUS.VPN_NOTIFY_DISCONNECTED;
                // A null state or level 0 gives VPN_NOTIFY_DISCONNECTED, and level 3 gives
                // VPN_NOTIFY_CONNECTED. Any other level is mapped by state name: "AUTH" gives
                // VPN_NOTIFY_AUTH, "ASSIGN_IP" gives VPN_NOTIFY_ASSIGNIP, "GET_CONFIG" gives
                // VPN_NOTIFY_GETCONFIG, and any other name gives VPN_NOTIFY_CONNECTING.
                if (openVPNState != null && openVPNState.getLevel() != 0) {
                    if (openVPNState.getLevel() == 3) {
                        status = VPN_NOTIFY_STATUS.VPN_NOTIFY_CONNECTED;
                    } else if ("AUTH".equals(openVPNState.toString())) {
                        status = VPN_NOTIFY_STATUS.VPN_NOTIFY_AUTH;
                    } else if ("ASSIGN_IP".equals(openVPNState.toString())) {
                        status = VPN_NOTIFY_STATUS.VPN_NOTIFY_ASSIGNIP;
                    } else if ("GET_CONFIG".equals(openVPNState.toString())) {
                        status = VPN_NOTIFY_STATUS.VPN_NOTIFY_GETCONFIG;
                    } else {
                        status = VPN_NOTIFY_STATUS.VPN_NOTIFY_CONNECTING;
                    }
                }
                instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_STATUS,
                        OVS_ERROR_CODES.OVS_ERR_OK,
                        instance.toMap("VPN_Status", status));
                instance.updateStateRequested = false;
            } else {
                // Levels 1 and 2 both report CONNECTING, and levels outside 0 to 3 send nothing.
                // The connect-failed and abnormal-disconnect codes are never sent from here.
                switch (openVPNState.getLevel()) {
                    case 0:
                        instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED, OVS_ERROR_CODES.OVS_ERR_OK, null);
                        break;
                    case 1:
                    case 2:
                        instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTING, OVS_ERROR_CODES.OVS_ERR_OK, null);
                        break;
                    case 3:
                        instance.notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTED, OVS_ERROR_CODES.OVS_ERR_OK, null);
                        break;
                }
            }
        }
    };

    /**
     * IKEv2 needs only the server name. The protocol "ipsec", port "0", no config text and the
     * kill switch off are passed as fixed values.
     */
    protected void startIKEv2() {
        sdkCore.connect(mServerName, "ipsec", "0", "", false,
                statusChangedListener);
    }

    /**
     * Shadowsocks passes the stored port with protocol "ss2" and the kill switch off.
     */
    protected void startShadowsocks() {
        sdkCore.connect(mServerName, "ss2", mServerPort, "", false,
                statusChangedListener);
    }

    /**
     * The config text is the public key, followed by a space and the IPv6 prefix when one is
     * given: key "K" with prefix "P" gives "K P", and without a prefix just "K". pubKey must not
     * be null, since new StringBuilder(null) throws NullPointerException.
     */
    protected void startWireguard(String pubKey, String ipv6Prefix) {
        StringBuilder config = new StringBuilder(pubKey);
        if (ipv6Prefix != null) {
            config.append(" ");
            config.append(ipv6Prefix);
        }
        sdkCore.connect(mServerName, "wg", mServerPort, config.toString(), false,
                statusChangedListener);
    }

    protected void startVPNWithConfig() {
        try {
            // Reads the file into a buffer sized by available() and decodes it with the platform
            // default charset; only the length is logged. The file text is the whole config, so
            // mCipher plays no part here.
            FileInputStream in = new FileInputStream(mVPNConfigPath);
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();

            String vpnConfig = new String(buffer);
            Log.d("VPNSDK", "Config read: " + vpnConfig.length() + " chars");

            sdkCore.connect(mServerName, mServerProtocol, mServerPort, vpnConfig,
                    mKillSwitch == 1, statusChangedListener);
        } catch (IOException e) {
            // A file that cannot be read is reported as OVS_NOTIFY_VPN_CONNECT_FAILED with
            // OVS_ERR_LOGIN_FAILED as the error code.
            e.printStackTrace();
            notify(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED,
                    OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
        }
    }

    /**
     * Builds a two-line OpenVPN config from mCipher. The default gives "cipher BF-CBC", then "auth
     * SHA1"; "AES-256-CBC" gives "cipher AES-256-CBC", then "auth SHA512". Server, protocol, port
     * and kill switch come from the fields stored by the last connect.
     */
    protected void startVPN() {
        String cfg = "cipher " + mCipher + "\n";
        if ("BF-CBC".equals(mCipher)) {
            cfg += "auth SHA1\n";
        }
        else {
            cfg += "auth SHA512\n";
        }
        sdkCore.connect(mServerName, mServerProtocol, mServerPort, cfg,
                mKillSwitch == 1, statusChangedListener);
    }

    /**
     * One assoc entry: codes are the notify codes that complete the command, and params are the
     * positional argument names.
     */
    private static class AssocParams {
        Integer codes[];
        String params[];

        public AssocParams(Integer[] codes, String[] params) {
            this.codes = codes;
            this.params = params;
        }
    }

    /**
     * Receives each notification as a JSON object with "code", "err" and "data".
     */
    public interface OVSNotifyCB {
        void onNotify(final String message);
    }

    /**
     * Receives each notification's raw parts. It serves both as the global callback and as a
     * per-command one-shot callback.
     */
    public interface CommandNotifyCB {
        void onNotify(int code, int error, Object data);
    }

    /**
     * Pairs a one-shot callback with the notify codes from its command's assoc entry. notify fires
     * it and removes it on the first matching code.
     */
    private static class CommandCallback {
        CommandNotifyCB callback;
        Integer[] notifications;

        public CommandCallback(CommandNotifyCB callback, Integer[] notifications) {
            this.callback = callback;
            this.notifications = notifications;
        }
    }
}
