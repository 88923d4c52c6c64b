package com.talrevex.chipquarterback.utils.base;

import android.content.Context;

/**
 * The LinearLayoutManager of the app's lists: the chart lists' manager, with the orientation and
 * reverse order some lists ask for.
 */
public class BaseLinearLayoutManager extends com.talrevex.graphview.BaseLinearLayoutManager {

    public BaseLinearLayoutManager(Context context) {
        super(context);
    }

    public BaseLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context);
        setOrientation(orientation);
        setReverseLayout(reverseLayout);
    }
}
