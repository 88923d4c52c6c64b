package com.talrevex.capitalorder.object.delayListener;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Accepts a refresh only when more than 3000 ms has passed since the last accepted one; the
 * spinner is cleared on every pull.
 */
public abstract class DelayRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SwipeRefreshLayout refreshLayout;
    private long lastRefreshTime = 0;
    private final int delayMillis = 3000;

    public DelayRefreshListener(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
    }

    @Override
    public void onRefresh() {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        if (System.currentTimeMillis() - lastRefreshTime > delayMillis) {
            lastRefreshTime = System.currentTimeMillis();
            onDelayRefresh();
        }
    }

    public abstract void onDelayRefresh();
}
