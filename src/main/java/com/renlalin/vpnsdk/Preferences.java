/*
 * Wraps Android SharedPreferences files: tokens per domain in a "_vpngn" file, and account details
 * in the package's "_preferences" file. Account details are stored as the SimpleCoder-encoded
 * output of AccountDetails.toJSON, next to the IV and key used. All three entries use keys built
 * from Constants.ACCOUNT_DETAILS and a caller-chosen suffix, and getAccountDetails needs all three
 * to rebuild the record.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Preferences {
    private static final byte[] KEY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Opens a private preferences file under the given name.
     */
    static SharedPreferences getSharedPreferencesMulti(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        // Same file name Android uses for the package's default preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getVPNGNSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_vpngn", Context.MODE_PRIVATE);
    }

    /**
     * apply writes to disk in the background, but a getTokenForDomain right after still sees the
     * value through the in-memory store.
     */
    public static void setTokenForDomain(Context context, String domain, String token) {
        SharedPreferences store = getVPNGNSharedPreferences(context);
        SharedPreferences.Editor edit = store.edit();
        edit.putString("VPNGN__TOKEN__" + domain, token);
        edit.apply();
    }

    public static String getTokenForDomain(Context context, String domain) {
        SharedPreferences store = getVPNGNSharedPreferences(context);
        // Returns null when no token was stored for the domain.
        return store.getString("VPNGN__TOKEN__" + domain, null);
    }

    public static void setAccountDetails(Context context, String suffix, AccountDetails details) {
        Log.d("SDK", "Setting details for " + suffix);
        SharedPreferences preferences = Preferences.getDefaultSharedPreferences(context);
        // Reuses the existing IV and key for this suffix, and generates a new pair only if either
        // one is missing.
        String iv = preferences.getString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_IV", null);
        String key = preferences.getString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_KEY", null);

        if (iv == null || key == null) {
            iv = SimpleCoder.generate();
            key = SimpleCoder.generate();
        }

        SharedPreferences.Editor editor = preferences.edit();
        try {
            // commit writes synchronously; if encoding throws, nothing is written because the
            // editor is never committed.
            String cipher = SimpleCoder.encode(key, iv, details.toJSON());
            editor.putString(Constants.ACCOUNT_DETAILS + "_" + suffix, cipher);
            editor.putString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_IV", iv);
            editor.putString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_KEY", key);
            editor.commit();

            Log.d("SDK", "Successfully saved details");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SDK", "Error saving details");
        }
    }

    public static void clearAccountDetails(Context context, String suffix) {
        Log.d("SDK", "Clearing account details");
        SharedPreferences.Editor editor = Preferences.getDefaultSharedPreferences(context).edit();
        // Putting null removes the entry, so all three keys for the suffix are deleted.
        editor.putString(Constants.ACCOUNT_DETAILS + "_" + suffix, null);
        editor.putString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_IV", null);
        editor.putString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_KEY", null);
        editor.apply();
    }



    public static AccountDetails getAccountDetails(Context context, String suffix) {
        Log.d("SDK", "Getting details for " + suffix);
        SharedPreferences preferences = Preferences.getDefaultSharedPreferences(context);
        String cipher = preferences.getString(Constants.ACCOUNT_DETAILS + "_" + suffix, null);
        String iv = preferences.getString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_IV", null);
        String key = preferences.getString(Constants.ACCOUNT_DETAILS + "_" + suffix + "_KEY", null);


        // A missing entry or a decode or parse failure ends in null, so callers must handle a null
        // return.
        if (cipher != null && iv != null && key != null) {
            try {
                String data = SimpleCoder.decode(key, iv, cipher);
                Log.d("SDK", "Details obtained");
                return AccountDetails.fromJSON(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("SDK", "Cannot obtain details");
        return null;
    }
}
