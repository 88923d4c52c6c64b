/*
 * Shows a trade list as a header row, a white divider and a vertical RecyclerView, with a hidden
 * yellow-framed overlay stacked above them. setItemData filters the records on a background
 * AsyncTask, then hands the result to the adapter on the main thread. The adapter parses each
 * comma-separated record into time, price, amount and bid/ask columns, coloured against the
 * reference price from setReference. Touches on the list drive a tap state machine: two downs
 * within 250 ms fire the double-click listener, while a single tap toggles the overlay and locks
 * or unlocks scrolling of an outer RecyclerView given through setRecyclerView. setListMode and the
 * view holders size rows from a stored scale preference, so the mode should be set before rows are
 * created.
 */
package com.talrevex.graphview.transaction;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talrevex.graphview.BaseLinearLayoutManager;
import com.talrevex.graphview.CrossLayoutManager;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.capitalorder.object.fifth.tools.OnDoubleClickListener;
import com.talrevex.graphview.OnTouchEventListener;
import com.talrevex.graphview.R;
import com.project.object.textview.AutoResizeTextView;
import com.project.util.Utils;
import com.project.util.resolution.SetResolution;

import java.text.DecimalFormat;

/**
 *  成交價/量
 */

public class TransactionView extends RelativeLayout implements View.OnTouchListener {

    /**
     * Counts ACTION_DOWN events within the current 250 ms window; it is reset by resetTapRunnable
     * or by a completed double tap.
     */
    private int tapCount;
    /**
     * Once set, the next ACTION_UP leaves the overlay visible instead of hiding it; it is cleared
     * on every ACTION_DOWN.
     */
    private boolean moved; //外框顯示時是否有拖動
    /**
     * Holds one of MODE_NARROW, MODE_MEDIUM or MODE_WIDE; each ViewHolder reads it when it is
     * constructed.
     */
    private int listMode = MODE_NARROW;
    /**
     * Reference price that row colours are compared against; 0 turns colouring off in
     * onBindViewHolder.
     */
    private float reference;
    /**
     * Header row inflated from the same layout as the list rows, so its columns line up with
     * theirs.
     */
    private View listItemView;
    /**
     * listView is this view's own list; recyclerView is an outer list from the caller whose
     * CrossLayoutManager scrolling is toggled along with the overlay.
     */
    private RecyclerView listView, recyclerView;
    private AdapterListView adapter;
    /**
     * Its visibility is the selected state that single taps toggle.
     */
    private View overlayView;
    /**
     * Holds the resolution scale read under SetResolution.KEY_SCALE; a missing value reads as 0
     * and collapses the sized rows and columns to 0 px.
     */
    private SharedPreferences preferences;
    private Context context;
    /**
     * Bound to the constructing thread; runs resetTapRunnable when the double-tap window ends.
     */
    private Handler handler = new Handler();
    private ScrollView scrollView;
    private OnDoubleClickListener doubleClickListener;
    private OnTouchEventListener touchEventListener;
    /**
     * Passed unchanged to touchEventListener on each overlay toggle.
     */
    private int position;
    /**
     * When false, the adapter shows at most the first 30 records.
     */
    private boolean showAll = false;

    public static int MODE_NARROW = 0;
    public static int MODE_MEDIUM = 1;
    public static int MODE_WIDE = 2;

