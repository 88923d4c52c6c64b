/*
 * Checks the demo start screen's tab bar under Robolectric. Each test builds MainActivity, finds
 * its first TabBar and taps tabs by position. Tab 0 should start ActivityOrder, which is built
 * from the captured intent so its order view can be checked. Tab 1 puts an OrderView into the
 * fragment container, and tab 2 starts ActivityCert.
 */
package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.object.tabbar.TabBar;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The module's demo start opens the order screen for a stock. */
public class MainActivityTest extends OrderScreens {

    @Test
    public void jumpTabOpensTheOrderScreenForTheStock() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabBar tabs = find(main.getWindow().getDecorView(), TabBar.class, 0);
        View jump = tabs.getChildAt(0);
        assertEquals("跳轉頁面", ((TextView) jump).getText().toString());
        tap(jump);

        // Robolectric records the started activity's intent rather than launching it, so the test
        // builds that activity itself from the intent.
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
        TabBar tabs = find(main.getWindow().getDecorView(), TabBar.class, 0);
        tap(tabs.getChildAt(1));
        assertNotNull(find(main.findViewById(R.id.fragment_container), OrderView.class, 0));
        // The order fragment opens the login prompt at once, and tap waits for no dialog to cover
        // its view, so the prompt must close before the next tab is tapped.
        closeLoginPrompt();

        Thread.sleep(2100); // the tab bar takes one tap per 2 s of wall time
        // Index 2 is the certificate tab.
        tap(tabs.getChildAt(2));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityCert.class.getName(), next.getComponent().getClassName());
        ActivityCert cert = Robolectric.buildActivity(ActivityCert.class, next).setup().get();
        assertNotNull(cert.findViewById(R.id.register_cert));
    }
}
