package com.talrevex.graphview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A vertical LinearLayoutManager whose scrolling can be switched off while a chart in a row
 * shows its cross line.
 */
public class CrossLayoutManager extends LinearLayoutManager {
    private boolean scrollEnabled = true;

    public CrossLayoutManager(Context context) {
        super(context);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
