/*
 * Click listener that passes a click on to onDelayedClick only when more than delayMillis have
 * passed since the last accepted click. lastClickTime changes only on accepted clicks, so rejected
 * taps do not extend the wait.
 */
package com.talrevex.chipquarterback.object.delayListener;

import android.content.Context;
import android.view.View;

import com.talrevex.chipquarterback.R;
import com.project.util.AlertDialog;

public abstract class DelayClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private int delayMillis = 1500;
    private Context context;

    public DelayClickListener(int delay) {
        this.delayMillis = delay;
    }

    public void setLastClickTime(long time) {
        this.lastClickTime = time;
    }

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime > delayMillis) {
            lastClickTime = System.currentTimeMillis();
            onDelayedClick(v);
        }else if(delayMillis==60000&&context!=null){
            AlertDialog alertDialog = new AlertDialog();
            Integer xxx = (int)(currentTime-lastClickTime);
            // This branch runs only with a 60000 ms delay and a context. The remaining wait is
            // given in whole seconds, rounded up and at least 1. For example, 30500 ms elapsed
            // leaves 29500 ms, and (29500 + 999) / 1000 gives 30.
            xxx = Math.max(1, (delayMillis-xxx+999)/1000);
            alertDialog.showErrorAlertWithIcon(context,context.getString(R.string.alert_button_ok),
                    null,null,null,
                    "請等待"+xxx+"秒");

        }
    }

    public abstract void onDelayedClick(View v);

    public DelayClickListener(Context context, int delay) {
        this.context = context;
        this.delayMillis = delay;
    }

    public DelayClickListener(Context context, int delay, Boolean sharkStart) {
        this.context = context;
        this.delayMillis = delay;
        // When sharkStart is true, the window starts at construction, so a click within the delay
        // after creation is rejected.
        if (sharkStart)
        this.lastClickTime = System.currentTimeMillis();
    }
}
