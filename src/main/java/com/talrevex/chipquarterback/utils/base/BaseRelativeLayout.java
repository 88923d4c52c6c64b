/*
 * RelativeLayout base whose code and XML constructors both run init. Subclasses get the context, a
 * ResizeUtil, its preferences and a self-reference before their own constructor body runs.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.utils.kf.ResizeUtil;

public class BaseRelativeLayout extends RelativeLayout {
    protected Context context;
    protected ResizeUtil resizer;
    protected SharedPreferences preferences;
    protected RelativeLayout layout;

    public BaseRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        resizer = new ResizeUtil(this.context);
        preferences = resizer.getPreferences();
        // This view typed as RelativeLayout, for subclasses that refer to the container through a
        // field.
        this.layout = this;
    }

    public BaseRelativeLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
