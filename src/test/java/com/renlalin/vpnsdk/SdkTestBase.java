package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.rest.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.api.ApiServer;

/**
 * Runs the SDK as the app does: VPNSDK.InitOVSCore with a callback, commands through CmdProc in
 * JSON form, against the account API stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String API_KEY = "test-api-key";
    protected static final String PASSWORD = "secret-pw";
    private static int accounts;

    protected ApiServer api;
    protected Application app;
    /** Notifications received by the InitOVSCore callback: {code, err, data}. */
    protected final List<Object[]> notes = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        api = new ApiServer(API_KEY).start(0);
        ApiServer.trust();
        app = RuntimeEnvironment.getApplication();
        // VPNSDK, SDKCore and KeyManager are process-wide: start each test from a clean key cache
        KeyManager.instance.invalidate();
        ApiClient.BANDWIDTH_URL = api.bandwidthUrl();
        VPNSDK.InitOVSCore((VPNSDK.CommandNotifyCB) (code, err, data) -> {
            synchronized (notes) {
                notes.add(new Object[]{code, err, data});
            }
        }, app);
        call(OVS_CMD_SET_API_KEY, OVS_NOTIFY_SET_API_KEY, "api_key", API_KEY);
        call(OVS_CMD_SET_API_DOMAIN, OVS_NOTIFY_SET_API_DOMAIN, "api_domain", api.domain());
        call(OVS_CMD_SET_VPN_TYPE, OVS_NOTIFY_SET_VPN_TYPE, "vpn_type", VPNSDK.VPN_TYPES.OPENVPN);
        call(OVS_CMD_DISCONNECT, OVS_NOTIFY_VPN_DISCONNECTED);
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Sends {"cmd": cmd, "data": {key: value, ...}} to VPNSDK.CmdProc. */
    protected void run(int cmd, Object... keyValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put((String) keyValues[i], keyValues[i + 1]);
        }
        Map<String, Object> command = new HashMap<>();
        command.put("cmd", cmd);
        command.put("data", data);
        VPNSDK.CmdProc(new Gson().toJson(command));
    }

    /** Runs the main looper until a notification with this code arrives, and takes it. */
    protected Object[] await(int code) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (notes) {
                for (Object[] n : notes) {
                    if ((int) n[0] == code) {
                        notes.remove(n);
                        return n;
                    }
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("No notification " + code);
        return null;
    }

    /** Runs the command and answers the error code of its notification. */
    protected int error(int cmd, int code, Object... keyValues) {
        run(cmd, keyValues);
        return (int) await(code)[1];
    }

    /** Runs the command, expects OVS_ERR_OK and answers the notification's data. */
    @SuppressWarnings("unchecked")
    protected <T> T call(int cmd, int code, Object... keyValues) {
        run(cmd, keyValues);
        Object[] n = await(code);
        assertEquals("error of notification " + code + ": " + n[2], VPNSDK.OVS_ERROR_CODES.OVS_ERR_OK, n[1]);
        return (T) n[2];
    }

    /** Opens an account through ADD_CLIENT with this plan and answers its email. */
    protected String newAccount(String plan) {
        String email = "user" + (++accounts) + "@example.com";
        call(OVS_CMD_ADD_CLIENT, OVS_NOTIFY_ADD_CLIENT, "email", email, "password", PASSWORD,
                "type", plan, "countrycode", "US", "first_name", "Ann");
        return email;
    }

    protected Map<String, Object> login(String user, String password) {
        return call(OVS_CMD_LOGIN, OVS_NOTIFY_LOGIN, "username", user, "password", password);
    }

    /** A paid account, logged in. */
    protected Map<String, Object> loggedIn() {
        return login(newAccount("monthly"), PASSWORD);
    }
}
