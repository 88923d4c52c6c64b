/*
 * Shows done deals from two reply queries made through the host OrderView's plugin, first with "O"
 * and then with "D". Rows are built only from the second query; the first one only decides whether
 * the second runs. Each reply yields a five-cell summary row in rows and a seven-cell detail list
 * for the adapter. showRows installs an adapter that shows a row's detail grid only while its tag
 * cell holds arrowUpIcon. Clicks on column 0 load the stock into OrderView, clicks on column 4
 * toggle the tag, and clicks elsewhere open a stock-info activity.
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.tools.AdapterTabBar;
import com.talrevex.capitalorder.object.order.tools.OrderTagPlugin;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.capitalorder.utils.base.BaseGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 已成交 view
 *
 */
public class MatchDonePage extends MatchDoneLayout implements OrderTagPlugin {

    OrderView orderView;
    List<List<String>> rows;
    AdapterTabBar adapter;
    CapitalOrderPlugin plugin;

    /**
     * Index of the arrow cell in each summary row; its value records whether that row is expanded.
     */
    int tagColumn = 4;

    public MatchDonePage(Context context) {
        super(context);
        initViews();
    }

    /**
     * 初始化 view
     *
     */
    private void initViews() {
        // Needs context to be an Activity whose layout contains the order view.
        orderView = ((Activity) context).findViewById(R.id.order_view_test);
        plugin = orderView.plugin;
        loadData();
    }

