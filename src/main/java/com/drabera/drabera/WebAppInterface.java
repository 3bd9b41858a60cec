/*
 * Exposes methods to the page's JavaScript: command strings go to the VPN SDK, purchase queries go
 * to PurchasesHelper with a callback name for JSResponder, settings go to Preferences, and text or
 * HTML opens a separate activity. Methods that take cb answer later through that callback, while
 * the getters return their value to the script directly.
 */
package com.drabera.drabera;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.renlalin.vpnsdk.VPNSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

// The page's "Android" object.
public class WebAppInterface {
    private final Activity activity;
    private final JSResponder jsResponder;

    public WebAppInterface(Activity activity, JSResponder jsResponder) {
        this.activity = activity;
        this.jsResponder = jsResponder;
    }

    @JavascriptInterface
    public void cmdProc(String json) {
        VPNSDK.CmdProc(json);
    }

    @JavascriptInterface
    public void getIAPProducts(String cb) {
        PurchasesHelper.getIAPProducts(jsResponder, cb);
    }

    @JavascriptInterface
    public void getIAPData(String cb) {
        PurchasesHelper.getIAPData(jsResponder, cb);
    }

    @JavascriptInterface
    public void signUpAccount(String accountType, String cb) {
        PurchasesHelper.signUpAccount(activity, accountType, jsResponder, cb);
    }

    @JavascriptInterface
    public void setStartup(boolean val) {
        Preferences.setStartup(activity, val);
    }

    @JavascriptInterface
    public boolean getStartup() {
        // Returns synchronously, so the script gets the boolean as the call's own value.
        return Preferences.getStartup(activity);
    }

    @JavascriptInterface
    public void setConnectCommand(String command) {
        Preferences.setConnectCommand(activity, command);
    }

    @JavascriptInterface
    public String getConnectCommand() {
        return Preferences.getConnectCommand(activity);
    }

    @JavascriptInterface
    public void showText(String text) {
        // Set before startActivity, since the text travels in this static field rather than in the
        // intent.
        TextViewActivity.textToShow = text;
        activity.startActivity(new Intent(activity, TextViewActivity.class));
    }

    // NotificationActivity shows the cache dir's notify.html
    @JavascriptInterface
    public void showNotification(String html) {
        // The file is overwritten on each call and is UTF-8 encoded; if writing fails, no activity
        // is started.
        try (OutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "notify.html"))) {
            out.write(html.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        activity.startActivity(new Intent(activity, NotificationActivity.class));
    }
}
