/*
 * Splash screen that hands the "push_type" extra, 0 when absent, to a LoadingView, releases that
 * view on pause and cancels its pending work on destroy.
 */
package com.talrevex.chipquarterback.activity;

import android.content.Intent;
import android.os.Bundle;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.loading.LoadingView;
import com.talrevex.chipquarterback.utils.base.BaseFragmentActivity;

public class ActivityLoading extends BaseFragmentActivity {
    private LoadingView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When a launcher tap starts this activity inside an existing task, it finishes at once
        // without a layout, so the user returns to the running task instead of getting a second
        // splash.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        setContentView(R.layout.activity_loading);
        loadingView = (LoadingView) findViewById(R.id.loading_view);

        int pushType = 0;
        if (getIntent() != null) pushType = getIntent().getIntExtra("push_type", 0);
        loadingView.start(pushType);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingView != null) loadingView.cancelPending();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingView != null) loadingView.release();
    }
}
