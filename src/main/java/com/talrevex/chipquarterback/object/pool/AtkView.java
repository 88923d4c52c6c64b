/*
 * Draws a horizontal meter of twenty equal bars whose fill shows how far a value lies from 20.
 * setValue picks red shades above 20 and green shades at or below it. It lights as many bars as
 * the whole distance from 20 and resets the rest to the empty color.
 */
package com.talrevex.chipquarterback.object.pool;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;

public class AtkView extends BaseLinearLayout {

    private int emptyColor = R.color.atk_bar_null;
    private int barCount = 20;

    public AtkView(Context context) {
        super(context);
        initBars();
    }

    private void initBars() {
        layout.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < barCount; i++) {
            View view = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            params.setMargins(resizer.scaleWidth(2),0,resizer.scaleWidth(2),0);
            view.setBackgroundResource(emptyColor);
            layout.addView(view, params);
        }
    }

    public void setValue(float value) {

        String upColor = "#ff3030";
        String upColor1 = "#ed7872";
        String downColor = "#00ff00";
        String downColor1 = "#00D000";

        // A value of exactly 20 uses the green pair but lights no bars.
        int barColor = Color.parseColor(value > 20f ? upColor : downColor);
        int barColor1 = Color.parseColor(value > 20f ? upColor1 : downColor1);

        // The distance from 20 is truncated: 32.5 gives 12, lighting bars 0 to 9 in the color
        // ending in 1 and bars 10 and 11 in the other color of the pair. Values of 40 or more away
        // from 20 light all twenty bars.
        int v = (int)Math.abs(value - 20f);

        try {

            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);

                if (child != null) {
                    if (v > i) {

                        if (barCount / 2 > i) {
                            child.setBackgroundColor(barColor1);
                        } else {
                            child.setBackgroundColor(barColor);

                        }
                    } else {
                        child.setBackgroundResource(emptyColor);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * This constructor is used when the view is inflated from XML, as in the pool list rows; it
     * builds the same bars.
     */
    public AtkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initBars();
    }
}
