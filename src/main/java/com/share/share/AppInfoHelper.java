/*
 * Static lookups of an installed package's version name and version code, by package name, and of
 * the device's Android ID from secure settings; an unknown package gives an empty name or a zero
 * code instead of throwing.
 */
package com.share.share;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public class AppInfoHelper {

    public static String getVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
