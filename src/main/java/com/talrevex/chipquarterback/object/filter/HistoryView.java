/*
 * Shows a set of stock pool entries inside a RelativeLayout, either as a placeholder in a scroll
 * view when there are none or as a RecyclerView whose row style follows viewType: -1 for history
 * rows, 1 for list rows, any other value for a two-column grid. selectTopic picks a source by
 * index. Indexes 10 and 11 fetch owl data and keep only favourite stocks; the other indexes
 * subscribe to a socket topic whose payloads replace poolList. Pool messages received through
 * listenSocket fill four stock-number lists. These are merged into mergedStocks, which puts a
 * point icon on matching rows. setSocketSQL must run before setViewType, the socket branch of
 * selectTopic, unselectTopic and listenSocket, because each of these uses socketSql.
 */
package com.talrevex.chipquarterback.object.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.activity.ActivityIndustryList;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.Favourite.MultiRecyclerView;
import com.talrevex.chipquarterback.object.Socket.FavoriteSocketSQL;
import com.talrevex.chipquarterback.object.chips.LayoutHolder;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.nullview.LayoutNullView;
import com.talrevex.chipquarterback.object.pool.KBarView;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseGridLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseLinearLayoutManager;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.http.OwlDataUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.graphview.ItemOwlData;
import com.project.util.AlertDialog;
import com.talrevex.capitalorder.utils.JsonUtil;
import com.project.util.resolution.SetResolution;

