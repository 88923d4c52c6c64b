/*
 * Scales design sizes to pixels using the ratios SetResolution keeps in preferences. When no scale
 * ratio is saved yet, the constructor stores one first, following the width. Each method reads the
 * preferences again on every call, so a later SetResolution.apply takes effect at once.
 */
package com.talrevex.capitalorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Scales design sizes (base 320 x 568, see SetResolution) to this screen. Before SetResolution has
 * run, the density stands in for the ratios.
 */
public class ResizeUtil {

    private final SharedPreferences preferences;
    private final Context context;

    public ResizeUtil(Context context) {
        this.context = context;
        if (!context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE).contains(SetResolution.SCALE_RATIO)) {
            new SetResolution().apply(context, false);
        }
        preferences = context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public SharedPreferences getPrefs() {
        return preferences;
    }

    public float getScreenWidth() {
        return preferences.getFloat(SetResolution.SCREEN_WIDTH, context.getResources().getDisplayMetrics().widthPixels);
    }

    private float ratio() {
        return preferences.getFloat(SetResolution.SCALE_RATIO, context.getResources().getDisplayMetrics().density);
    }

    /** By the scale ratio (the width ratio unless the layout fits the screen). */
    public int resize(int size) {
        // The result is truncated: 10 at ratio 1.17 gives 11.7, returned as 11.
        return (int) (size * ratio());
    }

    public int scale(int size) {
        return resize(size);
    }

    public int scaleSize(int size) {
        return resize(size);
    }

    public int resizeByWidth(int size) {
        // Uses the stored screen width over a fixed 320, not the scale ratio: 10 on a 1080 px
        // screen gives 33.75, returned as 33.
        return (int) (size * getScreenWidth() / 320f);
    }

    public int scaleWidth(int size) {
        return resizeByWidth(size);
    }

    public int resizeByHeight(int size) {
        // Falls back to the scale ratio when no height ratio is stored.
        return (int) (size * preferences.getFloat(SetResolution.HEIGHT_RATIO, ratio()));
    }

    public int scaleHeight(int size) {
        return resizeByHeight(size);
    }
}