    public TransactionView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Always returns false so the list still receives every event and keeps scrolling; the tap
     * handling runs alongside it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                // Tap counting only runs when a double-click listener is set; without one,
                // tapCount stays 0 and the ACTION_UP branch never toggles the overlay.
                if (doubleClickListener != null) {
                    tapCount++;
                    // On a second down within 250 ms, the pending reset is cancelled and the count
                    // is zeroed so the matching ACTION_UP does not also toggle the overlay.
                    if (tapCount >= 2) {
                        handler.removeCallbacks(resetTapRunnable);
                        tapCount = 0;
                        doubleClickListener.onDouble();
                    } else
                        handler.postDelayed(resetTapRunnable, 250);
                }
                // Stops an enclosing ScrollView from taking over the gesture while the finger is
                // down; the lock is released again on ACTION_UP.
                if (scrollView != null)
                    scrollView.requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                // For a quick single tap, tapCount is still 1 because the reset runs 250 ms after
                // the down; a press held longer lets it fall to 0 first, so it does not toggle.
                if (tapCount == 1) {
                    if (overlayView.getVisibility() == View.VISIBLE) {
                        // A drag made while the frame is shown keeps the frame visible.
                        if (moved)
                            return false;
                        overlayView.setVisibility(View.GONE);
                        if (recyclerView != null) {
                            ((CrossLayoutManager) recyclerView.getLayoutManager()).setScrollEnabled(true);
                            if (touchEventListener != null)
                                touchEventListener.onEvent(false, position, event);

                        }
                    } else {
                        overlayView.setVisibility(View.VISIBLE);
                        if (recyclerView != null) {
                            ((CrossLayoutManager) recyclerView.getLayoutManager()).setScrollEnabled(false);
                            if (touchEventListener != null)
                                touchEventListener.onEvent(false, position, event);
                        }
                    }
                }
                if (scrollView != null)
                    scrollView.requestDisallowInterceptTouchEvent(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only drags made while the frame is visible are recorded.
                if (overlayView.getVisibility() == View.VISIBLE)
                    moved = true;
                break;
        }
        return false;
    }

    /**
     * A null record set is ignored; otherwise each call starts a new PassTryMatch task, whose
     * result replaces the adapter items when it finishes on the main thread.
     */
    public void setItemData(ItemPriceMatch priceMatch) {
        if (priceMatch == null)
            return;
        new PassTryMatch().execute(priceMatch);
    }

    //依列表模式調整標題列
    public void setListMode(int mode) {
        // Resizes only the header row; list rows take the mode from listMode when their ViewHolder
        // is created.
        listMode = mode;

        LinearLayout adapterListTransactionLayout = listItemView.findViewById(R.id.adapter_list_transaction_layout);
        TextView sellTextView                     = listItemView.findViewById(R.id.adapter_list_transaction_sell);
        TextView buyTextView                      = listItemView.findViewById(R.id.adapter_list_transaction_buy);
        TextView timeTextView                     = listItemView.findViewById(R.id.adapter_list_transaction_time);
        TextView priceTextView                    = listItemView.findViewById(R.id.adapter_list_transaction_price);
        TextView amountTextView                   = listItemView.findViewById(R.id.adapter_list_transaction_amount);


        // Both bid/ask columns are made visible first so that leaving MODE_NARROW brings them
        // back.
        sellTextView.setVisibility(VISIBLE);
        buyTextView.setVisibility(VISIBLE);
        if (mode == MODE_NARROW) {
            // Sizes are the stored scale times a fixed unit: with a scale of 2.0 the narrow header
            // is 30 px high and the time column 60 px wide, while MODE_WIDE gives 50 and 120.
            adapterListTransactionLayout.getLayoutParams().height = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
            timeTextView.getLayoutParams().width                  = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 30);
            timeTextView.getLayoutParams().height                 = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
            sellTextView.setVisibility(GONE);
            buyTextView.setVisibility(GONE);
        }
        if (mode == MODE_MEDIUM) {
            adapterListTransactionLayout.getLayoutParams().height = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
            timeTextView.getLayoutParams().width                  = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 30);
            timeTextView.getLayoutParams().height                 = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
        }
        if (mode == MODE_WIDE) {
            adapterListTransactionLayout.getLayoutParams().height = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 25);
            timeTextView.getLayoutParams().width                  = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 60);
            timeTextView.getLayoutParams().height                 = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 25);
        }
        timeTextView.setText(R.string.transaction_header_time);
        sellTextView.setText(R.string.transaction_header_sell);
        buyTextView.setText(R.string.transaction_header_buy);
        priceTextView.setText(R.string.transaction_header_price);
        amountTextView.setText(R.string.transaction_header_amount);
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        doubleClickListener = listener;
    }

    public void setOnTouchEventListener(OnTouchEventListener listener) {
        touchEventListener = listener;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * A string that does not parse as a float leaves the reference unchanged; the list is rebound
     * only when the parsed value differs, so passing "25.5" twice rebinds once.
     */
    public void setReference(String reference) {
        try {
            if (this.reference != Float.valueOf(reference)) {
                this.reference = Float.valueOf(reference);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    public void setScrollView(ScrollView mainScroller) {
        this.scrollView = mainScroller;
    }

    /**
     * Takes effect the next time the adapter counts its items.
     */
    public void setShowAll(boolean flag) {
        showAll = flag;
    }

    public void setTextPadding(int padding) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The inflated row becomes the header and is kept in listItemView so setListMode can find its
     * columns.
     */
    private View inflateListItem() {
        listItemView = View.inflate(context, R.layout.adapter_list_transaction, null);
        return listItemView;
    }

    private View createDivider() {
        View divider = new View(context);
        // The divider is one dp high, converted to pixels by Utils.dpToPx.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(1, context));
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackgroundColor(Color.WHITE);
        return divider;
    }

    private View createListView() {

        listView = new RecyclerView(context);
        LinearLayoutManager linearLayoutManager = new BaseLinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);


        // With nested scrolling off, the list does not pass scroll deltas to enclosing scrolling
        // parents; registering this view as its touch listener routes events through onTouch.
        listView.setNestedScrollingEnabled(false);
        listView.setLayoutManager(linearLayoutManager);
        listView.setOnTouchListener(this);
        RelativeLayout.LayoutParams listViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(listViewLayoutParams);
        return listView;
    }

    private void createOverlay() {
        // The overlay fills the whole view, and it is added after the list container, so it is
        // drawn on top of the rows.
        overlayView = new View(context);
        LinearLayout.LayoutParams overlayViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(overlayView, overlayViewLayoutParams);
        overlayView.setBackgroundResource(R.drawable.frame_yellow);
        overlayView.setVisibility(GONE);
    }

    /**
     * Order matters: listItemView must exist before setListMode can be called, and the overlay is
     * added last so it stays above the list.
     */
    private void init(Context context) {
        this.context = context;
        preferences  = this.context.getSharedPreferences(SetResolution.PREFS_NAME, Context.MODE_PRIVATE);
        LinearLayout linearLayout = new LinearLayout(this.context);
        LayoutParams linearLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(linearLayout, linearLayoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(inflateListItem());
        linearLayout.addView(createDivider());
        linearLayout.addView(createListView());
        createOverlay();
    }

    /**
     * Hides the frame without giving the outer list its scrolling back and without notifying the
     * touch listener.
     */
    public void hideOverlay() {
        overlayView.setVisibility(GONE);
    }

    /**
     * Ends the double-tap window 250 ms after a first down, so any later down counts as a new
     * first tap.
     */
    private Runnable resetTapRunnable = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
        }
    };

    /**
     * Filters the record set off the main thread and publishes it in onPostExecute.
     */
    private class PassTryMatch extends AsyncTask<ItemPriceMatch, Integer, ItemPriceMatch> {

        public PassTryMatch() {
        }

        @Override
        protected ItemPriceMatch doInBackground(ItemPriceMatch... details) {
            // Returns null for missing input, which onPostExecute treats as nothing to show.
            if (details[0] == null || details[0] == null)
                return null;
            try {
                // Walks backwards so that removing the current record does not shift records not
                // yet visited.
                for (int j = details[0].size() - 1; j >= 0; j--) {
                    int index = j;
                    String detail[] = details[0].get(j).split(",");
                    // The last six characters of field 4 are read as HHmmss: a stamp ending in
                    // 132745 gives hour 13 and minute 27.
                    String time = detail[4].substring(detail[4].length() - 6, detail[4].length());
                    int hour = Integer.valueOf(time.substring(0, 2));
                    int min = Integer.valueOf(time.substring(2, 4));

                    // Records in the 08 hour are dropped, and so are those from 13:25 through
                    // 13:29, such as the 13:27 example above.
                    if (hour == 8) {
                        details[0].remove(details[0].get(index));
                    }
                    if (hour == 13 && min < 30 && min > 24) {
                        details[0].remove(details[0].get(index));
                    }
                }
            } catch (Exception ignored) {
                // Any parse failure, such as a record with fewer than five fields or a time
                // shorter than six characters, discards the whole batch.
                return null;
            }
            // Returns the same ItemPriceMatch object that was passed to setItemData.
            return details[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ItemPriceMatch result) {
            if (result == null)
                return;
            // The first result creates the adapter and attaches it to the list; later results swap
            // in new items through setItems.
            if (adapter == null) {
                adapter = new AdapterListView(result);
                listView.setAdapter(adapter);
            } else
                adapter.setItems(result);
        }
    }

    /**
     * Binds each comma-separated record to one row.
     */
    private class AdapterListView extends RecyclerView.Adapter<AdapterListView.ViewHolder> {
        private ItemPriceMatch       items;

        public AdapterListView(ItemPriceMatch items) {
            this.items = items;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            AutoResizeTextView sellView;
            AutoResizeTextView buyView;
            AutoResizeTextView amountView;
            AutoResizeTextView timeView;
            AutoResizeTextView priceView;


            public ViewHolder(View v) {
                super(v);
                LinearLayout listItem       = v.findViewById(R.id.adapter_list_transaction_layout);
                sellView = (AutoResizeTextView) v.findViewById(R.id.adapter_list_transaction_sell);
                buyView = (AutoResizeTextView) v.findViewById(R.id.adapter_list_transaction_buy);
                timeView   = (AutoResizeTextView) v.findViewById(R.id.adapter_list_transaction_time);
                priceView  = (AutoResizeTextView) v.findViewById(R.id.adapter_list_transaction_price);
                amountView = (AutoResizeTextView) v.findViewById(R.id.adapter_list_transaction_amount);

                // Row sizing follows listMode at creation time, in the same scale units as
                // setListMode; holders already created before a mode change keep their earlier
                // sizes.
                if(listMode == MODE_NARROW){
                    listItem.getLayoutParams().height     = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
                    timeView.getLayoutParams().width      = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 30);
                    timeView.getLayoutParams().height     = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
                    sellView.setVisibility(GONE);
                    buyView.setVisibility(GONE);
                }

                if(listMode == MODE_MEDIUM){
                    listItem.getLayoutParams().height     = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
                    timeView.getLayoutParams().width      = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 30);
                    timeView.getLayoutParams().height     = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 15);
                }

                if(listMode == MODE_WIDE){
                    listItem.getLayoutParams().height     = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 25);
                    timeView.getLayoutParams().width      = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 60);
                    timeView.getLayoutParams().height     = (int) (preferences.getFloat(SetResolution.KEY_SCALE, 0) * 25);
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            // Parse errors are swallowed, leaving the row with whatever text and colours it
            // already held.
            try {
                DecimalFormat df = new DecimalFormat("#.##");
                // The pattern 0.00 replaces #.## so prices always show two decimals: 12.5 becomes
                // "12.50".
                df.applyPattern("0.00");

                String detail[]  = items.get(i).split(",");
                // Four-field records hold price, amount and a ready-made time text in field 3, and
                // leave the bid/ask columns blank. Longer records hold the raw stamp in field 4,
                // the buy price in field 5 and the sell price in field 6.
                if(detail.length == 4){
                    viewHolder.timeView.setText(detail[3]);
                    viewHolder.priceView.setText(df.format(Float.valueOf(detail[0])));
                    viewHolder.sellView.setText("");
                    viewHolder.buyView.setText("");
                    viewHolder.amountView.setText(detail[1]);
                }else{
                    float price = Float.valueOf(detail[0]);
                    float priceSell = Float.valueOf(detail[6]);
                    float priceBuy = Float.valueOf(detail[5]);

                    // A stamp ending in 093015 is shown as 09:30:15.
                    String time  = detail[4].substring(detail[4].length() - 6, detail[4].length());
                    String hour = time.substring(0, 2);
                    String min = time.substring(2, 4);
                    String sec = time.substring(4, 6);
                    viewHolder.timeView.setText(hour + ":" + min + ":" + sec);
                    viewHolder.priceView.setText(df.format(price));
                    viewHolder.amountView.setText(detail[1]);
                    viewHolder.sellView.setText(df.format(priceSell));
                    viewHolder.buyView.setText(df.format(priceBuy));

                    // Each price is coloured against the reference: equal is white, lower uses
                    // price_fallen2, higher is red; with a reference of 0, no colours are set.
                    if (reference != 0) {
                        if (reference == price)
                            viewHolder.priceView.setTextColor(Color.WHITE);
                        else if (reference > price)
                            viewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                        else
                            viewHolder.priceView.setTextColor(Color.RED);
                        if (reference == priceSell)
                            viewHolder.sellView.setTextColor(Color.WHITE);
                        else if (reference > priceSell)
                            viewHolder.sellView.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                        else
                            viewHolder.sellView.setTextColor(Color.RED);
                        if (reference == priceBuy)
                            viewHolder.buyView.setTextColor(Color.WHITE);
                        else if (reference > priceBuy)
                            viewHolder.buyView.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                        else
                            viewHolder.buyView.setTextColor(Color.RED);
                        // The amount colour shows which quote the trade matched: red when the
                        // trade price equals the sell price, price_fallen2 when it equals the buy
                        // price, white otherwise.
                        if (price == priceSell)
                            viewHolder.amountView.setTextColor(Color.RED);
                        else if (price == priceBuy)
                            viewHolder.amountView.setTextColor(ContextCompat.getColor(context, R.color.price_fallen2));
                        else
                            viewHolder.amountView.setTextColor(Color.WHITE);
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            // Caps the list at 30 rows unless showAll is set: 45 records show 30, while 12 show
            // all 12.
            if (items == null || items == null)
                return 0;
            else if (showAll)
                return items.size();
            else if (items.size() > 30)
                return 30;
            else
                return items.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Rows are inflated from the same layout as the header row.
            View v = View.inflate(context, R.layout.adapter_list_transaction, null);
            return new ViewHolder(v);
        }

        /**
         * Replaces the data and rebinds every row.
         */
        public void setItems(ItemPriceMatch items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }
}
