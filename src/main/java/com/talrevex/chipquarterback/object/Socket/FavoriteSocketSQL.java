/*
 * Keeps live quote state for a list of favorite stocks and pushes each update to the RecyclerView
 * rows registered for that stock. registerAdapter is the entry point: the first registration of a
 * symbol queues a job on a single-thread executor, which waits for the quote STOMP client to
 * connect and then subscribes by mode. Every mode subscribes the per-stock quote topic, and Img
 * mode also subscribes an average-price/1-minute K-bar topic, one symbol at a time through a
 * queue. Incoming messages are merged into the app-wide itemSockets map or kbarMap, and small
 * AsyncTasks hand the result to notifyAdapters on the UI thread. A second connection carries pool
 * channels that are forwarded to PoolListener. refreshByMode tears down quote subscriptions and
 * registrations, so the next registerAdapter calls subscribe again.
 */
package com.talrevex.chipquarterback.object.Socket;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemCall;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemPriceDepth;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPrice;
import com.talrevex.chipquarterback.domain.SellBuy;
import com.talrevex.chipquarterback.utils.ConcurrentHashMap;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.capitalorder.utils.JsonUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompMessage;

/**
 * 最愛報價
 */
public class FavoriteSocketSQL {

    /**
     * Created empty in init and read here only through getPriceMatch and getPriceDepth.
     */
    private Map<String, ItemPriceMatch> priceMatchMap;
    private Map<String, ItemPriceDepth> priceDepthMap;

    /**
     * Per-symbol adapter/position pairs to notify. A key's presence also marks the symbol as
     * already subscribed: registerAdapter subscribes only when the key is missing, and the
     * unsubscribe methods walk these keys.
     */
    private Map<String, CopyOnWriteArrayList<ItemCall>> adapterCalls = new ConcurrentHashMap();
    private PoolListener poolListener;

    /**
     * Carries every quote and K-bar topic; setModeAndSubscribe waits until it reports connected.
     */
    private StompClient stompClient;                             // 報價websocket
    /**
     * Set by connect only when a connect listener was passed; otherwise it stays null and
     * disconnect and getStompClient return early.
     */
    private BaseStompClient baseStompClient;                     // 小池水位websocket

    /**
     * The same map instance as AppApplication.itemSockets, so sockets written here are the objects
     * other code reading that map sees.
     */
    private Map<String, ItemSocket> socketMap;                   // 所有報價
    private Map<String, ItemOwlData> kbarMap;                    // 所有1分k
    private ExecutorService executor;                            // 執行緒池

    /**
     * Returned by getSocket for null or unknown symbols; one shared instance that nothing here
     * fills.
     */
    private ItemSocket emptySocket = new ItemSocket();
    /**
     * Overwritten by each setModeAndSubscribe call and read by refreshByMode to choose which
     * topics to unsubscribe.
     */
    private Mode mode = Mode.List;                               // 使用者選擇模式
    private Context context;

    /**
     * Symbols waiting for their K-bar subscription; subscribeMkAvgKbar always removes index 0
     * next. Both queueStock and the io-thread message callbacks touch it.
     */
    private List<String> queue = new CopyOnWriteArrayList<>(); // 等待訂閱K線的股票
    /**
     * Holds the quote and K-bar subscriptions so the unsubscribe methods can dispose them all with
     * clear(); pool subscriptions are not added here.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public FavoriteSocketSQL(Context context, StompClient stompClient, BaseStompClient.ConnectStatusListener connectStatusListener) {
        init(context, stompClient, connectStatusListener);

        //訂閱買賣量更新
        AppApplication.sellBuyTask.setFirstUpdateListener(sellBuyMap -> {
            // Pushes the first buy/sell volumes into every matching socket already present in
            // socketMap.
            for (String stock : sellBuyMap.keySet()) {
                applyBuySell(stock);
            }
        });
    }

    /**
     * 設定池水位監聽
     */
    public void setPoolListener(PoolListener poolListener) {
        this.poolListener = poolListener;
    }

