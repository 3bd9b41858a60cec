/*
 * Turns JSON results and errors into a JavaScript call string and runs it in the WebView. Every
 * public method ends in call, which posts to the UI thread, so callers may run on any thread.
 */
package com.drabera.drabera;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Answers the page: calls the page's function named cb with the data, on the UI thread.
public class JSResponder {
    private final Activity activity;
    private final WebView webView;

    public JSResponder(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public void sendResult(String cb, JSONObject result) {
        call(cb, result.toString());
    }

    public void sendResult(String cb, JSONArray result) {
        call(cb, result.toString());
    }

    /**
     * Errors reach the same callback as results, as an object with message and code; a
     * JSONException drops the reply after printing its trace.
     */
    public void sendError(String cb, String message, String code) {
        try {
            JSONObject error = new JSONObject();
            error.put("message", message);
            error.put("code", code);
            call(cb, error.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void call(final String cb, final String data) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The data is JSON text pasted in as the argument, so the page receives an object
                // or array rather than a string.
                webView.evaluateJavascript(cb + "(" + data + ")", null);
            }
        });
    }
}
