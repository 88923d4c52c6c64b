package com.talrevex.capitalorder.sample;

import static com.talrevex.capitalorder.sample.BrokerOrderTest.click;
import static com.talrevex.capitalorder.sample.BrokerOrderTest.dialogText;
import static com.talrevex.capitalorder.sample.BrokerOrderTest.find;
import static com.talrevex.capitalorder.sample.BrokerOrderTest.findText;
import static com.talrevex.capitalorder.sample.BrokerOrderTest.login;
import static com.talrevex.capitalorder.sample.BrokerOrderTest.toasts;
import static com.talrevex.capitalorder.sample.BrokerOrderTest.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.talrevex.capitalorder.object.order.OrderPage;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.object.order.tools.VariableEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;

/** O7, O12: a buy order through the 下單 page (signed, sent, confirmed by toast), and the fill notice that polling brings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaceOrderTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(18080).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Types price and one lot into the 下單 page once its first quote is in, and taps 買進. */
    static void buy(OrderView orderView, String price) throws Exception {
        OrderPage page = find(orderView, OrderPage.class, 0);
        TextView buy = findText(page, "買進");
        waitFor(() -> buy.isEnabled() ? buy : null);
        find(page, VariableEditText.class, 0).priceInput.setText(price);
        find(page, VariableEditText.class, 1).priceInput.setText("1");
        click(buy);
    }

    @Test
    public void buyOrderIsSignedSentAndConfirmed() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        buy(orderView, "1037"); // above 1000 the tick is 5
        assertNotNull(dialogText("請輸入有效的委託價格"));
        ShadowDialog.getLatestDialog().dismiss();
        Thread.sleep(1600); // 買進 takes one tap per 1.5 s
        buy(orderView, "1135");
        assertNotNull(dialogText("請確認買入下單資料"));
        click(dialogText("確定"));
        waitFor(() -> toasts().contains("委託成功 買入 台積晶圓 1000 股") ? "" : null);
    }

    @Test
    public void pollingAnnouncesANewFill() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        buy(orderView, "1135"); // the limit-up price fills at once
        click(dialogText("確定"));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return toasts().matches(".*台積晶圓 \\d+\\.\\d\\d 已成交 1,000股.*") ? "" : null;
        });
    }
}
