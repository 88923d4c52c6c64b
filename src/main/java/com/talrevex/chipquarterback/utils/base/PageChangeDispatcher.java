/*
 * Two static hooks that take a page-change listener, a recycler view and scroll values; both
 * bodies are empty, so calling either has no effect.
 */
package com.talrevex.chipquarterback.utils.base;

import androidx.recyclerview.widget.RecyclerView;

/**
 * No-op hooks for page change callbacks.
 */
public final class PageChangeDispatcher {
    public static void dispatchScrollState(PageRecyclerView.OnPageChangeListener listener, RecyclerView recyclerView, int newState) {
    }

    public static void dispatchScrolled(PageRecyclerView.OnPageChangeListener listener, RecyclerView recyclerView, int dx, int dy) {
    }
}
