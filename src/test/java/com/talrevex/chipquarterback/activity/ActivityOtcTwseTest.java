package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.talrevex.chipquarterback.Screens;
import com.talrevex.chipquarterback.object.twseotc.OtcTwseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J19: the index page shows the live value of the index it was opened for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ActivityOtcTwseTest extends Screens {
    @Test
    public void showsTheLiveIndexValue() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOtcTwse.class);
        intent.putExtra("title", "櫃買指數");
        ActivityOtcTwse activity = Robolectric.buildActivity(ActivityOtcTwse.class, intent).setup().get();
        OtcTwseView view = (OtcTwseView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

        waitUntil(() -> view.priceText.getText().toString().matches("[0-9,.]+"));
        assertTrue(Float.parseFloat(view.priceText.getText().toString().replace(",", "")) > 0);
    }
}
