/*
 * Builds a loading overlay inside a ProgressView. show puts the context and container into a
 * ClassVariable, lets LayoutProgressView add the animated content, then posts showRunnable to tint
 * the container and reveal that content. The runnable reads content, so buildLayout must run
 * first.
 */
package com.talrevex.capitalorder.object.progress;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.talrevex.capitalorder.R;

public class InitProgressView {

    private ClassVariable variables;
    private LayoutProgressView layoutView;

    //progress 延遲時間顯示
    private Handler handler = new Handler();

    /**
     * Runs on the looper of the thread that created this object, after show has returned.
     */
    private Runnable showRunnable = new Runnable() {//動畫開始渲染
        @Override
        public void run() {
            variables.container.setBackgroundColor(ContextCompat.getColor(variables.context,R.color.progress_bg));
            variables.content.setVisibility(View.VISIBLE);
        }
    };

    void show(Context cContext, ProgressView pView ){
        variables = new ClassVariable();
        variables.context = cContext;
        variables.container = pView;

        layoutView = new LayoutProgressView();
        layoutView.buildLayout(variables);
        // A delay of 0 still defers the reveal to a later pass of the message loop.
        handler.postDelayed(showRunnable,0);
    }

    /**
     * Holds the state that show and LayoutProgressView share; buildLayout fills in content.
     */
    class ClassVariable{
        Context context;
        ProgressView container;
        RelativeLayout content;
    }
}
