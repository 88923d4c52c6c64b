package com.talrevex.capitalorder.sample;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.talrevex.capitalorder.object.order.OrderPage;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.utils.base.BaseStompClient;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.Duration;

/** The 下單 page follows the stock typed in, and shows its credit rule and the account's own position. */
public class OrderPageTest extends OrderScreens {

    @Test
    public void typingAStockCodeShowsThatStock() throws Exception {
        OrderView orderView = open();
        closeLoginPrompt();
        AutoCompleteTextView stockInput = find(orderView, AutoCompleteTextView.class, 1);
        waitFor(stockInput::getAdapter); // the stock master list has arrived
        com.talrevex.chipquarterback.Screens.type(stockInput, "2317");
        waitFor(() -> findText(orderView, "鴻科精密"));
        closeLoginPrompt();

        // Each switch closes the old stock's sockets for good, and their close raises no 連線失敗 alert.
        OrderPage page = find(orderView, OrderPage.class, 0);
        Field depth = OrderPage.class.getDeclaredField("ownStompClient");
        depth.setAccessible(true);
        for (int i = 0; i < 20; i++) {
            String name = i % 2 == 0 ? "台積晶圓" : "鴻科精密";
            com.talrevex.chipquarterback.Screens.type(stockInput, i % 2 == 0 ? "2330" : "2317");
            waitFor(() -> findText(orderView, name));
            closeLoginPrompt(); // asked again on each switch
            waitFor(() -> {
                try {
                    BaseStompClient client = (BaseStompClient) depth.get(page);
                    return client != null && client.isConnected() ? client : null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            Thread.sleep(200);
            idle();
            assertNull(dump(top()), dialogText("與伺服器連線失敗，請稍後再試。"));
        }
        server.stop(); // a real loss still raises it
        waitFor(() -> dialogText("與伺服器連線失敗，請稍後再試。"));
    }

    @Test
    public void loginShowsTheCreditRuleAndTheOwnPosition() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        waitFor(() -> findText(orderView, "資60% 券90% 資餘不限 券餘9999 可沖"));
        waitFor(() -> findText(orderView, "2,000")); // 可下單股數 of the 2000 shares bought 42 days ago
    }

    /** 盤後 takes no 融資 or 融券: after a tap on 融資 the order is still a 現股 one. */
    @Test
    public void afterHoursOrderTakesNoMargin() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        TextView buy = findText(orderView, "買進");
        waitFor(() -> buy.isEnabled() ? buy : null);
        tap(findText(orderView, "整股ROD"));
        tap(waitFor(() -> dialogText("盤後")));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the list's click comes after the press
            return findText(orderView, "盤後");
        });
        tap(findText(orderView, "融資"));
        click(buy);
        waitFor(() -> dialogText("現股 - 買入"));
    }
}
