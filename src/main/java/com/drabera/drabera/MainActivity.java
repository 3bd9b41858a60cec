/*
 * Sets up the WebView page and wires the native bridge before loading it. The JSResponder is
 * created first because both the "Android" interface and the SDK callback use it. The page loads
 * last, so the interface is in place when it loads.
 */
package com.drabera.drabera;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.renlalin.vpnsdk.VPNSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    WebView mainView;
    JSResponder jsResponder;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        mainView = findViewById(R.id.webview);
        mainView.getSettings().setJavaScriptEnabled(true);
        jsResponder = new JSResponder(this, mainView);
        mainView.addJavascriptInterface(new WebAppInterface(this, jsResponder), "Android");

        PurchasesHelper.initialize(this);

        // SDK notifications reach the page's onNotify({code, err, data})
        VPNSDK.InitOVSCore(new VPNSDK.OVSNotifyCB() {
            @Override
            public void onNotify(String message) {
                try {
                    // The SDK message must be JSON object text; one that fails to parse is dropped
                    // after its trace is printed.
                    jsResponder.sendResult("onNotify", new JSONObject(message));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);

        mainView.loadUrl("file:///android_asset/html/index.html");
    }
}
