/*
 * Vertical LinearLayout that, whether built from code or XML, sets FavoriteUtil.enabled and hands
 * itself to a new InitStockAddView, which builds the views and loads groups; setStockInfo and
 * confirmAdd forward to that instance.
 */
package com.talrevex.chipquarterback.object.stockadd;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.utils.FavoriteUtil;

public class StockAddView extends LinearLayout {

    private InitStockAddView initView;

    public StockAddView(Context context) {
        super(context);
        initialize(context);
    }

    public StockAddView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public void initialize(Context context){
        FavoriteUtil.enabled = true;
        initView = new InitStockAddView();
        initView.init(context, this);
    }

    public void setStockInfo(String stockInfo) {
        initView.setStockText(stockInfo);
    }

    public void confirmAdd(boolean showAlert) {
        initView.confirmAdd(showAlert);
    }

}
