package com.project.util.resolution;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Works out, once at start, how many pixels one unit of the design size (the base size) is on
 * this screen, and keeps the ratios and the screen size in a preferences file. The views read
 * them back and multiply their design sizes by them. Each constant carries one of the names the
 * callers read it under.
 */
public class SetResolution {
    /** The preferences file. */
    public static final String PREF_NAME = "resolution";
    public static final String PREFS_NAME = PREF_NAME, PREFERENCE_NAME = PREF_NAME, SHARED_PREFERENCE = PREF_NAME,
            prefsName = PREF_NAME, preferencesName = PREF_NAME;
    /** Pixels per unit of the base width. */
    public static final String SCALE = "scale";
    public static final String SCALE_RATIO = SCALE, SCALE_KEY = SCALE, KEY_SCALE = SCALE, KEY_RATIO = SCALE,
            RATIO_KEY = SCALE, SCALE_RATIO_KEY = SCALE, scale = SCALE, SCALE_X = SCALE,
            WIDTH_SCALE = SCALE, KEY_WIDTH_RATIO = SCALE, KEY_FONT_RATIO = SCALE;
    /** Pixels per unit of the base height. */
    public static final String SCALE_Y = "scale_y";
    public static final String HEIGHT_SCALE = SCALE_Y, KEY_HEIGHT_RATIO = SCALE_Y, KEY_DENSITY_RATIO = SCALE_Y;
    /** The screen size in pixels. */
    public static final String SCREEN_WIDTH = "screen_width";
    public static final String screenWidth = SCREEN_WIDTH, KEY_SCREEN_WIDTH = SCREEN_WIDTH;
    public static final String SCREEN_HEIGHT = "screen_height";

    private int baseWidth = 375;
    private int baseHeight = 667;

    public void setBaseSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    /**
     * Stores the ratios for this screen. fitScreen: the scale is the smaller of the width and
     * height ratios, so the whole base design fits; otherwise it follows the width.
     */
    public void calculate(Context context, boolean fitScreen) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float widthRatio = (float) metrics.widthPixels / baseWidth;
        float heightRatio = (float) metrics.heightPixels / baseHeight;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(SCALE, fitScreen ? Math.min(widthRatio, heightRatio) : widthRatio)
                .putFloat(SCALE_Y, heightRatio)
                .putFloat(SCREEN_WIDTH, metrics.widthPixels)
                .putFloat(SCREEN_HEIGHT, metrics.heightPixels)
                .apply();
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
