package com.talrevex.chipquarterback.object.pool;

import static org.junit.Assert.assertEquals;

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

/**
 * J26: the 達陣 tab fills its list from the pool topic of the chosen category.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class TouchdownZoneTest extends Screens {
    @Test
    public void categoryTabsSwitchThePoolAndItsLabels() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FragmentPool.newInstance()).commitNow();
        PoolView poolView = activity.findViewById(R.id.pool_pool_view);

        waitUntil(() -> !poolView.allStocks.isEmpty());

        tap(activity.findViewById(R.id.pool_btn_charge));
        assertEquals("創高多", ((TextView) activity.findViewById(R.id.pool_btn_multi)).getText().toString());
        assertEquals("創低空", ((TextView) activity.findViewById(R.id.pool_btn_short)).getText().toString());
        waitUntil(() -> !poolView.allStocks.isEmpty());
    }
}
