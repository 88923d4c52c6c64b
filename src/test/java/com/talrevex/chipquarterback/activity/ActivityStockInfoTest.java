/*
 * Opens the stock page with a name and code, waits for the live quote, and taps the K-line period
 * tabs until each period's bars are loaded. Private fields and methods of StockInfoView are read
 * and set by reflection, so these tests depend on their names and types. The trend test feeds the
 * chart a built series directly, and the week test merges a live bar into week bars by hand. An
 * unknown code must raise exactly one alert, whose button closes the page.
 */
package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.object.stock.StockInfoView;
import com.talrevex.graphview.ItemOwlData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The stock page shows the live quote of its stock and charts its 1- and 5-minute bars; a
 * stock that does not exist is reported once and the page closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ActivityStockInfoTest extends Screens {
    /**
     * page_data holds the stock as "name code"; setup runs the activity through resume, so the
     * page starts loading at once.
     */
    private static ActivityStockInfo open(String pageData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityStockInfo.class);
        intent.putExtra("page_data", pageData);
        return Robolectric.buildActivity(ActivityStockInfo.class, intent).setup().get();
    }

    @Test
    public void showsTheLiveQuoteOfTheStock() throws Exception {
        ActivityStockInfo activity = open("台積晶圓 2330");
        TextView price = activity.findViewById(R.id.stock_info_layout).findViewById(R.id.txt_stock_price);

        // The price field stays empty until the first quote arrives.
        waitUntil(() -> price.getText().length() > 0);
        assertTrue(price.getText().toString(), Character.isDigit(price.getText().charAt(0)));

        // The K-line's 分 tab charts the 1-minute bars, and its 5分 then the 5-minute bars.
        View root = activity.getWindow().getDecorView();
        // The loop assumes slot i of the private periodDatas array holds the bars of the i-th tab
        // label.
        Field periods = StockInfoView.class.getDeclaredField("periodDatas");
        periods.setAccessible(true);
        StockInfoView info = find(root, StockInfoView.class, v -> true);
        for (int i = 0; i < 2; i++) {
            String label = new String[]{"分", "5分"}[i];
            int period = i;
            Thread.sleep(1600); // one tap per 1.5 s
            // An exact match is needed because "分" is also contained in "5分"; isShown skips hidden
            // views that carry the same text.
            tap(find(root, TextView.class, t -> t.isShown() && label.contentEquals(t.getText())));
            waitUntil(() -> {
                try {
                    ItemOwlData bars = ((ItemOwlData[]) periods.get(info))[period];
                    return bars != null && bars.getCount() > 0;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void aSteadyRiseChartsFullTrendStrength() throws Exception {
        // 30 days, each a point above the last: only +DI moves, so ADX is 100 from its first day on.
        ItemOwlData days = new ItemOwlData();
        days.setTitle(AppApplication.kChartView.titles);
        ArrayList<ArrayList<String>> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            String[] row = new String[30];
            row[0] = String.valueOf(20240101 + i);
            // Each day the high rises by 1 and the low rises by 1. Each true range is 1.5, the
            // high minus the previous close. +DM is 1 and -DM is 0, so +DI is 66.7, -DI is 0, DX
            // is 100, and ADX averages to 100.
            row[1] = row[4] = String.valueOf(100f + i);
            row[2] = String.valueOf(100.5f + i);
            row[3] = String.valueOf(99.5f + i);
            rows.add(new ArrayList<>(Arrays.asList(row)));
        }
        days.setData(rows);
        ItemOwlData chart = AppApplication.kChartView.addAllIndicators(days);
        // Row 29 is the last day; getIndex finds the ADX column that addAllIndicators appended.
        assertEquals(100f, Float.parseFloat(chart.Data.get(29).get(chart.getIndex("ADX"))), 0.01f);
    }

    @Test
    public void aLiveDayInANewWeekStartsItsOwnWeekBar() throws Exception {
        StockInfoView info = find(open("台積晶圓 2330").getWindow().getDecorView(), StockInfoView.class, v -> true);
        ItemOwlData weeks = new ItemOwlData();
        for (String t : new String[]{"日期", "股票代號", "股票名稱", "開盤價", "最高價", "最低價", "收盤價", "成交量"}) weeks.addTitle(t);
        weeks.addItem(new ArrayList<>(Arrays.asList("20240105", "2330", "台積電", "580", "590", "575", "585", "100000"))); // a Friday
        Field week = StockInfoView.class.getDeclaredField("weekData"), live = StockInfoView.class.getDeclaredField("liveKbar");
        week.setAccessible(true);
        live.setAccessible(true);
        week.set(info, weeks);
        // This live bar's high of 592 would replace the Friday bar's high of 590 if it were folded
        // into that week.
        live.set(info, new ArrayList<>(Arrays.asList("20240108", "2330", "KF", "586", "592", "584", "590", "20000"))); // the Monday after
        // The parameter is a boxed Boolean, so the lookup must use Boolean.class; invoke autoboxes
        // false.
        Method merge = StockInfoView.class.getDeclaredMethod("mergeLiveKbar", Boolean.class);
        merge.setAccessible(true);

        merge.invoke(info, false);

        // A second bar shows that the Monday opened a new week, and the first bar keeps its own
        // 590.
        assertEquals(2, weeks.getCount());
        assertEquals(590f, weeks.getHeight(0), 0f);
    }

    @Test
    public void unknownStockIsReportedAndThePageCloses() throws Exception {
        ActivityStockInfo activity = open("不存在 9999");

        waitUntil(() -> !alertTexts().isEmpty());
        // The pause lets any repeated report appear before the assertion that there is exactly
        // one.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("查無此股"), alertTexts());
        tap(ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.error_alart_msg) != null)
                .findFirst().get().findViewById(R.id.error_alart_button1));
        // Tapping the alert's first button must finish the page.
        assertTrue(activity.isFinishing());
    }
}
