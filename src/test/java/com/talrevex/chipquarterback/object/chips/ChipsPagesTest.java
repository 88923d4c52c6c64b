/*
 * A Robolectric test that hosts FragmentChips in a bare FragmentActivity and checks that each page
 * of its ChipsView lists only stocks whose chip score falls in that page's band. Pages fill
 * asynchronously, so the test waits on ChipsView's pageChips entries before checking them.
 */
package com.talrevex.chipquarterback.object.chips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.domain.ItemStockChip;
import com.talrevex.chipquarterback.fragment.FragmentChips;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The 籌碼 tab lists the stocks of the stock master list by chip-score band, one page per band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ChipsPagesTest extends Screens {
    /**
     * Fails on an empty list and on any chip whose number, parsed as an int, lies outside the
     * inclusive range; for the band 0 to 4 a score of 4 passes and 5 fails, and non-numeric text
     * throws NumberFormatException.
     */
    private static void assertScores(List<ItemStockChip> chips, int from, int to) {
        assertTrue(!chips.isEmpty());
        for (ItemStockChip chip : chips) {
            int score = Integer.parseInt(chip.number);
            assertTrue(chip.stockNo + " " + score, score >= from && score <= to);
        }
    }

    @Test
    public void eachPageShowsTheStocksOfItsScoreBand() throws Exception {
        // Clears the application-wide stock map so the fragment loads the data again.
        AppApplication.itemStockDataMap.clear();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FragmentChips.newInstance()).commitNow();
        ChipsView chipsView = activity.findViewById(R.id.chips_view);

        // The pageChips entry keyed 1 holds the first band, 0 to 4.
        waitUntil(() -> chipsView.pageChips.get(1) != null);
        assertScores(chipsView.pageChips.get(1), 0, 4);

        Thread.sleep(5);
        // Tapping the page view at index 2 fills the entry keyed 3, the band 9 to 12.
        tap(chipsView.pageViews.get(2));
        waitUntil(() -> chipsView.pageChips.get(3) != null);
        assertScores(chipsView.pageChips.get(3), 9, 12);
        // The list shows the whole band: the adapter holds as many items as the band has stocks.
        assertEquals(chipsView.pageChips.get(3).size(), chipsView.chipsRecyclerView.getAdapter().getItemCount());
    }
}
