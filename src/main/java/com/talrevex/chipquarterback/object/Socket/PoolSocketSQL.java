/*
 * Keeps per-stock ItemSocket records in an app-wide map up to date from STOMP topics and refreshes
 * the RecyclerView rows that show them. A row registers through addCall. The first registration
 * for a stock queues a task on a single-thread executor, and that task waits for stompClient to
 * connect. It then subscribes the quote topic through subscribeStock and, when asked, the
 * AVG/KD/RSI topics over listClient through fetchListInfo. A separate filter pass starts when
 * addStockPools collects stock numbers and fetchAllFilters requests the data sets chosen by
 * filterMask bits; each pending reply is kept as a key in a comma-separated string, and
 * releaseIfIdle reports completion once all are empty. Every row refresh goes through PriceTask,
 * which delivers the record as a notifyItemChanged payload on the main thread.
 */
package com.talrevex.chipquarterback.object.Socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemCall;
import com.talrevex.chipquarterback.domain.ItemLargeLoose;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.domain.SellBuy;
import com.talrevex.chipquarterback.utils.ConcurrentHashMap;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.JsonUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class PoolSocketSQL {
    /**
     * Connection passed in by the caller. It carries every quote topic, and subscribeWhenConnected
     * waits on it. It is separate from priceClient, which getStompClient returns.
     */
    private StompClient stompClient;
    private Context context;
    /**
     * The same map object as AppApplication.itemSockets, so records created or updated here are
     * seen elsewhere in the app and outlive this instance.
     */
    private Map<String, ItemSocket> socketMap;
    /**
     * Created only when the constructor gets a non-null listener; otherwise it stays null and
     * getStompClient returns null.
     */
    private BaseStompClient priceClient;
    /**
     * One worker thread, so queued subscription and filter tasks run one at a time in the order
     * they were queued. Once close() shuts it down, subscribeWhenConnected and dispatchFilters
     * return without queuing.
     */
    private ExecutorService executor;
    /**
     * Created lazily by fetchListInfo and used for the AVG, KD and RSI indicator topics.
     * disconnectListClient sets it back to null.
     */
    private BaseStompClient listClient;

    /**
     * Pending-reply strings: each request appends a key such as "2330," and its reply removes the
     * key with String.replace, so an empty string means nothing is outstanding. replace removes
     * every occurrence, so a key appended twice is cleared by one reply.
     */
    private String priceQueue;
    private String largeLooseQueue;

    /**
     * listInfoQueue holds three keys per stock, with suffixes A, K and R, for the AVG, KD and RSI
     * replies.
     */
    private String retailQueue;
    private String listInfoQueue;

    /**
     * Bit set read by dispatchFilters when each task runs, not when it is queued: 0x40
     * large/loose, 0x80 match3dayHigh, 0x200 foreign/trust, 0x400 quote plus AVG, 0x800 retail.
     * The default 0 requests nothing.
     */
    private int filterMask = 0;
    private String match3dayHighQueue;
    private String offensiveDefensiveQueue;

    /**
     * Keys are the stocks registered by addCall, and the presence of a key means a subscription
     * was already queued for that stock. Values are the adapter rows to refresh. Built with the
     * project's own ConcurrentHashMap class as a raw type.
     */
    private Map<String, CopyOnWriteArrayList<ItemCall>> callbacks = new ConcurrentHashMap();
    /**
     * Returned by getSocket for a null or unknown stock. The same instance serves every miss and
     * is never put into socketMap.
     */
    private ItemSocket emptySocket = new ItemSocket();

    private FilterListener filterListener = null;
    private ListInfoStompListener listInfoListener = null;
    /**
     * Three groups of subscriptions that are cleared independently: quote topics from
     * subscribeStock, topics from the filter pass, and indicator topics from fetchListInfo.
     */
    private CompositeDisposable priceDisposables = new CompositeDisposable();
    private CompositeDisposable filterDisposables = new CompositeDisposable();
    private CompositeDisposable listInfoDisposables = new CompositeDisposable();


    /**
     * Without a listener no priceClient is opened; the rest of the setup still runs.
     */
    public PoolSocketSQL(Context context, StompClient stompClient, BaseStompClient.ConnectStatusListener listener) {
        initialize(context, stompClient, listener);
    }

    private void initialize(Context context, StompClient stompClient, BaseStompClient.ConnectStatusListener listener) {
        this.context = context;
        this.stompClient = stompClient;
        this.socketMap = AppApplication.itemSockets;

        // Created before any subscription can be queued, because subscribeWhenConnected and
        // dispatchFilters both read it.
        this.executor = Executors.newSingleThreadExecutor();

        if (listener != null) {
            connectPriceClient(listener);
        }
        PoolSocketSQL that = this;
        // When the app-wide buy/sell task delivers its first map, each symbol in that map gets its
        // buy, sell and total copied into its record, and the rows showing that stock are
        // refreshed.
        AppApplication.sellBuyTask.setFirstUpdateListener(buySellMap -> {
            for (String symbol : buySellMap.keySet()) {
                that.updateBuySell(symbol);
            }
        });
    }

    public StompClient getStompClient() {
        // Returns priceClient's client, not the stompClient field.
        return (priceClient == null) ? null : priceClient.getClient();
    }

    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }

    public void setListInfoListener(ListInfoStompListener listener) {
        // Resets the pending indicator keys and drops the current indicator subscriptions, then
        // requests indicators again for every registered stock, whatever showForeign was when the
        // stock was added. This makes the new listener's completion callback reflect a fresh
        // round.
        this.listInfoQueue = "";
        this.listInfoListener = listener;
        listInfoDisposables.clear();
        for (String stockNum : callbacks.keySet()) {
            fetchListInfo(stockNum);
        }
    }

    /**
     * Must be set before fetchAllFilters runs its tasks, since each queued task reads the current
     * mask.
     */
    public void setFilterMask(int filterMask) {
        this.filterMask = filterMask;
    }

    public void connectListClient() {
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.List);
        // Opens a new indicator connection and reports its connecting, open and closed states to
        // MonitorUtil; the opened client argument is not stored.
        listClient = new BaseStompClient(context, context.getString(R.string.web_claud_domain), null, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient mStompClient) {
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.List);
            }

            @Override
            @SuppressLint("CheckResult")
            public void onClosed() {
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.List);
            }
        });
    }

    public void disconnectListClient() {
        // The field is set to null afterwards, so the next fetchListInfo opens a new connection.
        if (listClient != null) {
            listClient.disconnect();
            listClient = null;
        }
    }

    private void connectPriceClient(BaseStompClient.ConnectStatusListener listener) {
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.AppWave);
        // The caller's listener receives the open and close events.
        priceClient = new BaseStompClient(context, context.getString(R.string.web_claud_domain), null, listener);
    }

    public void close() {
        // Row lists are emptied first but their keys stay. A later addCall for the same stock
        // therefore does not queue a new subscription.
        clearCallbacks();

        disconnectListClient();

        filterDisposables.clear();
        priceDisposables.clear();

        if (listClient != null) listClient.disconnect();
        if (priceClient != null) priceClient.disconnect();
        listInfoDisposables.clear();

        // Holding the lock keeps shutdownNow from running between the isShutdown check and the
        // execute call in the synchronized methods subscribeWhenConnected and dispatchFilters.
        // Pending retry tasks are dropped.
        synchronized (this) {
            executor.shutdownNow();
        }
    }

    public void clearCallbacks() {
        // Every value is a non-null list, because addCall always puts one before adding rows, so
        // requireNonNull does not trip on entries made there.
        if (callbacks == null)
            return;
        for (Object key : callbacks.keySet()) {
            Objects.requireNonNull(this.callbacks.get(key)).clear();
        }
    }

    /**
     * Registers one row for a stock's updates. The subscription is queued only when the stock has
     * no key yet. An identical adapter (compared by identity) and position is not added twice:
     * calling addCall("2330", false, a, 3) twice returns early on the second call. A null adapter
     * still creates the key and queues the subscription, but adds no row.
     */
    public void addCall(String stockNum, boolean showForeign, RecyclerView.Adapter adapter, int position) {
        if (stockNum == null) {
            return;
        }

        // Checked before the key is put below, so a missing key means this stock has never been
        // queued.
        if (!callbacks.containsKey(stockNum)) {
            subscribeWhenConnected(stockNum, showForeign);
        }

        if (callbacks.get(stockNum) == null) {
            callbacks.put(stockNum, new CopyOnWriteArrayList<>());
        } else {
            //已有相同 adapter 與 position 的元件, 就不須再新增
            CopyOnWriteArrayList<ItemCall> list = callbacks.get(stockNum);
            if (list != null) {
                for (ItemCall call : list) {
                    if (call.adapter == adapter && call.position == position) {
                        return;
                    }
                }
            }
        }

        // Only a row with an adapter can be notified, so only such a row is stored.
        if (adapter != null) {
            ItemCall callback = new ItemCall();
            callback.adapter = adapter;
            callback.position = position;

            CopyOnWriteArrayList<ItemCall> list = callbacks.get(stockNum);
            if (list != null) {
                list.add(callback);
                callbacks.put(stockNum, list);
            }
        }
    }

    /**
     * 若 client 已連線, 立即訂閱 topic
     * 若未連線, 重新排入 executor 再試
     */
    private synchronized void subscribeWhenConnected(String stockNum, boolean showForeign) {
        // Empty stock numbers are ignored.
        if (AppUtil.isEmpty(stockNum)) {
            return;
        }
        // The lock held by this synchronized method keeps this check and the execute below atomic
        // with respect to close().
        if (executor.isShutdown()) {
            return;
        }

        // Runs on the single-thread executor. While stompClient is null or c() is false, the task
        // posts itself again, so it keeps retrying until connected or until close() shuts the
        // executor down. Queued stocks still subscribe in FIFO order.
        executor.execute(() -> {
            if (stompClient == null || !stompClient.isConnected()) {
                subscribeWhenConnected(stockNum, showForeign);
            } else {
                // The quote topic is always subscribed. The indicator topics are added only when
                // showForeign was requested for this registration.
                subscribeStock(stockNum);
                if (showForeign) {
                    fetchListInfo(stockNum);
                }
            }
        });
    }

    /**
     * Stock numbers for the next filter pass, with no duplicates. releaseIfIdle empties the list
     * after a completed pass, so each pass needs addStockPools again.
     */
    private List<String> stockNos = new ArrayList<>();

    /**
     * Does nothing at all, and keeps every registration, while stompClient is null or
     * disconnected. Otherwise it drops each stock's quote topic, and drops the indicator topics
     * only when listClient is connected and showForeign is set. It then clears callbacks entirely,
     * so the next addCall resubscribes.
     */
    public void unsubscribeAll(boolean showForeign) {
        if (stompClient == null) return;
        if (!stompClient.isConnected()) return;

        for (String stockNum : callbacks.keySet()) {
            // Each call also clears priceDisposables as a whole.
            unsubscribeStock(stockNum);

            if (listClient != null && listClient.getClient().isConnected() && showForeign) {
                //取消訂閱各種指標
                subscribeIndicators(stockNum);
            }
        }
        callbacks.clear();
        listInfoDisposables.clear();
    }

    public void clearStockNos() {
        stockNos.clear();
    }

    /**
     * Makes sure each new stock has a record in the shared map, because every filter reply handler
     * writes into socketMap.get(stock) and skips the write when that returns null.
     */
    public void addStockPools(List<ItemStockPool> stockPools){
        for (ItemStockPool pool : stockPools) {
            if (stockNos.contains(pool.stockNo)) {
                continue;
            }
            stockNos.add(pool.stockNo);

            if (!socketMap.containsKey(pool.stockNo)) {
                ItemSocket socket = new ItemSocket();
                socket.stockNum = pool.stockNo;
                socketMap.put(socket.stockNum, socket);
            }
        }
    }

    public void fetchAllFilters(StompClient client){
        // All five pending strings are reset before any request is queued, so completion is judged
        // only on this pass's keys.
        largeLooseQueue = match3dayHighQueue = offensiveDefensiveQueue = retailQueue=priceQueue = "";

        for (String stockNo : stockNos) {
            // Each stock gets its own executor task, so the stocks are processed in list order.
            dispatchFilters(stockNo, client);
        }
    }

    /**
     * Uses the same retry-until-connected pattern as subscribeWhenConnected, but waits on the
     * client argument. For example, a filterMask of 0x440 runs only fetchLargeLoose and
     * subscribePrice for the stock.
     */
    private synchronized void dispatchFilters(String stockNo, StompClient client) {
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(() -> {
            if (client == null || !client.isConnected()) {
                dispatchFilters(stockNo, client);
            } else {
                if((filterMask & 0x40) == 0x40) fetchLargeLoose(stockNo, client);
                if((filterMask & 0x80) == 0x80) fetchMatch3DayHigh(stockNo, client);
                if((filterMask & 0x200) == 0x200) fetchForeignTrust(stockNo, client);
                if((filterMask & 0x400) == 0x400) subscribePrice(stockNo, client);
                if((filterMask & 0x800) == 0x800) fetchRetail(stockNo, client);
            }
        });
    }

    @SuppressLint("CheckResult")
    public void fetchListInfo(String stockNum) {
        // Any exception thrown while setting up the subscriptions, such as one from
        // listClient.getClient(), is printed, and the remaining topics for this stock are not
        // subscribed.
        try {
            if (listClient == null) {
                connectListClient();
            }

            // All three keys are appended before any topic is subscribed, so an early reply cannot
            // empty the string while keys are still missing. For stock 2330 this adds
            // "2330A,2330K,2330R,".
            synchronized (this) {
                listInfoQueue += String.format("%sA,", stockNum);
                listInfoQueue += String.format("%sK,", stockNum);
                listInfoQueue += String.format("%sR,", stockNum);
            }

            /* AVG */
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.List, "AVG-" + stockNum);
            // Every AVG message updates the record; only the first one removes this stock's A key.
            listInfoDisposables.add(listClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_avg), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "AVG-" + stockNum);
                        ItemSocket socket = socketMap.get(stockNum);
                        if (socket == null) {
                            // Returning here also skips removeListInfoKey below, so this stock's A
                            // key stays pending.
                            return;
                        }

                        Float price = 0f;
                        try {
                            String stockAVG = topicMessage.getPayload().trim();
                            socket.stockAVG = Float.valueOf(stockAVG);

                            // socket.price is a string. If it or the payload fails to parse, price
                            // stays 0 and the trend below comes out as 0.
                            price = Float.valueOf(socket.price);
                        } catch (Exception e) {

                        }
                        // Trend is the relative distance from the average divided by 0.00125. For
                        // example, with price 101 and AVG 100, (101-100)/100/0.00125 gives 8.0. A
                        // zero price or zero average gives 0, which also avoids dividing by zero.
                        socket.stockTrend = ((price == 0) || (Float.valueOf(socket.stockAVG) == 0)) ? 0 : (price - socket.stockAVG) / socket.stockAVG / 0.00125f;
                        new PriceTask(stockNum).execute(socket);

                        // Runs even when parsing failed, so a bad payload still counts as
                        // received.
                        removeListInfoKey(String.format("%sA,", stockNum));
                    }));


            /* KKDV2 */
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.List, "KKDV2-" + stockNum);
            listInfoDisposables.add(listClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_kd), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "KKDV2-" + stockNum);

                        ItemSocket socket = null;
                        try {
                            socket = socketMap.get(stockNum);
                            // A missing record returns before the K key is removed, so that key
                            // stays pending.
                            if (socket == null) {
                                return;
                            }

                            String stockKD = topicMessage.getPayload().trim();
                            socket.stockKD = Float.valueOf(stockKD);

                            new PriceTask(stockNum).execute(socket);
                        } catch (Exception ignored) { }
                        // Outside the try, so a payload that fails to parse still removes the key.
                        removeListInfoKey(String.format("%sK,", stockNum));
                    }));


            /* RSIV2 */
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.List, "RSIV2-" + stockNum);
            listInfoDisposables.add(listClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_rsi), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "RSIV2-" + stockNum);
                        try {
                            ItemSocket socket = socketMap.get(stockNum);
                            // As with AVG and KD, a missing record leaves the R key pending.
                            if (socket == null) {
                                return;
                            }
                            String stockRSI = topicMessage.getPayload().trim();
                            socket.stockRSI = Float.valueOf(stockRSI);

                            new PriceTask(stockNum).execute(socket);
                        } catch (Exception e) {
                        }
                        removeListInfoKey(String.format("%sR,", stockNum));
                    }));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void removeListInfoKey(String listInfoKey) {
        // Synchronized with the appends in fetchListInfo so that removals and additions do not
        // interleave.
        listInfoQueue = listInfoQueue.replace(listInfoKey, "");
        notifyListInfoIfIdle();
    }

    private void notifyListInfoIfIdle() {
        //所有 list 資訊都已載完
        if (!"".equals(listInfoQueue)) {
            return;
        }

        if (listInfoListener != null) {
            listInfoListener.onListInfoComplete();
        }
    }

    @SuppressLint("CheckResult")
    private void subscribeIndicators(String stockNum) {
        // Sends unsubscribe requests for the AVG, KD and RSI topics of one stock. Each MonitorUtil
        // entry is removed only after its unsubscribe completes.
        listClient.getClient().unsubscribe(String.format(context.getString(R.string.ws_api_get_avg), stockNum))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.List, "AVG-" + stockNum));

        listClient.getClient().unsubscribe(String.format(context.getString(R.string.ws_api_get_kd), stockNum))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.List, "KKDV2-" + stockNum));

        listClient.getClient().unsubscribe(String.format(context.getString(R.string.ws_api_get_rsi), stockNum))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.List, "RSIV2-" + stockNum));
    }

    @SuppressLint("CheckResult")
    private void fetchForeignTrust(String stockNo, StompClient client) {
        synchronized (this) {
            // `this` inside these blocks and lambdas is the enclosing instance, so the appends and
            // removals share one lock with the synchronized methods.
            offensiveDefensiveQueue += String.format("%s,", stockNo);
        }
        String wsRequest = String.format(context.getString(R.string.ws_api_get_offensiveDefensiveLine), stockNo);

        MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "外資投信-" + stockNo);
        Disposable disposable = client.topic(wsRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "外資投信-" + stockNo);

                    try {
                        String content = topicMessage.getPayload();
                        Gson gson = new Gson();
                        // The payload is JSON mapped onto ItemBuySell, whose foreign, trust and
                        // major fields are copied into the record.
                        ItemLargeLoose.ItemBuySell buySell = gson.fromJson(content, ItemLargeLoose.ItemBuySell.class);
                        ItemSocket socket = socketMap.get(stockNo);
                        if (socket != null) {
                            socket.foreignBuy = buySell.foreignBuy;
                            socket.foreignSell = buySell.foreignSell;
                            socket.trustBuy = buySell.trustBuy;
                            socket.trustSell = buySell.trustSell;
                            socket.majorbuy = buySell.major;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    synchronized (this) {
                        // Removed whether or not the parse succeeded or a record existed, so every
                        // reply advances the pass.
                        offensiveDefensiveQueue = offensiveDefensiveQueue.replace(String.format("%s,", stockNo), "");
                        if ("".equals(offensiveDefensiveQueue)) {
                            // Called only when this stage's string is empty; releaseIfIdle then
                            // checks the other four stages.
                            releaseIfIdle();
                        }
                    }
                });

        filterDisposables.add(disposable);
    }

    @SuppressLint("CheckResult")
    private void fetchMatch3DayHigh(String stockNo, StompClient client) {
        synchronized (this) {
            match3dayHighQueue += String.format("%s,", stockNo);
        }
        String wsRequest = String.format(context.getString(R.string.ws_api_get_match3dayHigh), stockNo);

        MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "下有累積-" + stockNo);
        Disposable disposable = client.topic(wsRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "下有累積- " + stockNo);

                    try {
                        String match3dayHigh = topicMessage.getPayload();
                        ItemSocket socket = socketMap.get(stockNo);
                        if (socket != null) {
                            // The payload is a plain number.
                            socket.match3dayHigh = Float.valueOf(match3dayHigh);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    synchronized (this) {
                        // Only the first reply changes the string; later replies for the same
                        // stock remove nothing.
                        match3dayHighQueue = match3dayHighQueue.replace(String.format("%s,", stockNo), "");
                        if ("".equals(match3dayHighQueue)) {
                            releaseIfIdle();
                        }
                    }
                });

        filterDisposables.add(disposable);
    }

    @SuppressLint("CheckResult")
    private void fetchLargeLoose(String stockNo, StompClient client) {
        synchronized (this) {
            largeLooseQueue += String.format("%s,", stockNo);
        }
        String wsRequest = String.format(context.getString(R.string.ws_api_get_large_loose), stockNo);

        MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "\u7d05\u7da0\u8dd1\u92d2-" + stockNo);

        Disposable disposable = client.topic(wsRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "\u7d05\u7da0\u8dd1\u92d2-" + stockNo);

                    try {
                        ItemSocket socket = socketMap.get(stockNo);
                        if (socket != null) {
                            Gson gson = new Gson();
                            // The JSON payload's major and retail values become the record's
                            // totalMajor and totalRetail.
                            ItemLargeLoose.ItemData largeLooseValue = gson.fromJson(topicMessage.getPayload(), ItemLargeLoose.ItemData.class);
                            socket.totalMajor = largeLooseValue.major;
                            socket.totalRetail = largeLooseValue.retail;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    synchronized (this) {
                        // Same completion rule as the other filter stages.
                        largeLooseQueue = largeLooseQueue.replace(String.format("%s,", stockNo), "");
                        if ("".equals(largeLooseQueue)) {
                            releaseIfIdle();
                        }
                    }
                });

        filterDisposables.add(disposable);
    }

    @SuppressLint("CheckResult")
    private void fetchRetail(String stockNo, StompClient client) {
        synchronized (this) {
            retailQueue += String.format("%s,", stockNo);
        }
        String wsRequest = String.format(context.getString(R.string.ws_api_get_retail), stockNo);

        MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "當沖熱門-" + stockNo);
        Disposable disposable = client.topic(wsRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "當沖熱門-" + stockNo);

                    try {
                        String hotScaleValue = topicMessage.getPayload();
                        ItemSocket socket = socketMap.get(stockNo);
                        if (socket != null) {
                            // The plain numeric payload becomes hotScale.
                            socket.hotScale = Float.valueOf(hotScaleValue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    synchronized (this) {
                        // A failed parse still removes the key.
                        retailQueue = retailQueue.replace(String.format("%s,", stockNo), "");
                        if ("".equals(retailQueue)) {
                            releaseIfIdle();
                        }
                    }
                });

        filterDisposables.add(disposable);
    }

    @SuppressLint("CheckResult")
    private void subscribePrice(String stockNo, StompClient client) {
        // Two keys per stock: "<stock>S," for the quote reply and "<stock>," for the AVG reply.
        // For 2330 this gives "2330,2330S,". Removing "2330," leaves "2330S," as is, so the two
        // keys clear independently.
        synchronized (this) {
            priceQueue += String.format("%s,", stockNo);
            priceQueue += String.format("%sS,", stockNo);
        }

        MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "Filter報價-" + stockNo);
        // The quote topic goes through the stompClient field, while the AVG topic below uses the
        // client argument.
        Disposable disposable = stompClient.topic("/topic/stock0." + stockNo)
                .subscribeOn(Schedulers.io())
                .subscribe(topicMessage -> {
                    try {
                        MonitorUtil.showReceive(context, "Filter報價-" + stockNo);
                        JsonUtil jsonUtil = new JsonUtil();
                        JSONObject object = new JSONObject(topicMessage.getPayload());
                        Gson gson = new Gson();
                        String contentStr = jsonUtil.getString(object, "content");
                        contentStr = contentStr.replaceAll("\"", "\"");
                        ItemPriceContent contentObj = gson.fromJson(contentStr, ItemPriceContent.class);
                        ItemSocket socket = socketMap.get(stockNo);
                        AppUtil.parsePriceContent(contentObj);
                        AppUtil.copyPriceToSocket(contentObj, socket);
                        if (socket != null) {
                            socket.stockNum = contentObj.symbol;
                            socket.stockName = contentObj.name;
                            socket.stockPrice = contentObj.price;

                            // A zero last price falls back to the reference price.
                            if (Float.valueOf(socket.stockPrice) == 0) {
                                socket.stockPrice = socket.reference;
                            }
                        }
                        //只需取得一次報價, 收到後即取消訂閱 (列表已訂閱的股票除外)
                        if (!callbacks.containsKey(stockNo)) {
                            stompClient.unsubscribe("/topic/stock0." + stockNo)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.Filter, "Filter報價-" + stockNo));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Outside the try, so an unreadable quote still counts as received.
                    removePriceKey(String.format("%sS,", stockNo));
                });
        filterDisposables.add(disposable);

        String wsRequest = String.format(context.getString(R.string.ws_api_get_avg), stockNo);
        MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "突破均價不追高-" + stockNo);
        // Same AVG handling as in fetchListInfo, except that no row refresh is triggered.
        Disposable disposable2 = client.topic(wsRequest)
                .subscribeOn(Schedulers.io())
                .subscribe(topicMessage -> {
                    MonitorUtil.showReceive(this.context, "突破均價不追高-" + stockNo);
                    try {
                        ItemSocket socket = socketMap.get(stockNo);
                        if (socket == null) {
                            // Returning here skips removePriceKey below, so the "<stock>," key
                            // stays pending.
                            return;
                        }

                        Float price = 0f;
                        try {
                            String stockAVG = topicMessage.getPayload().trim();
                            socket.stockAVG = Float.valueOf(stockAVG);
                            price = Float.valueOf(socket.price);
                        } catch (Exception ignored) { }
                        // Same trend formula as the indicator path: price 101 with AVG 100 gives
                        // 8.0.
                        socket.stockTrend = ((price == 0) || (Float.valueOf(socket.stockAVG) == 0)) ? 0 : (price - socket.stockAVG) / socket.stockAVG / 0.00125f;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs even when parsing failed, so a bad AVG payload still counts as
                    // received.
                    removePriceKey(String.format("%s,", stockNo));
                });

        filterDisposables.add(disposable2);
    }

    /**
     * 所有過濾資料都載完後, 通知 listener 並釋放訂閱
     */
    private synchronized void releaseIfIdle() {
        // The pass is complete only when all five pending strings are empty; each stage's last
        // reply triggers this check.
        if (!"".equals(largeLooseQueue)) {
            return;
        }
        if (!"".equals(match3dayHighQueue)) {
            return;
        }
        if (!"".equals(offensiveDefensiveQueue)) {
            return;
        }
        if (!"".equals(retailQueue)) {
            return;
        }
        if (!"".equals(priceQueue)) {
            return;
        }

        // Fires at most once per listener, because the listener is set to null. It also drops
        // every filter subscription and the stock list, so a new pass needs a new listener and new
        // stock pools.
        if (filterListener != null) {
            filterListener.onFilterComplete();
            filterListener = null;
            filterDisposables.clear();
            stockNos.clear();
        }
    }

    private synchronized void removePriceKey(String priceKey) {
        // Synchronized with the appends in subscribePrice.
        priceQueue = priceQueue.replace(priceKey, "");
        if ("".equals(priceQueue)) {
            releaseIfIdle();
        }
    }

    /**
     * 單支報價用
     */
    @SuppressLint("CheckResult")
    private synchronized void subscribeStock(String stockNum) {
        try {
            // The record must exist before the static-data callback and the quote handler below
            // look it up.
            if (!socketMap.containsKey(stockNum)) {
                ItemSocket socket = new ItemSocket();
                socket.stockNum = stockNum;
                socketMap.put(socket.stockNum, socket);
            }

            /*ps 外資交易 */
            AppApplication.stocksLoader.queryStock(context, stockNum, (loaded, isExist) -> {
                if (isExist) {
                    ItemStockData itemStockData = AppApplication.itemStockDataMap.get(stockNum);
                    if (itemStockData != null) {
                        ItemSocket socket = socketMap.get(stockNum);
                        if (socket != null) {
                            socket.major = Integer.parseInt(itemStockData.major);
                            socket.foreign_investor = Integer.parseInt(itemStockData.foreign_investor);
                            socket.investment_trust = Integer.parseInt(itemStockData.investment_trust);
                            // The score comes from the trimmed number field.
                            socket.stockScore = Float.parseFloat(itemStockData.number.trim());

                            new PriceTask(socket.stockNum).execute(socket);
                        }
                    }
                }
            });

            // Looked up once, so every quote message updates this same instance, and the put below
            // stores it under the quote's symbol.
            ItemSocket socket = socketMap.get(stockNum);
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "報價-" + stockNum);
            Disposable disposable = stompClient.topic("/topic/stock0." + stockNum)
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        try {
                            MonitorUtil.showReceive(context, "報價-" + stockNum);
                            JsonUtil jsonUtil = new JsonUtil();
                            JSONObject object = new JSONObject(topicMessage.getPayload());
                            Gson gson = new Gson();
                            String contentStr = jsonUtil.getString(object, "content");
                            contentStr = contentStr.replaceAll("\"", "\"");
                            ItemPriceContent contentObj = gson.fromJson(contentStr, ItemPriceContent.class);

                            AppUtil.parsePriceContent(contentObj);
                            AppUtil.copyPriceToSocket(contentObj, socket);
                            if (socket != null) {
                                socket.stockNum = contentObj.symbol;
                                socket.stockName = contentObj.name;
                                socket.stockPrice = contentObj.price;

                                // Worked example: with reference 50 and price 51, spread is 1.00
                                // and rate is 2.00, giving diffPrice "+1.00 (+2.00%)▲" and resBG
                                // 1. With price 49 the else branch gives " -1.00 ( -2.00%)▼" and
                                // resBG 2.
                                float reference = Float.valueOf(socket.reference);
                                float price = Float.valueOf(socket.stockPrice);

                                /* 計算新舊價差與價差百分比 */
                                if (price == 0) {
                                    price = reference;
                                    socket.stockPrice = socket.reference;
                                }
                                float spread = price - reference;
                                if (spread > 0) {
                                    socket.resBG = 1;
                                    socket.diffPrice = String.format("+%.2f (+%.2f", spread, (spread * 100 / reference)) + "%)▲";
                                } else {
                                    socket.resBG = 2;
                                    socket.diffPrice = String.format(" %.2f ( %.2f", spread, (spread * 100 / reference)) + "%)▼";
                                }
                                // A spread of 0 first goes through the else branch above; this
                                // check runs afterwards and overrides it with the neutral text and
                                // resBG 0.
                                if (spread == 0) {
                                    socket.resBG = 0;
                                    socket.diffPrice = "0.00 (0.00%)" + " - ";
                                }
                                // Checked last, so a zero in the price field wins over every case
                                // above and shows "--".
                                if (Float.valueOf(socket.price) == 0) {
                                    socket.resBG = 0;
                                    socket.diffPrice = "--" + "";
                                }
                                // spread and rate are always written, even when the display text
                                // was overridden above.
                                socket.spread = String.format("%.2f", spread);
                                socket.rate = String.format("%.2f", (spread * 100 / reference));

                                socketMap.put(contentObj.symbol, socket);

                                new PriceTask(socket.stockNum).execute(socket);
                            }

                            // Buy/sell values are merged only while an indicator connection
                            // exists.
                            if (listClient != null) {
                                updateBuySell(stockNum);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });

            priceDisposables.add(disposable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    private void updateBuySell(String stockNo) {
        // Any exception, including a buy or sell value that fails to parse, is printed, and no
        // rows are refreshed.
        try {
            SellBuy buySell = AppApplication.sellBuyTask.getSellBuy(stockNo);
            // The record is looked up by the symbol in the SellBuy entry, not by the argument.
            ItemSocket socket = socketMap.get(buySell.symbol);
            if (socket != null) {
                socket.buy = Float.valueOf(buySell.buy);
                socket.sell = Float.valueOf(buySell.sell);
                // The total is the sum of the parsed buy and sell values.
                socket.total = socket.buy + socket.sell;

                new PriceTask(socket.stockNum).execute(socket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    private void unsubscribeStock(String stockNum) {
        // The MonitorUtil entry is removed after the unsubscribe completes.
        stompClient.unsubscribe("/topic/stock0." + stockNum)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, "報價-" + stockNum));

        // Disposes every quote subscription in the group, not only this stock's.
        priceDisposables.clear();
    }

    public ItemSocket getSocket(String stockNum) {
        // Never returns null: a null or unknown stock gets the shared empty record.
        if (stockNum != null) {
            if (socketMap.containsKey(stockNum)) {
                return socketMap.get(stockNum);
            } else {
                return emptySocket;
            }
        } else {
            return emptySocket;
        }
    }

    /**
     * Skips an entry that is null, has no adapter or has an empty adapter, so rows after it are
     * still notified. Exceptions from notifyItemChanged are swallowed.
     */
    private void notifyAdapters(String stockNum, Object obj) {
        CopyOnWriteArrayList<ItemCall> itemCalls = callbacks.get(stockNum);
        if (itemCalls != null) {
            // The try wraps the whole loop, so an exception from one row stops the rows after it
            // from being refreshed.
            try {
                for (int i = 0; i < itemCalls.size(); i++) {
                    ItemCall itemCall = itemCalls.get(i);
                    if (itemCall == null) {
                        continue;
                    } else if (itemCall.adapter == null) {
                        continue;
                    } else if (itemCall.adapter.getItemCount() == 0) {
                        continue;
                    } else {
                        // The record is passed as the change payload, so the adapter receives it
                        // through the payloads list.
                        itemCall.adapter.notifyItemChanged(itemCalls.get(i).position, obj);
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Does no work in the background; it exists to move the refresh onto the main thread, where
     * onPostExecute calls notifyAdapters. An AsyncTask runs only once, so every update creates a
     * new instance.
     */
    private class PriceTask extends AsyncTask<ItemSocket, Integer, ItemSocket> {

        /**
         * The stock number argument is not used; onPostExecute takes the stock from the record
         * itself.
         */
        public PriceTask(String stockNum) {
        }

        @Override
        protected ItemSocket doInBackground(ItemSocket... sockets) {
            return sockets[0];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ItemSocket s) {
            // Refreshes every registered row for the record's stock.
            notifyAdapters(s.stockNum, s);
        }
    }

    public interface ListInfoStompListener {
        /**
         * Called whenever the pending indicator keys become empty after a reply.
         */
        void onListInfoComplete();
    }

    public interface FilterListener {
        /**
         * Called at most once per listener, when every pending filter key has been cleared.
         */
        void onFilterComplete();
    }
}
