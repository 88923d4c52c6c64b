/*
 * Forwards an auth result for one stock to its order page, which then connects the socket.
 */
package com.talrevex.capitalorder.object.order;

import com.talrevex.chipquarterback.domain.ItemOwlAuth;
import com.talrevex.capitalorder.utils.http.OwlWebSocketLoader;

public final class PageAuthListener implements OwlWebSocketLoader.OwlWebSocketListener {

    private final OrderPage orderPage;
    private final String stockNo;

    public PageAuthListener(OrderPage orderPage, String stockNo) {
        this.orderPage = orderPage;
        this.stockNo = stockNo;
    }

    @Override
    public final void onAuth(ItemOwlAuth auth) {
        // Uses the stock number captured at construction.
        orderPage.connectOwlSocket(stockNo, auth);
    }
}
