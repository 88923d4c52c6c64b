/*
 * Gives the app's grids a GridLayoutManager built from a context and a span count, with nothing
 * added.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * The GridLayoutManager of the app's grids.
 */
public class BaseGridLayoutManager extends GridLayoutManager {

    public BaseGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
