/*
 * Shows a stock watch list in two modes, filled from one-shot STOMP topic replies, with search,
 * per-stock quote dialogs and per-stock history. onResume calls connect; once the base client
 * opens, a ChipObservedSocketSQL is built on the main thread, and when that opens both row lists
 * are cleared and the current mode's filter topic is subscribed. Each filter reply becomes
 * ItemObserved rows that refreshHandler sorts and passes through the search filter into
 * AdapterChips via updateList. mode, the row lists, the history caches and the static
 * itemSocketMap are shared by these callbacks; onPause stops the connection and empties the lists.
 */
package com.talrevex.chipquarterback.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.OneKeyDialog;
import com.talrevex.chipquarterback.object.Socket.ChipObservedSocketSQL;
import com.talrevex.chipquarterback.object.chips.AdapterChips;
import com.talrevex.chipquarterback.object.chips.ItemObserved;
import com.talrevex.chipquarterback.object.chips.ObservedView;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.pooltab.PoolTabView;
import com.talrevex.chipquarterback.object.title.TitleView;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.PoolSocketUtil;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.talrevex.capitalorder.utils.JsonUtil;
import com.project.util.resolution.SetResolution;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class ActivityChipsObserved extends AppCompatActivity {

    /**
     * Set to this in onCreate before any other setup; every helper below reads it, so none of them
     * may run earlier.
     */
    Context context;
    //變換籌碼顯示模式 0籌碼行情 1空樓篩選
    int mode = 0;
    //連線class
    BaseStompClient baseClient;
    /**
     * Wrapper around the opened STOMP client. It is non-null only between connect's inner onOpened
     * and closeChipSocket, and updateList, the sorts and resubscribe branch on that null state.
     */
    private ChipObservedSocketSQL chipSocket;

    //籌碼樓篩選與空樓篩選items
    private List<ItemObserved> multiItems = new CopyOnWriteArrayList<>();
    /**
     * Like multiItems above, a CopyOnWriteArrayList, because subscription callbacks add rows while
     * the main thread sorts, filters and displays them.
     */
    private List<ItemObserved> shortItems = new CopyOnWriteArrayList<>();

    //存籌碼樓篩選資料
    private List<ItemStockPool> multiPoolList;
    /**
     * 存籌碼樓篩選資料及點選的股票id
     * key：股票id value：籌碼樓篩選資料
     */
    private Map<String, List<ItemStockPool>> multiPoolMap = new HashMap<>();
    //存空樓篩選資料
    private List<ItemStockPool> shortPoolList;
    /**
     * 存空樓篩選資料及點選的股票id
     * key:股票id value：空樓篩選資料
     */
    private Map<String, List<ItemStockPool>> shortPoolMap = new HashMap<>();

    /**
     * Set by parsePools once a reply contains a stocks array. While it stays null, refreshHandler
     * keeps re-sorting every 5000 ms. connect's onClosed disconnects it.
     */
    private PoolSocketUtil poolSocketUtil;
    /**
     * Shown by ensureLoadingDialog only while the current mode has no rows. refreshHandler
     * dismisses and nulls it on the first result, so a later ensureLoadingDialog can show a new
     * one.
     */
    private Dialog loadingDialog;

    /**
     * Loaded from SetResolution's preference file in initLayout. initPoolDialog reads its scale
     * factors, so it must run after initLayout, which is the order onCreate uses.
     */
    private SharedPreferences preferences;

    private TextView multiButton;
    private TextView shortButton;

    private RecyclerView recyclerView;

    private LinearLayout searchLayout;
    private EditText searchEdit;
    private ImageView searchCloseButton;

    private AdapterChips chipsAdapter;

    /**
     * Built once in initPoolDialog and reused for every history view. observedView inside it is
     * refilled with the chosen stock's pools before each show.
     */
    private Dialog poolDialog;
    private ObservedView observedView;
    /**
     * Static, so every instance of this activity shares it and it outlives each one. parsePools
     * replaces it on each fetch, and the sort comparators copy entries from it into the rows'
     * socket fields.
     */
    private static Map<String,ItemSocket> itemSocketMap;// L2即時提供的socket資料

    /**
     * Created with the activity on the main thread; connect posts through it so that
     * ChipObservedSocketSQL is created on that thread.
     */
    private Handler handler = new Handler();

    // 呼叫L2
    private OneKeyDialog oneKeyDialog;



    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Main-thread sink for filter results: what 0 means the multi rows are ready, any other value
     * means the short rows are. It first dismisses the loading dialog, then drops the message if
     * the user has since switched to the other mode, so a late reply never re-sorts a list that is
     * not on screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(loadingDialog != null){
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if(msg.what == 0) {
                // 籌碼行情
                if(mode == 1){
                    return;
                }
                sortMultiItems(multiItems);

                // Repeats the sort every 5000 ms while poolSocketUtil is null, for example after a
                // reply without a stocks array. Once parsePools has created it, each reply
                // triggers one sort.
                if(poolSocketUtil == null) {
                    refreshHandler.sendEmptyMessageDelayed(0, 5000);
                }
            } else {
                // 空樓篩選
                if(mode == 0){
                    return;
                }
                sortShortItems(shortItems);

                if(poolSocketUtil == null) {
                    refreshHandler.sendEmptyMessageDelayed(1, 5000);
                }
            }
        }
    };

    /**
     * Switches mode, swaps the topic subscription, restyles the two tab labels and shows the new
     * mode's rows through the current search text. A tap on the tab that is already active returns
     * before anything changes.
     */
    private DelayClickListener tabClickListener = new DelayClickListener(0) {
        @Override
        public void onDelayedClick(View v) {
            switch (v.getId()){
                case R.id.observed_btn_multi:
                    if(mode == 0){
                        return;
                    }
                    mode = 0;
                    // mode is set before resubscribe because resubscribe and the filter
                    // subscriptions pick their topic from it.
                    resubscribe();
                    multiButton.setBackgroundResource(R.color.transparent);
                    multiButton.setTextColor(ContextCompat.getColor(context, R.color.red7));
                    multiButton.setTypeface(Typeface.DEFAULT_BOLD);
                    shortButton.setBackgroundResource(R.color.transparent);
                    shortButton.setTextColor(ContextCompat.getColor(context, R.color.white4));
                    shortButton.setTypeface(Typeface.DEFAULT);

                    // This mode's cached rows appear at once. The lists are not cleared here, so a
                    // new filter reply for a mode that already has rows is dropped by the
                    // subscription callback.
                    updateList(mode, filterItems(searchEdit.getText().toString(), multiItems), multiPoolMap);
                    break;
                case R.id.observed_btn_short:
                    if(mode == 1){
                        return;
                    }
                    mode = 1;
                    resubscribe();
                    multiButton.setBackgroundResource(R.color.transparent);
                    multiButton.setTextColor(ContextCompat.getColor(context, R.color.white4));
                    multiButton.setTypeface(Typeface.DEFAULT);
                    shortButton.setBackgroundResource(R.color.transparent);
                    shortButton.setTextColor(ContextCompat.getColor(context, R.color.green3));
                    shortButton.setTypeface(Typeface.DEFAULT_BOLD);

                    updateList(mode, filterItems(searchEdit.getText().toString(), shortItems), shortPoolMap);
                    break;
            }
        }
    };


    //查看個股即時報價及五檔
    DelayClickListener itemClickListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View v) {
            try{
                // The row's tag must be an ItemObserved. Any exception, such as a tag of another
                // type, is swallowed and the tap does nothing.
                List<ItemObserved> list = new ArrayList();
                list.add((ItemObserved) v.getTag());
                showOneKeyDialog(list);
            }catch (Exception e){

            }
        }
    };

    private DelayClickListener filterClickListener = new DelayClickListener(0) {
        @Override
        public void onDelayedClick(View v) {
            // Only reveals the search bar; filtering starts with the next text change.
            searchLayout.setVisibility(View.VISIBLE);
        }
    };

    private final TextWatcher searchWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // pass empty
            if(searchLayout.getVisibility() == View.GONE){
                return;
            }
            if("".equals(s)){
                return;
            }
            String text = s.toString();
            // Filters only the current mode's rows; the other mode's list is filtered when its tab
            // is chosen.
            if(mode == 0){
                updateList(0, filterItems(text, multiItems), multiPoolMap);
            }else{
                updateList(1, filterItems(text, shortItems), shortPoolMap);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // initLayout must come first: it loads preferences and the views that initPoolDialog and
        // the listeners use.
        initLayout();
        initPoolDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the connection and empties both lists, so the filter callbacks' size() > 0 check
        // lets the next resume reload rows instead of dropping the reply.
        if(baseClient != null) {
            baseClient.stop();
        }
        multiItems.clear();
        shortItems.clear();
        closeChipSocket();
        MonitorUtil.reset(context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MonitorUtil.show(context);
        // Connecting happens on every resume rather than in onCreate, matching the teardown in
        // onPause.
        connect();
    }

    /**
     * Turns a reply's stocks array into ItemStockPool objects with Gson, one per element and in
     * order, then starts a PoolSocketUtil price fetch for them and stores the returned map in
     * itemSocketMap. A reply without stocks, or a parse error, yields the pools parsed so far,
     * possibly none, and then poolSocketUtil is not replaced. It is synchronized on the activity
     * together with applyPoolData, so replies are parsed one at a time.
     */
    private synchronized List<ItemStockPool> parsePools(String res) {
        List<ItemStockPool> stockPools = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(res);
            JsonUtil jsonUtil = new JsonUtil();
            JSONArray stocks = jsonUtil.getJSONArray(json, "stocks");
            if(stocks != null) {
                for (int i = 0; i < stocks.length(); i++) {
                    JSONObject obj = stocks.getJSONObject(i);
                    Gson gson = new Gson();
                    ItemStockPool item = gson.fromJson(obj.toString(), ItemStockPool.class);
                    stockPools.add(item);
                }

                // L2即時報價
                poolSocketUtil = new PoolSocketUtil();
                itemSocketMap = poolSocketUtil.fetchPrices(context,stockPools);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stockPools;
    }

    /**
     * Without a chipSocket, it rebuilds the whole connection, and connect's callbacks then
     * subscribe for the current mode. With a chipSocket, it drops every subscription that socket
     * holds and subscribes only the current mode's filter topic.
     */
    private void resubscribe() {
        if (chipSocket == null) {
            if (baseClient != null) {
                baseClient.stop();
            }
            connect();
        } else {
            // 把原本訂閱取消
            chipSocket.unsubscribeAll();
            if (mode == 0) {
                subscribePoolFilter(chipSocket.getStompClient());
            } else if (mode == 1) {
                subscribeEmptyFilter(chipSocket.getStompClient());
            }
        }
    }

    /**
     * Nulling the field after disconnect is what tells updateList, the sorts and resubscribe that
     * no socket is live.
     */
    private void closeChipSocket() {
        if (chipSocket != null) {
            chipSocket.disconnect();
            chipSocket = null;
        }
    }

    /**
     * Shows the current mode's full list with no search filter; the search close button uses it.
     */
    private void refreshList() {
        if(mode == 0){
            updateList(0, multiItems, multiPoolMap);
        }else{
            updateList(1, shortItems, shortPoolMap);
        }
    }

    /**
     * Called when the chip socket opens, so each fresh filter subscription refills the rows from
     * empty.
     */
    final void clearItems() {
        multiItems.clear();
        shortItems.clear();
    }

    /**
     * Builds the history dialog in code: a dimmed full-screen mask holding a column with a close
     * icon, a title bar and the ObservedView. Sizes are design units multiplied by the scale
     * factors from preferences. With a width scale of 1.5, the 30-unit side padding becomes 45 px;
     * a missing scale reads as 0 and collapses those sizes.
     */
    private void initPoolDialog() {
        RelativeLayout maskLayout = new RelativeLayout(context);
        maskLayout.setPadding((int)(30 * preferences.getFloat(SetResolution.WIDTH_SCALE, 0)),
                (int)(60 * preferences.getFloat(SetResolution.HEIGHT_SCALE, 0)),
                (int)(30 * preferences.getFloat(SetResolution.WIDTH_SCALE, 0)),
                (int)(80 * preferences.getFloat(SetResolution.HEIGHT_SCALE, 0)));
        maskLayout.setBackgroundColor(Color.parseColor("#A0000000"));

        LinearLayout verticalLayout = new LinearLayout(context);
        RelativeLayout.LayoutParams verticalLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);
        verticalLayout.setGravity(Gravity.RIGHT);
        maskLayout.addView(verticalLayout, verticalLayoutParams);

        ImageView closeBtn = new ImageView(context);
        LinearLayout.LayoutParams closeBtnParams = new LinearLayout.LayoutParams(
                (int)(15 * preferences.getFloat(SetResolution.WIDTH_SCALE, 0)),
                (int)(15 * preferences.getFloat(SetResolution.WIDTH_SCALE, 0)));
        closeBtnParams.setMargins(0,0,0, (int)(5 * preferences.getFloat(SetResolution.WIDTH_SCALE, 0)));
        closeBtn.setImageResource(R.mipmap.icon_cross);
        // A click listener on the whole mask cancels the dialog; setCanceledOnTouchOutside below
        // covers touches outside it.
        maskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                poolDialog.cancel();
            }
        });
        verticalLayout.addView(closeBtn, closeBtnParams);

        RelativeLayout dialogRelativeLayout = new RelativeLayout(context);
        LinearLayout.LayoutParams dialogRelativeLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        verticalLayout.addView(dialogRelativeLayout, dialogRelativeLayoutParams);

        TitleView dialogTitleView = new TitleView(context);
        LinearLayout.LayoutParams dialogTitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogTitleView.setTitle("觸及紀錄");
        dialogTitleView.setBackBtnBackground(0);
        dialogTitleView.setbackListener(null);
        dialogTitleView.setOnClickListener(null);
        dialogRelativeLayout.addView(dialogTitleView, dialogTitleParams);

        LinearLayout.LayoutParams dialogLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        observedView = new ObservedView(context);
        verticalLayout.addView(observedView, dialogLayoutParams);
        observedView.setBackgroundColor(Color.parseColor("#FF1D3660"));

        poolDialog = new Dialog(context, R.style.dialogBgStyle);
        poolDialog.setCancelable(true);
        poolDialog.setCanceledOnTouchOutside(true);
        poolDialog.setContentView(maskLayout);
    }

    /**
     * Shows a progress dialog only when the current mode has no rows yet and none is already
     * showing. Switching to a mode with cached rows shows none.
     */
    private void ensureLoadingDialog() {
        if(mode == 0 && multiItems.size() > 0){
            return;
        }
        if(mode == 1 && shortItems.size() > 0){
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = AppUtil.showProgressDialog(context);
        }
    }

    /**
     * Orders the short rows by the number field of each stock's AppApplication.itemStockDataMap
     * entry, highest first. Ties where both rows have a rate go by rate, lowest first. Example:
     * numbers 500 and 300 put 500 first; two rows at 300 with rates "2.5" and "1.0" put 1.0 first.
     * The sort runs on an array snapshot, and the result is copied back into hs and shown through
     * the current search text.
     */
    private void sortShortItems(List<ItemObserved> hs) {
        List<ItemObserved> list = Arrays.asList(hs.toArray(new ItemObserved[0]));
        try {
            Collections.sort(list, new Comparator<ItemObserved>() {
                @Override
                public int compare(ItemObserved o1, ItemObserved o2) {
                    // Null rows sort ahead of all others.
                    boolean o1IsNull = o1 == null;
                    boolean o2IsNull = o2 == null;
                    if (o1IsNull && o2IsNull) {
                        return 0;
                    }
                    if (o1IsNull) {
                        return -1;
                    }
                    if (o2IsNull) {
                        return 1;
                    }
                    final int hs1, hs2;

                    // A stock missing from itemStockDataMap, or with a non-numeric number, throws
                    // here. The catch below prints it, and whatever order the snapshot holds at
                    // that point is still copied back.
                    hs1 = Integer.parseInt(AppApplication.itemStockDataMap.get(o1.pool.stockNo).number);
                    hs2 = Integer.parseInt(AppApplication.itemStockDataMap.get(o2.pool.stockNo).number);

                    // While a chip socket is live, the comparator also refreshes each row's socket
                    // from itemSocketMap, so sorting is also what attaches prices to the rows.
                    if (chipSocket != null) {
                        o1.socket = itemSocketMap.get(o1.pool.stockNo);
                        o2.socket = itemSocketMap.get(o2.pool.stockNo);
                    }

                    int r = Integer.compare(hs2, hs1);
                    if (r == 0 && o1.socket!=null && o1.socket.rate != null && o2.socket!=null && o2.socket.rate != null) {
                        Float rate1 = Float.valueOf(o1.socket.rate);
                        Float rate2 = Float.valueOf(o2.socket.rate);
                        int i = rate1.compareTo(rate2);
                        return i;
                    }
                    // A tie on number where a rate is missing stays a tie, and the stable sort
                    // keeps the two rows in their existing order.
                    if (r == 0) {
                        return Integer.compare(hs2, hs1);
                    }
                    return r;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaces the shared list's contents with the sorted order.
        hs.clear();
        hs.addAll(list);
        updateList(1, filterItems(searchEdit.getText().toString(), shortItems), shortPoolMap);
    }

    /**
     * Sorts hs in place; applyPoolData calls it before caching and showing a history.
     */
    private void sortPoolsByTime(List<ItemStockPool> hs) {
        Collections.sort(hs, new Comparator<ItemStockPool>() {
            @Override
            public int compare(final ItemStockPool i1, final ItemStockPool i2) {
                try {
                    // Pools that have a time sort newest first by plain string comparison, so
                    // times must share one fixed-width format; for example, "10:15" comes before
                    // "09:30". Pools without a time come last; those and equal times fall back to
                    // stockNo ascending, and a non-numeric stockNo sorts last.
                    boolean noTime1 = i1.time == null || i1.time.equals("");
                    boolean noTime2 = i2.time == null || i2.time.equals("");
                    if (noTime1 != noTime2) {
                        return noTime1 ? 1 : -1;
                    }
                    if (noTime1 || i1.time.equals(i2.time)) {
                        Integer time1 = (AppUtil.isInteger(i1.stockNo)) ? Integer.valueOf(i1.stockNo) : Integer.MAX_VALUE;
                        Integer time2 = (AppUtil.isInteger(i2.stockNo)) ? Integer.valueOf(i2.stockNo) : Integer.MAX_VALUE;
                        return time1.compareTo(time2);
                    }
                } catch (Exception e) {
                }
                // Reached for two present, differing times, giving descending order; also reached
                // if the stockNo tie-break throws.
                return i2.time.compareTo(i1.time);
            }
        });
    }

    /**
     * Binds the rows' distinct "stockNo stockName" labels to the reused oneKeyDialog and shows it.
     * A null list, or one that yields no labels, shows an error alert instead.
     */
    public void showOneKeyDialog(List<ItemObserved> list) {
        boolean showAlert = true;
        if (list != null) {
            List<String> arrayList = stockLabels(list);
            if (arrayList != null && arrayList.size() > 0) {
                oneKeyDialog.bindStockTags(arrayList);
                oneKeyDialog.show();
                showAlert = false;
            }
        }
        if (showAlert) {
            AlertDialog alertDialog = new AlertDialog();
            alertDialog.showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, "沒有符合的標的");
        }
    }


    /**
     * Pushes a row list into the adapter for mode type, with the matching history cache. It
     * detaches the adapter from chipSocket, publishes the rows' stock numbers to
     * AppApplication.sellBuyTask, and hands the list, the socket and the click handlers to
     * AdapterChips. It then posts notifyDataSetChanged through runOnUiThread, so the refresh
     * happens on the main thread whichever thread calls it. Any exception is printed, and the
     * adapter keeps whatever it had received up to that point.
     */
    private void updateList(final int type, List<ItemObserved> list, final Map<String, List<ItemStockPool>> poolList) {
        try {
            if (chipSocket != null) {
                chipSocket.unregisterAdapter(chipsAdapter);
            }

            List<String> newArrayList = new ArrayList<>();
            if (list != null) {
                for(ItemObserved item:list){
                    newArrayList.add(item.pool.stockNo);
                }
                // The symbols follow exactly the rows being shown, so a search that matches
                // nothing sets an empty symbol list.
                AppApplication.sellBuyTask.setSymbols(newArrayList);
            }

            chipsAdapter.setData(list, chipSocket);
            chipsAdapter.setAddListener(itemClickListener);
            chipsAdapter.setItemClickListener(list);
                // Each mode's rows open its own history: type 0 the pool history, 1 the empty history.
                chipsAdapter.setChipsListener(new AdapterChips.ChipsListener() {
                    @Override
                    public void onStockClick(String stock) {
                        // A cached history opens at once. Otherwise a history topic is subscribed
                        // for the stock, and applyPoolData caches and shows the reply. With no
                        // live socket the tap does nothing.
                        if (poolList.containsKey(stock)) {
                            observedView.setPoolList(poolList.get(stock));
                            poolDialog.show();
                        } else if (chipSocket != null) {
                            if (type == 0)
                                subscribePoolHistory(chipSocket.getStompClient(), stock);
                            else
                                subscribeEmptyHistory(chipSocket.getStompClient(), stock);
                        }
                    }
                });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chipsAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same ordering as sortShortItems, except that ties where both rows have a rate go
     * highest rate first: two rows at 300 with rates "2.5" and "1.0" put 2.5 first. There is no
     * null check here, so a null row throws inside the comparator and is caught like any other
     * error.
     */
    private void sortMultiItems(List<ItemObserved> hs) {
        List<ItemObserved> list = Arrays.asList(hs.toArray(new ItemObserved[0]));
        try {
            Collections.sort(list, new Comparator<ItemObserved>() {
                @Override
                public int compare(ItemObserved o1, ItemObserved o2) {
                    final int hs1, hs2;

                    hs1 = Integer.parseInt(AppApplication.itemStockDataMap.get(o1.pool.stockNo).number);
                    hs2 = Integer.parseInt(AppApplication.itemStockDataMap.get(o2.pool.stockNo).number);

                    if (chipSocket != null) {
                        o1.socket = itemSocketMap.get(o1.pool.stockNo);
                        o2.socket = itemSocketMap.get(o2.pool.stockNo);
                    }

                    int r = Integer.compare(hs2, hs1);
                    if (r == 0 && o1.socket!=null && o1.socket.rate != null && o2.socket!=null && o2.socket.rate != null) {
                        Float rate1 = Float.valueOf(o1.socket.rate);
                        Float rate2 = Float.valueOf(o2.socket.rate);
                        int i = rate2.compareTo(rate1);
                        return i;
                    }
                    if (r == 0) return Integer.compare(hs2, hs1);
                    return r;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        hs.clear();
        hs.addAll(list);
        updateList(0, filterItems(searchEdit.getText().toString(), multiItems), multiPoolMap);
    }

    /**
     * Inflates the layout, loads the scale preferences, wires the title, tabs, search bar and
     * list, and builds the reused oneKeyDialog. It runs from onCreate before initPoolDialog and
     * before any subscription can reach updateList, which needs chipsAdapter and searchEdit.
     */
    private void initLayout() {
        setContentView(R.layout.activity_chips_observed);
            preferences = context.getSharedPreferences(SetResolution.PREFS_NAME, MODE_PRIVATE);
            TitleView titleView = (TitleView) findViewById(R.id.observed_title_view);
            titleView.setTitle("籌碼觀察名單");
            titleView.setbackListener(backListener);
            titleView.setSearchListener(filterClickListener, 11);

            multiButton = findViewById(R.id.observed_btn_multi);
            shortButton = findViewById(R.id.observed_btn_short);

            recyclerView = (RecyclerView) findViewById(R.id.observed_list);
            PoolTabView poolTabView = (PoolTabView) findViewById(R.id.pooltab);
            multiButton.setOnClickListener(tabClickListener);
            shortButton.setOnClickListener(tabClickListener);

            searchLayout = (LinearLayout) findViewById(R.id.search_layout);
            searchEdit = (EditText) findViewById(R.id.search_layout_edit);
            searchEdit.addTextChangedListener(searchWatcher);
            searchCloseButton = (ImageView) findViewById(R.id.search_layout_close_btn);
            // Hides the bar before clearing the text so that searchWatcher ignores the clear, then
            // shows the unfiltered list.
            searchCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchLayout.setVisibility(View.GONE);
                    searchEdit.setText("");
                    refreshList();
                }
            });

            BaseLinearLayoutManager layoutManager = new BaseLinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);

            chipsAdapter = new AdapterChips(context);
            recyclerView.setAdapter(chipsAdapter);
            oneKeyDialog = new OneKeyDialog(context, R.style.dialogStyle);
            oneKeyDialog.initViews();
    }

    /**
     * Returns list itself for an empty query, and otherwise a new list of matches in list order. A
     * query that AppUtil.isInteger accepts also matches stockNo substrings, so "23" finds "2330".
     * Any query matches stockName case-insensitively, so "ab" finds "Abc".
     */
    private List filterItems(String name, List<ItemObserved> list){
        if("".equals(name)){
            return list;
        }
        List<ItemObserved> result = new ArrayList<>();
        boolean isNumber = AppUtil.isInteger(name);
        for(ItemObserved item : list){
            if(isNumber && item.pool.stockNo.contains(name)){
                result.add(item);
                continue;
            }
            String itemName = item.pool.stockName.toUpperCase();
            if(itemName.contains(name.toUpperCase())){
                result.add(item);
            }
        }
        return result;
    }


    /**
     * Builds one "stockNo stockName" label per row, dropping duplicates and keeping first-seen
     * order; stockNo "1101" with name "Abc" gives "1101 Abc".
     */
    public List<String> stockLabels(List<ItemObserved> list) {
        List<String> arrayList = new ArrayList<>();
        for (ItemObserved itemObserved : list) {
            String str = itemObserved.pool.stockNo + " " + itemObserved.pool.stockName;
            if (!arrayList.contains(str)) {
                arrayList.add(str);
            }
        }
        return arrayList;
    }

    /**
     * Opens a fresh BaseStompClient to the web_socket_domain string resource, showing the loading
     * dialog if the current mode has no rows. When the base client opens, the chip socket is
     * rebuilt on the main thread through handler. When the chip socket opens, both lists are
     * cleared and the current mode's filter is subscribed; when it closes, the base client is
     * disconnected. When the base client closes, the price connection and the chip socket are shut
     * down.
     */
    public void connect() {
        try {
            ensureLoadingDialog();
            MonitorUtil.showConnecting(context, MonitorUtil.SocketType.StarWave);
            baseClient = new BaseStompClient(context, context.getString(R.string.web_socket_domain),
                    null, new BaseStompClient.ConnectStatusListener() {
                @Override
                public void onOpened(StompClient client) {
                    MonitorUtil.showConnected(context, MonitorUtil.SocketType.StarWave);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Closing first means a reconnect never leaves an earlier
                            // ChipObservedSocketSQL live next to the new one.
                            closeChipSocket();
                            chipSocket = new ChipObservedSocketSQL(
                                    context,
                                    client,
                                    new BaseStompClient.ConnectStatusListener() {

                                        @Override
                                        public void onClosed() {
                                            MonitorUtil.showClosed(context, MonitorUtil.SocketType.AppWave);
                                            if (baseClient != null) {
                                                baseClient.disconnect();
                                            }
                                        }

                                        @Override
                                        public void onOpened(StompClient client) {
                                            clearItems();
                                            MonitorUtil.showConnected(context, MonitorUtil.SocketType.AppWave);
                                            if (mode == 0) {
                                                subscribePoolFilter(client);
                                            } else if (mode == 1) {
                                                subscribeEmptyFilter(client);
                                            }
                                        }
                                    }
                            );
                        }
                    });
                }

                @Override
                public void onClosed() {
                    MonitorUtil.showClosed(context, MonitorUtil.SocketType.StarWave);
                    if (poolSocketUtil != null) {
                        poolSocketUtil.disconnect();
                    }
                    closeChipSocket();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Parses a history reply, sorts it with sortPoolsByTime, puts it in observedView, caches it in
     * multiPoolMap for type 0 or shortPoolMap for type 1, and shows poolDialog on the main thread.
     * The cache key is the first pool's stockNo after sorting, which onStockClick later looks up
     * by the tapped stock. An empty stocks array throws at get(0) and is caught after observedView
     * is set, so nothing is cached and the dialog stays closed.
     */
    private synchronized void applyPoolData(String res, int type) {
        try {
            JSONObject json = new JSONObject(res);
            JsonUtil jsonUtil = new JsonUtil();
            JSONArray stocks = jsonUtil.getJSONArray(json, "stocks");
            if(stocks != null) {
                List<ItemStockPool> stockPools = new ArrayList<>();
                for (int i = 0; i < stocks.length(); i++) {
                    Gson gson = new Gson();
                    JSONObject obj = stocks.getJSONObject(i);
                    ItemStockPool item = gson.fromJson(obj.toString(), ItemStockPool.class);
                    stockPools.add(item);
                }
                sortPoolsByTime(stockPools);
                switch (type) {
                    case 0:
                        multiPoolList = stockPools;
                        observedView.setPoolList(multiPoolList);
                        String key0 = stockPools.get(0).stockNo;
                        multiPoolMap.put(key0, stockPools);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                poolDialog.show();
                            }
                        });
                        break;
                    case 1:
                        shortPoolList = stockPools;
                        observedView.setPoolList(shortPoolList);
                        String key1 = shortPoolList.get(0).stockNo;
                        shortPoolMap.put(key1, shortPoolList);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                poolDialog.show();
                            }
                        });
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One-shot subscription: the first message unsubscribes the topic. If multiItems already holds
     * rows, the payload is dropped. Otherwise each parsed pool becomes an ItemObserved row, and
     * message 0 hands sorting and display to refreshHandler on its own thread.
     */
    @SuppressLint("CheckResult")
    public void subscribePoolFilter(StompClient client) {
        try {
            ensureLoadingDialog();

            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "poolFilter");
            client.topic(getString(R.string.ws_api_get_poolFilter))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                            MonitorUtil.showReceive(context, "poolFilter");
                            client.unsubscribe(getString(R.string.ws_api_get_poolFilter))
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "poolFilter"));
                            if (multiItems.size() > 0) {
                                return;
                            } else {
                                List<ItemStockPool> pools = parsePools(topicMessage.getPayload());
                                for (ItemStockPool pool : pools) {
                                    ItemObserved item = new ItemObserved();
                                    item.pool = pool;
                                    multiItems.add(item);
                                }
                                refreshHandler.sendEmptyMessage(0);
                            }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes the daily pool-history topic for code, formatted into the string resource. The
     * reply goes through applyPoolData as type 0 before the topic is unsubscribed, so it lands in
     * multiPoolMap.
     */
    @SuppressLint("CheckResult")
    public void subscribePoolHistory(StompClient client, String code) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "history-" + code);
            client.topic(String.format(context.getString(R.string.ws_api_get_poolHistoryDaily), code))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                            MonitorUtil.showReceive(context, "history-" + code);
                            applyPoolData(topicMessage.getPayload(), 0);
                            client.unsubscribe(String.format(context.getString(R.string.ws_api_get_poolHistoryDaily), code))
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "history-" + code));
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same one-shot pattern as subscribePoolFilter for the empty-filter topic, filling shortItems
     * and sending message 1.
     */
    @SuppressLint("CheckResult")
    public void subscribeEmptyFilter(StompClient client) {
        try {
            ensureLoadingDialog();

            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "emptyFilter");
            client.topic(getString(R.string.ws_api_get_poolEmptyFilter))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                            MonitorUtil.showReceive(context, "emptyFilter");
                            client.unsubscribe(getString(R.string.ws_api_get_poolEmptyFilter))
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "emptyFilter"));
                            if (shortItems.size() > 0)
                                return;
                            List<ItemStockPool> pools = parsePools(topicMessage.getPayload());
                            for (ItemStockPool pool : pools) {
                                ItemObserved item = new ItemObserved();
                                item.pool = pool;
                                shortItems.add(item);
                            }

                            refreshHandler.sendEmptyMessage(1);
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as subscribePoolHistory for the empty-history topic, with the reply applied as type 1
     * so it lands in shortPoolMap.
     */
    @SuppressLint("CheckResult")
    public void subscribeEmptyHistory(StompClient client, String code) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "emptyHistory-" + code);
            client.topic(String.format(context.getString(R.string.ws_api_get_poolEmptyHistoryDaily), code))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                            MonitorUtil.showReceive(context, "emptyHistory-" + code);
                            applyPoolData(topicMessage.getPayload(), 1);
                            client.unsubscribe(String.format(context.getString(R.string.ws_api_get_poolEmptyHistoryDaily), code))
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "emptyHistory-" + code));
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
