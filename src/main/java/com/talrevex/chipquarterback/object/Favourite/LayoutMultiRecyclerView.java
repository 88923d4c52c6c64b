/*
 * Builds a container holding an empty-state image and a RecyclerView, both added hidden for
 * callers to show as needed. The list starts on a cross layout manager, while a two-column grid
 * manager is built alongside and kept in a field. initLayout must run before
 * setmNullViewImageResource, since it creates the image that method changes.
 */
package com.talrevex.chipquarterback.object.Favourite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.object.nullview.LayoutNullView;
import com.talrevex.chipquarterback.utils.base.BaseGridLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRelativeLayout;
import com.talrevex.graphview.CrossLayoutManager;

public class LayoutMultiRecyclerView extends BaseRelativeLayout {

    protected RelativeLayout nullView;
    protected SimpleDraweeView nullImage;
    protected RecyclerView recyclerView;
    protected BaseGridLayoutManager gridLayoutManager;
    protected CrossLayoutManager crossLayoutManager;
    protected int columns;
    /**
     * Only hasData is initialised; hasDataCached starts as null, so unboxing it before assignment
     * throws.
     */
    protected Boolean hasDataCached, hasData = false;
    protected ItemTouchHelper touchHelper;

    public LayoutMultiRecyclerView(Context context) {
        super(context);
        Boolean.valueOf(false);
    }

    public void initLayout() {
        // The null view's children are read by index, so its first child must be the image and its
        // second the text.
        nullView = new LayoutNullView().createNullView(context, preferences);
        nullImage = (SimpleDraweeView) nullView.getChildAt(0);
        TextView nullText = (TextView) nullView.getChildAt(1);
        nullImage.getLayoutParams().width = resizer.scaleSize(300);
        nullImage.getLayoutParams().height = resizer.scaleSize(250);
        nullImage.setImageResource(R.mipmap.ico_nodata);
        nullText.setVisibility(View.GONE);
        // Added before the list, so the list draws above it when both are visible.
        layout.addView(nullView);
        nullView.setVisibility(View.GONE);
        recyclerView = new RecyclerView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        crossLayoutManager = new CrossLayoutManager(context);
        // Two columns; built here but not attached to the list.
        gridLayoutManager = new BaseGridLayoutManager(context, 2);
        recyclerView.setLayoutManager(crossLayoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        // Fixed size means adapter content changes do not trigger a relayout of the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);
        layout.addView(recyclerView, layoutParams);
        recyclerView.setVisibility(View.GONE);
    }

    protected void setmNullViewImageResource(int resource) {
        nullImage.setImageResource(resource);
    }
}
