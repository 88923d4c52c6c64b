package com.talrevex.capitalorder.sample;

import android.widget.AutoCompleteTextView;

import com.talrevex.capitalorder.object.order.OrderView;

import org.junit.Test;

/** O4, O6: the 下單 page follows the stock typed in, and shows its credit rule and the account's own position. */
public class OrderPageTest extends OrderScreens {

    @Test
    public void typingAStockCodeShowsThatStock() throws Exception {
        OrderView orderView = open();
        closeLoginPrompt();
        AutoCompleteTextView stockInput = find(orderView, AutoCompleteTextView.class, 1);
        waitFor(stockInput::getAdapter); // the stock master list has arrived
        com.talrevex.chipquarterback.Screens.type(stockInput, "2317");
        waitFor(() -> findText(orderView, "鴻科精密"));
    }

    @Test
    public void loginShowsTheCreditRuleAndTheOwnPosition() throws Exception {
        OrderView orderView = login("A123456789", "a1234567");
        waitFor(() -> findText(orderView, "資60% 券90% 資餘不限 券餘9999 可沖"));
        waitFor(() -> findText(orderView, "2,000")); // 可下單股數 of the 2000 shares bought 42 days ago
    }
}