    /**
     * 取消訂閱Grid
     */
    @SuppressLint("CheckResult")
    private void subscribeGrid() {
        // Every registered symbol had its quote topic opened by subscribeStock; each server-side
        // unsubscribe is sent on an io thread and logs to the monitor only when it completes.
        for (String topic : adapterCalls.keySet()) {
            stompClient.unsubscribe("/topic/stock0." + topic).subscribeOn(Schedulers.io()).subscribe(() -> {
                MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, "報價-" + topic);
            });
        }
        try {
            disposables.clear();
        } catch (Exception e) {
        }
        // With adapterCalls empty, the next registerAdapter for any symbol finds no key and
        // subscribes again.
        adapterCalls.clear();
        queue.clear();
    }

    /**
     * 取消訂閱Img
     */
    @SuppressLint("CheckResult")
    private void subscribeImg() {
        // Format string for the K-bar topic; the symbol is inserted with String.format, as in
        // subscribeMkAvgKbar.
        String kbarTopic = context.getString(R.string.ws_api_topic_mkavg);
        for (String topic : adapterCalls.keySet()) {
            //報價
            stompClient.unsubscribe("/topic/stock0." + topic).subscribeOn(Schedulers.io()).subscribe(() -> {
                MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, "報價-" + topic);
            });

            //K線
            ItemStockData isd = AppApplication.itemStockDataMap.get(topic);
            // subscribeMkAvgKbar only subscribes symbols with loaded stock data, so the K-bar
            // unsubscribe is skipped for the rest.
            if (isd != null) {
                stompClient.unsubscribe(String.format(kbarTopic, topic)).subscribeOn(Schedulers.io()).subscribe(() -> {
                    MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, "Kbar-" + topic);
                });
            }
        }
        try {
            disposables.clear();
        } catch (Exception e) {
        }
        adapterCalls.clear();
        queue.clear();
    }

    /**
     * 取消訂閱List
     */
    @SuppressLint("CheckResult")
    private void subscribeList() {
        // List mode opens only quote topics, so this matches the Grid teardown.
        for (String topic : adapterCalls.keySet()) {
            stompClient.unsubscribe("/topic/stock0." + topic).subscribeOn(Schedulers.io()).subscribe(() -> {
                MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, "報價-" + topic);
            });
        }
        try {
            disposables.clear();
        } catch (Exception e) {
        }
        adapterCalls.clear();
        queue.clear();
    }

    //依序訂閱K線：佇列為空時延遲0.1秒訂閱第一筆，其餘排入佇列等待。
    private synchronized void queueStock(String stockNum) {

        // Empty symbols are ignored, so no blank entry reaches the queue.
        if (AppUtil.isEmpty(stockNum)) {
            return;
        }

        // A symbol is queued only after its stock data loads successfully; a failed load leaves it
        // without K-bar data.
        AppApplication.stocksLoader.queryStock(context, stockNum, (string, success) -> {
            if (success) {
                // When nothing is waiting, this symbol becomes the head and a short-lived thread
                // starts the chain after 100 ms; otherwise it waits in the queue for the chain in
                // subscribeMkAvgKbar.
                if (queue.size() == 0) {
                    if (queue != null) {
                        queue.add(stockNum);
                    }
                    new Thread() {
                        @Override
                        public void run() {
                            //睡0.1秒
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                            }

                            //訂閱第一筆。
                            subscribeMkAvgKbar(stockNum);
                        }
                    }.start();
                } else if (!queue.contains(stockNum)) {
                    // A symbol already waiting is not added twice.
                    queue.add(stockNum);
                }
            }
        });
    }

    /**
     * 依佇列順序訂閱均價與K線
     */
    @SuppressLint("CheckResult")
    final void subscribeMkAvgKbar(String stockNum) {
        // Removes the queue head regardless of stockNum; the callers pass either queue.get(0) or
        // the symbol they just made the only entry, so the removed entry is the one subscribed.
        try {
            //看看還有沒有
            if (queue.size() <= 0) {
                // Returns without subscribing when the queue is empty, for example after an
                // unsubscribe method cleared it during the 100 ms wait.
                return;
            }

            //本次下標要移除了。
            queue.remove(0);

            //加入連接topic。
            StompClient client = stompClient;
            String topic = context.getString(R.string.ws_api_topic_mkavg);

            //資料不為空，進去訂閱。
            ItemStockData isd = AppApplication.itemStockDataMap.get(stockNum);
            // If the stock data is missing, the head is dropped without a subscription, and the
            // remaining symbols wait for a message on an earlier K-bar subscription to continue
            // the chain.
            if (isd != null) {

                //紀錄一次。
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "mkAvgPrice-" + stockNum);

                //正式訂閱。
                disposables.add(client.topic(String.format(topic, stockNum))
                        .subscribeOn(Schedulers.io()).subscribe(rawMessage -> {

                            //才呼叫下一支。
                            if (queue.size() > 0) {
                                // Each message on any subscribed K-bar topic advances the chain by
                                // one symbol, so symbols are subscribed one at a time as data
                                // arrives rather than all at once.
                                subscribeMkAvgKbar(queue.get(0));
                            }

                            String payload = rawMessage.getPayload();
                            try {
                                //解析均價資料。
                                ItemStockPrice avgPrice = JSON.parseObject(payload, ItemStockPrice.class);

                                //建立K線資料。
                                ItemOwlData klineData = new ItemOwlData();
                                // Seven columns; every row built below follows this order, with
                                // the symbol in the second column.
                                klineData.addTitle("日期");
                                klineData.addTitle("股票代號");
                                klineData.addTitle("開盤價");
                                klineData.addTitle("最高價");
                                klineData.addTitle("最低價");
                                klineData.addTitle("收盤價");
                                klineData.addTitle("成交量");

                                //載入資訊。
                                JSONArray jaDatas = new JSONArray(avgPrice.content);
                                // content is JSON array text; each element must carry hhmm, open,
                                // high, low, close and volume, or getString throws and the catch
                                // below discards the whole message. An element with hhmm 0901 and
                                // open 10 becomes the row 0901, stockNum, 10, and so on.
                                for (int jaIndex = 0; jaIndex < jaDatas.length(); jaIndex++) {
                                    JSONObject joItem = jaDatas.getJSONObject(jaIndex);
                                    ArrayList<String> arrayList = new ArrayList<>();
                                    arrayList.add(joItem.getString("hhmm"));
                                    arrayList.add(stockNum);
                                    arrayList.add(joItem.getString("open"));
                                    arrayList.add(joItem.getString("high"));
                                    arrayList.add(joItem.getString("low"));
                                    arrayList.add(joItem.getString("close"));
                                    arrayList.add(joItem.getString("volume"));
                                    klineData.addItem(arrayList);
                                }

                                //放入暫存中。
                                if (klineData.Data.size() != 0) {
                                    // An empty result is not stored, so an earlier K-bar snapshot
                                    // for the stock stays in kbarMap.
                                    KbarArrayTask kbarArrayTask = new KbarArrayTask(stockNum);
                                    kbarArrayTask.execute(klineData);
                                }

                                //紀錄一次。
                                MonitorUtil.showReceive(context, "mkAvgPrice-" + stockNum);

                            } catch (Exception ex) {
                                // A parse failure skips only this message; the subscription stays
                                // active.
                                ex.printStackTrace();
                            }
                        }));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 套用買賣量。
     */
    @SuppressLint("CheckResult")
    private void applyBuySell(String stockNum) {

        try {

            // A missing buy/sell entry or a non-numeric value throws, and the exception is printed
            // here, so one bad stock does not stop the constructor's loop.
            SellBuy sellBuy = AppApplication.sellBuyTask.getSellBuy(stockNum);

            //紀錄報價。
            ItemSocket socket = socketMap.get(sellBuy.symbol);
            // The lookup uses the symbol stored in the SellBuy record, not the argument; a stock
            // with no socket yet is skipped.
            if (socket != null) {
                socket.buy = Float.valueOf(sellBuy.buy);
                socket.sell = Float.valueOf(sellBuy.sell);
                // The plain sum: buy 120 and sell 80 give total 200.
                socket.total = socket.buy + socket.sell;
                // Hands the socket to the UI thread so the registered rows redraw with the new
                // volumes.
                PriceTask priceTask = new PriceTask(socket.stockNum);
                priceTask.execute(socket);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 訂閱Grid模式的報價。
     */
    private void subscribeQuote(String stockNum) {

        // Grid mode subscribes the quote topic alone; exceptions are printed, not rethrown, so the
        // executor job ends normally.
        try {

            //訂閱報價。
            subscribeStock(stockNum);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 訂閱圖表模式，等於：報價 + 均價與K線
     */
    private void subscribeImgQuote(String stockNum) {

        //訂閱報價。
        subscribeStock(stockNum);

        //訂閱均價與k線
        queueStock(stockNum);
    }

    /**
     * 連接池資訊
     */
    @SuppressLint("CheckResult")
    private void subscribePool(String poolNum) {
        // These subscriptions are not added to disposables, so refreshByMode leaves them running.
        try {

            //呼叫監看視窗。
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, poolNum);

            //訂閱群組通道
            baseStompClient.getClient().topic(poolNum).subscribe(message -> {
                //呼叫監看視窗。
                MonitorUtil.showReceive(context, poolNum);
                // The listener is read once per message, so it cannot become null between the
                // check and the call.
                PoolListener listener = poolListener;
                if (listener != null) {
                    listener.onPoolMessage(poolNum, message);
                }
            });

        } catch (Exception ignored) {
        }
    }

    /**
     * 訂閱即時交易資訊
     */
    @SuppressLint("CheckResult")
    private void subscribeStock(String symbol) {

        try {

            //放到暫存。
            if (!socketMap.containsKey(symbol)) {
                // A placeholder socket is stored first, so the message handler below can capture
                // it and getSocket returns it before any data arrives.
                ItemSocket socket = new ItemSocket();
                socket.stockNum = symbol;
                socketMap.put(symbol, socket);
            }

            //載入股票資料
            AppApplication.stocksLoader.queryStock(context, symbol, (string, success) -> {

                // Static fields come from the loaded stock data: name and number are filled only
                // when still empty, while the investor counts and score are overwritten on every
                // successful load.
                if (success) {
                    //執行任務。
                    ItemStockData isd = AppApplication.itemStockDataMap.get(symbol);
                    if (isd != null) {
                        ItemSocket socket = socketMap.get(symbol);
                        if (socket != null) {
                            if (AppUtil.isEmpty(socket.stockNum)) {
                                socket.stockNum = isd.stockNo;
                            }
                            if (AppUtil.isEmpty(socket.stockName)) {
                                socket.stockName = isd.stockName == null ? "" : isd.stockName;
                            }
                            if (socket.stockPrice == null) {
                                socket.stockPrice = "";
                            }
                            socket.major = Integer.valueOf(isd.major);
                            socket.foreign_investor = Integer.valueOf(isd.foreign_investor);
                            socket.investment_trust = Integer.valueOf(isd.investment_trust);
                            socket.stockScore = Float.valueOf(isd.number.trim());
                            // Notifies the registered rows with the loaded name and scores.
                            PriceTask priceTask = new PriceTask(socket.stockNum);
                            priceTask.execute(socket);
                        }
                    }
                }
            });

            //其他資料。
            ItemSocket is = socketMap.get(symbol);

            //負責訂閱多支資訊。
            final String title = "報價-" + symbol;
            // The same title is used for subscribe, receive and unsubscribe, so the monitor tracks
            // one entry per stock.
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, title);

            // Each quote message is merged into the placeholder socket captured above, and
            // applyBuySell runs after every message, even when parsing failed.
            disposables.add(stompClient.topic("/topic/stock0." + symbol)
                    .subscribeOn(Schedulers.io())
                    .subscribe(rawMessage -> {

                        try {

                            //設定收到。
                            MonitorUtil.showReceive(context, title);

                            JsonUtil jsonUtil = new JsonUtil();
                            // The payload wraps the quote in a content field whose value is itself
                            // JSON text; Gson parses that text into ItemPriceContent.
                            JSONObject parentObject = new JSONObject(rawMessage.getPayload());

                            //報價的核心資訊。
                            ItemPriceContent content =
                                    new Gson().fromJson(jsonUtil.getString(parentObject, "content")
                                                    .replaceAll("\"", "\""),
                                            ItemPriceContent.class);

                            //合併更新。
                            AppUtil.parsePriceContent(content);
                            AppUtil.copyPriceToSocket(content, is);

                            //開始合併資料
                            if (is != null) {
                                // Only non-empty fields overwrite the socket, so a partial update
                                // keeps the earlier name and price.
                                if (!AppUtil.isEmpty(content.symbol)) {
                                    is.stockNum = content.symbol;
                                }
                                if (!AppUtil.isEmpty(content.name)) {
                                    is.stockName = content.name;
                                }
                                if (!AppUtil.isEmpty(content.price)) {
                                    is.stockPrice = content.price;
                                }

                                // Both strings must parse as floats; an empty stockPrice or
                                // reference throws, and the catch drops the rest of this update
                                // apart from applyBuySell.
                                float previous = Float.valueOf(is.reference);
                                float price = Float.valueOf(is.stockPrice);

                                // A zero price is replaced by the reference: reference 50 with
                                // price 0 shows 50 and a zero change.
                                if (price == 0) {
                                    is.stockPrice = is.reference;
                                    price = previous;
                                }

                                // Reference 100 and price 101.5 give priceDiff 1.5, resBG 1 and
                                // +1.50 (+1.50%)▲; a price of 98 gives resBG 2 and -2.00 (
                                // -2.00%)▼.
                                float priceDiff = price - previous;
                                if (priceDiff > 0) {
                                    is.resBG = 1;
                                    //up
                                    is.diffPrice = String.format("+%.2f (+%.2f", priceDiff,
                                            priceDiff * 100 / previous) + "%)▲";
                                } else {
                                    is.resBG = 2;
                                    //down
                                    is.diffPrice = String.format(" %.2f ( %.2f", priceDiff,
                                            priceDiff * 100 / previous) + "%)▼";
                                }
                                // Checked after the up/down branch and overrides it, because the
                                // else branch also catches a zero change.
                                if (priceDiff == 0) {
                                    is.resBG = 0;
                                    is.diffPrice = "0.00 (0.00%)" + " - ";
                                }
                                //尚未成交
                                if (Float.valueOf(is.price) == 0) {
                                    is.resBG = 0;
                                    is.diffPrice = "--" + "";
                                }

                                // spread and rate hold the bare numbers, 1.50 and 1.50 in the
                                // example above, and they are set even when the display shows --.
                                is.spread = String.format("%.2f", priceDiff);
                                is.rate = String.format("%.2f", priceDiff * 100 / previous);

                                // The socket is stored again under the symbol from the message;
                                // the rows registered for is.stockNum are then notified.
                                socketMap.put(content.symbol, is);
                                PriceTask priceTask = new PriceTask(is.stockNum);
                                priceTask.execute(is);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        //最後套用買賣量。
                        applyBuySell(symbol);
                    }));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 中斷連線
     */
    public void disconnect() {

        // Stops only the pool connection; the quote client and its subscriptions are untouched.
        if (baseStompClient != null) {
            baseStompClient.stop();
        }
    }

    /**
     * 依目前模式取消訂閱。
     */
    public void refreshByMode() {

        // Four has no branch, so nothing is torn down in that mode.
        if (mode == Mode.List) {
            subscribeList();
        } else if (mode == Mode.Img) {
            subscribeImg();
        } else if (mode == Mode.Grid) {
            subscribeGrid();
        }
    }

    /**
     * 取得指定股票的揭示資料
     */
    public ItemPriceMatch getPriceMatch(String s) {

        // A null or unknown symbol gives null.
        if (s != null) {
            if (!priceMatchMap.containsKey(s)) {
                return null;
            }
            return priceMatchMap.get(s);
        }

        return null;
    }

    /**
     * 訂閱即時交易資訊
     */
    @SuppressLint("CheckResult")
    public synchronized void subscribeSingle(String symbol) {
        // Synchronized on this instance, as are setModeAndSubscribe and queueStock, so these calls
        // run one at a time.
        try {
            subscribeStock(symbol);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 取得小池水位的StompClient。
     */
    public StompClient getStompClient() {

        // Returns the pool connection's client, not the quote client passed to the constructor; it
        // is null when no connect listener was given.
        if (baseStompClient == null) {
            return null;
        }

        return baseStompClient.getClient();
    }

    /**
     * 取得即時交易資訊
     */
    public ItemSocket getSocket(String symbol) {

        // Never returns null: a null or unknown symbol gets the shared emptySocket.
        if (symbol != null) {
            if (!socketMap.containsKey(symbol)) {
                return emptySocket;
            }
            return socketMap.get(symbol);
        }

        return emptySocket;
    }

    /**
     * 取得指定股票的1分K資料
     */
    public ItemOwlData getKbar(String k) {
        // Null until KbarArrayTask has stored the first non-empty K-bar data under this key.
        if (k != null) {
            if (!kbarMap.containsKey(k)) {
                return null;
            }
            return kbarMap.get(k);
        }
        return null;
    }

    /**
     * 取得指定股票的五檔資料
     */
    public ItemPriceDepth getPriceDepth(String symbol) {

        if (symbol != null) {
            if (!priceDepthMap.containsKey(symbol)) {
                return null;
            }
            return priceDepthMap.get(symbol);
        }

        return null;
    }

    /**
     * 初始化。
     */
    private void init(Context context,
                      StompClient stompClient,
                      BaseStompClient.ConnectStatusListener connectListener) {

        priceMatchMap = new HashMap<>();

        priceDepthMap = new HashMap<>();

        this.context = context;
        this.stompClient = stompClient;

        // The map is shared, not copied, so sockets added here appear in
        // AppApplication.itemSockets.
        this.socketMap = AppApplication.itemSockets;

        // Synchronized because KbarArrayTask writes it on a background thread while getKbar reads
        // it.
        kbarMap = Collections.synchronizedMap(new HashMap<>());

        //建立單緒的執行緒池。
        executor = Executors.newSingleThreadExecutor();

        //連接。
        if (connectListener != null) {
            // Without a listener no pool connection is made.
            connect(connectListener);
        }
    }

    /**
     * 建立小池水位的websocket連線。
     */
    private void connect(final BaseStompClient.ConnectStatusListener connectStatusListener) {

        //設定正在連接。
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.AppWave);

        // The wrapper forwards open and close to the caller, and on each onOpened it subscribes
        // the four pool channels, so a reconnect that fires onOpened subscribes them again.
        baseStompClient = new BaseStompClient(context, context.getString(R.string.web_claud_domain), null, new
                BaseStompClient.ConnectStatusListener() {
                    @Override
                    public void onOpened(StompClient stompClient) {

                        //開啟。
                        connectStatusListener.onOpened(stompClient);

                        //訂閱池水位頻道。
                        subscribePool("/topic/pool.1");
                        subscribePool("/topic/pool.2");
                        subscribePool("/topic/shortPool.1");
                        subscribePool("/topic/shortPool.2");
                    }

                    @Override
                    public void onClosed() {

                        //連接關閉。
                        connectStatusListener.onClosed();
                    }
                });
    }

    /**
     * 設定模式
     */
    private synchronized void setModeAndSubscribe(Mode mode, String symbol) {

        // An empty symbol returns before the mode changes.
        if (AppUtil.isEmpty(symbol)) {
            return;
        }

        this.mode = mode;
        // Jobs run one at a time on the single executor thread, so subscriptions happen in
        // registration order.
        executor.execute(() -> {

            //尚未連線則重新排入。
            if (stompClient == null || !stompClient.isConnected()) {
                // While the quote client is missing or disconnected, the job re-submits itself
                // with no delay; the executor keeps retrying, and later jobs wait behind it until
                // the connection is up.
                setModeAndSubscribe(mode, symbol);
            } else {
                // Four has no branch, so registering in that mode sets the mode but subscribes
                // nothing.
                if (mode == Mode.List) {
                    subscribeSingle(symbol);
                } else if (mode == Mode.Img) {
                    subscribeImgQuote(symbol);
                } else if (mode == Mode.Grid) {
                    subscribeQuote(symbol);
                }
            }
        });
    }

    /**
     * 清除已註冊的adapter。
     */
    public void clearAdapterCalls() {

        if (adapterCalls == null) {
            return;
        }

        // Lists are emptied but keys remain, so the symbols stay subscribed and registerAdapter
        // will not subscribe them again; a key whose value is null makes requireNonNull throw.
        for (Object key : adapterCalls.keySet()) {
            Objects.requireNonNull(adapterCalls.get(key)).clear();
        }
    }

    /**
     * 註冊指定的adapter到單股票。
     */
    public void registerAdapter(Mode mode, String symbol,
                                RecyclerView.Adapter adapter,
                                int position) {
        // A null symbol is ignored entirely.
        if (symbol != null) {
            //還沒訂閱就開始訂閱。
            if (!adapterCalls.containsKey(symbol)) {
                // Only the first registration of a symbol triggers a subscription; later ones only
                // add rows.
                setModeAndSubscribe(mode, symbol);
            }
            //放入集合設定。
            CopyOnWriteArrayList<ItemCall> cocas = adapterCalls.get(symbol);
            if (cocas == null) {
                //空集合新建。
                cocas = new CopyOnWriteArrayList<>();
                adapterCalls.put(symbol, cocas);
            } else {
                //同一adapter與位置已註冊則略過。
                if (cocas != null) {
                    // The same adapter object at the same position is registered once; the same
                    // adapter at a new position adds a second entry, and the old position is still
                    // notified.
                    for (ItemCall itemCoca : cocas) {
                        if (itemCoca.adapter == adapter &&
                                itemCoca.position == position) {
                            return;
                        }
                    }
                }
            }
            // A null adapter still leaves an empty list behind, which marks the symbol as
            // subscribed.
            if (adapter != null) {
                ItemCall coca = new ItemCall();
                coca.adapter = adapter;
                coca.position = position;
                cocas = adapterCalls.get(symbol);
                if (cocas != null) {
                    cocas.add(coca);
                    adapterCalls.put(symbol, cocas);
                }
            }
        }
    }

    /**
     * 通知指定的adapters。
     */
    private void notifyAdapters(final String symbol, final Object object) {
        CopyOnWriteArrayList<ItemCall> cocas = adapterCalls.get(symbol);
        if (cocas != null) {
            // An exception from any adapter stops the rest of this list from being notified for
            // this update.
            try {
                for (int i = 0; i < cocas.size(); i++) {
                    ItemCall coca = cocas.get(i);
                    if (coca == null
                            || coca.adapter == null
                            || coca.adapter.getItemCount() == 0) {
                        // An entry that is null, has a null adapter or has no items is skipped,
                        // and the entries after it are still notified for this update.
                        continue;
                    }
                    // The ItemSocket or ItemOwlData is passed as the RecyclerView payload, so the
                    // bound view can apply a partial update.
                    coca.adapter.notifyItemChanged(cocas.get(i).position, object);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Four is accepted by setModeAndSubscribe and refreshByMode but subscribes and unsubscribes
     * nothing.
     */
    public enum Mode {
        List,
        Img,
        Grid,
        Four
    }

    /**
     * Receives the channel name, such as /topic/pool.1, together with the raw message.
     */
    public interface PoolListener {
        void onPoolMessage(String channel, StompMessage stompMessage);
    }

    /**
     * 更新Kbar任务，背景更新完再通知ui執行緒
     */
    private class KbarArrayTask extends AsyncTask<ItemOwlData, Integer, ItemOwlData> {

        /**
         * The symbol argument is not kept; the map key comes from the data itself.
         */
        public KbarArrayTask(String stockNum) {
        }

        /**
         * 於背景執行緒中記錄資料。
         */
        @Override
        protected ItemOwlData doInBackground(ItemOwlData... itemEventArrayLists) {

            ItemOwlData itemEventArrayList = itemEventArrayLists[0];
            // Empty data is passed through without touching kbarMap.
            if (itemEventArrayList.getCount() == 0) {
                return itemEventArrayLists[0];
            }

            //紀錄資料。
            kbarMap.put(itemEventArrayList.getSymbol(0), itemEventArrayList);

            //回傳資料。
            return itemEventArrayLists[0];
        }

        /**
         * 收到背景處理結束的資料，這邊是UI執行緒。
         */
        @Override
        protected void onPostExecute(ItemOwlData itemEventArrayList) {

            // Runs on the UI thread; the key used for kbarMap also selects which rows to notify.
            if (itemEventArrayList.getCount() == 0) {
                return;
            }

            notifyAdapters(itemEventArrayList.getSymbol(0), itemEventArrayList);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /***
     * 報價更新後於UI執行緒通知adapter。
     */
    private class PriceTask extends AsyncTask<ItemSocket, Integer, ItemSocket> {

        /**
         * stockNum is not kept; onPostExecute uses the socket's own stockNum.
         */
        public PriceTask(String stockNum) {

        }

        @Override
        protected ItemSocket doInBackground(ItemSocket... itemSockets) {
            // No background work: the task only delivers the socket to onPostExecute on the UI
            // thread.
            return itemSockets[0];
        }

        @Override
        protected void onPostExecute(ItemSocket socket) {
            //ui更新。
            notifyAdapters(socket.stockNum, socket);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
}
