/*
 * Touch listener that throttles UP events the same way DelayClickListener throttles clicks and
 * also detects a long press. An accepted UP calls onDelayedTouch with -1. Each DOWN starts a
 * background thread that sleeps one second. If the recorded state then still shows a single DOWN
 * on the same view, the thread posts onDelayedTouch with 987 to the UI thread. saveTouchStatus
 * records the last action, its repeat count and the view in volatile fields that the timer thread
 * reads. The long-press path casts the context to Activity.
 */
package com.talrevex.chipquarterback.object.delayListener;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.talrevex.chipquarterback.R;
import com.project.util.AlertDialog;

public abstract class DelayTouchListener implements View.OnTouchListener {
    private long lastTouchTime = 0;
    private int delayMillis = 1500;
    private volatile View touchedView;
    private Context context;

    /**
     * These fields hold the last recorded action and how many consecutive events had that action.
     * The timer fires only for DOWN with a count of 1, so any recorded UP or MOVE cancels the long
     * press.
     */
    private volatile int touchAction = MotionEvent.ACTION_CANCEL;
    private volatile int touchCount = 0;
    private volatile Thread pressThread;
    private Point downPoint = new Point();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        saveTouchStatus(v, event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startPressTimer(v, event);
                // Consuming DOWN means the rest of the gesture is delivered to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastTouchTime > delayMillis) {
                    lastTouchTime = System.currentTimeMillis();
                    onDelayedTouch(v, event, -1);
                }else if(delayMillis==60000&&context!=null){
                    AlertDialog alertDialog = new AlertDialog();
                    Integer xxx = (int)(currentTime-lastTouchTime);
                    xxx = Math.max(1, (delayMillis-xxx+999)/1000);
                    alertDialog.showErrorAlertWithIcon(context,context.getString(R.string.alert_button_ok),
                            null,null,null,
                            "請等待"+xxx+"秒");

                }
                // UP returns false, so the view's own onTouchEvent also handles it.
                return false;
            default:
                return true;
        }

    }

    private void saveTouchStatus(View v, MotionEvent event) {
        // A MOVE for which isMoved returns true is not recorded, so the DOWN state stays intact
        // for the timer.
        if (MotionEvent.ACTION_MOVE == event.getAction() && isMoved(event)) {
            return;
        }
        // A touch on a different view resets the count and drops the reference to the old timer,
        // which then fails its own-thread check.
        if (touchedView != v) {
            this.touchedView = v;
            pressThread = null;
            touchAction = MotionEvent.ACTION_CANCEL;
            touchCount = 0;
        }
        if (touchAction == event.getAction()) {
            touchCount += 1;
        } else {
            touchAction = event.getAction();
            touchCount = 1;
        }
        Log.d("KF", "saveTouchStatus: 狀態: = " + touchAction + " , 次數 = " + touchCount);

    }

    public abstract void onDelayedTouch(View v, MotionEvent e, int delay);


    public DelayTouchListener(Context context, int delay) {
        init(context, delay);
    }

    private void init(Context context, int delay) {
        this.context = context;
        this.delayMillis = delay;
    }

    /**
     * Records the down point for isMoved. Each DOWN stops the pending timer thread and starts a
     * new one.
     */
    private synchronized boolean startPressTimer(View v, MotionEvent event) {
        downPoint.x = event.getX();
        downPoint.y = event.getY();
        // The event is copied because the framework may reuse the original after onTouch returns.
        // The copy is recycled after the long-press callback.
        final MotionEvent downEvent = MotionEvent.obtain(event);
        if (pressThread != null) {
            // Interrupting the old timer wakes it from sleep with an exception that is caught and
            // ignored, so it never fires.
            pressThread.interrupt();
            pressThread = null;
        }
        if (pressThread == null) {
            pressThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                                // still a single press on the same view after one second: report a long press
                                if (pressThread == Thread.currentThread() && touchAction == MotionEvent.ACTION_DOWN && touchCount == 1 && touchedView == v) {

                                    if (context != null) {
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The value 987 in the delay argument marks a long
                                                // press, where an accepted UP passes -1.
                                                onDelayedTouch(v, downEvent, 987);
                                                downEvent.recycle();
                                            }
                                        });
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                            // Clear the slot only if no newer timer has replaced this one.
                            synchronized (DelayTouchListener.this) {
                                if (pressThread == Thread.currentThread()) {
                                    pressThread = null;
                                }
                            }
                        }
                    }
            );
            pressThread.start();
        }
        return false;
    }

    private boolean isMoved(MotionEvent event) {
        // Returns true when the pointer stays within 50 px of the down point on at least one axis.
        // For example, dx 10 and dy 80 give true.
        return Math.abs(event.getX() - downPoint.x) < 50 || Math.abs(event.getY() - downPoint.y) < 50;
    }

    private class Point {
        float x;
        float y;
    }
}
