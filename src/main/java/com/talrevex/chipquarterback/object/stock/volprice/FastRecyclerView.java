/*
 * Makes every fling travel further vertically by passing it on with the vertical velocity scaled
 * by 1.5 and the horizontal velocity unchanged.
 */
package com.talrevex.chipquarterback.object.stock.volprice;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class FastRecyclerView extends FastScrollRecyclerView {

    public FastRecyclerView(Context context) {
        super(context);
    }

    public FastRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FastRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The scaled value is cast back to int, so the fraction is dropped: a velocityY of 1001
        // becomes 1501.5 and is passed on as 1501.
        return super.fling(velocityX, (int) (velocityY * 1.5));
    }
}
