package com.talrevex.capitalorder.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

/**
 * Device helpers of the order module.
 */
public class Utils {

    public static int dpToPx(float dp, Context context) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(float dp, Context context) {
        return dpToPx(dp, context);
    }

    /**
     * The device id sent to the broker: MD5 of the Android id and build serial, worked out once
     * and kept in the preferences.
     */
    public static String getDeviceUid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SetResolution.PREF_NAME, 0);
        String uuid = prefs.getString("MdbsUUID", "");
        if ("".equals(uuid)) {
            uuid = AppUtil.md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + Build.SERIAL);
            prefs.edit().putString("MdbsUUID", uuid).apply();
        }
        return uuid;
    }
}