import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryView extends RelativeLayout
{

    /**
     * Used for inflating, starting activities and reading resources. mergeAndNotify casts it to
     * Activity, so pool messages need an Activity context.
     */
    private Context               context;
    /**
     * Holds the null view as its only child, which is why setPoolList and refreshAdapter reach it
     * through getChildAt(0).
     */
    private NestedScrollView      scrollView;
    private BaseRecyclerView      recyclerView;
    /**
     * Both layout managers are created once and swapped by refreshAdapter: linear for viewType -1
     * and 1, grid otherwise.
     */
    private BaseLinearLayoutManager linearLayoutManager;
    private BaseGridLayoutManager   gridLayoutManager;
    /**
     * Rebuilt on every refreshAdapter. The current instance is also handed to
     * socketSql.registerAdapter so live quotes can refresh a single position.
     */
    private RecyclerView.Adapter  adapter;
    /**
     * Rows being shown. setPoolList and applyPoolJson replace the list, while applyOwlData clears
     * and refills it in place. The adapter keeps whichever list object it was built with.
     */
    private List<ItemStockPool> poolList = new ArrayList<>();
    private Map<String, List<String> >focusMap;
    private Map<String, List<String> >warningMap;
    private DelayClickListener clickListener;

    /**
     * Union of the four per-topic lists below, built by mergeAndNotify. A row whose stock number
     * is in it shows the point icon.
     */
    private CopyOnWriteArrayList<String> mergedStocks = new CopyOnWriteArrayList<>();
    /**
     * Each of these four lists is replaced whole by onTopicMessage when a message arrives on its
     * pool topic.
     */
    private CopyOnWriteArrayList<String> pool1Stocks = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> pool2Stocks = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> shortPool1Stocks = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<String> shortPool2Stocks = new CopyOnWriteArrayList<>();

    private FavoriteSocketSQL socketSql;

    private int shortDelay = 2000;
    private int longDelay = 10000;
    private int delayThreshold = 3;
    private int delayCount = 0;
    private int getDelayTime() {
        delayCount++;

        if (delayCount > delayThreshold) {
            return longDelay;
        }

        return shortDelay;
    }



    /**
     * Index into topics and into the three click-tag arrays. -1 means no topic has been selected
     * yet.
     */
    private int selectedIndex = -1;

    /**
     * -1 selects history rows, 1 selects list rows, and any other value selects grid cells, both
     * in onCreateViewHolder and in the layout-manager choice.
     */
    private int viewType = -1;

    /**
     * Sixteen topics indexed by selectedIndex. The two empty strings at indexes 10 and 11 are
     * never subscribed, because selectTopic and unselectTopic handle those indexes without a
     * topic.
     */
    private String[] topics = new String[]{
            "/topic/raise.1", "/topic/raise.2", "/topic/five.1", "/topic/five.2", "/topic/top50",
            "/topic/stockFullTag", "/topic/buySell.1", "/topic/buySell.2", "/topic/stockPrice.1",
            "/topic/stockPrice.2", "", "", "/topic/rebot.3", "/topic/rebot.4", "/topic/rebot.5", "/topic/rebot.6"
    };



    /**
     * A null or empty list shows the placeholder at once and skips the adapter. Otherwise
     * refreshAdapter rebuilds the rows from the new list.
     */
    public void setPoolList(List<ItemStockPool> poolList)
    {
        this.poolList = poolList;
        if (this.poolList == null || this.poolList.size() == 0) {
            scrollView.setVisibility(View.VISIBLE);
            scrollView.getChildAt(0).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            refreshAdapter();
        }
    }

    /**
     * If a topic and a view type were chosen before the socket source arrived, the selection is
     * replayed so the subscription is made now.
     */
    public void setSocketSQL(FavoriteSocketSQL socketSQL)
    {
        this.socketSql = socketSQL;
        if (selectedIndex==-1 || viewType == -1) {
            return;
        }
        else
        {
            selectTopic(selectedIndex, viewType);
        }
    }

    /**
     * Sends an analytics event for the mode change, then re-reads socket data and rebuilds the
     * adapter so new holders match the new type. With selectedIndex -1 the array lookup throws
     * inside the try, so no event is sent but the refresh still runs.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;

        try {
            String[] parts = null;
            // History mode (-1) sends no event, so parts stays null.
            if (this.viewType ==-1) {
            }
            else if (this.viewType ==1) {
                // Each tag holds three comma-separated fields. For example, the first entry splits
                // into "click", "optionalFunnelUpFootball" and its label, which become the first
                // three sendEvent arguments.
                parts = footballClickTags[selectedIndex].split(",");
            } else {
                parts = blockClickTags[selectedIndex].split(",");
            }
            if (parts!=null) {
                new FridgeUtil(context).sendEvent(parts[0], parts[1], parts[2], "");
            }
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        // This runs outside the try, so socketSql must already be set.
        socketSql.refreshByMode();
        refreshAdapter();
    }


    /**
     * Ten entries used by the row click listener at selectedIndex, covering indexes 0 to 9. Higher
     * indexes throw inside the listener's try, so the event is skipped but the detail page still
     * opens.
     */
    private String[] stockClickTags = new String[]{
            "click,optionalFunnelUpStock,自選漏斗漲幅>5%點選個股",
            "click,optionalFunnelDownStock,自選漏斗跌幅>5%點選個股",
            "click,optionalFunnelFullStock,自選漏斗-多方攻擊點選個股",
            "click,optionalFunnelEmptyStock,自選漏斗-空方襲擊點選個股",
            "click,optionalFunnelKickStock,自選漏斗-大戶棄踢點選個股",
            "click,optionalFunnelShotStock,自選漏斗-三發射門股點選個股",
            "click,optionalFunnelBuyStock,自選漏斗-買盤大於賣盤點選個股",
            "click,optionalFunnelSellStock,自選漏斗-賣盤大於買盤點選個股",
            "click,optionalFunnelFullLongpassStock,自選漏斗-多方長傳點選個股",
            "click,optionalFunnelEmptyLongpassStock,自選漏斗-空方長傳點選個股"
    };

    /**
     * Event tags sent by setViewType when viewType is 1, indexed by selectedIndex.
     */
    private String[] footballClickTags = new String[]{
            "click,optionalFunnelUpFootball,自選漏斗-漲幅>5%橄欖球模式",
            "click,optionalFunnelDownFootball,自選漏斗-跌幅>5%橄欖球模式",
            "click,optionalFunnelFullFootball,自選漏斗-多方攻擊橄欖球模式",
            "click,optionalFunnelEmptyFootball,自選漏斗-空方襲擊橄欖球模式",
            "click,optionalFunnelKickFootball,自選漏斗-大戶棄踢橄欖球模式",
            "click,optionalFunnelShotFootball,自選漏斗-三發射門股橄欖球模式",
            "click,optionalFunnelBuyFootball,自選漏斗-買盤大於賣盤橄欖球模式",
            "click,optionalFunnelSellFootball,自選漏斗-賣盤大於買盤橄欖球模式",
            "click,optionalFunnelFullLongpassFootball,自選漏斗-多方長傳橄欖球模式",
            "click,optionalFunnelEmptyLongpassFootball,自選漏斗-空方長傳橄欖球模式"
    };

    /**
     * Event tags sent by setViewType for grid modes, meaning any viewType other than -1 and 1.
     */
    private String[] blockClickTags = new String[]{
            "click,optionalFunnelUpBlock,自選漏斗-漲幅>5%方塊模式",
            "click,optionalFunnelDownBlock,自選漏斗-跌幅>5%方塊模式",
            "click,optionalFunnelFullBlock,自選漏斗-多方攻擊方塊模式",
            "click,optionalFunnelEmptyBlock,自選漏斗-空方襲擊方塊模式",
            "click,optionalFunnelKickBlock,自選漏斗-大戶棄踢方塊模式",
            "click,optionalFunnelShotBlock,自選漏斗-三發射門股方塊模式",
            "click,optionalFunnelBuyBlock,自選漏斗-買盤大於賣盤方塊模式",
            "click,optionalFunnelSellBlock,自選漏斗-賣盤大於買盤方塊模式",
            "click,optionalFunnelFullLongpassBlock,自選漏斗-多方長傳方塊模式",
            "click,optionalFunnelEmptyLongpassBlock,自選漏斗-空方長傳方塊模式"
    };
    /**
     * Both constructors finish in initialize, which builds the child views and the row click
     * listener.
     */
    public HistoryView(Context context)
    {
        super(context);
        new Handler();
        initialize(context);
    }


    public HistoryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        new Handler();
        initialize(context);
    }

    private boolean isLiveMode() {
        return true;
    }
    private SharedPreferences prefs;

    /**
     * prefs is read before initViews because createNullView needs it to build the placeholder.
     */
    private void initialize(Context context)
    {
        this.context = context;
        prefs = this.context.getSharedPreferences(SetResolution.PREFS_NAME, Activity.MODE_PRIVATE);


        initViews();

        initListeners();
    }

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() {}

    // True when the stock is in the application's favourite list
    private boolean isFavourite(String stockNo)
    {
        // Scans every group in order and returns on the first matching stock number, so a stock
        // found in several groups still counts once.
        for (ItemGroupPool group : AppApplication.itemGroupPools) for (ItemStockData data : group.stocks) {
            if (data.stockNo.equals(stockNo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized with applyOwlData on this view, so a socket payload and an owl response never
     * rebuild poolList at the same time. The first array found under "stocks", "battery", "macdUp"
     * or "macdDown", tried in that order, wins. A payload with none of these keys leaves the rows
     * unchanged.
     */
    private synchronized void applyPoolJson(String json)
    {
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject jObj = new JSONObject(json);
            JSONArray stocksArray = jsonUtil.getJSONArray(jObj, "stocks");
            if (stocksArray == null) {
                stocksArray = jsonUtil.getJSONArray(jObj, "battery");
            }
            if (stocksArray == null) {
                stocksArray = jsonUtil.getJSONArray(jObj, "macdUp");
            }
            if (stocksArray == null) {
                stocksArray = jsonUtil.getJSONArray(jObj, "macdDown");
            }
            if (stocksArray != null) {
                // A new list rather than clear(), so the adapter that is currently bound keeps
                // reading the old list until refreshAdapter swaps in one built on this list.
                poolList = new ArrayList<>();
                List<String> stockNos = new ArrayList<>();
                for (int i = 0; i < stocksArray.length(); i++) {
                    ItemStockPool poolItem = new Gson().fromJson(stocksArray.getJSONObject(i).toString(), ItemStockPool.class);
                    poolList.add(poolItem);
                    stockNos.add(poolItem.stockNo);
                }
                // The same stock numbers are handed to the shared sellBuyTask, so its symbols
                // follow the rows on screen.
                AppApplication.sellBuyTask.setSymbols(stockNos);
                refreshAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each data row carries the stock number in cell 0 and the name in cell 1, and only favourites
     * are kept. For example, rows for stocks P and Q where only P is a favourite leave one entry,
     * P. The list is cleared in place, so the bound adapter sees the change before the posted
     * refresh runs.
     */
    private synchronized void applyOwlData(String json)
    {
        try {
            ItemOwlData owlData = new Gson().fromJson(json, ItemOwlData.class);
            poolList.clear();
            for (ArrayList<String> row : owlData.Data) {
                ItemStockPool poolItem = new ItemStockPool();
                poolItem.stockNo = row.get(0);
                poolItem.stockName = row.get(1);
                if (isFavourite(poolItem.stockNo)) {
                    poolList.add(poolItem);
                }
            }
            refreshAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The recycler view is added before the scroll view, so the scroll view sits above it. Both
     * fill the parent, and only one is visible at a time.
     */
    private void initViews()
    {
        linearLayoutManager = new BaseLinearLayoutManager(context);
        gridLayoutManager = new BaseGridLayoutManager(context, 2);

        recyclerView = new BaseRecyclerView(context);
        LayoutParams rvLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        recyclerView.showEmpty = true;
        recyclerView.setVisibility(GONE);
        recyclerView.setNestedScrollingEnabled(true);
        addView(recyclerView, rvLp);

        scrollView = new NestedScrollView(context);
        LayoutParams scLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollView.setFillViewport(true);
        scrollView.setVisibility(VISIBLE);
        addView(scrollView, scLp);

        RelativeLayout nullView = new LayoutNullView().createNullView(context, prefs);
        // The placeholder starts hidden and is shown only when setPoolList or refreshAdapter finds
        // no rows.
        nullView.setVisibility(GONE);
        scrollView.addView(nullView);
    }

    private void initListeners()
    {

        // Shared by every row. It reads the "name number" tag set during binding, logs an
        // analytics event and opens ActivityStockInfo with that tag as page_data. It also passes
        // the whole current poolList, converted to a JSON ItemGroupPool, as page_category.
        clickListener = new DelayClickListener(1500)
        {
            @Override
            public void onDelayedClick(View view)
            {
                try {
                    // Both values must be -1 to log the history event. Any selected index, even in
                    // history mode, uses stockClickTags instead.
                    if(viewType==-1 && selectedIndex==-1) {

                        new FridgeUtil(context)
                                .sendEvent("click", "TouchdownRecordStock", "觸及紀錄個股", view.getTag().toString());
                    }
                    else {
                        String[] parts = stockClickTags[selectedIndex].split(",");
                        new FridgeUtil(context)
                                .sendEvent(parts[0], parts[1], parts[2], view.getTag().toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, ActivityStockInfo.class);
                intent.putExtra("page_data", view.getTag().toString());
                // Only stock number and name are copied into the group, so the detail page gets
                // the list order but no prices.
                ItemGroupPool group = new ItemGroupPool();
                for (ItemStockPool stockPool : poolList)
                {
                    ItemStockData itemStockData = new ItemStockData();
                    itemStockData.stockNo = stockPool.stockNo;
                    itemStockData.stockName = stockPool.stockName;
                    group.stocks.add(itemStockData);
                }
                intent.putExtra("page_category", new Gson().toJson(group));
                context.startActivity(intent);
            }
        };

        // Built but never attached to a view
        new DelayClickListener(500)
        {
            @Override
            public void onDelayedClick(View view)
            {
                try {
                    List<String>selfMap = null;
                    String tagName = String.valueOf(view.getTag());
                    if(focusMap.containsKey(tagName)) {
                        selfMap = focusMap.get( tagName);
                    }
                    else if(warningMap.containsKey(tagName)) {
                        selfMap = warningMap.get( tagName);
                    }

                    if(!AppUtil.isEmpty(selfMap)) {
                        String msg = "\n";
                        for (String item : selfMap) msg += item + "\n";
                        (new AlertDialog()).showErrorAlertWithIcon(context, context.getString(R.string.alert_button_ok), null, null, null, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Posted to the recycler view's queue so it runs on the UI thread, even when called from the
     * io scheduler through applyPoolJson. A fresh adapter is needed whenever viewType changes,
     * because onCreateViewHolder picks the holder kind from that field.
     */
    private void refreshAdapter()
    {
        recyclerView.post(() ->
        {
            adapter = new AdapterPool(poolList);
            recyclerView.swapAdapter(adapter, true, false);
            if(viewType==-1 || viewType==1) {
                recyclerView.setLayoutManager(linearLayoutManager);
            }
            else {
                recyclerView.setLayoutManager(gridLayoutManager);
            }

            // Reads poolList when the post runs, not when it was queued, so a list cleared in the
            // meantime shows the placeholder.
            if (poolList.size() == 0) {
                scrollView.setVisibility(VISIBLE);
                scrollView.getChildAt(0).setVisibility(VISIBLE);
                recyclerView.setVisibility(GONE);
            } else {
                scrollView.setVisibility(GONE);
                recyclerView.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Adds the four lists in order pool1, pool2, shortPool1, shortPool2 and skips repeats. For
     * example, pool1 [A,B] with shortPool1 [B,C] gives [A,B,C]. The merged list is assigned in one
     * step, so a bind reads either the whole old union or the whole new one.
     */
    private void mergeAndNotify() {
        CopyOnWriteArrayList<String> merged = new CopyOnWriteArrayList<>();
        for (String s : pool1Stocks) {
            if (!merged.contains(s)) merged.add(s);
        }
        for (String s : pool2Stocks) {
            if (!merged.contains(s)) merged.add(s);
        }
        for (String s : shortPool1Stocks) {
            if (!merged.contains(s)) merged.add(s);
        }
        for (String s : shortPool2Stocks) {
            if (!merged.contains(s)) merged.add(s);
        }
        mergedStocks = merged;
        ((Activity) context).runOnUiThread(() -> {
            // A full rebind is needed because any row may have gained or lost the point icon.
            if (adapter != null) adapter.notifyDataSetChanged();
        });
    }

    /**
     * Gets a token first and only requests when it is non-empty. The response replaces the rows
     * through applyOwlData, which keeps only favourites.
     */
    private void requestFocusData()
    {
        AppApplication.owlAuthLoader.authorize(context, token -> {
            if (!AppUtil.isEmpty(token)) {
                new OwlDataUtil(context).requestPath(token, context.getString(R.string.owl_app_focus_code),
                        (response, client) -> applyOwlData(response));
            }
        });
    }

    /**
     * Same flow as requestFocusData, using the warning code resource instead of the focus code.
     */
    private void requestWarningData()
    {
        AppApplication.owlAuthLoader.authorize(context, token -> {
            if (!AppUtil.isEmpty(token)) {
                new OwlDataUtil(context).requestPath(token, context.getString(R.string.owl_app_warning_code),
                        (response, client) -> applyOwlData(response));
            }
        });
    }


    /**
     * Stores the selection and rebinds the current rows so their colours follow the new index. It
     * does not rebuild the adapter, so a viewType changed here takes effect on the next
     * refreshAdapter. An index outside 0 to 15 throws and is caught.
     */
    @SuppressLint("CheckResult")
    public void selectTopic(int index, int viewType) {
        try {
            selectedIndex = index;
            this.viewType = viewType;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Indexes 10 and 11 load owl data instead of a socket topic
            switch (selectedIndex) {
                case 10:
                    requestFocusData();
                    break;
                case 11:
                    requestWarningData();
                    break;

                default:
                    try {
                        // The subscription is registered with MonitorUtil and then opened on the
                        // io scheduler. Each message replaces the rows through applyPoolJson. The
                        // returned subscription is not kept, so unselectTopic undoes it by topic
                        // name.
                        MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, topics[selectedIndex]);
                        socketSql.getStompClient().topic(topics[selectedIndex])
                                .subscribeOn(Schedulers.io())
                                .subscribe(mes -> applyPoolJson(mes.getPayload()));
                    } catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    public void unselectTopic(int index)
    {
        try {
            // Indexes 10 and 11 made no subscription in selectTopic, so there is nothing to undo
            // for them.
            if(index>=10 && index<12) return;
            // MonitorUtil is told only after the unsubscribe completes, while refreshByMode runs
            // at once without waiting for it.
            socketSql.getStompClient().unsubscribe(topics[index])
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, topics[index]));
            socketSql.refreshByMode();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Routes every pool message from socketSql into onTopicMessage, which updates the highlight
     * lists.
     */
    public void listenSocket()
    {
        socketSql.setPoolListener((topic, message) -> onTopicMessage(topic, message.getPayload()));
    }
    /**
     * Collects the stock number of each entry under "stocks". A parse failure or a missing key
     * leaves the list empty, and that empty list still replaces the topic's list, clearing its
     * highlights. Unknown topics change no list, but the merge and full rebind still run.
     */
    private void onTopicMessage(String topic, String message)
    {
        CopyOnWriteArrayList<String> list = new CopyOnWriteArrayList<>();
        try
        {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject jObj = new JSONObject(message);
            JSONArray stocksArray = jsonUtil.getJSONArray(jObj, "stocks");
            if (stocksArray != null)
            {
                for (int i = 0; i < stocksArray.length(); i++)
                {
                    ItemStockPool poolItem = JSON.parseObject(stocksArray.getJSONObject(i).toString(), ItemStockPool.class);
                    list.add(poolItem.stockNo);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        switch (topic)
        {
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
            default:
                break;
        }
        mergeAndNotify();
    }

    /**
     * Binds one of three holder kinds, chosen by the outer viewType. It reads from the list
     * reference passed at construction and from the view's live state: mergedStocks, the
     * short-pool lists and socketSql.
     */
    private class AdapterPool extends RecyclerView.Adapter
    {
        private List<ItemStockPool> pools;
        private MultiRecyclerView.AdapterMulti adapterMulti;

        public AdapterPool(List<ItemStockPool> pools)
        {
            this.pools = pools;
            // ViewHolderChild is an inner class of AdapterMulti, so an AdapterMulti instance is
            // created only to serve as its enclosing instance in onCreateViewHolder.
            adapterMulti = new MultiRecyclerView(context).new AdapterMulti();
        }

        @Override
        public int getItemCount()
        {
            return pools.size();
        }

        /**
         * Called only for stocks in mergedStocks. A stock in either short pool gets a green tint,
         * while one found only in the long pools shows the icon with no tint.
         */
        private void highlightStock(android.widget.ImageView imageView, String stockNo) {
            if (imageView != null) {
                imageView.setVisibility(View.VISIBLE);
                if (shortPool1Stocks.contains(stockNo) || shortPool2Stocks.contains(stockNo)) {
                    imageView.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
                } else {
                    imageView.clearColorFilter();
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Guards against positions that are past the end of the list, since applyOwlData can
            // shrink the list in place before the adapter is replaced.
            if (pools == null || pools.size() == 0 || pools.size() <= position) return;

            if (holder instanceof ViewHolderGrid) {
                ViewHolderGrid viewHolderGrid = (ViewHolderGrid) holder;
                ItemStockPool pool = pools.get(position);
                boolean isUpdated = mergedStocks.contains(pool.stockNo);
                // Holders are recycled, so the icon is hidden first and shown again only for
                // stocks that are currently merged.
                if (viewHolderGrid.pointIcon != null) {
                    viewHolderGrid.pointIcon.setVisibility(View.GONE);
                }
                if (isUpdated) {
                    highlightStock(viewHolderGrid.pointIcon, pool.stockNo);
                }

                // The "name number" format set here is what the click listener sends as page_data.
                viewHolderGrid.rootView.setTag(pool.stockName + " " + pool.stockNo);

                ((View) viewHolderGrid.priceText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_black);
                viewHolderGrid.layout.setBackgroundResource(R.drawable.bg_round_cell_black);

                if (pool != null) {
                    ItemSocket itemSocket = null;

                    if (isLiveMode() && socketSql != null)
                    {
                        try {
                            // Registers this position so socketSql can refresh it on live quotes.
                            // A failure is only logged, and binding goes on.
                            socketSql.registerAdapter(FavoriteSocketSQL.Mode.Grid, pool.stockNo, adapter, position);
                        } catch(Exception e) { Log.d("KF",  "掛掉 = " + e.toString() );}

                        itemSocket = socketSql.getSocket(pool.stockNo);

                        if (itemSocket != null) {
                            viewHolderGrid.kBarView.setItemStockData(itemSocket);
                            // The live price and rate are written into the pool item itself, so
                            // they stay in poolList after this bind.
                            pool.price = itemSocket.stockPrice;
                            pool.pxSpreadRate = itemSocket.rate;
                        }
                    }


                    // Default text, kept only when spreadType is non-empty and is neither "1" nor
                    // "0".
                    String spreadType = " 0.00 % - ";
                    if (!AppUtil.isEmpty(pool.spreadType)) {
                        if ("1".equals(pool.spreadType)) {
                            spreadType = pool.pxSpreadRate + "▲";
                            viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                            viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood5);
                        } else if ("0".equals(pool.spreadType)) {
                            spreadType = pool.pxSpreadRate + "▼";
                            viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                            viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood1);
                        } else {
                            viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                            viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood3);
                        }
                    } else {
                        // Strips "%" before checking that the value is a float. For example, a
                        // rate of "1.25" parses to 1.25 > 0, giving red text and "1.25%▲".
                        if      (pool.pxSpreadRate != null && AppUtil.isFloat(pool.pxSpreadRate.trim().replaceAll("%", ""))) {
                            Float pxSpreadRate = Float.valueOf(pool.pxSpreadRate.trim().replaceAll("%", ""));
                            if (selectedIndex == 0 && !isLiveMode()) {
                                spreadType = String.format("%.2f", pxSpreadRate) + "%▲";
                                viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood5);
                            } else if (selectedIndex == 1 && !isLiveMode()) {
                                spreadType = String.format("%.2f", pxSpreadRate) + "%▼";
                                viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood1);
                            } else {
                                if (pxSpreadRate > 0) {
                                    spreadType = pool.pxSpreadRate + "%▲";
                                    viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                    viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.red));
                                    viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood5);
                                } else if (pxSpreadRate < 0) {
                                    spreadType = pool.pxSpreadRate + "%▼";
                                    viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                    viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.nagetive_green));
                                    viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood1);
                                } else {
                                    viewHolderGrid.priceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    viewHolderGrid.diffPriceText.setTextColor(ContextCompat.getColor(context, R.color.white));
                                    viewHolderGrid.faceIcon.setBackgroundResource(R.mipmap.ico_emoji_mood3);
                                }
                                // The price cell starts black. It turns red2 when the socket price
                                // equals bullBearSell and green2 when it equals bullBearBuy, with
                                // white text in both cases. A zero on either side skips the check,
                                // and any exception leaves the cell black.
                                try {
                                    ((View) viewHolderGrid.priceText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_black);;
                                    if (itemSocket.bullBearBuy == 0 || itemSocket.bullBearSell == 0) {
                                    } else if (Float.valueOf(itemSocket.price) == itemSocket.bullBearSell) {
                                        ((View) viewHolderGrid.priceText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_red2);;
                                        viewHolderGrid.priceText.setTextColor(Color.WHITE);
                                        viewHolderGrid.diffPriceText.setTextColor(Color.WHITE);
                                    } else if (Float.valueOf(itemSocket.price) == itemSocket.bullBearBuy) {
                                        ((View) viewHolderGrid.priceText.getParent()).setBackgroundResource(R.drawable.bg_round_cell_green2);;
                                        viewHolderGrid.priceText.setTextColor(Color.WHITE);
                                        viewHolderGrid.diffPriceText.setTextColor(Color.WHITE);
                                    }
                                } catch (Exception e) {}


                                // When a live quote exists, the text built above is replaced by
                                // the quote's diffPrice.
                                if (itemSocket != null) spreadType = itemSocket.diffPrice;
                            }

                        }

                        else {
                            // A missing or non-numeric rate leaves the change text blank.
                            spreadType = "";
                        }
                    }
                    viewHolderGrid.stockIdText.setText(pool.stockNo);
                    viewHolderGrid.stockNameText.setText(pool.stockName);
                    if (viewHolderGrid.priceText != null)
                        viewHolderGrid.priceText.setText( pool.price);
                    if (viewHolderGrid.diffPriceText != null)
                        viewHolderGrid.diffPriceText.setText(spreadType);


                }

            } else if (holder instanceof ViewHolderHistory) {

                ViewHolderHistory viewHolder = (ViewHolderHistory) holder;
                ItemStockPool stockPool = pools.get(position);

                viewHolder.rootView.setTag(stockPool.stockName + " " + stockPool.stockNo);
                try {
                    // A time with a space between its date part and time part shows only the time
                    // part. Without a space, index 1 throws and the whole value is shown.
                    viewHolder.timeText.setText(stockPool.time.split(" ")[1]);
                } catch (Exception e) {
                    viewHolder.timeText.setText(stockPool.time);
                }

                viewHolder.nameText.setText(Html.fromHtml(
                        stockPool.stockName + "<br><small>" + stockPool.stockNo + "</small>"
                ));

                // The tag field is shown as the touch count.
                viewHolder.countText.setText("觸及 " + stockPool.tag + " 次");

                String spreadType = stockPool.spreadType;
                String spreadText = " 0.00 % - ";
                // With no spreadType the price is blanked. Otherwise the price is formatted to two
                // decimals and followed by the smaller change text.
                if (spreadType == null || "".equals(spreadType)) {
                    viewHolder.priceText.setText("");
                } else {
                    if ("1".equals(stockPool.spreadType)) {
                        spreadText = stockPool.pxSpreadRate + "▲";
                        viewHolder.priceText.setTextColor(
                                ContextCompat.getColor(context, R.color.red)
                        );
                    } else if ("0".equals(stockPool.spreadType)) {
                        spreadText = stockPool.pxSpreadRate + "▼";
                        viewHolder.priceText.setTextColor(
                                ContextCompat.getColor(context, R.color.nagetive_green)
                        );
                    } else {
                        viewHolder.priceText.setTextColor(
                                ContextCompat.getColor(context, R.color.white)
                        );
                    }

                    if (viewHolder.priceText != null) {
                        viewHolder.priceText.setText(Html.fromHtml(
                                String.format("%.2f", Float.parseFloat(stockPool.price)) +
                                        H5.getSpaces(1) +
                                        H5.wrapSmall(spreadText, 2)
                        ));
                    }
                }

            } else if (holder instanceof MultiRecyclerView.AdapterMulti.ViewHolderChild) {
                MultiRecyclerView.AdapterMulti.ViewHolderChild childViewHolder = (MultiRecyclerView.AdapterMulti.ViewHolderChild) holder;
                ItemStockPool stockPool = pools.get(position);
                // Same point-icon rule as the grid: hide it, then show it again only for merged
                // stocks.
                boolean isUpdated = mergedStocks.contains(stockPool.stockNo);
                if (childViewHolder.pointView != null) {
                    childViewHolder.pointView.setVisibility(View.GONE);
                }
                if (isUpdated) {
                    highlightStock(childViewHolder.pointView, stockPool.stockNo);
                }

                childViewHolder.rootView.setTag(stockPool.stockName + " " + stockPool.stockNo);

                // Grid and history holders attach this listener when they are created, but
                // ViewHolderChild is built from MultiRecyclerView code, so it is attached on each
                // bind.
                childViewHolder.rootView.setOnClickListener(clickListener);

                // When the map is null the industry label is not touched, so a recycled row keeps
                // its previous text.
                if (AppApplication.itemStockDataMap != null) {
                    ItemStockData itemStockData = AppApplication.itemStockDataMap.get(stockPool.stockNo);
                    if (itemStockData != null) {
                        childViewHolder.industryView.setText(itemStockData.secondTitle);
                    } else {
                        childViewHolder.industryView.setText("");
                    }
                }
                // A new listener on each bind captures this row's stockPool. It opens
                // ActivityIndustryList with the industry title and id, except for the one title
                // compared here.
                childViewHolder.industryView.setOnClickListener(new DelayClickListener(0) {
                    @Override
                    public void onDelayedClick(View v) {
                        try {
                            if (AppApplication.itemStockDataMap != null) {
                                ItemStockData itemStockData = AppApplication.itemStockDataMap.get(stockPool.stockNo);
                                if (itemStockData != null) {
                                    if (!itemStockData.secondTitle.equals("查無分類")) {
                                        Intent intent = new Intent(context, ActivityIndustryList.class);
                                        intent.putExtra("industryStr", itemStockData.secondTitle);
                                        intent.putExtra("industryId", itemStockData.secondId);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });

                // List rows register in List mode and are filled only when a live quote exists.
                // Without one, the name, price and amount views keep whatever a recycled holder
                // showed before.
                if (socketSql != null) {
                    try {
                        socketSql.registerAdapter(FavoriteSocketSQL.Mode.List, stockPool.stockNo, adapter, position);
                    } catch (Exception ignored) {
                    }
                    ItemSocket itemSocket = socketSql.getSocket(stockPool.stockNo);
                    if (itemSocket != null) {

                        childViewHolder.stockNameView.setText(
                                Html.fromHtml(
                                        H5.colorText(
                                                "#FFFFFF",
                                                stockPool.stockName + H5.wrapSmall(stockPool.stockNo, 2)
                                        )
                                )
                        );

                        // The price and the small diffPrice form one HTML string. The same string
                        // drives applyTrendColor and the text itself.
                        String price1 = itemSocket.stockPrice + H5.wrapSmall(itemSocket.diffPrice, 2);

                        AppUtil.applyTrendColor(
                                context, price1, new TextView[]{ childViewHolder.priceView }
                        );

                        childViewHolder.tagView.setTagVisibility(
                                itemSocket.foreign_investor,
                                itemSocket.investment_trust,
                                itemSocket.major
                        );
                        childViewHolder.priceView.setText(Html.fromHtml(price1));
                        // An empty totalAmount shows nothing. Otherwise the amount is shown with
                        // its unit suffix.
                        childViewHolder.amountView.setText(AppUtil.isEmpty(itemSocket.totalAmount) ? "" : itemSocket.totalAmount + "張");
                        childViewHolder.percentView.setOpenPrice(10.0F, 10.0F, 10.0F, false);
                        childViewHolder.percentView.setBuySell(itemSocket.buy, itemSocket.sell, (int) itemSocket.total);

                        // -999 means no score. INVISIBLE keeps the score's space in the layout, so
                        // the row does not shift.
                        if (itemSocket.stockScore == -999) {
                            childViewHolder.scoreView.setVisibility(View.INVISIBLE);
                        } else {
                            LayoutHolder.setScore(childViewHolder.scoreView, (int) itemSocket.stockScore);
                            childViewHolder.scoreView.setVisibility(View.VISIBLE);
                        }
                        try {
                            // Same bull/bear highlight rule as the grid cells, applied to the
                            // price view here.
                            childViewHolder.priceView.setBackgroundResource(R.color.transparent);
                            if (itemSocket.bullBearBuy == 0 || itemSocket.bullBearSell == 0) {
                            } else if (Float.valueOf(itemSocket.price) == itemSocket.bullBearSell) {
                                childViewHolder.priceView.setBackgroundResource(R.drawable.bg_round_cell_red2);
                                childViewHolder.priceView.setTextColor(Color.WHITE);
                                childViewHolder.diffPriceView.setTextColor(Color.WHITE);
                            } else if (Float.valueOf(itemSocket.price) == itemSocket.bullBearBuy) {
                                childViewHolder.priceView.setBackgroundResource(R.drawable.bg_round_cell_green2);
                                childViewHolder.priceView.setTextColor(Color.WHITE);
                                childViewHolder.diffPriceView.setTextColor(Color.WHITE);
                            }
                        } catch (Exception e) {
                        }

                    }
                }
            }
        }

        /**
         * The viewType parameter is not used. getItemViewType is not overridden, so every item
         * reports the same type and the holder kind comes from the outer field, which is fixed for
         * the life of this adapter.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (HistoryView.this.viewType == -1) {
                return new ViewHolderHistory(
                        LayoutInflater.from(context).inflate(R.layout.adapter_history_view_item, null)
                );
            } else if (HistoryView.this.viewType == 1) {
                return adapterMulti.new ViewHolderChild(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_chips_view, null)
                );
            } else {
                return new ViewHolderGrid(View.inflate(context, R.layout.adapter_like_grid_view, null));
            }
        }

        /**
         * Looks up its views once and attaches the shared click listener. pointIcon may be null,
         * and binding checks for that.
         */
        private class ViewHolderGrid extends RecyclerView.ViewHolder
        {
            View rootView;
            TextView stockIdText;
            TextView stockNameText;
            TextView priceText;
            TextView diffPriceText;
            ImageView faceIcon;
            RelativeLayout layout;

            KBarView kBarView;
            ImageView pointIcon;

            private ViewHolderGrid(View view)
            {
                super(view);
                rootView = view;
                stockIdText = (TextView) rootView.findViewById(R.id.adapter_like_grid_view_stockid);
                stockNameText = (TextView) rootView.findViewById(R.id.adapter_like_grid_view_stockname);
                priceText = (TextView) rootView.findViewById(R.id.adapter_like_grid_view_price);
                diffPriceText = (TextView) rootView.findViewById(R.id.adapter_like_grid_view_diffprice);
                faceIcon = (ImageView) rootView.findViewById(R.id.adapter_like_grid_view_face);
                layout = (RelativeLayout) rootView.findViewById(R.id.adapter_like_grid_view_layout);

                kBarView = (KBarView) rootView.findViewById(R.id.adapter_like_grid_view_k_bar);
                pointIcon = (ImageView) rootView.findViewById(R.id.adapter_like_grid_view_point);
                rootView.setOnClickListener(clickListener);
            }
        }

        /**
         * Holds the four text views of a history row and attaches the shared click listener once
         * at creation.
         */
        private class ViewHolderHistory extends RecyclerView.ViewHolder
        {
            View rootView;
            TextView timeText;
            TextView countText;
            TextView nameText;
            TextView priceText;

            public ViewHolderHistory(View view)
            {
                super(view);
                rootView = view;
                timeText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_time);
                countText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_count);
                nameText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_name);
                priceText = (TextView) this.rootView.findViewById(R.id.adapter_history_view_item_price);
                rootView.setOnClickListener(clickListener);
            }
        }
    }
}
