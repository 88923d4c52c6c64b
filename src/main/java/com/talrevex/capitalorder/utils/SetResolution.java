package com.talrevex.capitalorder.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Works out the screen size against a base design size and stores the ratios in the PREF_NAME
 * preferences, where ResizeUtil and the layouts read them.
 */
public class SetResolution {
    public static final String PREF_NAME = "capital_order_resolution";
    public static final String DENSITY = "density";
    public static final String SCALE_RATIO = "scale_ratio";
    public static final String SCREEN_WIDTH = "screen_width";
    static final String HEIGHT_RATIO = "height_ratio";

    private int baseWidth = 320, baseHeight = 568;

    public void setBaseSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
    }

    /**
     * fitScreen: the scale ratio is the smaller of the width and height ratios, so the base design
     * fits the whole screen; otherwise it follows the width.
     */
    public void apply(Context context, boolean fitScreen) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float widthRatio = (float) dm.widthPixels / baseWidth;
        float heightRatio = (float) dm.heightPixels / baseHeight;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putFloat(DENSITY, dm.density)
                .putFloat(SCALE_RATIO, fitScreen ? Math.min(widthRatio, heightRatio) : widthRatio)
                .putFloat(HEIGHT_RATIO, heightRatio)
                .putFloat(SCREEN_WIDTH, dm.widthPixels)
                .apply();
    }
}
