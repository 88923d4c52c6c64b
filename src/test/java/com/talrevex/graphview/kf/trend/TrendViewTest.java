/*
 * Checks TrendView's price axis and volume panel by reading its fields maxPrice, minPrice,
 * volumeTop and volumeBottom directly. The first test uses a view that is never laid out, while
 * the second attaches the view to an Activity and idles the main looper so that layout runs.
 */
package com.talrevex.graphview.kf.trend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.talrevex.graphview.ItemOwlData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The trend chart's price axis: the day's high and low pushed out by ticks of the market's step. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrendViewTest {

    @Test
    public void highLowOffsetPadsByTickUnits() {
        ItemOwlData minutes = new ItemOwlData();
        for (String t : new String[]{"日期", "開盤價", "最高價", "最低價", "收盤價", "成交量"}) minutes.addTitle(t);
        minutes.addItem(new ArrayList<>(Arrays.asList("0900", "102", "105.3", "101", "104", "10")));
        minutes.addItem(new ArrayList<>(Arrays.asList("0901", "104", "104.5", "100.6", "101", "20")));
        TrendView view = new TrendView(RuntimeEnvironment.getApplication());
        view.setItemOwlData(minutes);
        view.setHightLowOffset(true);

        // initPaints3 is the call after which the padded range is expected, with no layout taking
        // place.
        view.initPaints3();

        // At 105.3 the step is 0.5: 210 steps (even) move the high 2 steps up, 201 steps (odd)
        // move the low 3 steps down.
        assertEquals(106.3f, view.maxPrice, 1e-4);
        // The low is 100.6 from the second row, so 100.6 − 3 × 0.5 = 99.1, just as the high gives
        // 105.3 + 2 × 0.5 = 106.3.
        assertEquals(99.1f, view.minPrice, 1e-4);
    }

    @Test
    public void amountModeThreeAfterLayoutGivesTheVolumePanelItsHeight() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TrendView view = new TrendView(screen);
        screen.setContentView(view);
        ShadowLooper.idleMainLooper();

        view.setAmountMode(3);
        // Idling again lets any work posted by setAmountMode(3) run before the panel bounds are
        // read.
        ShadowLooper.idleMainLooper();

        assertTrue(view.volumeTop > view.volumeBottom);
    }
}
