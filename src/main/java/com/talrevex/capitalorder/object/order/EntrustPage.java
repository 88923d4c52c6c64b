/*
 * Shows the user's orders as expandable rows. It queries order replies, then deal records, merges
 * the deals into their orders by order number, and hands one summary row plus one detail list per
 * order to a tab-bar adapter. The context must be an Activity that holds the OrderView, whose
 * plugin and cert this page borrows. rows and replies are filled in the same order, so a row index
 * read from a clicked view's tag also indexes the reply shown in that row. Taps on row cells open
 * the order dialog, load the stock into the order form, toggle the detail panel or open a stock
 * info screen; a change reported by the dialog reloads everything.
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.domain.ItemCapitalData;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.object.order.tools.AdapterTabBar;
import com.talrevex.capitalorder.object.order.tools.OrderTagPlugin;
import com.talrevex.capitalorder.object.tabbar.TabBar;
import com.talrevex.capitalorder.sample.model.CertModel;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.capitalorder.utils.ResizeUtil;
import com.talrevex.capitalorder.utils.base.BaseGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntrustPage extends EntrustLayout {
    public EntrustPage(Context context) {
        super(context);
        init();
    }

    CapitalOrderPlugin orderPlugin;
    CertModel certModel;
    OrderView orderView;
    OrderDialog orderDialog;
    // column of a row that holds the expand/collapse state
    int toggleSpace = 4;

    /**
     * Runs after the superclass constructor has built the views, which matters because loadOrders
     * ends in showRows and showRows needs recyclerView. The cast requires an Activity context, and
     * that Activity must contain R.id.order_view_test or the next line throws.
     */
    private void init() {
        orderView = ((Activity) context).findViewById(R.id.order_view_test);
        orderPlugin = orderView.plugin;
        certModel = orderView.cert;
        orderDialog = new OrderDialog(context, orderPlugin, certModel);
        orderDialog.setOrderChangeListener(new OrderDialog.OrderChangeListener() {
            @Override
            public void onOrderChanged(ItemCapitalData message) {
                loadOrders();
            }
        });
        loadOrders();
    }

    /**
     * The deal query starts only inside the reply callback, so deals are fetched after replies
     * arrive and both lists are in hand when rows are built. The string arguments are passed to
     * the plugin as they stand.
     */
    public void loadOrders() {
        orderPlugin.queryOrderReplies((Activity) context, "TS", "O", "1", null, null, null, new CapitalOrderPlugin.ReplyListener() {
            @Override
            public void callback(ItemCapitalData item, final List<ItemCapitalData.ReplyData> replies) {
                final List<List<String>> showNeedRows = new ArrayList<>();
                final List<List<String>> showCompleteRows = new ArrayList<>();
                final List<ItemCapitalData.ReplyData> needPageDatas = new ArrayList<>();
                // A null reply list produces empty row lists, which clears the list on screen, and
                // the deal query is skipped.
                if (replies == null) {
                    showRows(showNeedRows, showCompleteRows);
                    return;
                }
                orderPlugin.queryOrderReplies((Activity) context, "TS", "D", "1", null, null, null, new CapitalOrderPlugin.ReplyListener() {
                    @Override
                    public void callback(ItemCapitalData item, List<ItemCapitalData.ReplyData> deals) {
                        // Groups deals by order number: deals A1, B1, A2 give A -> [A1, A2] and B
                        // -> [B1]. Null deals are skipped, and a null deal list leaves the map
                        // empty, so every order then shows without deal lines.
                        Map<String, List<ItemCapitalData.ReplyData>> reply_deals = new HashMap<>();
                        if (replies == null) return;

                        if (deals != null) for (ItemCapitalData.ReplyData deal : deals) {
                            if (deal == null) continue;

                            List<ItemCapitalData.ReplyData> reply_deal;
                            if (reply_deals.containsKey(deal.orderNo)) {
                                reply_deal = reply_deals.get(deal.orderNo);
                            } else reply_deal = new ArrayList<>();

                            reply_deal.add(deal);
                            reply_deals.put(deal.orderNo, reply_deal);
                        }
                        AppUtil.logLong("KF", "callback: " + new Gson().toJson(reply_deals));

                        for (ItemCapitalData.ReplyData reply : replies) {
                            if (reply == null) continue;
                            String column_3_1 = orderPlugin.formatPrice(reply.price);
                            String column_3_2 = orderPlugin.formatTime(reply.orderTime);
                            // needPageDatas, showNeedRows and showCompleteRows each get one entry
                            // per non-null reply, in the same order; the click handlers rely on
                            // this to map a row index to its reply.
                            needPageDatas.add(reply);
                            List<ItemCapitalData.ReplyData> reply_deal = reply_deals.get(reply.orderNo);
                            // Every order starts with the operate tag and an empty progress text.
                            // Codes 2, 3 and 6 replace the tag with the edit/delete image, and a
                            // code not listed here also blanks the title.
                            String tag = OrderTagPlugin.OPERATE_TAG;
                            String progress = "";
                            String title = "委託成功";
                            if (reply.orderStatus.equals("4")) {
                                progress = "部分成交，剩餘已取消　";
                            } else if (reply.orderStatus.equals("5")) {
                                progress = "部分成交，剩餘可取消　";
                            } else if (reply.orderStatus.equals("2")) {
                                tag = H5.imageTag(R.mipmap.btn_editdel);
                                progress = "全部成交　";
                            } else if (reply.orderStatus.equals("3")) {
                                tag = H5.imageTag(R.mipmap.btn_editdel);
                                progress = "全部取消　";
                            } else if (reply.orderStatus.equals("6")) {
                                tag = H5.imageTag(R.mipmap.btn_editdel);
                                progress = "委託失敗　";
                                title = "委託失敗";
                            } else if (reply.orderStatus.equals("7")) {
                                progress = "委託成功　";
                            } else if (reply.orderStatus.equals("8")) {
                                progress = "取消失敗　";
                            } else if (reply.orderStatus.equals("F")) {
                                progress = "動態退單　";
                            } else if (reply.orderStatus.equals("0")) {
                                progress = "預約　";
                            } else {
                                title = "";
                            }
                            // Builds the five-cell summary row: the action tag; code, name and
                            // order description joined by <BR>; price over average price;
                            // remaining over traded quantity; and the arrow image. The arrow sits
                            // at index 4, the toggleSpace cell, whose value later holds the expand
                            // state.
                            showNeedRows.add(new ArrayList<>(Arrays.asList(tag,
                                    reply.productCode + "<BR>" + reply.productName + "<BR>" + orderPlugin.describeReplyOrder(reply)
                                    , column_3_1 + "<BR>" + orderPlugin.formatPrice(reply.averagePrice)
                                    , "餘" + orderPlugin.formatAmount(reply.remainingQty) + "<BR>成" + orderPlugin.formatAmount(reply.txQty)
                                    , H5.imageTag(R.mipmap.ico_btn_arrow_down)
                            )));

                            // Builds the detail list for a four-column grid: two full-width lines
                            // (date with order number, then the coloured progress), four column
                            // headings, and then the order's own time, title, price and original
                            // quantity.
                            List<String> itemInfo = new ArrayList<>(Arrays.asList(
                                    "　委託日期 " + orderPlugin.formatDateSlash(reply.orderDate) + "　　　　委託書號 " + reply.orderNo
                                    , H5.fontColor("#00B7EE", "　" + progress)
                                    , "時間", "狀態", "價位", "數量"
                                    , column_3_2, title, column_3_1, orderPlugin.formatAmount(reply.originalQty)
                            ));
                            // Each matched deal adds four more cells, one grid row per deal. An
                            // order with two deals ends up with 2 + 4 + 4 + 8 = 18 entries.
                            if (reply_deal != null) for (ItemCapitalData.ReplyData sub : reply_deal) {
                                itemInfo.add(orderPlugin.formatTime(sub.closeTime));
                                itemInfo.add(OrderTagPlugin.DEAL_STATUS_TAG);
                                itemInfo.add(orderPlugin.formatPrice(sub.price));
                                itemInfo.add(orderPlugin.formatAmount(sub.txQty));
                            }

                            showCompleteRows.add(itemInfo);
                        }

                        // The field is replaced only after all rows are built, so it changes
                        // together with the rows that showRows installs next.
                        EntrustPage.this.replies = needPageDatas;
                        showRows(showNeedRows, showCompleteRows);
                    }
                });
            }
        });
    }

    List<ItemCapitalData.ReplyData> replies;
    List<List<String>> rows;

    /**
     * Creates a fresh adapter over needRows for the summary rows and completeRows for each row's
     * detail grid, wires the click listeners, and swaps the adapter into the recycler view. The
     * rows field and the adapter receive the same list instance.
     */
    private void showRows(List<List<String>> needRows, List<List<String>> completeRows) {
        Context context = EntrustPage.this.context;
        ResizeUtil resizeUtil = EntrustPage.this.resizeUtil;
        rows = needRows;

        adapter = new AdapterTabBar(context, resizeUtil, rows, completeRows) {
            // tabNum is the detail grid's column count; positions below titleIndex count as fixed
            // full-width lines.
            int tabNum = 4;
            int titleIndex = 1;

            private boolean isFixedRow(int position) {
                return position < titleIndex;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);

                ViewHolderTabBar tabH = (ViewHolderTabBar) holder;
                // The detail panel is visible only when the row's toggleSpace cell equals
                // EXPANDED_TAG and hidden for any other value.
                tabH.bottomTabBar.setVisibility(OrderTagPlugin.EXPANDED_TAG.equals(EntrustPage.this.rows.get(position).get(EntrustPage.this.toggleSpace)) ? View.VISIBLE : View.GONE);
            }

            @Override
            protected void onTabLayout(int position, int measureWidth, RecyclerView.LayoutParams recyclerParams) {
                // Rows reuse the header's width rule, so their cells line up under the header
                // columns.
                EntrustPage.this.setCellWidth(position, measureWidth, recyclerParams);
            }

            @Override
            protected TabBar createTabBar() {
                TabBar tabBar = super.createTabBar();
                GridLayoutManager manager = new BaseGridLayoutManager(EntrustPage.this.context, tabNum);
                // Positions 0 and 1 span all four columns and every other position takes one. The
                // detail list therefore fills as two full lines followed by rows of four:
                // positions 2 to 5 hold the headings, 6 to 9 the order, then one row per deal.
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {
                        return position == 1 ? tabNum : isFixedRow(position) ? tabNum : 1;
                    }
                });
                tabBar.setLayoutManager(manager);
                tabBar.setBackgroundColor(ContextCompat.getColor(EntrustPage.this.context, R.color.recycler_bg_color));
                return tabBar;
            }

            @Override
            protected void onTabBound(TabBar.AdapterTab.ViewHolder h, int position, Object layoutTypeData) {
                super.onTabBound(h, position, layoutTypeData);

                // With titleIndex 1 and tabNum 4 the test is 1 < position < 6, so only the heading
                // row gets the grey background and grey text.
                if (position > titleIndex && position < titleIndex + tabNum + 1) {
                    h.label.setBackgroundColor(ContextCompat.getColor(EntrustPage.this.context, R.color.recycler_bg_color2));
                    h.label.setTextColor(Color.GRAY);
                } else {
                    h.label.setBackgroundColor(Color.TRANSPARENT);
                    h.label.setTextColor(Color.BLACK);
                }

                // The two full-width lines are left aligned and the grid cells are centred.
                switch (position) {
                    case 0:
                        h.label.setGravity(Gravity.LEFT);
                        break;
                    case 1:
                        h.label.setGravity(Gravity.LEFT);
                        break;
                    default:
                        h.label.setGravity(Gravity.CENTER);
                        break;
                }
            }
        };

        // The view's tabbar_tag holds the row index as a string. type picks the action: case 0
        // opens the order dialog, case 1 loads the stock into the order form, case 4 toggles the
        // detail panel, and any other value opens the stock info screen.
        adapter.setTopItemClickListener((view, type, event, position) -> {
            int pos = Integer.valueOf(view.getTag(R.id.tabbar_tag).toString());
            switch (type) {
                case 0:
                    // The dialog opens only when it is not already showing and the order's status
                    // is not 2, 3 or 6, the same codes that received the edit/delete image.
                    if (!orderDialog.isShowing() && !"2".equals(replies.get(pos).orderStatus)
                            && !"3".equals(replies.get(pos).orderStatus) && !"6".equals(replies.get(pos).orderStatus)
                            && !AppUtil.isEmpty(replies) && replies.size() > pos)
                        orderDialog.showOrder(replies.get(pos));
                    break;
                case 1:
                    try {
                        // Column 1 holds code<BR>name<BR>description, so arr[0] is the code and
                        // arr[1] the name; a cell with fewer parts throws and is caught below.
                        // After the stock is set, pull-to-refresh is disabled and the pager moves
                        // to its first page.
                        String[] arr = rows.get(pos).get(1).split("<BR>");
                        orderView.setStock(arr[0], arr[1]);
                        orderView.refreshLayout.setEnabled(false);
                        orderView.viewPager.setCurrentItem(0, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    // Turns COLLAPSED_TAG into EXPANDED_TAG and any other value into
                    // COLLAPSED_TAG, then rebinds only that row so onBindViewHolder updates the
                    // panel's visibility.
                    rows.get(pos).set(toggleSpace, OrderTagPlugin.COLLAPSED_TAG.equals(
                            rows.get(pos).get(toggleSpace)) ? OrderTagPlugin.EXPANDED_TAG : OrderTagPlugin.COLLAPSED_TAG);
                    if (adapter != null) adapter.notifyItemChanged(pos);
                    break;
                default:
                    try {
                        String[] arr = rows.get(pos).get(1).split("<BR>");
                        // The activity class is looked up by name at run time; if it is absent,
                        // the exception is printed and nothing opens. The extra carries the name,
                        // then a space, then the code.
                        Intent intent = new Intent(context, Class.forName("com.talrevex.chipquarterback.activity.ActivityStockInfo"));
                        intent.putExtra("page_data", arr[1] + " " + arr[0]);
                        context.startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        });
        adapter.setBottomItemClickListener(new TabBar.OnItemClickListener() {
            @Override
            public void onNTouch(@Nullable TextView tabLabel, int type, @Nullable MotionEvent event, int position) {

                // Taps on a missing label, or a label with no plain tag, are ignored; otherwise
                // this flips the same state as a tap on the row's column 4.
                if (tabLabel == null || tabLabel.getTag() == null) return;
                int pos = Integer.valueOf(tabLabel.getTag(R.id.tabbar_tag).toString());
                rows.get(pos).set(toggleSpace, OrderTagPlugin.COLLAPSED_TAG.equals(rows.get(pos).get(toggleSpace)) ? OrderTagPlugin.EXPANDED_TAG : OrderTagPlugin.COLLAPSED_TAG);
                if (adapter != null) adapter.notifyItemChanged(pos);
            }
        });
        recyclerView.swapAdapter(adapter, true, true);
        recyclerView.postInvalidate();
        // Flips every row once after the adapter is attached: a cell equal to COLLAPSED_TAG
        // becomes EXPANDED_TAG, any other value becomes COLLAPSED_TAG, and each change is followed
        // by a rebind of that row.
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set(toggleSpace, OrderTagPlugin.COLLAPSED_TAG.equals(rows.get(i).get(toggleSpace)) ? OrderTagPlugin.EXPANDED_TAG : OrderTagPlugin.COLLAPSED_TAG);
            if (adapter != null) adapter.notifyItemChanged(i);
        }
    }

    /**
     * This field is replaced on every showRows call, and the listeners read it, so they always
     * notify the adapter currently shown.
     */
    AdapterTabBar adapter;
}
