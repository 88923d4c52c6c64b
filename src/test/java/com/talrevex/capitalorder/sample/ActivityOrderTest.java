package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrevex.capitalorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** O5: the order screen shows the live quote of its stock from the quote server (STOMP). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityOrderTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void orderScreenShowsTheLiveQuote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OrderSample.initialize(app, false);
        Intent intent = new Intent(app, ActivityOrder.class).putExtra("page_id", "2330").putExtra("page_name", "台積電");
        View orderView = Robolectric.buildActivity(ActivityOrder.class, intent).setup().get().findViewById(R.id.order_view_test);

        TextView price = null;
        for (long end = System.currentTimeMillis() + 20000; price == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            price = findPrice(orderView);
        }
        assertNotNull("no quote shown", price);
    }

    private static TextView findPrice(View v) {
        if (v instanceof TextView && ((TextView) v).getText().toString().matches("\\d+\\.\\d\\d( .*)?")) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findPrice(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
