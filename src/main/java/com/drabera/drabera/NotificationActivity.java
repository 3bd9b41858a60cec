/*
 * Hosts a WebView that loads notify.html from the app's cache directory, with JavaScript enabled
 * and a bridge object exposed to the page as "Android". A custom WebViewClient serves the scripts
 * and stylesheets the page asks for under the cache directory from the bundled "html" assets, so
 * only the page itself has to sit in the cache. Navigation inside the cache directory stays in the
 * WebView, while any other URL is handed to an external viewer through ACTION_VIEW. The
 * JSResponder is built around the same WebView so that WebAppInterface can push results back into
 * the page.
 */
package com.drabera.drabera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class NotificationActivity extends AppCompatActivity {
    WebView mainView;
    JSResponder jsResponder;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        mainView = findViewById(R.id.webview);
        mainView.getSettings().setJavaScriptEnabled(true);
        // Passing true also drops disk-cached files, so every launch reloads notify.html and its
        // resources instead of reusing stale copies.
        mainView.clearCache(true);

        mainView.setWebViewClient(new WebViewClient() {

            // Resources requested from the cache dir (except the page itself) are served from the bundled html assets
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The request URL and the status-code constructor of WebResourceResponse need API
                // 21, so on older releases every request goes to default handling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = request.getUrl();
                    if (uri.getScheme().equals("file") && (uri.getPath().startsWith(getCacheDir().getPath())) && !uri.getPath().endsWith("notify.html")) {
                        String url = "html" + uri.getPath().replace(getCacheDir().getPath(),"").replaceAll("//","/");
                        Log.d("RES","local file " + url );
                        try {
                            InputStream is = getAssets().open(url);
                            // Every asset whose name does not end in "css" is labelled
                            // text/javascript, whatever its real type.
                            String mime = "text/javascript";
                            if (url.endsWith("css")) mime = "text/css";
                            return new WebResourceResponse(mime, "utf-8", 200, "OK",
                                    new HashMap<>(),is);
                        } catch (IOException e) {
                            // A missing asset only logs the stack trace and falls through, so the
                            // WebView then tries the real file on disk.
                            e.printStackTrace();
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("WebView", "Attempting to load URL: " + url);
                // Only pages of the cache dir load here, next to the bridge; other links go to the browser
                if (url.startsWith("file://" + getCacheDir() + "/")) view.loadUrl(url);
                else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                // True marks the navigation as handled here in both branches, so the WebView never
                // loads it on its own.
                return true;
            }
        });
        // The responder must exist before the bridge is added, because WebAppInterface receives
        // it.
        jsResponder = new JSResponder(this, mainView);

        mainView.addJavascriptInterface(new WebAppInterface(this , jsResponder), "Android");

        // Nothing in this activity writes notify.html; it must already be in the cache directory
        // when the activity starts.
        String file = "file://" + getCacheDir() + "/notify.html";
        mainView.loadUrl(file);

   }
}
