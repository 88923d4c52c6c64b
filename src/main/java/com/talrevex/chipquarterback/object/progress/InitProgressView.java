/*
 * Sets up the loading overlay for a ProgressView. start fills a shared ClassVariable holder and
 * has LayoutProgressView build the centred spinner into it. It then posts a runnable that tints
 * the overlay background and shows the container.
 */
package com.talrevex.chipquarterback.object.progress;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.talrevex.chipquarterback.R;

public class InitProgressView {
    private Handler handler = new Handler();
    private ClassVariable classVariable;
    private LayoutProgressView layoutProgressView;
    private Runnable showProgressRunnable = new Runnable() {
        @Override
        public void run() {
            classVariable.progressView.setBackgroundColor(ContextCompat.getColor(classVariable.context, R.color.bg_progress));
            classVariable.container.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Holder shared with LayoutProgressView: start sets context and progressView, buildLayout sets
     * container, and the posted runnable reads all three.
     */
    class ClassVariable {
        Context context;
        RelativeLayout container;
        ProgressView progressView;
    }

    void start(Context context, ProgressView progressView) {
        classVariable = new ClassVariable();
        classVariable.context = context;
        classVariable.progressView = progressView;

        layoutProgressView = new LayoutProgressView();
        layoutProgressView.buildLayout(classVariable);

        // Even with zero delay, the runnable runs on a later pass of the message loop, so the
        // transparent background from buildLayout shows until then.
        handler.postDelayed(showProgressRunnable, 0L);
    }
}
