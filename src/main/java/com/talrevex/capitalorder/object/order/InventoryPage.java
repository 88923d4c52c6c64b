/*
 * Fills the inventory table from an unrealized-profit query made through the host OrderView's
 * plugin. The callback turns each holding into a four-cell row and takes the total row's figures
 * for the summary, the profit label and the pie chart. It then installs a new AdapterTabBar. Row
 * clicks read back the rows and ids lists built in that same callback: the first column hands the
 * stock to OrderView and shows its first pager page, and other columns open a stock-info activity.
 */
package com.talrevex.capitalorder.object.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.tools.AdapterTabBar;
import com.talrevex.capitalorder.utils.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 库存 view
 *
 */
public class InventoryPage extends InventoryLayout {

    OrderView orderView;
    /**
     * Replaced on every query callback; the click handler reads a row's first cell by the position
     * stored in the clicked view's tag.
     */
    List<List<String>> rows;
    AdapterTabBar adapter;
    CapitalOrderPlugin plugin;

    public InventoryPage(Context context) {
        super(context);
        initViews2();
    }

    /**
     * 初始化 view
     *
     */
    private void initViews2() {
        // The cast needs context to be an Activity, and the lookup needs that activity's layout to
        // hold the order view, or plugin cannot be read on the next line.
        orderView = ((Activity) context).findViewById(R.id.order_view_test);
        plugin = orderView.plugin;
        initViews();
    }
    public void initViews() {
        List<String> header = new ArrayList(Arrays.asList(
                "元大特股高息N<BR>現股",
                "###,###<BR>###,###",
                "###,###<BR>###,###",
                "###,###<BR>###,###"
        ));
        // Results arrive only in this listener, so the adapter, the summary and the click handler
        // are all built inside it.
        plugin.queryUnrealized((Activity) context, new CapitalOrderPlugin.UnRealizedListener() {
            @Override
            public void callback(ItemCapitalData pluginMap, List<ItemCapitalData.UnRealizedData> data) {
                List<List<String>> list = new ArrayList<>();
                List<String> ids = new ArrayList<>();
                String marketValue = "";
                String cost = "";
                String profitLoss = "";
                float weight = 0;
                if (! AppUtil.isEmpty(data)) {
                    for (ItemCapitalData.UnRealizedData d : data) {
                        // 合计列 (9999) 只取台币数据
                        if ("9999".equals(d.tradeKind)) {
                            // Only a total row in this currency feeds the summary, and if several
                            // match, the last one wins; total rows in any currency are kept out of
                            // the table by the continue below.
                            if ("臺幣".equals(d.currency)) {
                                cost = d.cost;
                                marketValue = d.marketValue;
                                profitLoss = d.profit;
                                try {
                                    // Weight is profit over cost, e.g. profit 50 and cost 1000
                                    // give 0.05; if either string fails to parse, weight stays 0.
                                    double tmp = Double.valueOf(profitLoss) / Double.valueOf(cost);
                                    weight = (float) tmp;
                                } catch (Exception ignore) {}
                            }
                            continue;
                        }
                        String nos = "-";
                        try {
                            // The second line of the quantity cell is stockNos minus unknowNos,
                            // e.g. 3000 and 1000 give 2000; any parse failure shows a dash
                            // instead.
                            nos = String.valueOf(Integer.valueOf(d.stockNos) - Integer.valueOf(d.unknowNos));
                        } catch (Exception ignore) {}

                        List<String> tmp = new ArrayList<>();
                        // The id and the name are joined with no separator. The click handler
                        // takes the id from ids, kept in the same order as the rows.
                        tmp.add(d.stockId + d.stockName + "<BR>" + d.tradeKind);
                        ids.add(String.valueOf(d.stockId));
                        tmp.add(plugin.formatPrice(d.marketPrice) + "<BR>" + plugin.formatPrice(d.avgPrice));
                        tmp.add(plugin.formatAmount(d.stockNos) + "<BR>" + plugin.formatAmount(nos));
                        // The profit is truncated toward zero before formatting, so "123.9" shows
                        // as 123.
                        int profit = Float.valueOf(d.profit).intValue();
                        tmp.add(colorByProfit(plugin.formatAmount(String.valueOf(profit))) + "<BR>" + colorByProfit(plugin.formatPrice(d.ratio) + "%"));
                        list.add(tmp);
                    }
                }
                // Runs even with no data, which leaves empty strings in the summary and a profit
                // of 0.
                pieSection.setSummary(marketValue, cost);
                setProfitText(profitLoss);
                // Scales the ratio by 360, so 0.05 becomes 18.
                pieSection.pieChart.setWeights(360 * weight);
                recyclerView.swapAdapter(adapter = new AdapterTabBar(context, resizeUtil, rows = list, null), true);
                adapter.setTopItemClickListener((v, column, why, row) -> {
                        int pos = Integer.valueOf(v.getTag(R.id.tabbar_tag).toString());
                        String[] tmp = rows.get(pos).get(0).split("<BR>");
                        // The name is the cell's first line with the id prefix cut off, e.g. the
                        // cell "1234Name" with id "1234" gives "Name".
                        String id = ids.get(pos), name = tmp[0].substring(id.length());
                        if (column == 0) {
                            orderView.setStock(id, name);
                            orderView.refreshLayout.setEnabled(false);
                            orderView.viewPager.setCurrentItem(0, true);
                        } else {
                            try {
                                orderView.setStock(id, name);
                                // The activity is loaded by class name at runtime; if the class is
                                // absent, the click only prints the stack trace.
                                Intent intent = new Intent(context, Class.forName("com.talrevex.chipquarterback.activity.ActivityStockInfo"));
                                intent.putExtra("page_data", name + " " + id);
                                context.startActivity(intent);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                });
                recyclerView.postInvalidate();
            }
        });
    }
    public void setProfitText(String accountNo) {
        int profit  = 0;
        // An empty string, as passed when no total row matched, shows 0; any other value is
        // truncated to an int.
        if (! accountNo.isEmpty()) {
            profit = Float.valueOf(accountNo).intValue();
        }
        profitLabel.setText(Html.fromHtml(colorByProfit("損益額  " + plugin.formatAmount(String.valueOf(profit)))));
    }
}
