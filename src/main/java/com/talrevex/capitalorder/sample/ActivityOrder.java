/*
 * Activity hosting an OrderView bound to the shared plugin and cert model. It opens the inherited
 * PAGE_ID and PAGE_NAME stock, or falls back to 2330 when either is empty. onResume starts login
 * on each return and onPause refreshes orders.
 */
package com.talrevex.capitalorder.sample;

import android.os.Bundle;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.OrderView;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.chipquarterback.utils.base.BaseActivity;

public class ActivityOrder extends BaseActivity {

    private OrderView mOrderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        mOrderView = findViewById(R.id.order_view_test);
        // Binds before setStock, using the shared objects that OrderSample.initialize creates.
        mOrderView.bind(OrderSample.capitalPlugin, OrderSample.certModel);
        if (AppUtil.isEmpty((Object) PAGE_ID) || AppUtil.isEmpty((Object) PAGE_NAME)) {
            mOrderView.setStock("2330", "台積電");
        } else {
            mOrderView.setStock(PAGE_ID, PAGE_NAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOrderView.refreshOrders();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOrderView.startLogin();
    }
}
