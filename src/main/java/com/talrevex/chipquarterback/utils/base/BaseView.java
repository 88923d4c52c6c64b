/*
 * Plain View base whose two constructors run init, which keeps the context and builds a ResizeUtil
 * for subclasses; the getPreferences result is not kept.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.utils.kf.ResizeUtil;

public class BaseView extends View {
    protected Context context;
    protected ResizeUtil resizer;

    public BaseView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        resizer = new ResizeUtil(this.context);
        resizer.getPreferences();
    }

    public BaseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
