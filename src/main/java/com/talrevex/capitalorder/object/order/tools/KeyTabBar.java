/*
 * A tab bar showing plain white centred labels on a fixed header background. It turns off
 * automatic focus and overrides both focus styling hooks with no-ops, so a tab looks the same
 * whether or not it is selected. Each item is bound by setting its label text.
 */
package com.talrevex.capitalorder.object.order.tools;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.tabbar.TabBar;

public class KeyTabBar extends TabBar {

    public KeyTabBar(final Context context, final boolean isVertical) {
        super(context, isVertical);
        this.init();
    }

    /**
     * 初始化
     */
    private void init() {
        this.setBackgroundResource(
            R.drawable.table_header_style2
        );
        autoFocus = false;
        this.setShowType(2);
    }

    @Override
    public void nonFocusStyle(TextView tv) {
        // 不指定沒鎖定狀態的背景
    }

    @Override
    public void takeFocusStyle(TextView tv) {
        // 不指定獲得焦點時的外型
    }

    @Override
    public void onBindViewHolder(AdapterTab.ViewHolder holder, int index, Object obj) {
        holder.label.setPadding(
            0,
            resizeUtil.scaleWidth(8),
            0,
            resizeUtil.scaleWidth(8)
        );
        holder.label.setTextColor(Color.parseColor("#ffffff"));
        holder.label.setTextSize(16f);
        holder.label.setGravity(Gravity.CENTER);
        // String.valueOf turns any item into its label, so a null item shows as the text null.
        holder.label.setText(String.valueOf(obj));
    }
}
