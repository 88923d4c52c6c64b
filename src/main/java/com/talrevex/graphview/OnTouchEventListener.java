/*
 * Callback that GraphBase invokes for each touch event that pinch zoom does not consume.
 */
package com.talrevex.graphview;

import android.view.MotionEvent;

public interface OnTouchEventListener {

    public void onEvent(boolean isletter, int ntype, MotionEvent event);

}
