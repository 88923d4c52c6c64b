package com.talrevex.chipquarterback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.talrevex.chipquarterback.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.server.StandInServer;

/**
 * J20: the stock page shows the live quote of its stock; a stock that does not exist is reported
 * once and the page closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talrevex.chipquarterback.AppApplication")
public class ActivityStockInfoTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            if (done.getAsBoolean()) return;
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private static ActivityStockInfo open(String pageData) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityStockInfo.class);
        intent.putExtra("page_data", pageData);
        return Robolectric.buildActivity(ActivityStockInfo.class, intent).setup().get();
    }

    private static List<Dialog> alerts() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(com.project.util.R.id.error_alart_msg) != null)
                .collect(Collectors.toList());
    }

    @Test
    public void showsTheLiveQuoteOfTheStock() throws Exception {
        ActivityStockInfo activity = open("台積晶圓 2330");
        TextView price = activity.findViewById(R.id.stock_info_layout).findViewById(R.id.txt_stock_price);

        waitUntil(() -> price.getText().length() > 0);
        assertTrue(price.getText().toString(), Character.isDigit(price.getText().charAt(0)));
    }

    @Test
    public void unknownStockIsReportedAndThePageCloses() throws Exception {
        ActivityStockInfo activity = open("不存在 9999");

        waitUntil(() -> !alerts().isEmpty());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, alerts().size());
        Dialog alert = alerts().get(0);
        assertEquals("查無此股", ((TextView) alert.findViewById(com.project.util.R.id.error_alart_msg)).getText().toString());
        alert.findViewById(com.project.util.R.id.error_alart_button1).performClick();
        assertTrue(activity.isFinishing());
    }
}
