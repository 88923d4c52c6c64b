/*
 * Base layout for the done-deals list: a header tab bar with five column names above a weighted
 * RecyclerView with blue dividers. Column widths come from setColumnWidth, which the header calls
 * on every bind. Subclasses can call it for their rows so that header and rows line up.
 */
package com.talrevex.capitalorder.object.order;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.tools.KeyTabBar;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;
import com.talrevex.capitalorder.utils.base.BaseLinearLayoutManager;
import com.talrevex.capitalorder.utils.base.BaseRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *
 *  base class 已成交
 */
class MatchDoneLayout extends BaseLinearLayout {

    KeyTabBar keyTabBar;
    BaseRecyclerView recyclerView;

    public MatchDoneLayout(Context context) {
        super(context);
        initLayout();
    }

    /**
     * 初始化 layout
     */
    private void initLayout() {
        /**
         * 初始化 items
         */
        this.keyTabBar = new KeyTabBar(context, false) {
            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder holder, int position, Object item) {
                super.onBindViewHolder(holder, position, item);
                // The width passed in is the header bar's measured width at bind time.
                MatchDoneLayout.this.setColumnWidth(position, getMeasuredWidth(), (RecyclerView.LayoutParams)holder.label.getLayoutParams());
            }
        };
        // The fifth header is empty and sits over the narrow arrow column.
        this.keyTabBar.setDataSource(new ArrayList(Arrays.asList("股名", "交易", "均價", "股數", "")), null, 0);
        LinearLayout.LayoutParams typePageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.keyTabBar.setLayoutParams(typePageLayoutParams);

        /**
         * recyclerview 设定
         * 主要数据由此 view 呈现
         */
        this.recyclerView = new BaseRecyclerView(context);
        LinearLayout.LayoutParams recyclerViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the list take the height left below the header.
        recyclerViewLayoutParams.weight = 1;
        this.recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        this.recyclerView.setLayoutParams(recyclerViewLayoutParams);
        this.recyclerView.setDivider(R.drawable.divider_blue, 1);
        this.recyclerView.drawEnable = true;

        rootLayout.setPadding(0, resizeUtil.resize(10), 0, 0);
        rootLayout.addViews(this.keyTabBar, this.recyclerView);
    }

    /**
     * tabbar 栏位宽度处理
     *
     * @param position 栏位
     */
    protected void setColumnWidth(int position, int parentWidth, RecyclerView.LayoutParams layoutParams) {
        // Columns 0 to 3 split the width minus one 30-unit column equally, and column 4 gets that
        // 30, e.g. width 330 with resize(30) of 30 gives 75 each; other positions keep their
        // params.
        if (position == 0 || position == 1 || position == 2 || position == 3) {
            layoutParams.width = (parentWidth - (resizeUtil.resize(30))) / 4;
        } else if (position == 4) {
            layoutParams.width = resizeUtil.resize(30);
        }
    }
}
