/*
 * Provides a vertical LinearLayout base that creates a ResizeUtil for its context, stores its
 * measured width and height on each measure pass, and lets callers append several child views in
 * one call.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.talrevex.capitalorder.utils.DrawUtil;
import com.talrevex.capitalorder.utils.ResizeUtil;

public class BaseLinearLayout extends LinearLayout {

    protected BaseLinearLayout rootLayout;
    protected ResizeUtil resizeUtil;
    public Context context;
    public int measuredWidth, measuredHeight;

    /**
     * rootLayout is this view itself, so children added through it go straight into this layout.
     */
    private void init(Context context) {
        this.context = context;
        resizeUtil = new ResizeUtil(this.context);
        resizeUtil.getPrefs();
        rootLayout = this;
        rootLayout.setOrientation(VERTICAL);
    }

    public BaseLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public BaseLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These fields are refreshed on every measure pass from the specs passed in.
        measuredWidth = DrawUtil.measureWidth(widthMeasureSpec);
        measuredHeight = DrawUtil.measureHeight(heightMeasureSpec);
    }
    /* 動態注入View */
    public void addViews(View... views) {
        // Adds the views in argument order, each after the existing children.
        for (View v : views)
            rootLayout.addView(v);
    }
}
