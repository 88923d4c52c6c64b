package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.object.twseotc.DetailItem;
import com.talrevex.chipquarterback.object.twseotc.OtcTwseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The index page shows the live value of the index it was opened for, and lists each of its
 * ticks once as they come, drawn with its close to two decimals and the day's trade value in 億;
 * its title's arrow swaps to the other index, leaving and reopening the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ActivityOtcTwseTest extends Screens {
    private static float shownValue(OtcTwseView view) {
        String text = view.priceText.getText().toString().replace(",", "");
        return text.matches("[0-9.]+") ? Float.parseFloat(text) : 0;
    }

    /** Starts the index screen for the title and returns its view. */
    private static OtcTwseView open(String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOtcTwse.class);
        intent.putExtra("title", title);
        ActivityOtcTwse activity = Robolectric.buildActivity(ActivityOtcTwse.class, intent).setup().get();
        return (OtcTwseView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The number of the newest tick the page lists. */
    private static long newest(OtcTwseView view) {
        return new ArrayList<>(view.detailItems).stream().mapToLong(d -> Long.parseLong(d.tradeCount)).max().orElse(0);
    }

    @Test
    public void showsTheLiveIndexValueAndItsArrowSwapsToTheOther() throws Exception {
        OtcTwseView view = open("櫃買指數");
        waitUntil(() -> shownValue(view) > 0);
        waitUntil(() -> !view.detailItems.isEmpty());
        for (int n = -1; n != view.detailItems.size(); Thread.sleep(500)) n = view.detailItems.size(); // the first message's ticks
        long last = newest(view);
        waitUntil(() -> newest(view) > last); // and a later message's
        List<DetailItem> ticks = new ArrayList<>(view.detailItems);
        assertEquals(ticks.stream().map(d -> d.tradeCount).distinct().count(), ticks.size());
        tap(findText(view.tabBar, "明細")); // each drawn row: its close with two decimals, the day's trade value in 億
        waitUntil(() -> view.detailList.getChildCount() > 0);
        for (int i = 0; i < view.detailList.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) view.detailList.getChildAt(i);
            String close = ((TextView) row.getChildAt(1)).getText().toString(), value = ((TextView) row.getChildAt(3)).getText().toString();
            assertTrue(close + " " + value, close.matches("\\d+\\.\\d\\d") && value.matches("[1-9][\\d,.]*億"));
        }

        tap(view.titleView.getArrowButtons()[1]);
        waitFor(() -> findText(view.titleView, "加權指數") != null && shownValue(view) > 0 ? view : null);
    }

    @Test
    public void theDividerBetweenTabsDoesNotCoverTheNextTab() throws Exception {
        OtcTwseView view = open("加權指數");
        waitUntil(() -> view.tabBar.getChildCount() > 1 && view.tabBar.getChildAt(0).getWidth() > 0);
        // The divider is drawn right of the first tab, in room kept free before the second.
        assertTrue(view.tabBar.getChildAt(1).getLeft() > view.tabBar.getChildAt(0).getRight());
    }

    @Test
    @Config(qualifiers = "de-rDE") // a device that writes decimals with a comma
    public void showsTheIndexChangeWhereDecimalsTakeAComma() throws Exception {
        OtcTwseView view = open("加權指數");
        waitUntil(() -> view.changeText.getText().length() > 0);
    }
}
