/*
 * Builds an OkHttpClient.Builder whose TLS socket factory and trust manager come from one
 * SSLContext set up over the default trust managers.
 */
package com.renlalin.vpnsdk.rest;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Client builder for the bandwidth API. Its TLS trusts the platform's trusted certificates.
 */
public class CustomTrust {
    public static OkHttpClient.Builder builder() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            // If several X509 managers exist, the last one wins; that same manager goes to both
            // the SSLContext and OkHttp.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustManager}, null);
            return new OkHttpClient.Builder().sslSocketFactory(context.getSocketFactory(), trustManager);
        } catch (Exception e) {
            // Every checked failure reaches the caller as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
