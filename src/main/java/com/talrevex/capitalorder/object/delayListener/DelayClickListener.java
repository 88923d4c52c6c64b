package com.talrevex.capitalorder.object.delayListener;

import android.view.View;

/**
 * Passes a click on only when more than delayMillis has passed since the last accepted click.
 */
public abstract class DelayClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private int delayMillis = 1500;

    public DelayClickListener(int delay) {
        this.delayMillis = delay;
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > delayMillis) {
            lastClickTime = currentTime;
            onDelayClick(v);
        }
    }

    public abstract void onDelayClick(View v);
}
