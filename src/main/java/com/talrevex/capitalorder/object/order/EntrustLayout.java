/*
 * Lays out an order list: a five-column header tab bar above a recycler view with blue dividers,
 * both added to the root layout under a scaled top padding of 10. setCellWidth is the one place
 * column widths are computed. The header calls it on each cell bind, and subclasses call it for
 * their rows, so header cells and row cells share the same widths.
 */
package com.talrevex.capitalorder.object.order;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.tools.KeyTabBar;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;
import com.talrevex.capitalorder.utils.base.BaseLinearLayoutManager;
import com.talrevex.capitalorder.utils.base.BaseRecyclerView;
import com.talrevex.capitalorder.utils.base.BaseSimpleDivider;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("FieldCanBeLocal")
class EntrustLayout extends BaseLinearLayout {
    BaseRecyclerView recyclerView;
    TabBar tabBar;

    public EntrustLayout(Context context) {
        super(context);
        initViews();
    }

    public void initViews() {
        tabBar = new KeyTabBar(context, false) {

            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder vh, int i, Object layoutType) {
                super.onBindViewHolder(vh, i, layoutType);
                // The width comes from the tab bar's own measured width, so the shared columns are
                // only sized correctly once the bar has been measured.
                EntrustLayout.this.setCellWidth(i, getMeasuredWidth(), (RecyclerView.LayoutParams) vh.label.getLayoutParams());
            }
        };
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The fifth label is empty because, in EntrustPage rows, that column holds only the arrow
        // image that toggles the detail panel.
        tabBar.setDataSource(new ArrayList<>(Arrays.asList("操作", "股票", "委價/成均", "數量", "")), null, 0);
        tabBar.setLayoutParams(params);

        recyclerView = new BaseRecyclerView(context);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.setLayoutParams(params);
        recyclerView.addItemDecoration(new BaseSimpleDivider(context, 1, R.drawable.divider_blue));
        recyclerView.drawEnable = true;

        rootLayout.setPadding(0, resizeUtil.scale(10), 0, 0);
        rootLayout.addViews(tabBar, recyclerView);
    }

    /**
     * Column 0 is fixed at scale(48) and column 4 at scale(30). Columns 1 to 3 split the rest
     * equally with integer division: with scale as identity and a width of 1080, each gets (1080 -
     * 78) / 3 = 334. Positions outside 0 to 4 leave the width untouched.
     */
    protected void setCellWidth(int position, int measureWidth, RecyclerView.LayoutParams recyclerParams) {
        switch (position) {
            case 0:
                recyclerParams.width = resizeUtil.scale(48); // 操作
                break;
            case 1: // 股票
            case 2: // 委價/成均
            case 3: // 數量
                recyclerParams.width = (measureWidth - resizeUtil.scale(48 + 30)) / 3;
                break;

            case 4:
                recyclerParams.width = resizeUtil.scale(30);
                break;
        }
    }
}
