/*
 * Shows either realized profit and loss or same-day trading results as an expandable table, built
 * on the layout of its parent class. A tab tap or a filter search calls loadData, which queries
 * the order plugin and builds one seven-cell summary row and one list of label/value detail cells
 * for each kept record. Once every detail reply is in, it passes both lists to refreshTable.
 * refreshTable posts a new adapter in which toggling a row's arrow cell shows its two-column
 * detail grid, tapping the stock cell loads that stock into the order view, and tapping other
 * cells opens a stock info screen. realizedRows and dayTradingRows are read by the same row index,
 * so they must stay aligned.
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.capitalorder.object.delayListener.DelayClickListener;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.tools.AccountsFilterDialog;
import com.talrevex.capitalorder.object.order.tools.AdapterTabBar;
import com.talrevex.capitalorder.object.order.tools.OrderTagPlugin;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.capitalorder.utils.SimpleManager;
import com.talrevex.capitalorder.utils.base.BaseGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountsPage extends AccountsLayout implements OrderTagPlugin {

    AccountsFilterDialog filterDialog;
    /**
     * An empty filter lets every stock through; otherwise only an exact stock number match is
     * shown.
     */
    String stockFilter = "";
    String startDate = "", endDate = "";

    OrderView orderView;
    CapitalOrderPlugin orderPlugin;
    /**
     * Summary rows of the table on screen, where the row index is the adapter position. Both tabs
     * store their rows here, and the fields are replaced only inside refreshTable's posted task.
     */
    List<List<String>> realizedRows;
    /**
     * Detail cell lists, where entry i belongs to summary row i.
     */
    List<List<String>> dayTradingRows;
    AdapterTabBar adapter;
    /**
     * Index of the arrow cell in each summary row. Its value decides whether the row's detail grid
     * is shown.
     */
    int tagColumn = 6;

    public AccountsPage(Context context) {
        super(context);
        setupPage();
    }

    private void setupPage() {
        // The context must be the Activity that holds the view with id order_view_test. Otherwise
        // the cast throws, or a missing view makes the next line fail on null.
        orderView = ((Activity)this.context).findViewById(R.id.order_view_test);

        orderPlugin = orderView.plugin;
        // Both dates use yyyyMMdd and default to today, so the first realized query covers only
        // the current day.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");
        startDate = simpleDate.format(new Date());
        endDate = startDate;
        // A search replaces the stock filter and both dates together, then reloads.
        filterDialog = new AccountsFilterDialog(context) {
            @Override
            public void onSearch(String stockId, String start, String end) {
                AccountsPage.this.stockFilter = stockId;
                AccountsPage.this.startDate = start;
                AccountsPage.this.endDate = end;
                AccountsPage.this.loadData();
            }
        };

        // The search button shows only on tab 0 because only the realized query uses the dates and
        // the stock filter; the day-trading branch ignores both.
        tabBar.setDataSource(realizedTitles, new TabBar.OnItemClickListener() {
            @Override
            public void onNTouch(@Nullable TextView targetView, int type, @Nullable MotionEvent event, int offset) {
                if(type==0){
                    searchButton.setVisibility(View.VISIBLE);
                }else{
                    searchButton.setVisibility(View.GONE);
                }
                AccountsPage.this.loadData();
            }
        }, 0);

        searchButton.setOnClickListener(new DelayClickListener(1500){
            @Override
            public void onDelayClick(View v) {
                AccountsPage.this.filterDialog.show();
            }
        });
        // The first load runs during construction, after the tab data is set, because loadData
        // reads the tab bar's focused index.
        loadData();

    }

    /**
     * Compares against companyNo. An empty filter, as judged by AppUtil.isEmpty, matches
     * everything.
     */
    private boolean matchesStockFilter(String stockId) {
        return AppUtil.isEmpty(this.stockFilter) || this.stockFilter.equals(stockId);
    }

    /**
     * Picks red for a positive value, green for a negative one and white for zero or text that
     * does not parse as a float; for example, "-2.5" gives #00FF00. Only valueText is tested, so
     * callers can display a differently formatted string.
     */
    private String colorByProfit(String valueText, String displayText) {
        float v = 0 ;
        if(AppUtil.isFloat(valueText))
        v = Float.valueOf(valueText);
        String color = v > 0 ? "#FF0000" : v < 0 ? "#00FF00" : "#FFFFFF";
        return H5.fontColor(color, displayText);
    }


    /**
     * Focused tab 0 runs the realized query for startDate to endDate, and any other tab runs the
     * day-trading query. Each reply builds the summary rows at once, then tracks one detail entry
     * per element in a SimpleManager map. When the map is complete, it builds the detail lists in
     * list order and hands both lists to refreshTable.
     */
    public void loadData() {
        if (tabBar.getFocusIndex()==0)
            orderPlugin.queryRealized((Activity) context, startDate, endDate, (data, list) -> {

                // These local lists shadow the fields, so the table on screen keeps its old rows
                // until refreshTable's posted task stores these.
                List<List<String>> realizedRows = new ArrayList<>();
                ArrayList<List<String>> dayTradingRows = new ArrayList<>();

                if (!AppUtil.isEmpty(list)) {

                    SimpleManager<String, List<ItemCapitalData.RealizedDetail>> manager =
                            new SimpleManager<String, List<ItemCapitalData.RealizedDetail>>(context) {

                        @Override
                        public void onRequest(int index, String realizedIndex) {

                            // The key is the element's JSON, so parsing it back recovers the
                            // fields the detail query needs. A null parse still stores an entry so
                            // the completion count can reach its target.
                            ItemCapitalData.RealizedData realizedData = new Gson().fromJson(realizedIndex, ItemCapitalData.RealizedData.class);
                            if (realizedData == null) {
                                put(realizedIndex, null);
                                return;
                            }

                            AccountsPage.this.orderPlugin.queryRealizedDetail((Activity) AccountsPage.this.context,
                                    realizedData.ymd, realizedData.companyNo, realizedData.seqnoS, realizedData.stockNos, realizedData.seqnorS, (data, dayTradingList) -> {

                                        put(realizedIndex, dayTradingList);

                                        // There is one map entry per matched element, either null
                                        // or the details from the reply, against one summary row
                                        // each. For example, with three matching rows of which two
                                        // have dFlag "Y", one null is stored up front and the
                                        // table builds when the second reply arrives.
                                        if (getMap().size() == realizedRows.size()) {

                                            for (ItemCapitalData.RealizedData element : list) {

                                                if (!AccountsPage.this.matchesStockFilter(element.companyNo)) {
                                                    continue;
                                                }
                                                // These are the same two skips as the summary loop,
                                                // applied in list order, so detail list i belongs to
                                                // summary row i.
                                                if ("5".equals(element.kindN) || "6".equals(element.kindN)) continue;


                                                // The lookup uses the same JSON serialization that
                                                // produced the request key.
                                                List<ItemCapitalData.RealizedDetail> realizedDetailList = getMap().get(new Gson().toJson(element));
                                                List<String> detailRows = new ArrayList<>();

                                                if (!AppUtil.isEmpty(realizedDetailList)) {
                                                    for (ItemCapitalData.RealizedDetail detailElement : realizedDetailList) {

                                                        // Details whose tradeKind is "9999" are left out of
                                                        // the grid.
                                                        if ("9999".equals(detailElement.tradeKind)) continue;

                                                        // Each detail adds cells in label/value pairs for
                                                        // the two-column grid; the first pair is the date
                                                        // cell and the coloured buy/sell cell.
                                                        detailRows.add("成交日期 " + AccountsPage.this.orderPlugin.formatRocDate(detailElement.ymd));
                                                        String kind;
                                                        String kindColor;
                                                        // "B" gets the buy tag in red, and any other value
                                                        // gets the sell tag in green.
                                                        if ("B".equals(detailElement.bs)) {
                                                            kind = detailElement.tradeKind + OrderTagPlugin.buyTag;
                                                            kindColor = "#FF0000";
                                                        } else {
                                                            kind = detailElement.tradeKind + OrderTagPlugin.sellTag;
                                                            kindColor = "#3bb53c";
                                                        }

                                                        detailRows.add(H5.fontColor(kindColor, kind));
                                                        detailRows.add("單價");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatPrice(detailElement.price));
                                                        detailRows.add("股數");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatAmount(detailElement.stockNos));
                                                        detailRows.add("手續費");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatAmount(detailElement.hCharge));
                                                        detailRows.add("交易稅");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatAmount(detailElement.hTax));
                                                        detailRows.add("融資自備款/融券保證金");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatAmount(detailElement.selfSecu));
                                                        detailRows.add("融資金額/融券擔保品");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatAmount(detailElement.loanMort));
                                                        detailRows.add("利息");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatAmount(detailElement.loanInterest));
                                                        detailRows.add("收付金額");
                                                        detailRows.add(AccountsPage.this.orderPlugin.formatAmount(detailElement.payamt));
                                                        // The two "<hr>" cells fill one grid row to close
                                                        // each detail, and onTabBound uses them to mark
                                                        // where shading begins.
                                                        detailRows.add("<hr>");
                                                        detailRows.add("<hr>");
                                                    }
                                                }

                                                // An empty list is still added for rows without
                                                // details, so the indices stay aligned.
                                                dayTradingRows.add(detailRows);
                                            }

                                            AccountsPage.this.refreshTable(realizedRows, dayTradingRows);
                                        }
                                    });
                        }
                    };

                    for (ItemCapitalData.RealizedData element : list) {

                        String dataKey = new Gson().toJson(element);

                        // Elements of kindN "5" or "6" get neither a summary row nor a map entry,
                        // and the table is redrawn with the rows gathered so far.
                        if ("5".equals(element.kindN) || "6".equals(element.kindN)) {
                            refreshTable(realizedRows, dayTradingRows);
                            continue;
                        }
                        if (matchesStockFilter(element.companyNo)) {

                            // Only dFlag "Y" elements request details. The rest store a null at
                            // once so they still count toward completion.
                            if ("Y".equals(element.dFlag)) {
                                manager.request(null, 0, dataKey);
                            } else {
                                manager.put(dataKey, null);
                            }

                            List<String> row = new ArrayList<>();

                            // Seven cells in header order. The "<BR>" in cell 0 is what the click
                            // handlers split to get the number and name back, and cell 6 holds the
                            // arrow that tagColumn points at.
                            row.add(element.companyNo + "<BR>" + element.bCompanyNames);
                            row.add(element.kind);
                            row.add(AccountsPage.this.orderPlugin.formatPrice(element.price));
                            row.add(AccountsPage.this.orderPlugin.formatAmount(element.stockNos));
                            row.add(AccountsPage.this.orderPlugin.formatAmount(element.profit));
                            // The raw ratio decides the colour, and the formatted ratio plus "%"
                            // is what is displayed.
                            row.add(colorByProfit(element.ratio, AccountsPage.this.orderPlugin.formatPrice(element.ratio) + "%"));
                            row.add(H5.imageTag(R.mipmap.ico_btn_arrow_down));

                            realizedRows.add(row);
                        }
                    }

                    // With no detail request under way (no matching row has dFlag "Y"), no reply
                    // builds the table, so it is refreshed here.
                    if (manager.getMap().size() == realizedRows.size()) refreshTable(realizedRows, dayTradingRows);

                }else{
                    // An empty reply redraws the table empty, which clears the rows shown before.
                    refreshTable(realizedRows, dayTradingRows);
                }

            });
        else
            orderPlugin.queryDayTrading((Activity) context, (data, list) -> {

                List<List<String>> realizedRows = new ArrayList<>();
                ArrayList<List<String>> dayTradingRows = new ArrayList<>();

                if (!AppUtil.isEmpty(list)) {

                    SimpleManager<String, List<ItemCapitalData.DayTradingDetail>> manager =
                            new SimpleManager<String, List<ItemCapitalData.DayTradingDetail>>(context) {

                        @Override
                        public void onRequest(int index, String stockId) {

                            // The detail reply is stored under the stockId, so elements that share
                            // a stockId share one detail list.
                            AccountsPage.this.orderPlugin.queryDayTradingDetail((Activity) AccountsPage.this.context,
                                    stockId, (data, detailList) -> {

                                        put(stockId, detailList);

                                        // Complete once every element of the whole list, including
                                        // those that get no summary row, has its entry: the null
                                        // under its toString() or the details of its stockId. Keys
                                        // and elements need not pair one to one.
                                        boolean complete = true;
                                        for (ItemCapitalData.DayTradingData element : list)
                                            complete &= getMap().containsKey(element.toString()) || getMap().containsKey(element.stockId);
                                        if (complete) {

                                            for (ItemCapitalData.DayTradingData element : list) {

                                                // The same skip as the summary loop below, so
                                                // dayTradingRows index i matches realizedRows index i.
                                                if ("2".equals(element.seqno)) {
                                                    continue;
                                                }

                                                List<ItemCapitalData.DayTradingDetail> dayTradingDetailList = getMap().get(element.stockId);
                                                List<String> detailRows = new ArrayList<>();

                                                if (!AppUtil.isEmpty(dayTradingDetailList)) {
                                                    for (ItemCapitalData.DayTradingDetail detailElement : dayTradingDetailList) {

                                                        detailRows.add("買賣股數");
                                                        detailRows.add(detailElement.nos);
                                                        detailRows.add("已沖股數");
                                                        detailRows.add(detailElement.offNos);
                                                        detailRows.add("單價");
                                                        detailRows.add(detailElement.price);
                                                        detailRows.add("成交價金");
                                                        detailRows.add(detailElement.cost);
                                                        detailRows.add("手續費");
                                                        detailRows.add(detailElement.charge);
                                                        detailRows.add("預估手續費");
                                                        detailRows.add(detailElement.preCharge);
                                                        detailRows.add("交易稅");
                                                        detailRows.add(detailElement.tax);
                                                        detailRows.add("預估交易稅");
                                                        detailRows.add(detailElement.preTax);
                                                        detailRows.add("收付金額");
                                                        detailRows.add(detailElement.payamt);
                                                        detailRows.add("<hr>");
                                                        detailRows.add("<hr>");
                                                    }
                                                }

                                                dayTradingRows.add(detailRows);
                                            }

                                            AccountsPage.this.refreshTable(realizedRows, dayTradingRows);
                                        }
                                    });
                        }
                    };

                    for (ItemCapitalData.DayTradingData element : list) {

                        // Elements with seqno "2", no stockId, or a detail flag other than "Y"
                        // store a null under toString(), which satisfies the completion check for
                        // them.
                        if ("2".equals(element.seqno) || AppUtil.isEmpty(element.stockId) ||
                                !"Y".equals(element.detail)) {
                            manager.put(element.toString(), null);
                        }

                        // Details are requested for every element, including those just marked.
                        manager.request(null, 0, element.stockId);

                        // seqno "2" elements get a map entry but no summary row.
                        if ("2".equals(element.seqno)) continue;


                        List<String> row = new ArrayList<>();

                        // The first space becomes the line break, so "1234 ABC" shows as
                        // "1234<BR>ABC", which the click handlers split back into "1234" and
                        // "ABC".
                        row.add(element.stockName.replaceFirst(" ", "<BR>"));
                        row.add("現沖");
                        row.add(AccountsPage.this.orderPlugin.formatPrice(element.price));
                        row.add(AccountsPage.this.orderPlugin.formatAmount(element.offNos));
                        row.add(AccountsPage.this.orderPlugin.formatAmount(element.realProfit));
                        // The "%" is stripped only from the text that is parsed for the colour;
                        // the displayed text is formatted from the original ratio.
                        row.add(colorByProfit(element.ratio.replaceAll("%", ""), AccountsPage.this.orderPlugin.formatPrice(element.ratio)));
                        row.add(H5.imageTag(R.mipmap.ico_btn_arrow_down));

                        realizedRows.add(row);

                    }
                
                }else{
                    // An empty reply redraws the table empty.
                    refreshTable(realizedRows, dayTradingRows);
                }

            });

    }


    /**
     * Posts the rebuild to the list's message queue, so it runs on the UI thread after the current
     * call returns and query callbacks can call it directly. Only when the task runs are the given
     * lists stored into the fields that the click listeners and onBindViewHolder read by index.
     */
    public void refreshTable(List<List<String>> realizedRows, List<List<String>> dayTradingRows) {

        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // A new adapter is built on every refresh. The true flag makes RecyclerView remove
                // and recycle the old views instead of reusing them for the new adapter.
                AccountsPage.this.recyclerView.swapAdapter(adapter =
                        new AdapterTabBar(AccountsPage.this.context, resizeUtil,
                                AccountsPage.this.realizedRows  =  realizedRows,
                                AccountsPage.this.dayTradingRows = dayTradingRows) {

                            // Two grid columns, so each label/value pair takes one grid row.
                            int columnCount = 2;
                            // One field for the whole adapter, so it keeps the index of the last
                            // "<hr>" cell bound in any row.
                            int titlePosition = 0;

                            @Override
                            protected void onTabLayout(int position, int width, RecyclerView.LayoutParams param1) {
                                AccountsPage.this.adjustColumnWidth(position, width, param1);
                            }

                            @Override
                            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

                                super.onBindViewHolder(holder, position);
                                ViewHolderTabBar viewHolderTabBar = (ViewHolderTabBar) holder;
                                // A row's detail grid is visible only while its arrow cell holds
                                // arrowUpIcon; the listeners switch that cell and re-bind the row.
                                viewHolderTabBar.bottomTabBar.setVisibility(arrowUpIcon.equals(
                                        AccountsPage.this.realizedRows.get(position).get(AccountsPage.this.tagColumn))?
                                        View.VISIBLE : View.GONE);

                            }

                            @Override
                            protected TabBar createTabBar() {

                                TabBar tabBar = super.createTabBar();

                                tabBar.setLayoutManager(new BaseGridLayoutManager
                                        (AccountsPage.this.context, columnCount));

                                tabBar.setBackgroundColor(ContextCompat.getColor((AccountsPage.this.context), R.color.recycler_bg_color));
                                return tabBar;
                            }

                            @Override
                            protected void onTabBound(TabBar.AdapterTab.ViewHolder holder, int index, Object objData) {
                                super.onTabBound(holder, index, objData);


                                // When cells are bound in order and each detail is 20 cells, the
                                // "<hr>" cells sit at 18 and 19, so cells from 20 onward get the
                                // shaded background.
                                if ("<hr>".equals(objData)) {
                                    titlePosition = index;
                                }
                                if (titlePosition != 0 && index > titlePosition) {
                                    holder.label.setBackgroundColor(ContextCompat.getColor(AccountsPage.this.context, R.color.recycler_bg_color3));
                                    holder.label.setTextColor(Color.BLACK);
                                } else {
                                    holder.label.setBackgroundColor(Color.TRANSPARENT);
                                    holder.label.setTextColor(Color.BLACK);
                                }

                                // Even cells are labels, aligned left with left padding; odd cells
                                // are values, aligned right with right padding.
                                if (index % 2 == 0) {
                                    holder.label.setPadding(AccountsPage.this.resizeUtil.scale(10), AccountsPage.this.resizeUtil.scale(2), 0, AccountsPage.this.resizeUtil.scale(2));
                                    holder.label.setGravity(Gravity.LEFT);
                                } else {
                                    holder.label.setPadding(0, AccountsPage.this.resizeUtil.scale(2), AccountsPage.this.resizeUtil.scale(10), AccountsPage.this.resizeUtil.scale(2));
                                    holder.label.setGravity(Gravity.RIGHT);
                                }
                            }

                        }, true);


                TabBar.OnItemClickListener changeListener = new TabBar.OnItemClickListener() {
                    @Override
                    public void onNTouch(@Nullable TextView targetView, int type, @Nullable MotionEvent event, int offset) {
                        if (targetView != null && targetView.getTag() != null) {
                            // The row index comes from the tabbar_tag tag, not from the view's
                            // position.
                            int parentIndex = Integer.parseInt(targetView.getTag(R.id.tabbar_tag).toString());

                            // For example, a row whose cell 0 is "1234<BR>ABC" yields "1234" and
                            // "ABC". A cell 0 without "<BR>" throws, and the exception is caught
                            // and printed.
                            if (type == 0) {
                                try {
                                    String[] stockIdData = AccountsPage.this.realizedRows.get(parentIndex).get(0).split("<BR>");

                                    orderView.setStock(stockIdData[0], stockIdData[1]);
                                    // Disables pull-to-refresh and moves the order view's pager to page
                                    // 0.
                                    orderView.refreshLayout.setEnabled(false);
                                    orderView.viewPager.setCurrentItem(0, true);


                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }

                            else if(type == 6){
                                // Type 6 is the same index as tagColumn. It flips the arrow and
                                // re-binds the row so onBindViewHolder shows or hides its details.
                                AccountsPage.this.realizedRows.get(parentIndex).set(tagColumn,arrowDownIcon.equals(AccountsPage.this.realizedRows.get(parentIndex).get(tagColumn))?arrowUpIcon:arrowDownIcon);
                                if(adapter!=null) adapter.notifyItemChanged(parentIndex);
                            }

                            else {
                                try {
                                    // Other types open the stock info screen, which is looked up
                                    // by class name at run time. For cell 0 "1234<BR>ABC",
                                    // page_data becomes "ABC 1234".
                                    String text = AccountsPage.this.realizedRows.get(parentIndex).get(0);
                                    String[] stockIdData = text.split("<BR>");

                                    Intent intentCommonStockBase = new Intent(AccountsPage.this.context,
                                            Class.forName("com.talrevex.chipquarterback.activity.ActivityStockInfo"));
                                    // 輸入股票名稱
                                    intentCommonStockBase.putExtra("page_data", stockIdData[1].trim() + " " + stockIdData[0].trim());
                                    // 執行Activity
                                    AccountsPage.this.context.startActivity(intentCommonStockBase);

                                } catch (ClassNotFoundException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                    }
                };

                // Any tap in a detail grid flips the arrow the same way, so the details collapse
                // again.
                TabBar.OnItemClickListener showListener = new TabBar.OnItemClickListener() {
                    @Override
                    public void onNTouch(@Nullable TextView targetView, int type, @Nullable MotionEvent event, int offset) {
                        if (targetView != null && targetView.getTag() != null) {

                            int parentIndex = Integer.valueOf(targetView.getTag(R.id.tabbar_tag).toString());

                            //display
                            AccountsPage.this.realizedRows.get(parentIndex).set(tagColumn,arrowDownIcon.equals(AccountsPage.this.realizedRows.get(parentIndex).get(tagColumn))?arrowUpIcon:arrowDownIcon);
                            if(adapter!=null) adapter.notifyItemChanged(parentIndex);
                        }
                    }
                };
                // The listeners are attached after swapAdapter has stored the new adapter in the
                // field, so they go to the adapter now on screen.
                adapter.setTopItemClickListener(changeListener);
                adapter.setBottomItemClickListener(showListener);

                recyclerView.postInvalidate();
            }
        });
    }


}
