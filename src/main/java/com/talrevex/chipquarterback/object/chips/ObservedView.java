/*
 * Shows a list of ItemStockPool entries, or an empty-state view when there are none, inside one
 * RelativeLayout. setPoolList stores the caller's list and switches which child is visible.
 * Through updateAdapter it then builds a new AdapterPool on the recycler view's message queue.
 * AdapterPool groups entries by the date part of their time, numbers the entries within each date,
 * and marks the first entry of each date as a header row. refreshTask, whenever it runs, re-sorts
 * the same list in place with sortPools, redraws, and reschedules itself with a delay taken from
 * getDelayTime.
 */
package com.talrevex.chipquarterback.object.chips;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.Favourite.MultiRecyclerView;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.nullview.LayoutNullView;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.project.util.resolution.SetResolution;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObservedView extends RelativeLayout {
    private NestedScrollView scrollView;
    private SharedPreferences prefs;
    private BaseRecyclerView recyclerView;
    private Context context;
    private RecyclerView.Adapter adapter;
    private BaseLinearLayoutManager layoutManager;
    private DelayClickListener clickListener;

    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    /**
     * The list reference held here is the caller's own list, so sortPools reorders it in place.
     * setPoolList may set it to null, and refreshTask and updateAdapter both check for that.
     */
    private List<ItemStockPool> stockPools = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * The first maxFastRefreshes reschedules use initialDelay and every later one uses slowDelay.
     * refreshCount is only ever incremented, so the slow rate persists once reached.
     */
    private int initialDelay = 2000;
    private int maxFastRefreshes = 3;
    private int slowDelay = 10000;
    private int refreshCount = 0;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            Log.d("KF", "sort......" + refreshCount);
            if (stockPools == null) {
                return;
            }
            // Sorting happens on the handler's thread. The redraw is posted to the recycler view
            // so that notifyDataSetChanged runs with that view's queue.
            sortPools(stockPools);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            // Rescheduling at the end of each run makes the task repeat until it is removed from
            // the handler.
            handler.postDelayed(refreshTask, getDelayTime());
        }
    };

    /**
     * The counter is incremented before the comparison, so calls 1 to 3 see counts 1 to 3 and
     * return 2000. Call 4 sees 4, which is above 3, and returns 10000.
     */
    private int getDelayTime() {
        refreshCount++;
        return refreshCount > maxFastRefreshes ? slowDelay : initialDelay;
    }

    public ObservedView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The visibility switch happens at once, but the adapter rebuild is deferred by updateAdapter.
     */
    public void setPoolList(List<ItemStockPool> poolList) {
        this.stockPools = poolList;
        if (stockPools == null || stockPools.size() == 0) {
            // show the empty view in place of the list
            scrollView.setVisibility(View.VISIBLE);
            // Child 0 of the scroll view is the null view added in initViews. It stays hidden
            // until the first empty or null list arrives.
            scrollView.getChildAt(0).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(GONE);
        } else {
            scrollView.setVisibility(GONE);
            recyclerView.setVisibility(View.VISIBLE);
            updateAdapter();
        }
    }

    private void updateAdapter() {
        // Posting defers the rebuild. The null and size checks are repeated inside because
        // setPoolList may replace the list before this runs.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (stockPools == null) {
                    return;
                }
                // A new adapter is built for each list, so groups and tags are recomputed from the
                // current order of the list.
                adapter = new AdapterPool(stockPools);
                recyclerView.swapAdapter(adapter, true, false);
                recyclerView.setLayoutManager(layoutManager);
                if (stockPools.size() == 0) {
                    scrollView.setVisibility(VISIBLE);
                    scrollView.getChildAt(0).setVisibility(VISIBLE);
                    recyclerView.setVisibility(GONE);
                } else {
                    scrollView.setVisibility(GONE);
                    recyclerView.setVisibility(VISIBLE);
                }

            }
        });
    }

    private void initViews() {
        // The null view uses prefs, so init must assign prefs before calling this method.
        layoutManager = new BaseLinearLayoutManager(this.context);
        recyclerView = new BaseRecyclerView(this.context);
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        recyclerView.showEmpty = true;
        recyclerView.setVisibility(GONE);
        recyclerView.setNestedScrollingEnabled(true);

        // The recycler view is added first and the scroll view second, so RelativeLayout draws the
        // empty-state scroll view above it.
        addView(recyclerView, p);


        scrollView = new NestedScrollView(this.context);
        LayoutParams p2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setFillViewport(true);
        scrollView.setVisibility(VISIBLE);
        addView(scrollView, p2);
        RelativeLayout mask_ll = new LayoutNullView().createNullView(this.context, prefs);
        mask_ll.setVisibility(GONE);
        scrollView.addView(mask_ll);
    }

    private void init(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        initViews();
        onInit();
    }

    /**
     * Sorts the given list in place. When both times are present and differ, it orders by
     * descending string comparison of time. A pool without a time sorts after pools with one.
     * When both times are missing or equal, it orders by ascending numeric stockNo: "12"
     * comes before "105", and a non-numeric number counts as Integer.MAX_VALUE and sorts last. If
     * parsing throws, the time comparison is used.
     */
    private synchronized void sortPools(List<ItemStockPool> pools) {
        Collections.sort(pools, new Comparator<ItemStockPool>() {
            @Override
            public int compare(ItemStockPool o1, ItemStockPool o2) {
                try {
                    // An empty string counts the same as a null time.
                    boolean noTime1 = o1.time == null || o1.time.equals("");
                    boolean noTime2 = o2.time == null || o2.time.equals("");
                    if (noTime1 != noTime2) {
                        return noTime1 ? 1 : -1;
                    }
                    // missing or equal times: order by stock number
                    if (noTime1 || o1.time.equals(o2.time)) {
                        Integer dateOne = Integer.MAX_VALUE;
                        Integer dateTwo = Integer.MAX_VALUE;
                        if (AppUtil.isInteger(o1.stockNo))
                            dateOne = Integer.valueOf(o1.stockNo);
                        if (AppUtil.isInteger(o2.stockNo))
                            dateTwo = Integer.valueOf(o2.stockNo);
                        return (dateOne.compareTo(dateTwo));
                    }
                } catch (Exception ignored) {
                }
                // Reached when both times are present and differ, or when the code above throws.
                // Times compare as plain strings in reverse, so in a fixed-width format the later
                // time comes first.
                return o2.time.compareTo(o1.time);
            }
        });
    }

    private void onInit() {
    }

    public void setScrollView(NestedScrollView view) {

    }

    private class AdapterPool extends RecyclerView.Adapter {
        public AdapterPool(List<ItemStockPool> pools) {
            this.pools = pools;
            for (ItemStockPool pool : this.pools) {
                // The group key is the text before the first space in time, and a null time uses
                // the key "". For a time "A B" the key is "A".
                String dataStr = pool.time == null ? "" : pool.time.split(" ")[0];
                if (dateGroups.containsKey(dataStr)) {
                    if (dataStr != null && dateGroups.get(dataStr) != null)
                        dateGroups.get(dataStr).add(pool);
                } else {
                    List<ItemStockPool> temp = new ArrayList<>();
                    temp.add(pool);
                    dateGroups.put(dataStr, temp);
                }
            }
            for (String key : dateGroups.keySet()) {
                List<ItemStockPool> temp = dateGroups.get(key);
                if(null==temp)continue;
                // Within a group, the entry at index i gets the tag size minus i. A group of 3
                // entries gets the tags 3, 2 and 1, so the last entry in list order is numbered 1.
                for(int i = temp.size()-1;i >= 0 ; i--){
                    temp.get(i).tag = temp.size() - i;
                }
            }
            MultiRecyclerView multiRecyclerView = new MultiRecyclerView(context);
            MultiRecyclerView.AdapterMulti adapterMulti =multiRecyclerView. new AdapterMulti();
        }

        private List<ItemStockPool> pools;
        private Map<String, List<ItemStockPool>> dateGroups = new HashMap<>();

        @Override
        public int getItemCount() {
            return this.pools.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null time is always a plain row. Otherwise the row is a header (type 0) when its
            // time equals the time of the first entry in its date group.
            if (null == pools.get(position).time) return 1;
            String dataStr = pools.get(position).time.split(" ")[0];
            List<ItemStockPool> temp = dateGroups.get(dataStr);
            if (null != temp) {
                if (pools.get(position).time.equals(temp.get(0).time)) {
                    return 0;
                } else {
                    return 1;
                }
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // This guard returns without binding when the position is outside the current list.
            if (null == pools || pools.size() == 0 || pools.size() <= i) return;

            ViewHolderHistory holder = (ViewHolderHistory) viewHolder;

            ItemStockPool pool = pools.get(i);
            holder.rootView.setTag(pool.stockName + " " + pool.stockNo);

            // A null time, or a time with no space, makes the split or the index throw. The whole
            // time string is then shown instead.
            try {
                holder.dateText.setText(pool.time.split(" ")[0]);
            } catch (Exception e) {
                holder.dateText.setText(pool.time);
            }

            try {
                holder.timeText.setText(pool.time.split(" ")[1]);
            } catch (Exception e) {
                holder.timeText.setText(pool.time);
            }
            if (getItemViewType(i) == 0)
                holder.headerLayout.setVisibility(VISIBLE);
            else
                holder.headerLayout.setVisibility(GONE);
            // The count label is built from the tag assigned in the constructor.
            holder.countText.setText("觸及第" + pool.tag + "次");

            String rate = "";
            String diffStr = pool.spreadType;
            if (null != diffStr && !"".equals(diffStr)) {
                // A spreadType of "1" gives an up arrow in red and "0" a down arrow in green. Any
                // other non-empty value gives white text and a fixed zero rate. An empty or null
                // spreadType clears the price text.
                if ("1".equals(pool.spreadType)) {
                    rate = pool.pxSpreadRate + "▲";
                    holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                } else if ("0".equals(pool.spreadType)) {
                    rate = pool.pxSpreadRate + "▼";
                    holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                } else {
                    holder.priceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                    rate = " 0.00 % - ";
                }
                if (null != holder.priceText)
                    holder.priceText.setText(Html.fromHtml(String.format("%.2f", Float.valueOf(pool.price)) +H5. getSpaces(2) +H5. wrapSmall(rate, 2)));
            } else {
                holder.priceText.setText("");
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The row layout is inflated with no parent, so the recycler view supplies the layout
            // params for each row.
            return new ViewHolderHistory(LayoutInflater.from(context).inflate(R.layout.adapter_industry_view_item, null));
        }

        private class ViewHolderHistory extends RecyclerView.ViewHolder {
            TextView dateText;
            TextView timeText;
            TextView countText;
            TextView priceText;
            LinearLayout headerLayout;

            public ViewHolderHistory(View rootView) {
                super(rootView);
                this.rootView = rootView;
                this.dateText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_date);
                this.timeText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_time);
                this.countText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_count);

                this.priceText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_price);
                this.headerLayout = (LinearLayout) this.rootView.findViewById(R.id.header_ll);
                // Every row shares the one clickListener. The row's tag, set in onBindViewHolder,
                // holds the stock name and number.
                this.rootView.setOnClickListener(clickListener);
            }

            View rootView;
        }
    }
}
