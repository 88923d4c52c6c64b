/*
 * Provides a RelativeLayout base that creates a ResizeUtil, keeps the SharedPreferences it returns
 * for subclasses, and stores its measured width and height on each measure pass.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;

import com.talrevex.capitalorder.utils.DrawUtil;
import com.talrevex.capitalorder.utils.ResizeUtil;

public class BaseRelativeLayout extends RelativeLayout {

	protected RelativeLayout rootLayout;
    protected ResizeUtil resizeUtil;
    protected Context context;
    protected SharedPreferences prefs;

    public int measuredWidth, measuredHeight;

    private void init(Context context) {
        this.context = context;
        resizeUtil = new ResizeUtil(this.context);
        prefs = resizeUtil.getPrefs();
        // rootLayout is this view itself, so subclasses can add children through it.
        rootLayout = this;

    }
    public BaseRelativeLayout(Context context) {
        super(context);
        init(context);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuredWidth = DrawUtil.measureWidth(widthMeasureSpec);
        measuredHeight = DrawUtil.measureHeight(heightMeasureSpec);
    }
}
