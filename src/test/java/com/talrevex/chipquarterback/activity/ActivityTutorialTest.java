/*
 * Opens the usage-help screen, checks that it lists nine topics, and taps the last topic's row.
 * The tap must start the web page with that topic's title and the ninth URL from the tutorial
 * array.
 */
package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each usage-help topic opens its own page. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ActivityTutorialTest extends Screens {

    @Test
    public void lastTopicOpensItsPage() throws Exception {
        ActivityTutorial tutorial = Robolectric.buildActivity(ActivityTutorial.class).setup().get();
        RecyclerView list = tutorial.findViewById(R.id.tutorial_recycler_view);
        // Nine rows mean the last topic is at position 8, which matches the URL index below.
        assertEquals(9, list.getAdapter().getItemCount());

        // scrollTo swipes until the row is laid out, because a row off screen has no view to tap.
        tap(scrollTo(list, "籌碼泡泡說明"));
        Intent web = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
        assertEquals("籌碼泡泡說明", web.getStringExtra("title_string"));
        // The URL must come from the same array slot as the row's position.
        assertEquals(tutorial.getResources().getStringArray(R.array.tutorial_url_array)[8], web.getStringExtra("url_string"));
    }
}
