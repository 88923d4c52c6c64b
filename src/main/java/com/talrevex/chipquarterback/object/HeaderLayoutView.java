/*
 * A LinearLayout that reports every touch it receives to an optional OnTouchEventListener and then
 * handles it normally.
 */
package com.talrevex.chipquarterback.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.talrevex.graphview.OnTouchEventListener;

public class HeaderLayoutView extends LinearLayout {

    private OnTouchEventListener touchListener;

    public HeaderLayoutView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passes true and -1 for every event and still returns the default result, so the listener
        // observes touches without consuming them.
        if (this.touchListener != null) {
            this.touchListener.onEvent(true, -1, event);
        }
        return super.onTouchEvent(event);
    }

    public HeaderLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        this.touchListener = listener;
    }
}
