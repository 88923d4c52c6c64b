/*
 * Feeds KLineView rows of one-minute bars and changes its period by tapping it, then reads the
 * derived bars from the view's fifthData field. The title row lists date, open, high, low, close
 * and volume, in the order the row helper's values follow. The second test checks that, after a
 * full cycle of periods, new data replaces the old data as the source of the derived bars.
 */
package com.talrevex.graphview.k_line;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.talrevex.chipquarterback.Screens;
import com.talrevex.graphview.ItemOwlData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** A tap on the K-line chart switches from 1-minute to 5-minute bars built from its data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KLineViewTest {

    @Test
    public void tapFoldsMinutesIntoFiveMinuteBars() throws Exception {
        ItemOwlData minutes = new ItemOwlData();
        for (String t : new String[]{"日期", "開盤價", "最高價", "最低價", "收盤價", "成交量"}) minutes.addTitle(t);
        minutes.addItem(row("0900", "10", "11", "9.5", "10.5", "3"));
        minutes.addItem(row("0903", "10.5", "12", "10", "11", "4"));
        // Worked case: the rows 0900, 0903 and 0904 fold into the bar labelled 0905, with open 10
        // (first row), high 12, low 9, close 9.8 (last row) and volume 3 + 4 + 5 = 12. The 0905
        // row already belongs to the next bar.
        minutes.addItem(row("0904", "11", "11.5", "9", "9.8", "5"));
        minutes.addItem(row("0905", "9.8", "10", "9.6", "9.9", "7"));
        minutes.addItem(row("0906", "9.9", "10.2", "9.7", "10.1", "1"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        KLineView view = new KLineView(screen);
        view.setItemOwlData(minutes);
        screen.setContentView(view);

        Screens.tap(view);

        ItemOwlData bars = view.fifthData;
        assertEquals(2, bars.getCount());
        assertEquals("0905", bars.getDate(0));
        assertEquals(10f, bars.getOpen(0), 0f);
        assertEquals(12f, bars.getHeight(0), 0f);
        assertEquals(9f, bars.getLow(0), 0f);
        assertEquals(9.8f, bars.getClose(0), 0f);
        assertEquals(12, bars.getAmount(0));
        // The second bar, 0910, holds only the 0905 and 0906 rows, so its volume is 7 + 1 = 8.
        assertEquals("0910", bars.getDate(1));
        assertEquals(8, bars.getAmount(1));
    }

    @Test
    public void newDataRebuildsThePeriodBarsOfTheLastData() throws Exception {
        ItemOwlData first = new ItemOwlData(), next = new ItemOwlData();
        for (String t : new String[]{"日期", "開盤價", "最高價", "最低價", "收盤價", "成交量"}) { first.addTitle(t); next.addTitle(t); }
        first.addItem(row("0900", "10", "11", "9.5", "10.5", "3"));
        next.addItem(row("0900", "20", "21", "19.5", "20.5", "6"));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        KLineView view = new KLineView(screen);
        view.setItemOwlData(first);
        screen.setContentView(view);
        for (int i = 0; i < 5; i++) Screens.tap(view); // 5, 15, 30, 60 minutes, then back to 1

        view.setItemOwlData(next);
        Screens.tap(view);

        // An open of 20 shows the 5-minute bars were rebuilt from next; a bar still built from
        // first would open at 10.
        assertEquals(20f, view.fifthData.getOpen(0), 0f);
    }

    private static ArrayList<String> row(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
