/*
 * Refresh listener that stops the swipe spinner on every pull and calls onDelayedRefresh at most
 * once per 3000 ms. A pull within that window only clears the spinner.
 */
package com.talrevex.chipquarterback.object.delayListener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public abstract class DelayRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout recyclerView;
    private long lastRefreshTime = 0;
    private int delayMillis = 3000;

    public DelayRefreshListener(SwipeRefreshLayout recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onRefresh() {
        if (recyclerView != null) {
            // The spinner is cleared before the throttle check, so rejected pulls do not leave it
            // spinning.
            recyclerView.setRefreshing(false);
        }
        if (System.currentTimeMillis() - lastRefreshTime > delayMillis) {
            lastRefreshTime = System.currentTimeMillis();
            onDelayedRefresh();
        }
    }

    public abstract void onDelayedRefresh();
}
