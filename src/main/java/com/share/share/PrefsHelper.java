/*
 * Reads and writes string and long values in one private preferences file named share; writes use
 * apply, so they reach memory at once and disk later.
 */
package com.share.share;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("share", Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    public static long getLong(Context context, String key) {
        // An absent key reads as 0, so a stored 0 cannot be told apart from a key that was never
        // written.
        return prefs(context).getLong(key, 0);
    }
}
