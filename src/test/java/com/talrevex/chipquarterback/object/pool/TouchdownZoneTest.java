/*
 * A Robolectric test that hosts FragmentPool in a bare FragmentActivity, waits for its PoolView to
 * fill, switches category and checks the relabelled buttons and the reloaded list. It then opens
 * the 紀錄 dialog and checks that each shown field of each record row lays out on exactly as many
 * lines as its text has lines, using native text measurement.
 */
package com.talrevex.chipquarterback.object.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.fragment.FragmentPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The 達陣 tab fills its list from the pool topic of the chosen category; its 紀錄 shows the
 * touches, each line of a row's fields on one line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class TouchdownZoneTest extends Screens {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as the host draws it
    public void categoryTabsSwitchThePoolAndItsLabels() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FragmentPool.newInstance()).commitNow();
        PoolView poolView = activity.findViewById(R.id.pool_pool_view);

        // The pool loads asynchronously; its list must be non-empty before switching.
        waitUntil(() -> !poolView.allStocks.isEmpty());

        // The charge category renames the two direction buttons and loads its own pool.
        tap(activity.findViewById(R.id.pool_btn_charge));
        assertEquals("創高多", ((TextView) activity.findViewById(R.id.pool_btn_multi)).getText().toString());
        assertEquals("創低空", ((TextView) activity.findViewById(R.id.pool_btn_short)).getText().toString());
        waitUntil(() -> !poolView.allStocks.isEmpty());

        tap(findText(activity.getWindow().getDecorView(), "紀錄"));
        // Picks the showing dialog whose views contain "觸及紀錄" and returns its decor view.
        View dialog = waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && findText(d.getWindow().getDecorView(), "觸及紀錄") != null)
                .map(d -> d.getWindow().getDecorView()).findFirst().orElse(null));
        // Each round requests layout and runs the main looper, until at least one time field is
        // shown.
        List<TextView> times = waitFor(() -> {
            dialog.requestLayout(); // as its window lays it out
            ShadowLooper.idleMainLooper();
            List<TextView> shown = all(dialog, TextView.class).stream().filter(t -> t.isShown() && t.getId() == R.id.adapter_history_view_item_time).collect(Collectors.toList());
            return shown.isEmpty() ? null : shown;
        });
        // Checks every text view in each time field's row; for "name\n1234" a shown field must
        // take exactly two lines, and hidden fields are skipped.
        for (TextView time : times) for (TextView field : all((View) time.getParent(), TextView.class)) {
            String text = field.getText().toString(); // the name shows its number below it
            assertTrue(text, !field.isShown() || field.getLineCount() == text.split("\n").length);
        }
    }
}
