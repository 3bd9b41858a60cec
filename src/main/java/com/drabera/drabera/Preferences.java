/*
 * Keeps two values in one private SharedPreferences file named after the package plus
 * "_app_preferences": a startup flag and a connect command string. Each setter opens an editor and
 * applies the change, and each getter reads back from the same file, returning false or an empty
 * string when nothing was stored.
 */
package com.drabera.drabera;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String STARTUP = "startup";
    private static final String CONNECT_COMMAND = "connect_command";

    /**
     * Every call with the same name reaches the same file, which is why all setters and getters
     * here see one another's values.
     */
    static SharedPreferences getSharedPreferencesMulti(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return getSharedPreferencesMulti(context.getPackageName() + "_app_preferences", context);
    }
    /**
     * val is unboxed for putBoolean, so a null value throws NullPointerException inside the try;
     * the catch only prints it and nothing is stored.
     */
    public static void setStartup(Context context, Boolean val) {
        SharedPreferences pref = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        try {
            editor.putBoolean(STARTUP, val);
            // apply() makes the value visible to getters at once and writes it to disk in the
            // background, without reporting a write failure.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void setConnectCommand(Context context,String command) {
        SharedPreferences pref = getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        try {
            editor.putString(CONNECT_COMMAND, command);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static Boolean getStartup(Context context) {
        SharedPreferences pref = getDefaultSharedPreferences(context);
        return pref.getBoolean(STARTUP, false);
    }
    public static String getConnectCommand(Context context) {
        SharedPreferences pref = getDefaultSharedPreferences(context);
        return pref.getString(CONNECT_COMMAND, "");
    }
}
