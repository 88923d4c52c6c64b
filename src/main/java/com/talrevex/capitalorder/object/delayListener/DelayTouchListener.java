package com.talrevex.capitalorder.object.delayListener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

/**
 * UP events pass when more than delayMillis has passed since the last accepted one and report
 * flag -1. Holding a press for 1000 ms reports flag 987 (long press); handleRepeat, called from
 * that callback, reports 987 again every repeatMillis while the press is held.
 */
public abstract class DelayTouchListener implements View.OnTouchListener {
    public static final int LONG_PRESS = 987;
    private long lastTouchTime = 0;
    private int delayMillis = 1500;
    private int repeatMillis = 200;
    private boolean pressed = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public DelayTouchListener(Context context, int delay) {
        this.delayMillis = delay;
    }

    public DelayTouchListener(Context context, int delay, int repeat) {
        this.delayMillis = delay;
        this.repeatMillis = repeat;
    }

    public abstract void onDelayTouch(View v, MotionEvent event, int flag);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                MotionEvent down = MotionEvent.obtain(event);
                post(() -> onDelayTouch(v, down, LONG_PRESS), 1000);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stop();
                if (event.getAction() == MotionEvent.ACTION_UP
                        && System.currentTimeMillis() - lastTouchTime > delayMillis) {
                    lastTouchTime = System.currentTimeMillis();
                    onDelayTouch(v, event, -1);
                }
                return false;
            default:
                return true;
        }
    }

    /** Schedules the next long-press report while the press is held. */
    public void handleRepeat(View v, MotionEvent event) {
        if (pressed) post(() -> onDelayTouch(v, event, LONG_PRESS), repeatMillis);
    }

    private void post(Runnable r, long delay) {
        if (pending != null) handler.removeCallbacks(pending);
        pending = () -> {
            pending = null;
            if (pressed) r.run();
        };
        handler.postDelayed(pending, delay);
    }

    private void stop() {
        pressed = false;
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
    }
}
