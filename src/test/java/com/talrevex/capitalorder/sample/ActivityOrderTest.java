package com.talrevex.capitalorder.sample;

import android.view.View;

import org.junit.Test;

/** O5: the order screen shows the live quote of its stock from the quote server (STOMP). */
public class ActivityOrderTest extends OrderScreens {

    @Test
    public void orderScreenShowsTheLiveQuote() throws Exception {
        View orderView = open();
        waitFor(() -> findText(orderView, text -> text.matches("\\d+\\.\\d\\d( .*)?")));
    }
}
