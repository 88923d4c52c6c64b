/*
 * Edits the stocks held in each ItemGroupPool. A horizontal tab strip lists the groups, and a
 * vertical list below shows the selected group's stocks, each with a delete icon and a drag
 * handle. Tapping a tab highlights it and, through tabClickListener, copies that group's stocks
 * into the stock adapter. The stock adapter works on its own copy, so deleting a stock or
 * finishing a drag writes the list back into the group at selectedIndex. getList returns the
 * groups with those updated lists. setGroupList needs a non-empty list and shows the first group.
 */
package com.talrevex.chipquarterback.object.edit;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayout;
import com.talrevex.chipquarterback.utils.kf.ResizeUtil;
import com.project.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StockEditView extends BaseLinearLayout {
    private RecyclerView stockRecycler;
    private GroupTabAdapter groupTabAdapter = new GroupTabAdapter();
    private StockAdapter stockAdapter = new StockAdapter();

    /**
     * The tab click handler sets the tag to its group just before calling this. setStocks copies
     * the group's list, so later edits change the group only when written back.
     */
    private View.OnClickListener tabClickListener = (view) -> {
        ItemGroupPool group = (ItemGroupPool)view.getTag();
        List<ItemStockData> stocks = group.stocks;
        stockAdapter.setStocks(stocks);
    };

    public StockEditView(Context context) {
        super(context);
        // setupViews creates stockRecycler, which setupItemTouch then attaches its ItemTouchHelper
        // to.
        setupViews();
        setupItemTouch();
    }

    /**
     * Returns the tab adapter's internal list, whose groups carry any stock edits written back so
     * far.
     */
    public List<ItemGroupPool> getList(){
        return groupTabAdapter.groups;
    }

    /**
     * groups.get(0) throws on an empty list. Showing the first group matches the tab that
     * onBindViewHolder highlights at position 0 when no tab was chosen.
     */
    public void setGroupList(final List<ItemGroupPool> groups){
        groupTabAdapter.setGroups(groups);
        stockAdapter.setStocks(groups.get(0).stocks);
    }

    private void setupItemTouch(){
        stockAdapter.itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                // Drags start only from a row's move handle via startDrag, not from a long press
                // on the whole row.
                return false;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder){
                super.clearView(recyclerView,viewHolder);
                // When a drag ends, the reordered stocks are copied into the selected group.
                // selectedIndex must already be set, which happens when the first tab is bound or
                // any tab is tapped; at -1 the lookup would throw.
                groupTabAdapter.groups.get(groupTabAdapter.selectedIndex).stocks = new ArrayList<>(stockAdapter.stocks);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Flags are 15 for dragging and 0 for swiping, so rows can be reordered but never
                // swiped, and onSwiped stays empty.
                return ItemTouchHelper.Callback.makeMovementFlags(15,0);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) { }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Only the adapter's copy is swapped here; the group receives the new order in
                // clearView once the drag ends.
                Collections.swap(stockAdapter.stocks,viewHolder.getAdapterPosition(), target.getAdapterPosition());
                stockAdapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }
        });
        stockAdapter.itemTouchHelper.attachToRecyclerView(stockRecycler);
    }

    private void setupViews(){
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The tab strip is a fixed 38 dp high with a 15 dp gap above the stock list.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,Utils.dpToPx(38,context));
        params.setMargins(0,0,0,Utils.dpToPx(15,context));
        params.gravity = Gravity.CENTER;
        RecyclerView tabRecycler = new RecyclerView(context);
        tabRecycler.setBackgroundColor(Color.parseColor("#272727"));
        tabRecycler.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false));
        tabRecycler.setAdapter(groupTabAdapter);
        addView(tabRecycler,params);

        stockRecycler = new RecyclerView(context);
        stockRecycler.setAdapter(stockAdapter);
        stockRecycler.setLayoutManager(new LinearLayoutManager(context));
        DividerItemDecoration itemDecor = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecor.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        stockRecycler.addItemDecoration(itemDecor);
        addView(stockRecycler);
    }

    /**
     * Empties only the displayed copy. Each group's own stocks list is a different object, so
     * getList still returns the old entries.
     */
    public void clearStocks(){
        stockAdapter.stocks.clear();
        stockAdapter.notifyDataSetChanged();
    }

    private class StockAdapter extends RecyclerView.Adapter<StockAdapter.StockViewHolder> {
        public ItemTouchHelper itemTouchHelper;
        /**
         * The stock adapter's own working list. Its contents are replaced but the reference never
         * is, so it is never shared with a group.
         */
        private List<ItemStockData> stocks = new ArrayList<>();

        @Override
        public int getItemCount() {
            return stocks.size();
        }

        /**
         * data must not be this adapter's own list, or clear() would empty it first. Callers pass
         * a group's list or a fresh copy.
         */
        public void setStocks(final List<ItemStockData> data){
            stocks.clear();
            stocks.addAll(data);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public StockViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new StockViewHolder(new LinearLayout(context));
        }

        @Override
        public void onBindViewHolder(@NonNull StockViewHolder stockViewHolder, int i) {
            final ItemStockData data = stocks.get(i);

            // A null entry binds nothing, so a recycled holder keeps its previous text and
            // listeners.
            if(data == null){
                return;
            }

            stockViewHolder.nameText.setText(data.stockName);
            stockViewHolder.moveHandle.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    itemTouchHelper.startDrag(stockViewHolder);
                    return true;
                }
            });

            stockViewHolder.deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shortened copy becomes the selected group's list first, and then a copy
                    // of it is shown. The displayed list and the group's list stay separate
                    // objects.
                    List<ItemStockData> newList = new ArrayList<>(stocks);
                    newList.remove(data);
                    groupTabAdapter.updateSelectedStocks(newList);
                    stockAdapter.setStocks(newList);
                }
            });
        }

        public class StockViewHolder extends RecyclerView.ViewHolder {
            public ImageView deleteButton;
            public TextView nameText;
            public ImageView moveHandle;

            public StockViewHolder(@NonNull View itemView) {
                super(itemView);

                ResizeUtil resizeUtil = new ResizeUtil(context);

                LinearLayout view = (LinearLayout)itemView;
                view.setOrientation(LinearLayout.HORIZONTAL);
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                params.setMargins(Utils.dpToPx(10,context),
                        Utils.dpToPx(10,context), 0, Utils.dpToPx(10,context));
                params.weight = 1.0f;

                LinearLayout nameLayout = new LinearLayout(context);
                nameLayout.setOrientation(LinearLayout.HORIZONTAL);
                nameLayout.setBackgroundResource(R.drawable.bg_button_white1);
                view.addView(nameLayout, params);

                params = new LayoutParams(resizeUtil.scaleWidth(17),resizeUtil.scaleWidth(17));
                params.setMargins(Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context));
                params.gravity = Gravity.CENTER;
                deleteButton = new ImageView(context);
                deleteButton.setImageResource(R.mipmap.btn_del);
                nameLayout.addView(deleteButton,params);

                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                params.gravity = Gravity.CENTER;
                nameText = new TextView(context);
                nameText.setTextColor(Color.parseColor("#6A6A6A"));
                nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                nameText.setBackgroundColor(Color.TRANSPARENT);
                nameLayout.addView(nameText, params);

                params = new LayoutParams(resizeUtil.scaleWidth(24),resizeUtil.scaleWidth(24));
                params.setMargins(Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context),Utils.dpToPx(10,context));
                params.gravity = Gravity.CENTER;
                moveHandle = new ImageView(context);
                moveHandle.setImageResource(R.mipmap.ico_page_move);
                view.addView(moveHandle,params);
            }
        }
    }

    /**
     * Tracks which group tab is highlighted. selectedIndex is the position of the selected group
     * and selectedTab is the row view currently drawn as selected.
     */
    private class GroupTabAdapter extends RecyclerView.Adapter<GroupTabAdapter.GroupItemViewHolder> {
        private List<ItemGroupPool> groups = new ArrayList<>();
        private LinearLayout selectedTab;
        /**
         * -1 means no tab has been chosen yet; binding position 0 replaces it with 0.
         */
        private int selectedIndex = -1;

        @Override
        public int getItemCount() {
            return groups.size();
        }

        public void setGroups(final List<ItemGroupPool> data){
            // The old highlighted view is dimmed because after the refresh it may show a different
            // group. Child 0 is the title and child 1 the indicator, as built in buildLayout.
            selectedIndex = -1;

            if(selectedTab != null){
                TextView t = (TextView)selectedTab.getChildAt(0);
                t.setTextColor(Color.parseColor("#6A6A6A"));
                selectedTab.getChildAt(1).setVisibility(View.INVISIBLE);
            }

            groups.clear();
            groups.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Replaces the selected group's list reference with data, so the group keeps using that
         * exact list.
         */
        public void updateSelectedStocks(final List<ItemStockData> data){
            groups.get(selectedIndex).stocks = data;
        }

        @NonNull
        @Override
        public GroupItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new GroupItemViewHolder(new LinearLayout(context));
        }

        @Override
        public void onBindViewHolder(@NonNull GroupItemViewHolder groupItemViewHolder, final int position) {
            final ItemGroupPool data = groups.get(position);

            groupItemViewHolder.titleText.setText(data.groupName);

            // Dims the previous tab, highlights this one, then passes the group through the view's
            // tag to tabClickListener, and last records the new selection.
            groupItemViewHolder.itemView.setOnClickListener((view)->{
                if(selectedTab != null){
                    TextView t = (TextView)selectedTab.getChildAt(0);
                    t.setTextColor(Color.parseColor("#6A6A6A"));
                    selectedTab.getChildAt(1).setVisibility(View.INVISIBLE);
                }

                LinearLayout tab = (LinearLayout)view;
                TextView textView = (TextView)tab.getChildAt(0);
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                tab.getChildAt(1).setVisibility(View.VISIBLE);

                view.setTag(data);
                tabClickListener.onClick(view);

                selectedTab = tab;
                selectedIndex = position;
            });

            // Example: after setGroups, selectedIndex is -1, so binding position 0 sets it to 0
            // and the first tab is drawn selected, matching the stocks that setGroupList showed.
            if(selectedIndex == -1 && position == 0){
                selectedIndex = position;
            }

            // Recycled views get their highlight from selectedIndex, and the selected tab's
            // current view is remembered.
            boolean selected = position == selectedIndex;
            groupItemViewHolder.titleText.setTextColor(Color.parseColor(selected ? "#FFFFFF" : "#6A6A6A"));
            groupItemViewHolder.indicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            if(selected){
                selectedTab = (LinearLayout)groupItemViewHolder.itemView;
            }
        }

        public class GroupItemViewHolder extends RecyclerView.ViewHolder {
            protected TextView titleText;
            protected View indicator;

            public GroupItemViewHolder(@NonNull View itemView) {
                super(itemView);
                buildLayout((LinearLayout)itemView);
            }

            /**
             * The title must be added first and the indicator second, because the highlight code
             * reaches them by getChildAt(0) and getChildAt(1).
             */
            private void  buildLayout(LinearLayout viewLayout ){

                viewLayout.setOrientation(LinearLayout.VERTICAL);
                viewLayout.setBackgroundColor(Color.TRANSPARENT);

                titleText = new TextView(context);
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(Utils.dpToPx(15, context),Utils.dpToPx(5, context),Utils.dpToPx(15, context),Utils.dpToPx(5, context));
                params.gravity = Gravity.CENTER;
                titleText.setTextColor(Color.parseColor("#6A6A6A"));
                titleText.setPadding(Utils.dpToPx(5, context),0,Utils.dpToPx(5, context),0);
                titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                titleText.setGravity(Gravity.CENTER);
                viewLayout.addView(titleText, params);

                //indicator
                params = new LayoutParams(LayoutParams.MATCH_PARENT,Utils.dpToPx(2, context));
                params.setMargins(Utils.dpToPx(15, context), 0, Utils.dpToPx(15, context), 0);
                params.gravity = Gravity.BOTTOM;
                indicator = new View(context);
                indicator.setBackgroundColor(Color.WHITE);
                // The indicator starts hidden and is shown only for the selected tab.
                indicator.setVisibility(View.INVISIBLE);
                viewLayout.addView(indicator, params);
            }
        }
    }
}
