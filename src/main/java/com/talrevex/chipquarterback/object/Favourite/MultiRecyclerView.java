/*
 * Displays one watch-list group's stocks in a RecyclerView under one of four display modes held in
 * columns, and each mode has its own row layout and binding. setGroupItem or setListData stores
 * the groups, and AdapterMulti flattens their stocks into items. Each bind fills the row from the
 * FavoriteSocketSQL cache and registers that stock number and position with it; in mode 4, later
 * updates arrive as payloads. Pool topic messages rebuild the stock lists behind the red and green
 * markers. In edit mode, held in hasData, taps delete stocks and long presses drag them, and a
 * finished drag writes the new order into AppApplication.itemGroupPools.
 */
package com.talrevex.chipquarterback.object.Favourite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityIndustryList;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemPriceDepth;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.Socket.FavoriteSocketSQL;
import com.talrevex.chipquarterback.object.chips.ChipTagView;
import com.talrevex.chipquarterback.object.chips.LayoutHolder;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.pool.KBarView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.FutureUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.graphview.CrossLayoutManager;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.fifth.FifthOderView;
import com.talrevex.graphview.k_line.KLineView;
import com.talrevex.graphview.kf.trend.TrendView;
import com.talrevex.graphview.percent.PercentView;
import com.talrevex.graphview.transaction.TransactionView;
import com.project.object.textview.AutoResizeTextView;
import com.project.util.AlertDialog;
import com.project.util.Utils;
import com.talrevex.capitalorder.utils.JsonUtil;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiRecyclerView extends LayoutMultiRecyclerView {

    /**
     * Source of cached quote, K-bar, depth and trade data per stock number. While it is null,
     * stock rows show only the stored name and number, and mode 4 rows keep their charts cleared.
     */
    private FavoriteSocketSQL socketSql;

    /**
     * Created lazily by setListData or setMode and then kept. The same instance is refreshed and
     * registered with socketSql rather than replaced.
     */
    protected AdapterMulti adapter;

    /**
     * Edit mode is the hasData flag. When it is true, rows show delete buttons, taps ask to
     * delete, and long presses start a drag.
     */
    public boolean getEditMode() {
        return hasData;
    }

    /**
     * The display mode is read from the pool_type preference in init and changed by setMode.
     * Holders, layouts and binding all branch on this value.
     */
    public int getMode() {
        return columns;
    }

    /**
     * refresh rebinds every row, so delete buttons and click behaviour follow the new flag at
     * once.
     */
    public void setEditMode(boolean b) {
        this.hasData = b;
        if (adapter != null)
            adapter.refresh();
    }

    /**
     * Calls on the same instance run one at a time. The group's stock numbers become the symbols
     * of AppApplication.sellBuyTask, and then the group is shown through setListData.
     */
    synchronized
    public void setGroupItem(ItemGroupPool groupPool) {
        // Wrapped in a list because setListData and the adapter work on lists of groups. Only the
        // first group feeds the click extras, stock removal and drag write-back.
        List<ItemGroupPool> groups = new ArrayList<>();
        groups.add(groupPool);

        List<String> topics = new ArrayList<>();
        // A null group or a null stock list skips the symbol update, so sellBuyTask keeps its
        // previous symbols. The value still reaches setListData as a one-element list, and
        // rebuildItems skips a null group.
        if (groupPool != null && groupPool.stocks != null) {
            for (ItemStockData stock : groupPool.stocks) {
                topics.add(stock.stockNo);
            }
            AppApplication.sellBuyTask.setSymbols(topics);
        }
        setListData(groups);
    }

    /**
     * init reads the mode and sets up layout and drag handling, so it must finish before any data
     * is set.
     */
    public MultiRecyclerView(Context context) {
        super(context);
        init();
    }

    /*
     * 設置群組的list資料
     */
    public void setListData(List<ItemGroupPool> list_likes) {
        // The caller's list object is stored as is, not copied. Later changes the caller makes to
        // it show up on the next refresh.
        groupPools = list_likes;
        Boolean.valueOf(true);

        // Registrations from earlier binds point at positions in the old list, so they are dropped
        // before the rows are rebuilt and register again.
        if (socketSql != null)
            socketSql.clearAdapterCalls();

        // On the first call the adapter is created and its items are filled before it is attached,
        // so the first layout pass already has rows.
        if (adapter == null) {
            adapter = new AdapterMulti();
            adapter.refresh();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.refresh();
        }

        // The empty view replaces the list when there are no groups, the first group is empty, or
        // its stocks are empty, as judged by AppUtil.isEmpty. Mode 2 uses its own placeholder
        // image.
        if (AppUtil.isEmpty(groupPools) || AppUtil.isEmpty(groupPools.get(0)) || AppUtil.isEmpty(groupPools.get(0).stocks)) {
            recyclerView.setVisibility(View.GONE);
            nullView.setVisibility(View.VISIBLE);
            if (columns != 2) {
                setmNullViewImageResource(R.mipmap.ico_nodata);
            } else {
                setmNullViewImageResource(R.mipmap.ico_nodata2);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            nullView.setVisibility(View.GONE);
        }
    }

    /**
     * The pool listener hands each topic and its payload text to onTopicMessage, so markers follow
     * pool messages from this point on.
     */
    public void setSocket(FavoriteSocketSQL socketSql) {
        this.socketSql = socketSql;
        if (this.socketSql != null) {
            this.socketSql.setPoolListener((topic, message) -> onTopicMessage(topic, message.getPayload()));
        }
        // A full rebind lets every visible row register with the new socket object and read its
        // cached data.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void onSetup() {

    }

    /**
     * Adapter over items, a flat list built from groupPools. View types, holder construction and
     * binding all branch on columns, and itemStates keeps one entry per stock.
     */
    public class AdapterMulti extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * May hold ItemStockData for stock rows and ItemGroupPool for group header rows.
         * rebuildItems, drag moves and collectGroups all rely on this order.
         */
        private List<Object> items = new ArrayList<>();
        /**
         * Parallel to items, with one entry per stock, each set to 0 by rebuildItems. A group
         * row's entry is what its delete confirmation passes to onItemRemoved.
         */
        private List<Integer> itemStates = new ArrayList<>();

        /**
         * Resolves the image tags placed in mode 3 name text into drawables sized through resizer.
         */
        private Html.ImageGetter imageGetter = H5.createImageGetter(context, resizer.scale(7), 0, resizer.scale(24 - 10), resizer.scale(24));

        /**
         * Returns the magnitude of value, moved onto a step chosen by the price band that
         * basePrice + value falls in. The sign of value only affects which band is used. Steps are
         * 0.01 below 10, 0.05 for 10–50, 0.1 for 50–100, 0.5 for 100–500, 1 for 500–1000, and 5
         * from 1000 up.
         */
        private float roundToTick(float basePrice, float value) {
            float result = basePrice + value;
            // The band comes from the adjusted price, not the base. With base 1000 and offset 30,
            // the upper side 1030 uses step 5 and the lower side 970 uses step 1; both return 30.
            float adjustment = Math.abs(value);
            if (result < 10) {
                float remainder = adjustment % 0.01f;
                if (remainder != 0) {
                    adjustment = adjustment - remainder;
                }
            } else if (result >= 10 && result < 50) {
                // In this band and the 100–500 band, a remainder is replaced by a full step,
                // rounding up. For example, base 130 and value 3.9 give 133.9, a remainder of
                // about 0.4, and a result of about 4.0.
                float roundingUnit = 0.05f;
                float remainder = adjustment % roundingUnit;
                if (remainder != 0) {
                    adjustment = adjustment - remainder + roundingUnit;
                }
            } else if (result >= 50 && result < 100) {
                // Here and in the 500–1000 band, the remainder is simply dropped, rounding the
                // magnitude down to the step.
                float remainder = adjustment % 0.1f;
                if (remainder != 0) {
                    adjustment = adjustment - remainder;
                }
            } else if (result >= 100 && result < 500) {
                float roundingUnit = 0.5f;
                float remainder = adjustment % roundingUnit;
                if (remainder != 0) {
                    adjustment = adjustment - remainder + roundingUnit;
                }
            } else if (result >= 500 && result < 1000) {
                float remainder = adjustment % 1.0f;
                if (remainder != 0) {
                    adjustment = adjustment - remainder;
                }
            } else if (result >= 1000) {
                // From 1000 up, the magnitude is cut down to a multiple of 5. Base 1200 and value
                // 36 give 1236, remainder 1, result 35.
                float remainder = adjustment % 5.0f;
                if (remainder != 0) {
                    adjustment = adjustment - remainder;
                }
            }
            return adjustment;
        }

        /**
         * Tries whole percentages of basePrice from 3 upward until basePrice plus the offset
         * reaches target, then rounds that offset with roundToTick. Past 10 the loop stops at 11
         * percent whatever target is. Example: base 1000 and target 1050 skip 3% and 4%, stop at
         * 5% (offset 50, band step 5), and return 50.
         */
        private float computeUpperBound(float basePrice, float target) {
            for (int i = 3; ; i++) {
                float offset = (basePrice * i) / 100f;
                if (target > basePrice + offset && i <= 10) {
                    continue;
                }
                return roundToTick(basePrice, offset);
            }
        }

        /**
         * Mirrors computeUpperBound for a target below basePrice. It passes a negative offset so
         * the band is judged on basePrice minus the offset, and it returns a positive distance.
         * Example: base 1000 and target 965 skip 3% (970), stop at 4% (960, step 1), and return
         * 40.
         */
        private float computeLowerBound(float basePrice, float target) {
            for (int i = 3; ; i++) {
                float offset = (basePrice * i) / 100f;
                if (target < basePrice - offset && i <= 10) {
                    continue;
                }
                return roundToTick(basePrice, -offset);
            }
        }

        @Override
        public int getItemCount() {
            // Reports no rows whenever groupPools is empty, even if items still holds entries from
            // an earlier build.
            return AppUtil.isEmpty(groupPools) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends only on the item's class. The two type constants just need to
            // differ.
            return items.get(position) instanceof ItemGroupPool ? groupViewType : childViewType;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            if (columns != 4) {
                super.onBindViewHolder(holder, position, payloads);
                return;
            }
            // 如果有需要刷新单个item，将position所对应的item刷新
            if (payloads.isEmpty()) {
                // An empty payload list means a full rebind was asked for, and the base adapter
                // then calls the two-argument onBindViewHolder.
                super.onBindViewHolder(holder, position, null);
                return;
            }
            ViewHolderChild viewHolderChild = (ViewHolderChild) holder;
            // Runs before the socket check, so the trade view's stored position is updated even
            // when socketSql is null.
            viewHolderChild.transactionView.setPosition(position);
            if (socketSql == null) {
                return;
            }
            // 获得socket 推播的价量
            for (int i = 0; i < payloads.size(); i++) {
                int type = -1;
                // Matching is by simple class name, so only these exact classes are recognised.
                // Any other payload leaves type at -1 and is skipped.
                switch (payloads.get(i).getClass().getSimpleName()) {
                    case "ItemSocket": {
                        type = 0;
                        break;
                    }
                    case "ItemOwlData": {
                        type = 1;
                        break;
                    }
                    case "ItemPriceDepth": {
                        type = 2;
                        break;
                    }
                    case "ItemPriceMatch": {
                        type = 3;
                        break;
                    }
                    case "String": {
                        type = 4;
                        break;
                    }
                }
                switch (type) {
                    case 0: {
                        // Quote payload. The reference, max and min strings set the range of the
                        // depth bar, trend and K-line views. A parse failure is swallowed so the
                        // text and colour updates below still run.
                        ItemSocket mSocketBean = (ItemSocket) payloads.get(i);
                        if (mSocketBean != null) {
                            try {
                                if (mSocketBean != null) {
                                    viewHolderChild.percentView.setOpenPrice(Float.valueOf(mSocketBean.reference), Float.valueOf(mSocketBean.maxPrice), Float.valueOf(mSocketBean.minPrice), false);
                                }
                                if (viewHolderChild.trendView != null) {
                                    viewHolderChild.trendView.setPriceRange(Float.valueOf(mSocketBean.reference), Float.valueOf(mSocketBean.maxPrice), Float.valueOf(mSocketBean.minPrice), false);
                                }
                                if (viewHolderChild.klineView != null) {
                                    viewHolderChild.klineView.setOpenPrice(Float.valueOf(mSocketBean.reference), Float.valueOf(mSocketBean.maxPrice), Float.valueOf(mSocketBean.minPrice), false);
                                }
                            } catch (Exception ignored) {

                            }

                            if (viewHolderChild.priceView != null) {
                                // The price and the change go into one HTML string, with the
                                // change shown in reduced size after a non-breaking space.
                                viewHolderChild.priceView.setText(Html.fromHtml(mSocketBean.stockPrice + H5.getNbsp() + H5.wrapSmall(mSocketBean.diffPrice, 3)));
                            }
                            // resBG 1 colours the price red, 2 green, and anything else white. A
                            // bull/bear match below can override this with white text on a
                            // coloured cell.
                            if (mSocketBean.resBG == 1) {
                                viewHolderChild.priceView.setTextColor(ContextCompat.getColor(context, R.color.red));
                            } else if (mSocketBean.resBG == 2) {
                                viewHolderChild.priceView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            } else {
                                viewHolderChild.priceView.setTextColor(ContextCompat.getColor(context, R.color.white));
                            }

                            try {
                                viewHolderChild.priceView.setBackgroundResource(R.drawable.bg_round_cell_black);
                                // Both limit fields must be non-zero. A price equal to
                                // bullBearSell gets the red cell and one equal to bullBearBuy gets
                                // the green cell; any other price keeps the black cell set just
                                // before.
                                if (mSocketBean.bullBearBuy != 0f && mSocketBean.bullBearSell != 0f) {
                                    if (Float.valueOf(mSocketBean.price) == mSocketBean.bullBearSell) {
                                        viewHolderChild.priceView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                        viewHolderChild.priceView.setTextColor(Color.WHITE);
                                    } else if (Float.valueOf(mSocketBean.price) == mSocketBean.bullBearBuy) {
                                        viewHolderChild.priceView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                        viewHolderChild.priceView.setTextColor(Color.WHITE);
                                    }
                                }
                            } catch (Exception ignored) {

                            }
                            // Tags the row root with the stock number carried by the quote.
                            viewHolderChild.rootView.setTag(mSocketBean.stockNum);

                            try {
                                // A zero price hides the charts and the trade list, leaving only
                                // the depth bar. An unparsable price throws, and the visibility
                                // stays as it was.
                                if (Float.valueOf(mSocketBean.price) == 0) {
                                    viewHolderChild.trendView.setVisibility(View.INVISIBLE);
                                    viewHolderChild.klineView.setVisibility(View.INVISIBLE);
                                    viewHolderChild.transactionView.setVisibility(View.INVISIBLE);
                                    viewHolderChild.fifthOrderView.setVisibility(View.INVISIBLE);
                                    viewHolderChild.percentView.setVisibility(View.VISIBLE);
                                } else {
                                    viewHolderChild.trendView.setVisibility(View.VISIBLE);
                                    viewHolderChild.klineView.setVisibility(View.VISIBLE);
                                    viewHolderChild.transactionView.setVisibility(View.VISIBLE);
                                    viewHolderChild.fifthOrderView.setVisibility(View.VISIBLE);
                                    viewHolderChild.percentView.setVisibility(View.VISIBLE);
                                    viewHolderChild.transactionView.setReference(mSocketBean.reference);
                                }
                            } catch (Exception ignored) {

                            }
                        }
                        try {
                            // Passes the reference price to fifthOrderView; a parse failure is
                            // ignored.
                            viewHolderChild.fifthOrderView.setPriceStock(Float.valueOf(mSocketBean.reference));
                        } catch (Exception ignored) {

                        }
                        break;
                    }
                    case 1: {
                        // K-bar payload. A non-empty series is drawn on both the trend and K-line
                        // charts, and a null or empty one clears both.
                        ItemOwlData dataobect = (ItemOwlData) payloads.get(i);
                        if (dataobect != null && dataobect.getCount() > 0) {
                            viewHolderChild.trendView.setItemOwlData(dataobect);
                            viewHolderChild.klineView.setItemOwlData(dataobect);
                        } else {
                            viewHolderChild.trendView.clearItemData();
                            viewHolderChild.klineView.clearDraw();
                        }
                        break;
                    }
                    case 2: {
                        // Depth payload. The same buy and sell price and amount lists feed both
                        // the depth view and the bar view; a null payload clears both.
                        ItemPriceDepth dataobect = (ItemPriceDepth) payloads.get(i);
                        if (dataobect != null) {
                            viewHolderChild.fifthOrderView.setVisibility(View.VISIBLE);
                            viewHolderChild.percentView.setVisibility(View.VISIBLE);
                            viewHolderChild.fifthOrderView.setData(dataobect.pricesBuy, dataobect.amountsBuy, dataobect.pricesSell, dataobect.amountsSell);
                            viewHolderChild.percentView.setDataLists(dataobect.pricesBuy, dataobect.amountsBuy, dataobect.pricesSell, dataobect.amountsSell);
                        } else {
                            viewHolderChild.fifthOrderView.clearDraw();
                            viewHolderChild.percentView.clearDraw();
                        }
                        break;
                    }
                    case 3: {
                        // Trade payload. New data is set on the trade view. A null payload hides
                        // it with INVISIBLE, so its space in the row is kept.
                        ItemPriceMatch dataobect = (ItemPriceMatch) payloads.get(i);
                        if (dataobect != null) {
                            viewHolderChild.transactionView.setItemData(dataobect);
                            viewHolderChild.transactionView.setVisibility(View.GONE);
                            viewHolderChild.transactionView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolderChild.transactionView.setVisibility(View.INVISIBLE);
                        }
                        break;
                    }
                    case 4: {
                        // The "clear" text is sent by touchListener once a touch moves. It removes
                        // the overlay from this row's trade view.
                        if ("clear".equals(payloads.get(i).toString())) {
                            if (null != viewHolderChild.transactionView) {
                                viewHolderChild.transactionView.hideOverlay();
                            }
                        }

                        break;
                    }
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == groupViewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_item, null);
                return new ViewHolderGroup(v);
            } else {
                if (columns == 1) {
                    return new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chips_view, null));
                } else if (columns == 2) {
                    return new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_grid_view, null));
                } else if (columns == 3) {
                    return new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_img_view, null));
                } else if (columns == 4) {
                    return new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_like_four_view, null));
                } else {
                    return new ViewHolderChild(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chips_view, null));
                }
            }
        }

        /**
         * Holder for group header rows: the name text, its background layout, and a delete button
         * that starts hidden.
         */
        public class ViewHolderGroup extends RecyclerView.ViewHolder {
            View rootView;
            LinearLayout layout;
            TextView groupNameView;
            ImageView deleteButton;

            ViewHolderGroup(View itemView) {
                super(itemView);
                this.rootView = itemView;
                this.layout = (LinearLayout) itemView.findViewById(R.id.adapter_like_item_layout);
                this.groupNameView = (TextView) itemView.findViewById(R.id.adapter_like_text_view);
                this.deleteButton = (ImageView) this.itemView.findViewById(R.id.adapter_like_item_btn_delete);
                this.deleteButton.setVisibility(View.GONE);
                // Adds top and bottom padding of 5 units scaled by the SCALE preference. The
                // preference default of 0 gives no padding.
                this.groupNameView.setPadding((int) (preferences.getFloat(SetResolution.SCALE, 0) * 0),
                        (int) (preferences.getFloat(SetResolution.SCALE, 0) * 5),
                        (int) (preferences.getFloat(SetResolution.SCALE, 0) * 0),
                        (int) (preferences.getFloat(SetResolution.SCALE, 0) * 5));
            }
        }

        /**
         * Rebuilds groups from the current items order. Each group entry starts a new result
         * group, which is then refilled by the stocks that follow it. Stocks met before any group
         * entry go into a new group that copies the id and name of groupPools.get(0). For items
         * [A, B, C], which rebuildItems produces with stocks only, the result is one new group
         * with stocks [A, B, C].
         */
        public List<ItemGroupPool> collectGroups() {
            List<ItemGroupPool> result = new ArrayList<>();
            ItemGroupPool currentGroup = null;
            for (Object item : this.items) {
                if (item instanceof ItemGroupPool) {
                    currentGroup = (ItemGroupPool) item;
                    // The existing group object is reused, so clearing its stocks also empties it
                    // for every other list that holds the same object.
                    currentGroup.stocks.clear();
                    result.add(currentGroup);
                } else if (item instanceof ItemStockData) {
                    if (currentGroup == null) {
                        currentGroup = new ItemGroupPool();
                        currentGroup.groupId = groupPools.get(0).groupId;
                        currentGroup.groupName = groupPools.get(0).groupName;
                        result.add(currentGroup);
                    }
                    currentGroup.stocks.add((ItemStockData) item);
                }
            }
            return result;
        }

        /**
         * Flattens the stocks of every non-null group into items, adding one 0 to itemStates per
         * stock. The group objects themselves are not added, so all rows built here are stock
         * rows.
         */
        public void rebuildItems() {
            this.items.clear();
            this.itemStates.clear();
            for (ItemGroupPool group : groupPools) {
                if (group != null) {
                    group.stocks.size();

                    for (ItemStockData stock : group.stocks) {
                        itemStates.add(0);
                        items.add(stock);
                    }
                }
            }

            hasDataCached = false;

            // In the grid, a group entry spans two columns and a stock spans one. The lookup reads
            // items when it is called, so it follows later drag moves.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (items.get(position) instanceof ItemGroupPool) {
                        return 2;
                    }
                    return 1;
                }
            });
        }

        /**
         * Drops stale socket registrations, rebuilds items, then rebinds every row. Rebinding
         * registers the new positions, so it must come after the clearing.
         */
        public void refresh() {
            if (socketSql != null)
                socketSql.clearAdapterCalls();
            rebuildItems();
            notifyDataSetChanged();
        }

        /*
         * 依顯示模式取得或建立各子View
         */
        public class ViewHolderChild extends RecyclerView.ViewHolder {
            public View rootView;
            public ImageView pointView;

            public ImageView deleteButton;

            public TextView stockNameView;
            public TextView priceView;
            public TextView industryView;
            public ChipTagView tagView;
            public PercentView percentView;
            public TextView amountView;
            public KBarView kBarView;
            public TextView scoreView;
            public TextView futureTagView;

            public TextView stockIdView;

            public TextView diffPriceView;
            public View faceView;
            public RelativeLayout imgLayout;

            public LinearLayout priceLayout;
            public AutoResizeTextView imgPriceView;
            public AutoResizeTextView stockNameView2;

            public TrendView trendView;
            public KLineView klineView;
            public FifthOderView fifthOrderView;
            public TransactionView transactionView;

            /**
             * Fields for modes other than the current one stay null. A holder is only valid while
             * columns keeps the value it had when the holder was built.
             */
            public ViewHolderChild(View itemView) {
                super(itemView);
                switch (columns) {
                    case 1: {
                        stockNameView = (TextView) itemView.findViewById(R.id.txt_stock_name);
                        futureTagView = (TextView) itemView.findViewById(R.id.future_tag);
                        priceView = (TextView) itemView.findViewById(R.id.txt_stock_price);
                        industryView = (TextView) itemView.findViewById(R.id.txt_stock_industry);
                        deleteButton = (ImageView) itemView.findViewById(R.id.adapter_like_view_delete);
                        itemView.setBackgroundColor(Color.parseColor("#FF12161A"));

                        tagView = (ChipTagView) itemView.findViewById(R.id.chip_tag_view);

                        percentView = (PercentView) itemView.findViewById(R.id.chip_percent_view);
                        amountView = (TextView) itemView.findViewById(R.id.chips_txt_amount);
                        pointView = (ImageView) itemView.findViewById(R.id.chips_view_point);
                        kBarView = (KBarView) itemView.findViewById(R.id.adapter_like_grid_view_k_bar);
                        RelativeLayout tagRelatieve = (RelativeLayout) itemView.findViewById(R.id.chip_tag_layout);
                        // The score view is created in code at a scaled square size and added
                        // inside the tag layout.
                        scoreView = LayoutHolder.createScoreView(context, resizer.scaleSize(65), resizer.scaleSize(65));
                        tagRelatieve.addView(scoreView);
                    }
                    break;
                    case 2: {
                        stockIdView = (TextView) itemView.findViewById(R.id.adapter_like_grid_view_stockid);
                        stockNameView = (TextView) itemView.findViewById(R.id.adapter_like_grid_view_stockname);
                        priceView = (TextView) itemView.findViewById(R.id.adapter_like_grid_view_price);
                        diffPriceView = (TextView) itemView.findViewById(R.id.adapter_like_grid_view_diffprice);
                        deleteButton = (ImageView) itemView.findViewById(R.id.adapter_like_view_delete);
                        faceView = itemView.findViewById(R.id.adapter_like_grid_view_face);
                        imgLayout = (RelativeLayout) itemView.findViewById(R.id.adapter_like_grid_view_layout);
                        kBarView = (KBarView) itemView.findViewById(R.id.adapter_like_grid_view_k_bar);
                        pointView = (ImageView) itemView.findViewById(R.id.adapter_like_grid_view_point);
                    }
                    break;
                    case 3: {
                        stockNameView2 = (AutoResizeTextView) itemView.findViewById(R.id.adapter_like_img_view_stockname);
                        imgPriceView = (AutoResizeTextView) itemView.findViewById(R.id.adapter_like_img_view_price);
                        diffPriceView = (TextView) itemView.findViewById(R.id.adapter_like_img_view_diffprice);
                        deleteButton = (ImageView) itemView.findViewById(R.id.adapter_like_view_delete);
                        priceLayout = (LinearLayout) itemView.findViewById(R.id.adapter_like_img_view_price_layout);
                        imgLayout = (RelativeLayout) itemView.findViewById(R.id.adapter_like_img_view_img);
                        // Mode 3 has no marker view. Its markers are image tags inside the name
                        // text, added in the bind.
                        pointView = null;
                        stockNameView2.setTextColor(Color.WHITE);
                        stockNameView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                        imgPriceView.setTextColor(Color.WHITE);
                        diffPriceView.setTextColor(Color.WHITE);
                        imgPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        diffPriceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        imgPriceView.setGravity(Gravity.CENTER_HORIZONTAL);
                        diffPriceView.setGravity(Gravity.CENTER_HORIZONTAL);
                        // Width of 110 units scaled by SCALE, the same width used for the trend
                        // chart created next.
                        priceLayout.getLayoutParams().width = (int) (preferences.getFloat(SetResolution.SCALE, 0) * 110);
                        // Mode 3 builds its trend chart in code with explicit rise and fall
                        // colours. It has no labels, no average line, no grid, no scrolling and no
                        // touch handling.
                        trendView = new TrendView(context);
                        RelativeLayout.LayoutParams trendViewParams = new RelativeLayout.LayoutParams((int) (preferences.getFloat(SetResolution.SCALE, 0) * 110), RelativeLayout.LayoutParams.MATCH_PARENT);
                        trendView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                        trendView.setRiseLineColor(Color.parseColor("#FFA51B21"));
                        trendView.setFallenLineColor(Color.parseColor("#FF378146"));
                        trendView.setRiseShaderColors(Color.parseColor("#FFF51228"), ContextCompat.getColor(context, R.color.price_shader_rise_end));
                        trendView.setFallenShaderColors(ContextCompat.getColor(context, R.color.price_shader_rise_end), Color.parseColor("#FF268527"));
                        trendView.setDisplayType(1);
                        trendView.setShowLabels(false);
                        trendView.setShowAverage(false);
                        trendView.setTextSize(8);
                        trendView.setThreeLine(true);
                        trendView.setHaveColor(true);
                        trendView.showGridLines = false;
                        trendView.setTrendBGLine(Color.GRAY);
                        trendView.setHaveScroll(false);
                        trendView.setTouchEnabled(false);
                        trendView.setHightLowOffset(false);
                        trendView.setTrendMode(0);
                        trendView.setPriceMode(2);
                        imgLayout.addView(trendView, trendViewParams);
                        itemView.setBackgroundResource(R.color.gray_bg2);
                    }
                    break;
                    case 4: {
                        priceView = (TextView) itemView.findViewById(R.id.adapter_like_four_view_price);
                        stockNameView2 = (AutoResizeTextView) itemView.findViewById(R.id.adapter_like_four_view_stockname);
                        deleteButton = (ImageView) itemView.findViewById(R.id.adapter_like_view_delete);
                        LinearLayout timeTable = (LinearLayout) itemView.findViewById(R.id.adapter_like_four_view_timetable);
                        RelativeLayout trendLayout = (RelativeLayout) itemView.findViewById(R.id.adapter_like_four_view_trend_view_layout);
                        RelativeLayout kLineLayout = (RelativeLayout) itemView.findViewById(R.id.adapter_like_four_view_kline_view_layout);
                        LinearLayout percentLayout = (LinearLayout) itemView.findViewById(R.id.adapter_like_four_view_percent_layout);
                        LinearLayout fifthOrderLayout = (LinearLayout) itemView.findViewById(R.id.adapter_like_four_view_fifthoder_view_layout);
                        // Mode 4 shows no marker.
                        pointView = null;

                        priceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                        priceView.setTextColor(Color.RED);
                        stockNameView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        stockNameView2.setTextColor(Color.WHITE);
                        // The depth bar is a full-width strip 2 dp tall, added to its layout in
                        // code.
                        percentView = new PercentView(context);
                        LinearLayout.LayoutParams percentViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                Utils.dpToPx(2, context));
                        percentView.setBackgroundColor(Color.WHITE);
                        percentLayout.addView(percentView, percentViewParams);

                        //分時
                        this.trendView = new TrendView(context);
                        LinearLayout.LayoutParams trendViewParams = new LinearLayout.LayoutParams
                                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        trendView.setRiseLineColor(-1);
                        trendView.setFallenLineColor(-1);
                        trendView.setRiseShaderColors(ContextCompat.getColor(context, android.R.color.transparent), ContextCompat.getColor(context, android.R.color.transparent));
                        trendView.setFallenShaderColors(ContextCompat.getColor(context, android.R.color.transparent), ContextCompat.getColor(context, android.R.color.transparent));
                        trendView.setDisplayType(0);
                        trendView.setShowLabels(false);
                        trendView.setTrendBGLine(Color.GRAY);
                        trendView.setHaveScroll(false);
                        // This chart accepts touches and reports them to touchListener, which
                        // records positions to clear and turns list scrolling back on when a touch
                        // moves.
                        trendView.setTouchEnabled(true);
                        trendView.setHightLowOffset(false);
                        trendLayout.addView(trendView, trendViewParams);
                        trendView.setOnTouchEventListener(touchListener);

                        //KLine
                        this.klineView = new KLineView(context);
                        LinearLayout.LayoutParams klineViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        klineView.setHaveScroll(false);
                        klineView.setShowVolume(false);
                        klineView.setBackgroundColor(Color.BLACK);
                        // The K-line, depth and trade views share the same listener, so a touch on
                        // any chart in a row goes through one handler.
                        klineView.setOnTouchEventListener(touchListener);
                        klineView.setStateType(2);
                        klineView.setHightLowOffset(true);
                        klineView.setShowPriceLabels(true);
                        kLineLayout.addView(klineView, klineViewParams);


                        fifthOrderView = new FifthOderView(context);
                        LinearLayout.LayoutParams FifthOderViewParams = new LinearLayout.LayoutParams
                                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        // The depth view and the trade view each take weight 1 inside their linear
                        // layouts.
                        FifthOderViewParams.weight = 1;
                        fifthOrderLayout.addView(fifthOrderView, FifthOderViewParams);
                        fifthOrderView.setOnTouchEventListener(touchListener);

                        transactionView = new TransactionView(context);
                        LinearLayout.LayoutParams transactionParams = new LinearLayout.LayoutParams
                                (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        transactionParams.weight = 1;
                        timeTable.addView(transactionView, transactionParams);
                        transactionView.setListMode(TransactionView.MODE_MEDIUM);
                        transactionView.setOnTouchEventListener(touchListener);
                        transactionView.setRecyclerView(recyclerView);
                    }
                    break;
                }
                this.rootView = itemView;
            }

        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof MultiRecyclerView.AdapterMulti.ViewHolderGroup) {
                ViewHolderGroup viewHolder = (MultiRecyclerView.AdapterMulti.ViewHolderGroup) holder;
                final ItemGroupPool group = (ItemGroupPool) items.get(position);
                viewHolder.rootView.setTag(position);
                viewHolder.groupNameView.setTag(viewHolder);
                viewHolder.deleteButton.setTag(viewHolder);

                viewHolder.groupNameView.setText(group.groupName);
                if (group.groupName == null) {
                    viewHolder.layout.setBackgroundColor(Color.TRANSPARENT);
                }
                // Renaming works only in edit mode; outside it the click does nothing. The entered
                // text is rejected when blank or when any group in AppApplication.itemGroupPools
                // already has that trimmed name. Otherwise the group at this position and its
                // label take the new name.
                viewHolder.rootView.setOnClickListener(new DelayClickListener(1500){
                    @Override
                    public void onDelayedClick(View v) {
                        if(!hasData)
                            return;
                        new AlertDialog().showEditAlertWithText(context, context.getString(R.string.alert_button_ok),
                                (dialog, str) -> {
                                    dialog.cancel();
                                    // NOTE: 如果不是「」空字串
                                    if(!"".equals(str.trim())) {
                                        // NOTE: 判断群组名称是否存在
                                        boolean isExist = false;
                                        if (AppApplication.itemGroupPools != null) {
                                            for (int i = 0; i < AppApplication.itemGroupPools.size(); i++) {
                                                // The comparison uses the trimmed input against each
                                                // stored name exactly, so names differing only in
                                                // case count as different.
                                                if (AppApplication.itemGroupPools.get(i).groupName.equals(str.trim())) {
                                                    isExist = true;
                                                }
                                            }
                                        }
                                        if (isExist == true) {
                                            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "\u5df2\u7d93\u6709\u76f8\u540c\u7fa4\u7d44\u540d\u7a31 !");
                                        }
                                        else {
                                            ((ItemGroupPool) items.get(position)).groupName = str;
                                            viewHolder.groupNameView.setText(str);
                                        }
                                    }
                                    else {
                                        new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "\u7fa4\u7d44\u540d\u7a31\u4e0d\u5f97\u70ba\u7a7a !");
                                    }
                                }, context.getString(R.string.alert_button_cancel)
                                , null, "\u4fee\u6539\u7fa4\u7d44\u540d\u7a31", "\u8acb\u8f38\u5165\u7fa4\u7d44\u540d\u7a31", viewHolder.groupNameView.getText().toString());
                    }
                });
                viewHolder.deleteButton.setOnClickListener(new DelayClickListener(1500){
                    @Override
                    public void onDelayedClick(View v) {
                        new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
                                dialog -> {
                                    dialog.dismiss();
                                    // Sends this row's itemStates entry to onItemRemoved once the
                                    // user confirms.
                                    getOuter().onItemRemoved(itemStates.get(position));
                                }, context.getString(R.string.alert_button_cancel)
                                , null, "\u662f\u5426\u78ba\u5b9a\u522a\u9664\u6b64\u7fa4\u7d44 ?");
                    }
                });
                // Recycled holders may come from the other mode, so the delete button's visibility
                // is set on every bind.
                if (hasData) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }
            } else if (holder instanceof MultiRecyclerView.AdapterMulti.ViewHolderChild) {
                final ViewHolderChild viewHolder = (MultiRecyclerView.AdapterMulti.ViewHolderChild) holder;
                // Safe to cast because getItemViewType returned childViewType, which means this
                // item is not a group.
                final ItemStockData pool = (ItemStockData) items.get(position);

                // NOTE: 是否顯示紅點
                boolean showRedpoint = false;
                // A stock gets a marker when it appears in any of the four pool lists merged by
                // mergeStockLists. The marker is hidden first so a recycled holder never keeps the
                // previous stock's marker.
                showRedpoint = mergedStockNos.contains(pool.stockNo);

                if (viewHolder.pointView != null) {
                    viewHolder.pointView.setVisibility(View.GONE);
                }
                switch (columns) {
                    case 1: {
                        if (showRedpoint) {
                            this.updateColorFilter(viewHolder.pointView, pool.stockNo);
                        }

                        // 現貨期貨標籤
                        if (FutureUtil.containsStock(pool.stockNo)) {
                            viewHolder.futureTagView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.futureTagView.setVisibility(View.GONE);
                        }

                        // The stored name and number are shown first. Quote data below overrides
                        // them when it carries both values.
                        if (!AppUtil.isEmpty(pool.stockNo) && !AppUtil.isEmpty(pool.stockName)) {
                            viewHolder.stockNameView.setText(Html.fromHtml(H5.colorText("#FFFFFF",
                                    pool.stockName + H5.wrapSmall(pool.stockNo, 2))));
                        }
                        // The score stays hidden unless the quote carries a score.
                        viewHolder.scoreView.setVisibility(View.INVISIBLE);
                        if (socketSql != null) {
                            try {
                                // Registration errors are printed and the bind continues with
                                // whatever data is cached.
                                socketSql.registerAdapter(FavoriteSocketSQL.Mode.List, pool.stockNo, adapter, position);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ItemSocket socket = socketSql.getSocket(pool.stockNo);
                            if (socket != null) {
                                viewHolder.kBarView.setItemStockData(socket);
                                if (!AppUtil.isEmpty(socket.stockName) && !AppUtil.isEmpty(socket.stockNum)) {
                                    viewHolder.stockNameView.setText(Html.fromHtml(H5.colorText("#FFFFFF",
                                            socket.stockName + H5.wrapSmall(socket.stockNum, 2))));
                                }

                                // The combined price and change text determines the trend colour
                                // applied to priceView. The same text is then set as HTML.
                                String content = socket.stockPrice + H5.wrapSmall(socket.diffPrice, 2);
                                AppUtil.applyTrendColor(context, content, new TextView[]{viewHolder.priceView});

                                viewHolder.tagView.setTagVisibility(socket.foreign_investor, socket.investment_trust, socket.major);

                                // Shows the total amount followed by a fixed unit text, or nothing
                                // when the amount is empty.
                                viewHolder.amountView.setText(AppUtil.isEmpty(socket.totalAmount) ? "" : socket.totalAmount + "\u5f35");

                                viewHolder.priceView.setText(Html.fromHtml(content));
                                // The industry label comes from AppApplication.itemStockDataMap. A
                                // tap looks the stock up again at click time and opens
                                // ActivityIndustryList with that industry's title and id, except
                                // when the title equals one fixed text. With no map entry, both
                                // the label and the listener are cleared so a recycled row drops
                                // its old ones.
                                if (AppApplication.itemStockDataMap != null) {
                                    ItemStockData itemStockData = AppApplication.itemStockDataMap.get(pool.stockNo);
                                    if (itemStockData != null) {
                                        viewHolder.industryView.setText(itemStockData.secondTitle);
                                        viewHolder.industryView.setOnClickListener(new DelayClickListener(0){
                                            @Override
                                            public void onDelayedClick(View v) {
                                                try {
                                                    if (AppApplication.itemStockDataMap != null) {
                                                        ItemStockData data = AppApplication.itemStockDataMap.get(pool.stockNo);
                                                        if (data != null) {
                                                            if (!data.secondTitle.equals("\u67e5\u7121\u5206\u985e")) {
                                                                Intent accountIntent = new Intent(context, ActivityIndustryList.class);
                                                                accountIntent.putExtra("industryStr", data.secondTitle);
                                                                accountIntent.putExtra("industryId", data.secondId);
                                                                context.startActivity(accountIntent);
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    } else {
                                        viewHolder.industryView.setText("");
                                        viewHolder.industryView.setOnClickListener(null);
                                    }
                                }
                                // Fixed open prices are set before the buy and sell ratios, and
                                // total is truncated to int.
                                viewHolder.percentView.setOpenPrice(10, 10, 10, false);
                                viewHolder.percentView.setRatios(socket.buy, socket.sell, (int) socket.total);

                                // A stockScore of -999 hides the score; any other value is
                                // truncated and shown.
                                if (socket.stockScore == -999f) {
                                    viewHolder.scoreView.setVisibility(View.INVISIBLE);
                                } else {
                                    LayoutHolder.setScore(viewHolder.scoreView, (int) socket.stockScore);
                                    viewHolder.scoreView.setVisibility(View.VISIBLE);
                                }
                                try {
                                    // The background is reset to transparent first so a recycled
                                    // row loses an earlier bull/bear highlight.
                                    viewHolder.priceView.setBackgroundResource(R.color.transparent);
                                    if (socket.bullBearBuy != 0f && socket.bullBearSell != 0f) {
                                        if (Float.valueOf(socket.price) == socket.bullBearSell) {
                                            viewHolder.priceView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                            viewHolder.priceView.setTextColor(Color.WHITE);
                                            viewHolder.diffPriceView.setTextColor(Color.WHITE);
                                        } else if (Float.valueOf(socket.price) == socket.bullBearBuy) {
                                            viewHolder.priceView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                            viewHolder.priceView.setTextColor(Color.WHITE);
                                            viewHolder.diffPriceView.setTextColor(Color.WHITE);
                                        }
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                        }
                    }
                    break;
                    case 4: {
                        // Every chart is cleared first because holders are reused across stocks,
                        // and data missing below would otherwise leave the previous stock's
                        // drawings.
                        if (viewHolder.trendView != null) {
                            viewHolder.trendView.clearItemData();
                        }
                        if (viewHolder.klineView != null) {
                            viewHolder.klineView.clearDraw();
                        }
                        if (viewHolder.fifthOrderView != null) {
                            viewHolder.fifthOrderView.clearDraw();
                        }
                        if (viewHolder.percentView != null) {
                            viewHolder.percentView.clearDraw();
                        }
                        if (viewHolder.transactionView != null) {
                            viewHolder.transactionView.setVisibility(View.INVISIBLE);
                        }

                        if (!AppUtil.isEmpty(pool.stockName) && !AppUtil.isEmpty(pool.stockNo)) {
                            // Shows the name followed by the number in doubly reduced text.
                            viewHolder.stockNameView2.setText(Html.fromHtml(pool.stockName + "<small><small>" + pool.stockNo + "</small></small>"));
                        }
                        viewHolder.transactionView.setPosition(position);
                        if (socketSql != null) {
                            // Registers this stock and position under the Four mode; the partial
                            // bind above handles mode 4 payloads.
                            socketSql.registerAdapter(FavoriteSocketSQL.Mode.Four, pool.stockNo, adapter, position);
                            ItemSocket socket = socketSql.getSocket(pool.stockNo);
                            if (socket != null) {
                                if (!AppUtil.isEmpty(socket.stockName) && !AppUtil.isEmpty(socket.stockNum)) {
                                    viewHolder.stockNameView2.setText(Html.fromHtml(socket.stockName + "<small><small>" + socket.stockNum + "</small></small>"));
                                }

                                if (viewHolder.priceView != null) {
                                    viewHolder.priceView.setText(Html.fromHtml(socket.stockPrice + "  <small><small><small>" + socket.diffPrice + "</small></small></small>"));
                                }
                                // resBG picks red, green or white for the price text. A bull/bear
                                // match below can override it.
                                if (socket.resBG == 1) {
                                    viewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.red));
                                } else if (socket.resBG == 2) {
                                    viewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                } else {
                                    viewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.white));
                                }

                                try {
                                    viewHolder.priceView.setBackgroundResource(R.color.transparent);
                                    if (socket.bullBearBuy != 0f && socket.bullBearSell != 0f) {
                                        if (Float.valueOf(socket.price) == socket.bullBearSell) {
                                            viewHolder.priceView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                            viewHolder.priceView.setTextColor(Color.WHITE);
                                        } else if (Float.valueOf(socket.price) == socket.bullBearBuy) {
                                            viewHolder.priceView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                            viewHolder.priceView.setTextColor(Color.WHITE);
                                        }
                                    }
                                } catch (Exception ignored) {

                                }

                                try {
                                    // A zero price leaves only the depth bar visible. Otherwise
                                    // all charts show and are filled from the cached K-bar, depth
                                    // and trade data. The block is one try, so an unparsable price
                                    // skips all chart setup for this row.
                                    if (Float.valueOf(socket.price) == 0) {
                                        viewHolder.trendView.setVisibility(View.INVISIBLE);
                                        viewHolder.klineView.setVisibility(View.INVISIBLE);
                                        viewHolder.transactionView.setVisibility(View.INVISIBLE);
                                        viewHolder.fifthOrderView.setVisibility(View.INVISIBLE);
                                        viewHolder.percentView.setVisibility(View.VISIBLE);
                                    } else {
                                        viewHolder.trendView.setVisibility(View.VISIBLE);
                                        viewHolder.klineView.setVisibility(View.VISIBLE);
                                        viewHolder.transactionView.setVisibility(View.VISIBLE);
                                        viewHolder.fifthOrderView.setVisibility(View.VISIBLE);
                                        viewHolder.percentView.setVisibility(View.VISIBLE);
                                        // The price range is set before the series so the charts
                                        // scale to reference, max and min. A parse error skips the
                                        // range but still sets the data.
                                        ItemOwlData dataobect = socketSql.getKbar(pool.stockNo);
                                        if (dataobect != null && dataobect.getCount() > 0) {
                                            try {
                                                if (socket != null) {
                                                    viewHolder.trendView.setPriceRange(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                                }
                                                if (socket != null) {
                                                    viewHolder.klineView.setOpenPrice(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                                }
                                            } catch (Exception ignored) {

                                            }


                                            viewHolder.trendView.setItemOwlData(dataobect);
                                            viewHolder.klineView.setItemOwlData(dataobect);
                                        } else {
                                            viewHolder.trendView.clearItemData();
                                            viewHolder.klineView.clearDraw();
                                        }
                                        // Cached depth data fills both the depth view and the bar,
                                        // after the bar's range and the reference price are set;
                                        // without it both are cleared.
                                        ItemPriceDepth dataobect2 = socketSql.getPriceDepth(pool.stockNo);
                                        if (dataobect2 != null) {
                                            try {
                                                if (socket != null) {
                                                    viewHolder.percentView.setOpenPrice(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.minPrice), false);
                                                }
                                                if (socket != null) {
                                                    viewHolder.fifthOrderView.setPriceStock(Float.valueOf(socket.reference));
                                                }
                                            } catch (Exception ignored) {

                                            }


                                            viewHolder.fifthOrderView.setData(dataobect2.pricesBuy, dataobect2.amountsBuy, dataobect2.pricesSell, dataobect2.amountsSell);
                                            viewHolder.percentView.setDataLists(dataobect2.pricesBuy, dataobect2.amountsBuy, dataobect2.pricesSell, dataobect2.amountsSell);

                                            viewHolder.fifthOrderView.setVisibility(View.VISIBLE);
                                            viewHolder.percentView.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolder.fifthOrderView.clearDraw();
                                            viewHolder.percentView.clearDraw();
                                        }
                                        // Cached trade data gets the reference price before it is
                                        // set, and the trade view becomes visible. Without data
                                        // the view stays invisible.
                                        ItemPriceMatch dataobect3 = socketSql.getPriceMatch(pool.stockNo);
                                        if (dataobect3 != null) {
                                            if (socket != null) {
                                                viewHolder.transactionView.setReference(socket.reference);
                                            }
                                            viewHolder.transactionView.setItemData(dataobect3);
                                            viewHolder.transactionView.setVisibility(View.GONE);
                                            viewHolder.transactionView.setVisibility(View.VISIBLE);
                                        } else {
                                            viewHolder.transactionView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                        }
                    }
                    break;
                    case 2: {
                        // Mode 2 sets the name and number from the stored stock, then from the
                        // quote. resBG 1, 2 and others give red, green or white text, each paired
                        // with one of three face icons.
                        if (showRedpoint) {
                            this.updateColorFilter(viewHolder.pointView, pool.stockNo);
                        }
                        if (!AppUtil.isEmpty(pool.stockName)) {
                            viewHolder.stockNameView.setText(pool.stockName);
                        }
                        if (!AppUtil.isEmpty(pool.stockNo)) {
                            viewHolder.stockIdView.setText(pool.stockNo);
                        }
                        if (socketSql != null) {
                            socketSql.registerAdapter(FavoriteSocketSQL.Mode.Grid, pool.stockNo, adapter, position);
                            ItemSocket socket = socketSql.getSocket(pool.stockNo);
                            if (socket != null) {
                                if (!AppUtil.isEmpty(socket.stockName)) {
                                    viewHolder.stockNameView.setText(socket.stockName);
                                }
                                if (!AppUtil.isEmpty(socket.stockNum)) {
                                    viewHolder.stockIdView.setText(socket.stockNum);
                                }
                                viewHolder.kBarView.setItemStockData(socket);

                                if (viewHolder.priceView != null) {
                                    viewHolder.priceView.setText(socket.stockPrice);
                                }
                                if (viewHolder.diffPriceView != null) {
                                    viewHolder.diffPriceView.setText(socket.diffPrice);
                                }
                                if (socket.resBG == 1) {
                                    viewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.red));
                                    viewHolder.diffPriceView.setTextColor(ContextCompat.getColor(context, R.color.red));
                                    viewHolder.faceView.setBackgroundResource(R.mipmap.ico_emoji_mood5);
                                } else if (socket.resBG == 2) {
                                    viewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                    viewHolder.diffPriceView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                    viewHolder.faceView.setBackgroundResource(R.mipmap.ico_emoji_mood1);
                                } else {
                                    viewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    viewHolder.diffPriceView.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    viewHolder.faceView.setBackgroundResource(R.mipmap.ico_emoji_mood3);
                                }

                                // Here the bull/bear highlight goes on the price view's parent,
                                // starting from the black cell.
                                try {
                                    ((View) viewHolder.priceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_black);
                                    if (socket.bullBearBuy != 0f && socket.bullBearSell != 0f) {
                                        if (Float.valueOf(socket.price) == socket.bullBearSell) {
                                            ((View) viewHolder.priceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_red2);
                                            viewHolder.priceView.setTextColor(Color.WHITE);
                                            viewHolder.diffPriceView.setTextColor(Color.WHITE);
                                        } else if (Float.valueOf(socket.price) == socket.bullBearBuy) {
                                            ((View) viewHolder.priceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_green2);
                                            viewHolder.priceView.setTextColor(Color.WHITE);
                                            viewHolder.diffPriceView.setTextColor(Color.WHITE);
                                        }
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                        }
                    }
                    break;
                    case 3: {
                        // Mode 3 markers are image tags in the name HTML. A red tag marks
                        // merged-list stocks and is replaced by a green one for stocks in either
                        // short pool.
                        String IMG = "";
                        if (showRedpoint) {
                            IMG = H5.imageTag(R.mipmap.red_point);
                        }
                        if (shortPool1Stocks.contains(pool.stockNo) || shortPool2Stocks.contains(pool.stockNo)) {
                            IMG = H5.imageTag(R.mipmap.green_point);
                        }

                        if (!AppUtil.isEmpty(pool.stockName) && !AppUtil.isEmpty(pool.stockNo)) {
                            viewHolder.stockNameView2.setText(Html.fromHtml(pool.stockName + IMG + "<br>" + pool.stockNo, imageGetter, null));
                        }
                        if (socketSql != null) {
                            socketSql.registerAdapter(FavoriteSocketSQL.Mode.Img, pool.stockNo, adapter, position);
                            ItemSocket socket = socketSql.getSocket(pool.stockNo);
                            if (socket != null) {
                                try {
                                    if (!AppUtil.isEmpty(socket.stockName) && !AppUtil.isEmpty(socket.stockNum)) {
                                        viewHolder.stockNameView2.setText(Html.fromHtml(socket.stockName + IMG + "<br>" + socket.stockNum, imageGetter, null));
                                    }
                                    if (viewHolder.trendView != null) {
                                        // When the two limit fields hold exactly these values, the
                                        // range is made symmetric around the reference using the
                                        // larger distance to max or min. With reference 50, max 55
                                        // and min 48, the range becomes 45 to 55.
                                        if (socket.bullBearSell == 9995f && socket.bullBearBuy == 0.01f) {
                                            float maxVal = Math.abs(Float.valueOf(socket.maxPrice) - Float.valueOf(socket.reference));
                                            float minVal = Math.abs(Float.valueOf(socket.minPrice) - Float.valueOf(socket.reference));
                                            if (maxVal > minVal) {
                                                viewHolder.trendView.setPriceRange(Float.valueOf(socket.reference), Float.valueOf(socket.maxPrice), Float.valueOf(socket.reference) - maxVal, true);
                                            } else {
                                                viewHolder.trendView.setPriceRange(Float.valueOf(socket.reference), Float.valueOf(socket.reference) + minVal, Float.valueOf(socket.minPrice), true);
                                            }
                                        } else {
                                            // Otherwise each side is widened to a rounded whole
                                            // percentage, and the larger distance is used on both
                                            // sides. With reference 1000, max 1050 and min 970,
                                            // the distances are 50 and 30, so the range is 950 to
                                            // 1050.
                                            float setMax = computeUpperBound(Float.valueOf(socket.reference),Float.valueOf(socket.maxPrice));
                                            float setMin = computeLowerBound(Float.valueOf(socket.reference),Float.valueOf(socket.minPrice));
                                            float price = setMax >setMin ? setMax : setMin;
                                            viewHolder.trendView.setPriceRange(Float.valueOf(socket.reference), Float.valueOf(socket.reference) + price, Float.valueOf(socket.reference) - price, true);
                                        }
                                    }
                                } catch (Exception ignored) {

                                }
                                if (viewHolder.imgPriceView != null) {
                                    viewHolder.imgPriceView.setText(socket.stockPrice);
                                }
                                if (viewHolder.diffPriceView != null) {
                                    viewHolder.diffPriceView.setText(socket.diffPrice);
                                }
                                // resBG colours both price and change. A bull/bear match below can
                                // switch them to white on a coloured parent cell.
                                if (socket.resBG == 1) {
                                    viewHolder.imgPriceView.setTextColor(ContextCompat.getColor(context, R.color.red));
                                    viewHolder.diffPriceView.setTextColor(ContextCompat.getColor(context, R.color.red));
                                } else if (socket.resBG == 2) {
                                    viewHolder.imgPriceView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                    viewHolder.diffPriceView.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                } else {
                                    viewHolder.imgPriceView.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    viewHolder.diffPriceView.setTextColor(ContextCompat.getColor(context, R.color.white));
                                }

                                try {
                                    ((View) viewHolder.imgPriceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_black);
                                    if (socket.bullBearBuy != 0f && socket.bullBearSell != 0f) {
                                        if (Float.valueOf(socket.price) == socket.bullBearSell) {
                                            ((View) viewHolder.imgPriceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_red2);
                                            viewHolder.imgPriceView.setTextColor(Color.WHITE);
                                            viewHolder.diffPriceView.setTextColor(Color.WHITE);
                                        } else if (Float.valueOf(socket.price) == socket.bullBearBuy) {
                                            ((View) viewHolder.imgPriceView.getParent()).setBackgroundResource(R.drawable.bg_round_cell_green2);
                                            viewHolder.imgPriceView.setTextColor(Color.WHITE);
                                            viewHolder.diffPriceView.setTextColor(Color.WHITE);
                                        }
                                    }
                                } catch (Exception ignored) {

                                }
                            }
                            // The trend chart is cleared before new K-bar data is set, and it
                            // stays cleared when there is none.
                            ItemOwlData dataobect = socketSql.getKbar(pool.stockNo);
                            if (dataobect != null && dataobect.getCount() > 0) {
                                viewHolder.trendView.clearItemData();
                                viewHolder.trendView.setItemOwlData(dataobect);
                            } else {
                                viewHolder.trendView.clearItemData();
                            }
                        }
                    }
                    break;
                }
                if (hasData) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }

                // In edit mode, a tap asks to remove the stock at the bound position. Otherwise,
                // modes 1 to 3 log an event named for the mode and open ActivityStockInfo with
                // "name number" and the first group as JSON. In mode 4 this tap does nothing
                // outside edit mode.
                viewHolder.rootView.setOnClickListener(new DelayClickListener(500){
                    @Override
                    public void onDelayedClick(View v) {
                        if (hasData) {
                            new AlertDialog().showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok),
                                    dialog ->  {
                                        dialog.dismiss();
                                        removeStock(0, position);
                                    }, context.getString(R.string.alert_button_cancel)
                                    , null, "\u662f\u5426\u78ba\u5b9a\u522a\u9664\u6b64\u6a94\u80a1\u7968 ?");
                        } else if (columns != 4) {
                            switch (columns){
                                case 1:
                                    new FridgeUtil(context).sendEvent("click", "optionalFootballSearch", "\u6a44\u6b16\u7403\u81ea\u9078\u9801\u500b\u80a1\u67e5\u8a62", pool.stockName+" "+pool.stockNo);
                                    break;
                                case 2:
                                    new FridgeUtil(context).sendEvent("click", "optionalBlockStock", "\u65b9\u584a\u81ea\u9078\u9801(2*N)\u500b\u80a1\u67e5\u8a62", pool.stockName+" "+pool.stockNo);
                                    break;
                                case 3:
                                    new FridgeUtil(context).sendEvent("click", "optionalExtentStock", "\u5217\u8868\u81ea\u9078\u9801(\u6f32\u8dcc\u5e45)\u500b\u80a1\u67e5\u8a62", pool.stockName+" "+pool.stockNo);
                                    break;
                            }

                            Intent intent = new Intent(context, ActivityStockInfo.class);
                            intent.putExtra("page_data", pool.stockName + " " + pool.stockNo);
                            intent.putExtra("page_category", new Gson().toJson(groupPools.get(0)));
                            context.startActivity(intent);
                        }
                    }
                });
                // Dragging starts only from a long press in edit mode, because the helper's own
                // long-press drag is off. Returning true consumes the press in both modes.
                viewHolder.rootView.setOnLongClickListener(v -> {
                    if (hasData) {
                        touchHelper.startDrag(viewHolder);
                    }
                    return true;
                });
                // In mode 4, the container two levels above the name opens the stock page outside
                // edit mode, using the same extras as the row tap.
                if (columns == 4) {
                    ((View) viewHolder.stockNameView2.getParent().getParent()).setOnClickListener(new DelayClickListener(1500){
                        @Override
                        public void onDelayedClick(View v) {
                            if (hasData) {

                            } else {
                                Intent intent = new Intent(context, ActivityStockInfo.class);
                                intent.putExtra("page_data", pool.stockName + " " + pool.stockNo);
                                intent.putExtra("page_category", new Gson().toJson(groupPools.get(0)));
                                context.startActivity(intent);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Shows the marker and tints it green for short-pool stocks. Otherwise it clears the tint
         * so a recycled marker loses an earlier one.
         */
        private void updateColorFilter(ImageView viewHolder, String stockNo){
            if (viewHolder != null) {
                viewHolder.setVisibility(View.VISIBLE);
                if (shortPool1Stocks.contains(stockNo) || shortPool2Stocks.contains(stockNo)) {
                    viewHolder.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
                } else {
                    viewHolder.clearColorFilter();
                }
            }
        }

        /**
         * Gives the click handlers inside the adapter access to the enclosing view.
         */
        final MultiRecyclerView getOuter() {
            return (MultiRecyclerView.this);
        }
    }

    /*
     * 跟著服務器動態更新資料
     */
    private void onTopicMessage(String topic, String message) {
        // Collects the stockNo of each entry in the message's "stocks" array. A parse error is
        // printed, and whatever was gathered before it still replaces the pool, so a bad message
        // can empty it.
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<>();
        try {
            JsonUtil util = new JsonUtil();
            JSONObject json = new JSONObject(message);
            JSONArray array = util.getArray(json, "stocks");

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    ItemStockPool pool = JSON.parseObject(object.toString(), ItemStockPool.class);
                    list.add(pool.stockNo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only these four topics replace a pool list. Any other topic leaves the lists unchanged
        // but still triggers a merge and a redraw.
        switch (topic) {
            case "/topic/pool.1":
                pool1Stocks = list;
                break;
            case "/topic/pool.2":
                pool2Stocks = list;
                break;
            case "/topic/shortPool.1":
                shortPool1Stocks = list;
                break;
            case "/topic/shortPool.2":
                shortPool2Stocks = list;
                break;
        }
        mergeStockLists();
    }

    /**
     * Merges pool 1, pool 2, short pool 1 and short pool 2 in that order, keeping the first
     * occurrence of each number. For example, [A, B], [B, C], [] and [A, D] give [A, B, C, D]. The
     * new list replaces the old one as a whole.
     */
    private void mergeStockLists() {
        CopyOnWriteArrayList<String> newList = new CopyOnWriteArrayList<>();
        for (String stockNo : pool1Stocks) {
            if (!newList.contains(stockNo)) {
                newList.add(stockNo);
            }
        }
        for (String stockNo : pool2Stocks) {
            if (!newList.contains(stockNo)) {
                newList.add(stockNo);
            }
        }
        for (String stockNo : shortPool1Stocks) {
            if (!newList.contains(stockNo)) {
                newList.add(stockNo);
            }
        }
        for (String stockNo : shortPool2Stocks) {
            if (!newList.contains(stockNo)) {
                newList.add(stockNo);
            }
        }
        this.mergedStockNos = newList;

        ((Activity) context).runOnUiThread(() -> {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * View-type ids for group and stock rows; any two distinct values work.
     */
    private int groupViewType = 123456789;

    private int childViewType = 987654321;


    private List<String> poolIds = new ArrayList<>();
    private List<ItemGroupPool> groupPools = new ArrayList<>();

    /**
     * These lists are set from topic callbacks and read during binds. Each is replaced as a whole
     * rather than edited, and copy-on-write iteration lets a bind read one while another is built.
     */
    private CopyOnWriteArrayList<String> mergedStockNos = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> pool1Stocks = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> pool2Stocks = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> shortPool1Stocks = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> shortPool2Stocks = new CopyOnWriteArrayList<>();

    /*
     * 拖动相关
     */
    private void initDragHelper() {
        // Drag-to-reorder. Movement is allowed in all four directions, and swiping does nothing.
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // When a drag ends, the reordered first group replaces the
                // AppApplication.itemGroupPools entry with the same groupId. Then the rows are
                // rebuilt from it.
                super.clearView(recyclerView, viewHolder);
                for(int i=0; i<AppApplication.itemGroupPools.size(); i++){
                    if (AppApplication.itemGroupPools.get(i).groupId.equals(MultiRecyclerView.this.groupPools.get(0).groupId)) {
                        AppApplication.itemGroupPools.set(i, MultiRecyclerView.this.groupPools.get(0));
                    }
                }
                if (adapter != null) {
                    adapter.refresh();
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Returning false leaves drag starts to the long-press listener in the stock bind,
                // which checks edit mode.
                return (false);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return (makeMovementFlags(
                        ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0));
            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // In a grid, the dragged item moves by adjacent swaps so the items in between
                // shift by one. A drag from 1 to 4 swaps (1,2), (2,3) and (3,4). For a
                // LinearLayoutManager the two positions are swapped directly.
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    int dragFrom = viewHolder.getAdapterPosition();
                    int dragTo = target.getAdapterPosition();
                    if (dragFrom < dragTo) {
                        for (int i = dragFrom; i < dragTo; ++i) {
                            Collections.swap(adapter.items, i, i + 1);
                        }
                    } else if (dragFrom > dragTo) {
                        for (int i = dragFrom; i > dragTo; --i) {
                            Collections.swap(adapter.items, i, i - 1);
                        }
                    }
                } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    Collections.swap(adapter.items,
                            viewHolder.getAdapterPosition(),
                            target.getAdapterPosition());
                }
                // After the move is announced, groupPools is rebuilt from the new items order so
                // clearView can save it.
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                groupPools = adapter.collectGroups();
                return (true);
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /*
     * 初始化
     */
    public void init() {
        this.poolIds.add("100");
        // The display mode defaults to 1 when the pool_type preference is absent, and must be set
        // before the layout is built.
        this.columns = preferences.getInt("pool_type", 1);
        initLayout();
        // The drag helper attaches to recyclerView as it stands at this point, so the layout has
        // to be initialised first.
        initDragHelper();
        onSetup();
    }

    /*
     * 刪除清單
     */
    public void onItemRemoved(int pos) {

    }

    /*
     * 刪除個股
     */
    public void removeStock(int groupPos, int stockPos) {
        // Removes index stockPos from every global group whose groupId matches the first shown
        // group. When groupPools holds one group, as setGroupItem arranges, a row position equals
        // the stock index, because items holds that group's stocks in order. The rows are then
        // rebuilt from groupPools.
        for (ItemGroupPool pool : AppApplication.itemGroupPools) {
            if (pool.groupId.equals(groupPools.get(0).groupId)) {
                List<ItemStockData> stocks = pool.stocks;
                stocks.remove(stockPos);
            }
        }
        adapter.refresh();
    }

    public boolean toggleEditMode() {
        // Flips edit mode, rebinds every row, and returns the new state.
        this.hasData = !this.hasData;
        if(adapter != null)
            adapter.refresh();
        return (this.hasData);
    }

    public void setMode(int mode) {
        // Holders already built belong to the old mode, so the adapter is detached, its items
        // rebuilt, and reattached before the layout manager is swapped.
        columns = mode;
        if (adapter == null) {
            adapter = new AdapterMulti();
        }
        recyclerView.setAdapter(null);
        adapter.refresh();
        recyclerView.setAdapter(adapter);
        // Mode 2 uses the grid manager, whose span lookup rebuildItems installs. Every other mode
        // uses crossLayoutManager.
        if (columns == 2) {
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            recyclerView.setLayoutManager(crossLayoutManager);
        }
    }

    OnTouchEventListener touchListener = new OnTouchEventListener() {
        @Override
        public void onEvent(boolean MOVE, int viewIndex, MotionEvent event) {
            if (MOVE) {
                // The cast assumes crossLayoutManager is installed, which setMode does for every
                // mode but 2. The chart listeners exist only in mode 4.
                CrossLayoutManager layoutManager = ((CrossLayoutManager) recyclerView.getLayoutManager());
                if (null != layoutManager) {
                    layoutManager.setScrollEnabled(true);
                }
            }

            // MOVE 為 true 時對已記錄的位置送出「clear」，否則記錄觸發的位置
            if (MultiRecyclerView.this.adapter != null) {
                // A moving touch sends one "clear" payload to each recorded position, in the order
                // recorded, and then empties the record.
                if (MOVE) {
                    if (pendingClearPositions.size() == 0) { // 没有需要刷新的,不需要操作“clear”
                        return;
                    }

                    for (int i = 0; i < pendingClearPositions.size(); ++i) {
                        MultiRecyclerView.this.adapter.notifyItemChanged(pendingClearPositions.get(i), "clear");
                    }

                    pendingClearPositions.clear();
                } else {
                    // Touches that are not moves record their position. Repeats are kept, and each
                    // repeat gets its own "clear" on the next move.
                    if (viewIndex != RecyclerView.NO_POSITION) {
                        pendingClearPositions.add(viewIndex);
                    }
                }
            }
        }
    };

    /**
     * Row positions waiting for a "clear" payload. Filled and drained only by touchListener.
     */
    private List<Integer> pendingClearPositions = new ArrayList<>();
}
