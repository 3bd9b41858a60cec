/*
 * Stores the protocol, config, login and disallowed packages in a private SharedPreferences file,
 * and its getters read them back, answering null when a value is unset.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Reads the connection from the CONNECT intent and keeps it, so a null intent (the system
 * restarting the service) starts the last connection again.
 */
public class ConfigManager {
    private static final String PREFS_NAME = "openvpn_last_connection";
    private static final String[] KEYS = {"protocol", "config", "username", "password", "disallowed_packages"};

    private final SharedPreferences prefs;

    public ConfigManager(Context context, Intent intent) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (intent != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Every key is written; a key absent from the intent is put as null, which removes it,
            // so no value from an older connection survives.
            for (String key : KEYS)
                editor.putString(key, intent.getStringExtra(key));
            // commit writes synchronously, so the values are stored before the constructor
            // returns.
            editor.commit();
        }
    }

    public String getProtocol() {
        return prefs.getString("protocol", null);
    }

    public String getConfig() {
        return prefs.getString("config", null);
    }

    public AuthData getAuthData() {
        return new AuthData(prefs.getString("username", null), prefs.getString("password", null));
    }

    public String getDisallowedPackages() {
        return prefs.getString("disallowed_packages", null);
    }
}
