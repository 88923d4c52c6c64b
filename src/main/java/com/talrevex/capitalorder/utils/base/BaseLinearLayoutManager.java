/*
 * A LinearLayoutManager whose constructors pass their arguments straight through; the one-argument
 * form keeps the defaults, a vertical list that is not reversed.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class BaseLinearLayoutManager extends LinearLayoutManager {
    public BaseLinearLayoutManager(Context context) {
        super(context);
    }

    public BaseLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
