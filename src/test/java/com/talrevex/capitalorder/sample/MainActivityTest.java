package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.object.tabbar.TabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** O1: the module's demo start opens the order screen for a stock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MainActivityTest {

    @Test
    public void jumpTabOpensTheOrderScreenForTheStock() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabBar tabs = find(main.getWindow().getDecorView(), TabBar.class);
        View jump = tabs.getChildAt(0);
        assertEquals("跳轉頁面", ((TextView) jump).getText().toString());
        tap(jump);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityOrder.class.getName(), next.getComponent().getClassName());
        ActivityOrder order = Robolectric.buildActivity(ActivityOrder.class, next).setup().get();
        OrderView orderView = order.findViewById(R.id.order_view_test);
        assertNotNull(orderView);
        assertNotNull(findText(orderView, "2330"));
        assertNotNull(findText(orderView, "下單"));
    }

    @Test
    public void addTabPutsTheOrderFragmentInAndCertTabOpensTheCertificateScreen() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabBar tabs = find(main.getWindow().getDecorView(), TabBar.class);
        tap(tabs.getChildAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(main.findViewById(R.id.fragment_container), OrderView.class));

        Thread.sleep(2100); // the tab bar takes one tap per 2 s of wall time
        tap(tabs.getChildAt(2));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCert.class.getName(), next.getComponent().getClassName());
        ActivityCert cert = Robolectric.buildActivity(ActivityCert.class, next).setup().get();
        assertNotNull(cert.findViewById(R.id.register_cert));
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