    /**
     * 查询委托与成交回报并显示
     */
    public void loadData() {
        orderView.plugin.queryOrderReplies((Activity) context, "TS", "O", "1", null, null, null, new CapitalOrderPlugin.ReplyListener() {
            @Override
            public void callback(ItemCapitalData d, List<ItemCapitalData.ReplyData> data) {
                List<List<String>> oData = new ArrayList<>();
                List<List<String>> sData = new ArrayList<>();
                // A null result from the first query shows an empty list and skips the second
                // query.
                if (data == null) {
                    showRows(oData, sData);
                    return;
                }
                orderView.plugin.queryOrderReplies((Activity)context, "TS", "D", "1", null, null, null, new CapitalOrderPlugin.ReplyListener() {
                    @Override
                    public void callback(ItemCapitalData d, List<ItemCapitalData.ReplyData> data) {
                        if (data != null) {
                            for (ItemCapitalData.ReplyData ud : data) {
                                if (ud != null) {
                                    String replyStr = plugin.describeReplyOrder(ud);
                                    // Summary row: code and name around <BR>, the reply
                                    // description, the price, the quantity, and a down-arrow image
                                    // in the tag column.
                                    List<String> tmp = new ArrayList(Arrays.asList(
                                            ud.productCode+"<BR>"+ ud.productName,
                                            replyStr,
                                            plugin.formatPrice(ud.price),
                                            plugin.formatAmount(ud.txQty),
                                            H5.imageTag(R.mipmap.ico_btn_arrow_down)
                                    ));
                                    oData.add(tmp);

                                    String time = plugin.formatTime(ud.closeTime);

                                    String txFee = ud.fee;
                                    String txTax = ud.tax;
                                    // Detail list for the grid: one date line, three column names,
                                    // then their three values (session type, fee, tax).
                                    tmp = new ArrayList(Arrays.asList(
                                            "　成交日期 "+plugin.formatDateSlash(ud.closeDate) + " " + time,
                                            "盤別",
                                            "手續費",
                                            "交易稅",
                                            plugin.getShareType(ud.orderCate),
                                            txFee,
                                            txTax
                                    ));
                                    sData.add(tmp);
                                }
                            }
                        }
                        // Called once after the second query, with empty lists if that query
                        // returned null.
                        showRows(oData, sData);
                    }
                });
            }
        });
    }
    private void showRows(List<List<String>> oData, List<List<String>> sData) {

        // rows is replaced here, and the click listeners and onBindViewHolder read it by position,
        // so it must stay in step with the adapter's data.
        recyclerView.swapAdapter(adapter = new AdapterTabBar(context, MatchDonePage.this.resizeUtil, rows = oData, sData) {
            // The detail grid has 3 columns and item 0 spans all 3. For the 7 detail items, 0 is
            // the date line, 1 to 3 are the gray column names and 4 to 6 are the values.
            int spanCount = 3;
            int headerCount = 1;
            private boolean isHeader(int position) {
                return position < headerCount;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holderTop, int position) {
                // After the base bind, the bottom bar is shown only while this row's tag cell
                // equals arrowUpIcon.
                super.onBindViewHolder(holderTop, position);
                ((AdapterTabBar.ViewHolderTabBar) holderTop).bottomTabBar.setVisibility(OrderTagPlugin.arrowUpIcon.equals(MatchDonePage.this.rows.get(position).get(tagColumn)) ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onTabLayout(int position, int parentWidth, RecyclerView.LayoutParams layoutParams) {
                // Summary cells reuse the header bar's column widths.
                MatchDonePage.this.setColumnWidth(position, parentWidth, layoutParams);
            }

            @Override
            protected TabBar createTabBar() {
                TabBar tabBar = super.createTabBar();
                GridLayoutManager layoutManager = new BaseGridLayoutManager(MatchDonePage.this.context, spanCount);
                GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return isHeader(position) ? spanCount : 1;
                    }
                };
                layoutManager.setSpanSizeLookup(spanSizeLookup);
                tabBar.setLayoutManager(layoutManager);
                tabBar.setBackgroundColor(ContextCompat.getColor(MatchDonePage.this.context, R.color.recycler_bg_color));
                return tabBar;
            }

            @Override
            protected void onTabBound(TabBar.AdapterTab.ViewHolder holder, int position, Object item) {
                super.onTabBound(holder, position, item);
                // 标题列之后的第一排为栏位名称
                if (!isHeader(position) && position < spanCount+headerCount) {
                    holder.label.setBackgroundColor(ContextCompat.getColor(MatchDonePage.this.context, R.color.recycler_bg_color2));
                    holder.label.setTextColor(Color.GRAY);
                } else {
                    holder.label.setBackgroundColor(Color.TRANSPARENT);
                    holder.label.setTextColor(Color.BLACK);
                }
                // Only item 0, the date line, is left-aligned.
                if (position == 0) {
                    holder.label.setGravity(Gravity.LEFT);
                } else {
                    holder.label.setGravity(Gravity.CENTER);
                }
            }
        }, true);
        TabBar.OnItemClickListener topClickListener = (v, column, why, row) -> {
            // Returns when the view or its default tag is missing; the position itself is read
            // from the tabbar_tag key.
            if (v == null || v.getTag() == null) {
                return;
            }
            int pos = Integer.parseInt(v.getTag(R.id.tabbar_tag).toString());
            if (column == 0) {// productName
                try {
                    String[] tmp = rows.get(pos).get(0).split("<BR>");
                    // Cell 0 holds the code, then <BR>, then the name, so tmp[0] is the code and
                    // tmp[1] the name; any failure is printed and ignored.
                    orderView.setStock(tmp[0], tmp[1]);
                    orderView.refreshLayout.setEnabled(false);
                    orderView.viewPager.setCurrentItem(0, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (column == 4) {
                // Flips the tag: arrowDownIcon becomes arrowUpIcon and any other value becomes
                // arrowDownIcon; notifyItemChanged rebinds the row so onBindViewHolder updates the
                // bottom bar.
                rows.get(pos).set(tagColumn, OrderTagPlugin.arrowDownIcon.equals(rows.get(pos).get(tagColumn)) ? OrderTagPlugin.arrowUpIcon : OrderTagPlugin.arrowDownIcon);
                if (adapter != null) {
                    adapter.notifyItemChanged(pos);
                }
            } else {
                try {// 股名 交易 均價 股數
                    String[] tmp = rows.get(pos).get(0).split("<BR>");
                    Intent intent = new Intent(context, Class.forName("com.talrevex.chipquarterback.activity.ActivityStockInfo"));
                    // page_data is the name, a space, then the code; the activity is loaded by
                    // class name and a missing class is only printed.
                    intent.putExtra("page_data", tmp[1] + " " + tmp[0]);
                    context.startActivity(intent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        };
        // A click anywhere in the detail grid toggles its row the same way as column 4 does.
        TabBar.OnItemClickListener bottomClickListener = (v, column, why, row) -> {
            if (v == null || v.getTag() == null) {
                return;
            }
            int pos = Integer.valueOf(v.getTag(R.id.tabbar_tag).toString());
            rows.get(pos).set(tagColumn, OrderTagPlugin.arrowDownIcon.equals(rows.get(pos).get(tagColumn)) ? OrderTagPlugin.arrowUpIcon : OrderTagPlugin.arrowDownIcon);
            if (adapter != null) {
                adapter.notifyItemChanged(pos);
            }
        };
        adapter.setTopItemClickListener(topClickListener);
        adapter.setBottomItemClickListener(bottomClickListener);

        recyclerView.postInvalidate();
    }
}
