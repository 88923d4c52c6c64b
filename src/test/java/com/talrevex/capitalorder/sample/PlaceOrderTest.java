package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrevex.capitalorder.object.order.OrderView;

import org.junit.Test;

import java.time.Duration;

/** A buy order through the 下單 page (signed, sent, confirmed by toast; one over the broker's limit refused), and the fill notice that polling brings. */
public class PlaceOrderTest extends OrderScreens {

    @Test
    public void buyOrderIsSignedSentAndConfirmed() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        buy(orderView, "1037"); // above 1000 the tick is 5
        assertNotNull(dialogText("請輸入有效的委託價格"));
        click(top().findViewById(com.talrevex.capitalorder.R.id.error_alart_button1));
        Thread.sleep(1600); // 買進 takes one tap per 1.5 s
        buy(orderView, "1135", "500"); // over the 499 lots a board-lot order may hold: the broker refuses it
        click(dialogText("確定"));
        click(waitFor(() -> dialogText("整股單筆委託不可超過 499 張") == null ? null : top().findViewById(com.talrevex.capitalorder.R.id.error_alart_button1)));
        Thread.sleep(1600);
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
