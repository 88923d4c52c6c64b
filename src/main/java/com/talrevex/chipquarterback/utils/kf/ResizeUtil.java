/*
 * Scales design sizes to the current screen using ratios that SetResolution stored in shared
 * preferences, and converts dp to pixels. Each getter reads the stored value on every call. A
 * missing ratio reads as 0, so scaling before the ratios are saved gives 0.
 */
package com.talrevex.chipquarterback.utils.kf;

import android.content.Context;
import android.content.SharedPreferences;

import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

public class ResizeUtil {

    private SharedPreferences preferences;
    private Context context;

    public ResizeUtil(Context context){
        // These calls run before context and preferences are assigned, so their null checks make
        // each return 0, and the results are discarded.
        scaleHeight(525);
        scaleHeight(210);
        scaleWidth(24);
        toPixels(15);
        this.context = context;
        preferences = context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public float getWidthRatio() {
        return preferences.getFloat(SetResolution.KEY_WIDTH_RATIO, 0f);
    }

    public float getHeightRatio() {
        return preferences.getFloat(SetResolution.KEY_HEIGHT_RATIO, 0f);
    }

    public float getFontRatio() {
        return preferences.getFloat(SetResolution.KEY_FONT_RATIO, 0f);
    }

    public float getDensityRatio() {
        return preferences.getFloat(SetResolution.KEY_DENSITY_RATIO, 0f);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public int toPixels(int dp) {
        if(context == null) {
            return 0;
        }

        return Utils.dpToPx(dp, context);
    }

    public int scaleWidth(int width) {
        if(preferences == null) {
            return 0;
        }

        // The cast truncates toward zero: width 24 with ratio 1.5 gives 36, and with ratio 0.7
        // gives 16 (16.8 cut).
        return (int) (width * getWidthRatio());
    }

    public int scaleHeight(int height) {
        if(preferences == null) {
            return 0;
        }

        // Height scaling multiplies by the density ratio, not the height ratio; 210 with a density
        // ratio of 2.0 gives 420.
        return (int) (height * getDensityRatio());
    }

    /** The screen width in pixels, as SetResolution measured it. */
    public float getScreenWidth() {
        return preferences.getFloat(SetResolution.SCREEN_WIDTH, 0f);
    }

    // The names the views call scaling by: a design size in pixels on this screen.
    public int scale(int size) {
        // scale, resize, scaleSize and toScaledPx each return exactly what scaleWidth returns.
        return scaleWidth(size);
    }

    public int resize(int size) {
        return scaleWidth(size);
    }

    public int scaleSize(int size) {
        return scaleWidth(size);
    }

    public int toScaledPx(int size) {
        return scaleWidth(size);
    }

    public int toPx(int dp) {
        return toPixels(dp);
    }
}
