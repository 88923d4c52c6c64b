/*
 * Checks static AppUtil rules through what they return. It covers the size at which a stock group
 * counts as full, how comma-separated quote strings become formatted price fields and a display
 * row, and week and day arithmetic on eight-digit date strings. Only the pool test builds an
 * Activity, because isPoolFull takes one as its first argument.
 */
package com.talrevex.chipquarterback.utils.kf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules under favourites, quotes and K-bar merging. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilTest {

    @Test
    public void aGroupOf35StocksIsFull() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ItemGroupPool pool = new ItemGroupPool();
        // With 34 stocks the pool is expected to have room, and the stock added next makes 35, the
        // first count expected to be full.
        for (int i = 0; i < 34; i++) pool.stocks.add(new ItemStockData());
        assertFalse(AppUtil.isPoolFull(screen, pool));
        pool.stocks.add(new ItemStockData());
        assertTrue(AppUtil.isPoolFull(screen, pool));
    }

    @Test
    public void quoteFieldsSplitIntoPriceChangeAndRange() {
        ItemPriceContent quote = new ItemPriceContent();
        // Worked case: the price 102.5 less the reference 100 (third value of bullBearRefPx) gives
        // the spread 2.50, and 2.5 as a percent of 100 gives the rate 2.50; the fifth match field
        // becomes updateTime, and the second bullBearRefPx value becomes bullBearBuy.
        quote.match = "102.5,3,1200,100,20250106093000,102,103";
        quote.bullBearRefPx = "110,90,100";
        quote.dayHighLow = "104,99.5";
        assertTrue(AppUtil.parsePriceContent(quote));
        assertEquals("102.50", quote.price);
        assertEquals("2.50", quote.spread);
        assertEquals("2.50", quote.rate);
        assertEquals("20250106093000", quote.updateTime);
        assertEquals(90f, quote.bullBearBuy, 0f);

        ItemSocket row = new ItemSocket();
        AppUtil.copyPriceToSocket(quote, row);
        // The reference is expected with two decimals, while the day high is copied as written,
        // "104".
        assertEquals("100.00", row.reference);
        assertEquals("104", row.maxPrice);

        ItemPriceContent noTrade = new ItemPriceContent();
        // A zero traded price with only four match fields still parses; the price is expected to
        // fall back to the reference 100, giving a spread of 0.00.
        noTrade.match = "0,0,0,090000";
        noTrade.bullBearRefPx = "110,90,100";
        noTrade.dayHighLow = "0,0";
        assertTrue(AppUtil.parsePriceContent(noTrade));
        assertEquals("100.00", noTrade.price);
        assertEquals("0.00", noTrade.spread);
    }

    @Test
    public void weeksRunMondayToSunday() {
        // 20241230 is a Monday and 20250105 the Sunday after it, so they share a week, while
        // Monday 20250106 starts a new one.
        assertEquals(AppUtil.weekOf("20241230"), AppUtil.weekOf("20250105"));
        assertNotEquals(AppUtil.weekOf("20250105"), AppUtil.weekOf("20250106"));
        assertEquals(7L, AppUtil.dateDiff("20241230", "20250106")[0]);
        // A four-character date is expected to give null rather than a day count.
        assertNull(AppUtil.dateDiff("2024", "20250106"));
    }
}
