/*
 * Launcher (a stand-in for the Android host): starts the app under Robolectric as Android would,
 * with the account API stand-in (stubs.api.ApiServer) on this machine. It does the host's part
 * only: creates MainActivity, starts each service and activity the app asks to start, answers the
 * VPN permission dialog as a user who allows it, and passes each typed line on to the page's
 * "Android" object, printing every answer the app sends to the page and each screen the app opens.
 * A line is a call: <method> [argument], e.g.  cmdProc {"cmd":9,"data":{"api_domain":"localhost:8443"}}
 * (signUpAccount takes two arguments separated by a space). Settings: -Dapi.port (8443), -Dapi.key.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;


import com.drabera.drabera.MainActivity;
import com.drabera.drabera.R;
import com.renlalin.vpnsdk.VPNSDK;
import com.renlalin.vpnsdk.rest.ApiClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.api.ApiServer;

public class Launcher {
    private static final String EOF = "\u0000EOF";
    private static final AtomicInteger answers = new AtomicInteger();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The page's side of the WebView: every script the app evaluates in it is an answer. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println("page <- " + script);
            answers.incrementAndGet();
            super.evaluateJavascript(script, callback);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PrintingWebView.class)
    public static class Session {
        private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
        private int startId = 0;

        @Test
        public void run() throws Exception {
            String key = System.getProperty("api.key", "drabera-api-key");
            ApiServer server = new ApiServer(key).start(Integer.getInteger("api.port", 8443));
            ApiServer.trust();
            ApiClient.BANDWIDTH_URL = server.bandwidthUrl();
            System.out.println("account API stand-in at " + server.domain() + ", API key " + key);

            // Every Android device has an id of its own.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, Long.toHexString(new SecureRandom().nextLong()));
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Object page = shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("Android");

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(EOF);
            });
            reader.setDaemon(true);
            reader.start();

            String line;
            while ((line = lines.poll(20, TimeUnit.MILLISECONDS)) != EOF) {
                host();
                if (line == null || line.trim().isEmpty()) {
                    continue;
                }
                int before = answers.get();
                call(page, line.trim());
                // The page waits for the app's answer before it sends the next call.
                runUntil(() -> answers.get() > before, 15000);
            }
            // No more calls: let what is under way finish, until the app is quiet for 3 s, for at most 15 s.
            long end = System.currentTimeMillis() + 15000;
            int seen;
            do {
                seen = answers.get();
                final int last = seen;
                runUntil(() -> answers.get() > last, Math.min(3000, end - System.currentTimeMillis()));
            } while (answers.get() > seen && System.currentTimeMillis() < end);
            server.stop();
        }

        private void call(Object page, String line) {
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            String rest = space < 0 ? "" : line.substring(space + 1).trim();
            for (Method method : page.getClass().getMethods()) {
                if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                String[] parts = types.length > 1 ? rest.split("\\s+", types.length) : new String[]{rest};
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String part = i < parts.length ? parts[i] : "";
                    values[i] = types[i] == boolean.class ? (Object) Boolean.parseBoolean(part) : part;
                }
                try {
                    Object answer = method.invoke(page, values);
                    if (method.getReturnType() != void.class) {
                        System.out.println("page <- " + answer);
                        answers.incrementAndGet();
                    }
                } catch (Exception e) {
                    System.out.println("error: " + e.getCause());
                }
                return;
            }
            System.out.println("error: the page's Android object has no " + name);
        }

        private void runUntil(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
                host();
                TimeUnit.MILLISECONDS.sleep(20);
            }
            host();
        }

        /** The device's display: one line naming the screen the app opened and what it shows. */
        private void showScreen(Activity activity) {
            View text = activity.findViewById(R.id.editText);
            View web = activity.findViewById(R.id.webview);
            String shows = text instanceof TextView ? String.valueOf(((TextView) text).getText())
                    : web instanceof WebView ? shadowOf((WebView) web).getLastLoadedUrl() : null;
            if (shows != null) {
                System.out.println("screen <- " + activity.getClass().getSimpleName() + ": " + shows);
                answers.incrementAndGet();
            }
        }

        /** What Android does between the app's calls: run its main thread, start what it asks for. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void host() {
            shadowOf(Looper.getMainLooper()).idle();
            Application app = RuntimeEnvironment.getApplication();
            // A service that stopped itself is destroyed; a later start creates a new one.
            services.values().removeIf(controller -> {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    return true;
                }
                return false;
            });
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    ServiceController controller = services.get(type);
                    if (controller == null) {
                        controller = Robolectric.buildService(type, intent).create();
                        services.put(type, controller);
                    } else {
                        controller.withIntent(intent);
                    }
                    controller.startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Android tells the app which of its services run.
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (ServiceController<?> controller : services.values()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, controller.get().getClass());
                running.add(info);
            }
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    continue; // a system dialog, answered where it was asked for
                }
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                    showScreen(activity);
                    ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                    if (activity instanceof VPNSDK.VPNActivity && asked != null) {
                        // The user allows the VPN connection; Android remembers it for later ones.
                        ShadowVpnService.setPrepareResult(null);
                        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
