package com.project.util.resolution;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start screen stores the scale that every layout multiplies its design sizes by. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SetResolutionTest {

    @Test
    public void scaleFollowsTheWidthOrFitsTheWholeDesign() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        SharedPreferences prefs = context.getSharedPreferences(SetResolution.PREFS_NAME, 0);
        SetResolution resolution = new SetResolution();
        resolution.setBaseSize(375, 667);

        resolution.calculate(context, false);
        assertEquals(metrics.widthPixels / 375f, prefs.getFloat(SetResolution.SCALE_RATIO, 0), 1e-6);
        assertEquals(metrics.heightPixels / 667f, prefs.getFloat(SetResolution.KEY_HEIGHT_RATIO, 0), 1e-6);
        assertEquals(metrics.widthPixels, prefs.getFloat(SetResolution.SCREEN_WIDTH, 0), 0);

        resolution.setBaseSize(metrics.widthPixels / 2, metrics.heightPixels);
        resolution.calculate(context, true);
        assertEquals(1f, prefs.getFloat(SetResolution.KEY_SCALE, 0), 1e-6);
    }
}
