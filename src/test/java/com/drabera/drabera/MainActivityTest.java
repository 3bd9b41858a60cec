/*
 * Robolectric tests that drive MainActivity through the object its WebView exposes to JavaScript
 * as "Android", calling it as the page would. They check each call by the JavaScript the activity
 * evaluates back into the WebView. launch builds a fresh activity before every test, and answer
 * runs the main looper's queued work, then takes the argument of the last page callback. The tests
 * steer results by setting state on the shared Purchases instance (entitlements, allowed or
 * cancelled purchases) before calling the page method.
 */
package com.drabera.drabera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.renlalin.vpnsdk.VPNSDK;
import com.revenuecat.purchases.Purchases;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

// The app's jobs A1..A9, driven through MainActivity's page object as the page calls it.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used to place entitlement expiry
     * a day ahead of or behind now.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private MainActivity activity;
    private WebView webView;
    private WebAppInterface page;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        // The object registered under the name "Android"; the cast fails the test if the activity
        // registered another type.
        page = (WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    // A1
    @Test
    public void launchLoadsBundledPageThatUsesEveryAndroidMethod() throws Exception {
        assertEquals("file:///android_asset/html/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        String html = read(activity.getAssets().open("html/index.html"));
        // Each public method marked @JavascriptInterface must appear in the bundled page as a call
        // "Android.<name>(". A failure names the method.
        for (Method m : WebAppInterface.class.getMethods()) {
            if (m.isAnnotationPresent(JavascriptInterface.class)) {
                assertTrue(m.getName(), html.contains("Android." + m.getName() + "("));
            }
        }
    }

    // A2
    @Test
    public void cmdProcNotificationReachesPage() throws Exception {
        page.cmdProc("{\"cmd\":" + VPNSDK.OVS_CMD_CODES.OVS_CMD_GET_DEVICEID + "}");
        JSONObject notification = null;
        // The notification comes from another thread, so this polls up to 100 times, 20 ms apart
        // (about 2 s). Each round idles the main looper so posted work runs.
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only a call to onNotify is taken; any other evaluated script keeps the loop polling.
            if (js != null && js.startsWith("onNotify(")) {
                notification = new JSONObject(answer("onNotify"));
            }
        }
        assertNotNull("no notification reached the page", notification);
        assertEquals(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_GET_DEVICEID, notification.getInt("code"));
        assertEquals(VPNSDK.OVS_ERROR_CODES.OVS_ERR_OK, notification.getInt("err"));
    }

    // A3
    @Test
    public void showTextOpensTextScreen() {
        page.showText("Terms of use");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextViewActivity.class.getName(), intent.getComponent().getClassName());
        // Builds the started screen from the captured intent to check that the text passed in is
        // what it shows.
        TextViewActivity screen = Robolectric.buildActivity(TextViewActivity.class, intent).setup().get();
        assertEquals("Terms of use", ((TextView) screen.findViewById(R.id.editText)).getText().toString());
    }

    // A4
    @Test
    public void showNotificationOpensCachedPageWithAssetsServed() throws Exception {
        page.showNotification("<p>News</p>");
        File cache = activity.getCacheDir();
        // The HTML is written as notify.html in the cache directory before the screen opens.
        assertEquals("<p>News</p>", read(new FileInputStream(new File(cache, "notify.html"))));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), intent.getComponent().getClassName());

        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        WebView view = screen.findViewById(R.id.webview);
        assertEquals("file://" + cache + "/notify.html", shadowOf(view).getLastLoadedUrl());
        // A request for another file in the cache directory is answered from the bundled html
        // assets, so index.html there gets the asset's bytes.
        WebResourceResponse asset = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, request("file://" + cache + "/index.html"));
        assertEquals(read(activity.getAssets().open("html/index.html")), read(asset.getData()));
        // The notification page itself is not intercepted: null lets the WebView load the cached
        // file.
        assertNull(shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, request("file://" + cache + "/notify.html")));
        // a remote link opens in the browser, not next to the page's bridge
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.com/"));
        // Overriding the link kept the WebView on the notification page and started a browser
        // intent instead.
        assertEquals("file://" + cache + "/notify.html", shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/"), browser.getData());
    }

    // A5
    @Test
    public void startupSettingsKeptAcrossLaunches() {
        // Defaults on a fresh install: startup off, and an empty connect command.
        assertFalse(page.getStartup());
        assertEquals("", page.getConnectCommand());
        page.setStartup(true);
        page.setConnectCommand("{\"cmd\":3}");
        // A relaunch builds a new activity, so reading the values back shows they were stored, not
        // held in memory.
        launch();
        assertTrue(page.getStartup());
        assertEquals("{\"cmd\":3}", page.getConnectCommand());
    }

    // A6
    @Test
    public void productsListedFromOfferings() throws Exception {
        page.getIAPProducts("onProducts");
        JSONArray products = new JSONArray(answer("onProducts"));
        // With no entitlement set, two products come back and the first is the monthly one offered
        // with a trial.
        assertEquals(2, products.length());
        JSONObject monthly = products.getJSONObject(0);
        assertEquals("$rc_monthly", monthly.getString("id"));
        assertEquals("Drabera VPN, one month", monthly.getString("title"));
        assertEquals("$4.99", monthly.getString("price"));
        assertTrue(monthly.getBoolean("trial"));
    }

    // A7
    @Test
    public void unpaidPurchaseRefused() throws Exception {
        // Purchases are not allowed by default, so the purchase is refused with a validation
        // error.
        page.signUpAccount("$rc_monthly", "onBuy");
        JSONObject error = new JSONObject(answer("onBuy"));
        assertEquals("ERR_UNKNOWN", error.getString("code"));
        assertEquals("Validation error", error.getString("message"));
    }

    // A8
    @Test
    public void restoreReadsEntitlement() throws Exception {
        page.getIAPData("onRestore");
        // Before any entitlement the restore answers no-receipts. An entitlement named "paid" a
        // day ahead then answers active with its expiry in milliseconds.
        assertEquals("no-receipts", new JSONObject(answer("onRestore")).getString("result"));

        Date expires = new Date(System.currentTimeMillis() + DAY);
        Purchases.getSharedInstance().setEntitlement("paid", expires);
        page.getIAPData("onRestore");
        JSONObject state = new JSONObject(answer("onRestore"));
        assertEquals("active", state.getString("result"));
        assertEquals(expires.getTime(), state.getLong("expired_ts"));
    }

    // A9: no page method leads here, so the helper is called as the app would.
    @Test
    public void appsFlyerIdHandedToPurchasesAccount() {
        // Called straight on the helper, then read back from the shared Purchases instance.
        PurchasesHelper.setAppsFlyerId("af-123");
        assertEquals("af-123", Purchases.getSharedInstance().getAppsflyerID());
    }

    @Test
    public void trialOnlyWithoutAnyEntitlement() throws Exception {
        // Even an entitlement that expired a day ago turns the trial off for every product.
        Purchases.getSharedInstance().setEntitlement("paid", new Date(System.currentTimeMillis() - DAY));
        page.getIAPProducts("onProducts");
        JSONArray products = new JSONArray(answer("onProducts"));
        for (int i = 0; i < products.length(); i++) {
            assertFalse(products.getJSONObject(i).getBoolean("trial"));
        }
    }

    @Test
    public void restoreTellsExpiredAndIgnoresOtherEntitlements() throws Exception {
        // An entitlement under another name than "paid" is ignored, so the restore still answers
        // no-receipts.
        Purchases.getSharedInstance().setEntitlement("pro", new Date(System.currentTimeMillis() + DAY));
        page.getIAPData("onRestore");
        assertEquals("no-receipts", new JSONObject(answer("onRestore")).getString("result"));

        Date expired = new Date(System.currentTimeMillis() - DAY);
        Purchases.getSharedInstance().setEntitlement("paid", expired);
        page.getIAPData("onRestore");
        JSONObject state = new JSONObject(answer("onRestore"));
        // A "paid" entitlement in the past answers expired and still reports its expiry time.
        assertEquals("expired", state.getString("result"));
        assertEquals(expired.getTime(), state.getLong("expired_ts"));
    }

    @Test
    public void allowedPurchaseActivatesAccount() throws Exception {
        // Once purchases are allowed, buying the annual product answers active. The same anonymous
        // user id fills both user and pw, and the expiry is at least 365 days after the call.
        Purchases.getSharedInstance().allowPurchases(true);
        long before = System.currentTimeMillis();
        page.signUpAccount("$rc_annual", "onBuy");
        JSONObject bought = new JSONObject(answer("onBuy"));
        assertEquals("active", bought.getString("result"));
        assertTrue(bought.getString("user").startsWith("$RCAnonymousID:"));
        assertEquals(bought.getString("user"), bought.getString("pw"));
        assertTrue(bought.getLong("expired_ts") >= before + 365 * DAY);

        // A restore after the purchase reports the same user.
        page.getIAPData("onRestore");
        JSONObject state = new JSONObject(answer("onRestore"));
        assertEquals("active", state.getString("result"));
        assertEquals(bought.getString("user"), state.getString("user"));
    }

    @Test
    public void cancelledPurchaseAnswersCancelled() throws Exception {
        // A cancelled purchase answers with the cancel code and message, not the validation error.
        Purchases.getSharedInstance().cancelPurchases(true);
        page.signUpAccount("$rc_monthly", "onBuy");
        JSONObject error = new JSONObject(answer("onBuy"));
        assertEquals("ERR_CANCELLED", error.getString("code"));
        assertEquals("User cancel", error.getString("message"));
    }

    @Test
    public void responderCallsPageOnUiThread() throws Exception {
        // sendError is called from a worker thread. After join the page has still not been called,
        // which shows the call is posted to the main looper and only runs when answer idles it.
        Thread worker = new Thread(() -> activity.jsResponder.sendError("onFail", "Down", "ERR_X"));
        worker.start();
        worker.join();
        assertNotEquals("onFail", callee());
        JSONObject error = new JSONObject(answer("onFail"));
        assertEquals("Down", error.getString("message"));
        assertEquals("ERR_X", error.getString("code"));
    }

    private String callee() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The page function's name is the text before the first "("; null when nothing has been
        // evaluated yet.
        return js == null ? null : js.substring(0, js.indexOf('('));
    }

    // Runs posted work, then returns the argument of the page function cb last called.
    private String answer(String cb) {
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if a callback other than cb was evaluated last, so a stray later call is caught.
        assertEquals(cb, callee());
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.endsWith(")"));
        // For js "onBuy({...})" and cb "onBuy" (5 characters) this takes characters 6 up to the
        // last one, giving "{...}".
        return js.substring(cb.length() + 1, js.length() - 1);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies until read returns -1 (or 0). The stream is closed by the try block even when
            // a read throws.
            for (int n; (n = s.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Decoded as UTF-8, so files and assets are compared as text.
            return out.toString("UTF-8");
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Only the URL varies; the other fields are fixed answers for a plain GET of a
            // subresource.
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
