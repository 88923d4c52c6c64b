/*
 * Declares a callback that receives a pressed flag, a count and the raw MotionEvent.
 */
package com.talrevex.capitalorder.object.fifth.tools;

import android.view.MotionEvent;

public interface OnTouchEventListener {
    void onEvent(boolean isDown, int times, MotionEvent event);
}
