/*
 * Gives a LinearLayoutManager whose smoothScrollToPosition runs a LinearSmoothScroller with a very
 * short time per pixel, so scrolls started from code reach their target row quickly. Finding the
 * scroll direction and laying out rows are left to the base classes.
 */
package com.talrevex.chipquarterback.object.stock.volprice;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SpeedyLinearLayoutManager extends LinearLayoutManager {
    public SpeedyLinearLayoutManager(Context context) {
        super(context);
    }

    public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

            //This controls the direction in which smoothScroll looks
            //for your view
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return super.computeScrollVectorForPosition(targetPosition);
            }

            //This returns the milliseconds it takes to
            //scroll one pixel.
            @Override
            protected float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
                // The time per pixel shrinks as screen density rises: at densityDpi 160 this gives
                // 0.01 / 160 = 0.0000625 ms per pixel.
                return 0.01f/displayMetrics.densityDpi;
            }
        };

        // The target has to be set before startSmoothScroll hands the scroller to the
        // RecyclerView, because the scroller uses it to find the row it scrolls to.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
