/*
 * A GridLayoutManager that only passes the context and span count through, adding nothing.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class BaseGridLayoutManager extends GridLayoutManager {
    public BaseGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
