package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J36: each usage-help topic opens its own page. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ActivityTutorialTest {

    @Test
    public void lastTopicOpensItsPage() {
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class).setup().get();
        RecyclerView list = tutorial.findViewById(R.id.tutorial_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 320, 4000);
        ShadowLooper.idleMainLooper();
        assertEquals(9, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(8).itemView.performClick();
        Intent web = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("籌碼泡泡說明", web.getStringExtra("title_string"));
        assertEquals(tutorial.getResources().getStringArray(R.array.tutorial_url_array)[8], web.getStringExtra("url_string"));
    }
}
