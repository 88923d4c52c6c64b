/*
 * LinearLayout base whose two constructors share init. Subclasses get the context, a ResizeUtil
 * and its preferences, plus a self-reference in layout.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.talrevex.chipquarterback.utils.kf.ResizeUtil;

public class BaseLinearLayout extends LinearLayout {
    public Context context;
    protected ResizeUtil resizer;
    protected SharedPreferences preferences;
    protected BaseLinearLayout layout;

    public BaseLinearLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        resizer = new ResizeUtil(this.context);
        preferences = resizer.getPreferences();
        this.layout = this;
        // This runs after super has applied XML attributes, so any orientation set in XML is
        // replaced by vertical.
        this.layout.setOrientation(LinearLayout.VERTICAL);
    }

    public BaseLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
}
