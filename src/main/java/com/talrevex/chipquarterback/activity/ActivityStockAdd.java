/*
 * Screen for adding a stock. It sizes the button bar from the stored scale and passes pageData to
 * StockAddView when it looks like two parts separated by a space. Cancel calls confirmAdd(false)
 * and closes the screen; confirm calls confirmAdd(true) and does not finish here.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.stockadd.StockAddView;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.project.util.resolution.SetResolution;

public class ActivityStockAdd extends BaseActivity {

    private TextView btncancel;
    private TextView btnfinal;
    private StockAddView stockAddView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_add);

        context = ActivityStockAdd.this;
        // context and preferences are inherited fields set again here. The scale read next
        // defaults to 0 when missing, and for example a scale of 2.0 gives a 90 px button bar.
        preferences = context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);

        ((RelativeLayout) findViewById(R.id.stock_add_btnlayout)).getLayoutParams().height = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 45);
        btncancel = (TextView) findViewById(R.id.stock_add_btncancel);
        btnfinal = (TextView) findViewById(R.id.stock_add_btnfinal);

        stockAddView = (StockAddView) findViewById(R.id.stock_add_view);

        String stock = pageData;
        // For example "2330 台積電" passes the check; "2330" has no space and leaves the view unset,
        // as does a null pageData.
        if (stock != null && stock.contains(" ") && stock.length() >= 3) {
            stockAddView.setStockInfo(stock);
        }

        bindButtons();
    }

    private void bindButtons() {
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stockAddView.confirmAdd(false);
                finish();
            }
        });

        btnfinal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stockAddView.confirmAdd(true);
            }
        });
    }

}
