/*
 * Checks that the stock page's order button, with the order_type preference set, starts the order
 * module. The started intent must carry the stock's number and name, split from the page_data
 * extra.
 */
package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.project.util.resolution.SetResolution;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * With ordering switched on, the stock page's order button opens the order module on that
 * stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class StockOrderButtonTest extends Screens {
    @Test
    public void orderButtonOpensTheOrderPageOfTheStock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit() rather than apply() makes the flag written before the activity reads it during
        // setup.
        app.getSharedPreferences(SetResolution.PREF_NAME, 0).edit().putBoolean("order_type", true).commit();
        // page_data is given as the name, a space, then the number.
        Intent intent = new Intent(app, ActivityStockInfo.class).putExtra("page_data", "台積晶圓 2330");
        ActivityStockInfo activity = Robolectric.buildActivity(ActivityStockInfo.class, intent).setup().get();

        // The title's order button is created in code with id 15.
        tap(activity.findViewById(R.id.stock_info_title_view).findViewById(15));

        // Only the intent is checked; the order module's activity is never built.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.talrevex.capitalorder.sample.ActivityOrder", next.getComponent().getClassName());
        assertEquals("2330", next.getStringExtra("page_id"));
        // The single page_data string has been split into its number for page_id and its name for
        // page_name.
        assertEquals("台積晶圓", next.getStringExtra("page_name"));
    }
}
