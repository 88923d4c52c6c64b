/*
 * A button for one price-range choice. It starts with white text on the default background, and
 * setSelected switches it between that and the selected text colour and background.
 */
package com.talrevex.chipquarterback.object.pool;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import com.talrevex.chipquarterback.R;

public class PriceView extends Button {
    private Context context;

    public PriceView(Context context) {
        super(context);
        this.context = context;
        initStyle();
    }

    private void initStyle(){
        setTextColor(Color.WHITE);
        setBackground(context.getResources().getDrawable(R.drawable.bg_button_pool_price_d));
    }

    /**
     * Only restyles the button: super.setSelected is not called, so isSelected() keeps its prior
     * value.
     */
    @Override
    public void setSelected(boolean selected) {
        if(selected){
            setTextColor(Color.parseColor("#CC112550"));
            setBackground(context.getResources().getDrawable(R.drawable.bg_button_pool_price_s));
        }else{
            setTextColor(Color.WHITE);
            setBackground(context.getResources().getDrawable(R.drawable.bg_button_pool_price_d));
        }
    }
}
