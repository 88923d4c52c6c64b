/*
 * Builds a holdings screen stacked from top to bottom: a pie chart beside a two-column summary
 * table, a profit label, a four-column header tab bar, and a weighted recycler view for the rows.
 * No rows are loaded here. setSummary fills the market value and cost cells, and colorByProfit
 * wraps profit text in a colour tag for display.
 */
package com.talrevex.capitalorder.object.order;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.object.order.tools.KeyTabBar;
import com.talrevex.capitalorder.object.order.tools.PieChart;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.capitalorder.utils.base.BaseGridLayoutManager;
import com.talrevex.capitalorder.utils.base.BaseLinearLayout;
import com.talrevex.capitalorder.utils.base.BaseLinearLayoutManager;
import com.talrevex.capitalorder.utils.base.BaseRecyclerView;
import com.talrevex.capitalorder.utils.base.BaseTextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
class InventoryLayout extends BaseLinearLayout {
    KeyTabBar tabBar;
    BaseRecyclerView recyclerView;
    PieInfoSection pieSection;
    BaseTextView profitLabel;

    public InventoryLayout(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        pieSection = new PieInfoSection();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        profitLabel = new BaseTextView(context)
                .padding(resizeUtil.scale(10), resizeUtil.scale(5), 0, resizeUtil.scale(10))
                .textSize(16f)
                .textColor(Color.WHITE)
                .text("損益額  ")
                .backgroundColor(ContextCompat.getColor(context, R.color.inventory_bg_color))
                .layoutParams(params);

        // The override only calls super, so it adds nothing to the default header binding.
        tabBar = new KeyTabBar(context, false) {

            @Override
            public void onBindViewHolder(TabBar.AdapterTab.ViewHolder vh, int i, Object layoutType) {
                super.onBindViewHolder(vh, i, layoutType);
            }
        };
        tabBar.setDataSource(new ArrayList<>(Arrays.asList("名稱", "市/均", "股數/可下單數", "損益")), null, 0);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tabBar.setLayoutParams(params);

        recyclerView = new BaseRecyclerView(context);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        recyclerView.setLayoutManager(new BaseLinearLayoutManager(context));
        recyclerView.setLayoutParams(params);
        recyclerView.setDivider(R.drawable.divider_blue, 1);
        recyclerView.drawEnable = true;

        rootLayout.setPadding(0, resizeUtil.scale(10), 0, 0);
        rootLayout.addViews(pieSection.container, profitLabel, tabBar, recyclerView);
    }

    /**
     * Strips percent signs, the profit label prefix and thousands separators, then parses the
     * number: positive is red, negative is green, and zero or unparsable text stays white. For
     * example, "-1,234.5%" parses to -1234.5 and gets #00FF00. The original text, not the stripped
     * copy, is what gets wrapped.
     */
    public String colorByProfit(String text) {
        String color = "#FFFFFF";
        try {
            float profit = Float.valueOf(text.replaceAll("%", "").replaceAll("損益額  ", "").replaceAll(",", ""));
            if (profit > 0) color = "#FF0000";
            else if (profit < 0) color = "#00FF00";
        } catch (Exception e) {
            // non-numeric text keeps the default color
        }
        return H5.fontColor(color, text);
    }

    /**
     * Puts the pie chart and the summary table side by side in one horizontal row. summaryValues
     * is the single list the table shows: label/value pairs at indexes 0-1 and 2-3, and a currency
     * note at 4.
     */
    protected class PieInfoSection {
        /**
         * Groups thousands and prints no fraction digits, so 1234567.8 formats as 1,234,568.
         */
        private DecimalFormat numberFormat = new DecimalFormat("###,###,###,###,###,###,###,###");

        LinearLayout container;
        TabBar summaryTable;
        PieChart pieChart;
        private List<String> summaryValues = new ArrayList<>(Arrays.asList("股票市值 :", ""
                , "　總成本 :", ""
                , "(幣別 : 新台幣)"));

        public PieInfoSection() {
            container = new LinearLayout(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 2;
            container.setBackgroundColor(ContextCompat.getColor(context, R.color.inventory_bg_color));
            container.setOrientation(LinearLayout.HORIZONTAL);
            container.setPadding(resizeUtil.scale(5), 0, resizeUtil.scale(5), 0);
            container.setLayoutParams(params);

            pieChart = new PieChart(context);
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 2;
            pieChart.setOffsetAngle(-90f);
            container.addView(pieChart, params);

            summaryTable = new TabBar(context) {

                @Override
                public void onBindViewHolder(TabBar.AdapterTab.ViewHolder h, int position, Object layoutType) {
                    // Every cell fills its grid column at a fixed scaled height of 25.
                    RecyclerView.LayoutParams recyclerParams = (RecyclerView.LayoutParams) h.label.getLayoutParams();
                    recyclerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    recyclerParams.height = this.resizeUtil.scale(25);
                    h.label.setTextColor(Color.WHITE);
                    // Even positions other than the last (the labels) are centred; values and the
                    // final currency note are right-aligned, and the note is drawn at 13sp instead
                    // of 16sp.
                    h.label.setGravity(position % 2 == 0 && summaryValues.size() - 1 != position ? Gravity.CENTER : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    h.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, summaryValues.size() - 1 == position ? 13 : 16);
                }

                // The focus style hooks are left empty, so the summary table applies no focus
                // styling of its own.
                @Override
                public void takeFocusStyle(TextView label) {
                }

                @Override
                public void nonFocusStyle(TextView label) {

                }
            };
            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;

            GridLayoutManager manager = new BaseGridLayoutManager(context, 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                // Only the last entry spans both columns, which gives two label/value rows and one
                // full-width note row.
                @Override
                public int getSpanSize(int position) {
                    return summaryValues.size() - 1 == position ? 2 : 1;
                }
            });
            summaryTable.setLayoutManager(manager);
            container.addView(summaryTable, params);
            summaryTable.setDataSource(summaryValues, null, 0);
        }

        /**
         * Values for which AppUtil.isDouble returns false show as "0"; accepted ones go through
         * numberFormat, so "2500000" shows as 2,500,000. The list is then handed to the table
         * again so it redraws the new values.
         */
        public void setSummary(String marketValue, String cost) {
            summaryValues.set(1, AppUtil.isDouble(marketValue) ? numberFormat.format(Double.valueOf(marketValue)) : "0");
            summaryValues.set(3, AppUtil.isDouble(cost) ? numberFormat.format(Double.valueOf(cost)) : "0");
            summaryTable.setDataSource(summaryValues, null, 0);
        }
    }
}
