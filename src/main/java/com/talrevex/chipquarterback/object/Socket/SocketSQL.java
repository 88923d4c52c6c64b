/*
 * Keeps a shared map of per-stock ItemSocket records current from several STOMP streams and pushes
 * each change into registered RecyclerView rows. registerCall records an adapter and position for
 * a stock number and, the first time that number is seen, queues subscribeWhenReady on a
 * single-thread executor, which waits for the price client to connect and then runs
 * subscribeStock. subscribeStock opens the price topic on the given client, the indicator topics
 * and the average topic on a separate base client, and asks the stock loader to fill static
 * figures. Every handler writes into the record held in socketMap and hands it to a PriceTask,
 * whose completion calls notifyCalls to refresh the matching rows with the record as payload.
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
import com.talrevex.chipquarterback.domain.SellBuy;
import com.talrevex.chipquarterback.domain.result.ItemResultSendMatch;
import com.talrevex.chipquarterback.utils.ConcurrentHashMap;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.JsonUtil;

import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class SocketSQL {
    private Context context;
    /**
     * Maps a stock number to the adapter and position pairs to refresh; the presence of a key, not
     * the contents of its list, decides whether registerCall starts a subscription.
     */
    private Map<String, CopyOnWriteArrayList<ItemCall>> itemCalls = new ConcurrentHashMap();
    private StompClient stompClient;
    /**
     * Shared placeholder returned by getSocket for a null or unknown stock number; every such
     * caller gets this same instance, so a write to it is seen by all of them.
     */
    private ItemSocket emptySocket = new ItemSocket();
    /**
     * Second client used for the indicator and average topics; it stays null when the constructor
     * gets no listener, and subscribeStock then skips those topics.
     */
    private BaseStompClient baseClient;
    /**
     * Same map object as AppApplication.itemSockets, so records written here are visible app-wide
     * and records put there elsewhere are used here.
     */
    private Map<String, ItemSocket> socketMap;

    /**
     * One thread, so queued subscription attempts run one at a time in the order they were queued.
     */
    private ExecutorService executor;
    /**
     * Read only on the normal path of subscribeStock; the catch there sends the match request
     * without checking it.
     */
    private Boolean matchEnabled = true;


    public SocketSQL(Context context, StompClient stompClient, BaseStompClient.ConnectStatusListener connectStatusListener) {
        initialize(context, stompClient, connectStatusListener);
    }



    private void initialize(Context context, StompClient stompClient, BaseStompClient.ConnectStatusListener connectStatusListener) {
        // When the buy/sell task reports its first data, each symbol in it is pushed into its
        // record through updateBuySell; symbols without a record are passed over there.
        AppApplication.sellBuyTask.setFirstUpdateListener((data) -> {
            for (String key : data.keySet()) {
                updateBuySell(key);
            }
        });


        this.context = context;
        this.stompClient = stompClient;
        this.socketMap = AppApplication.itemSockets;


        executor = Executors.newSingleThreadExecutor();
        if (connectStatusListener != null) {
            connectBaseClient(connectStatusListener);
        }
    }

    public void disconnect() {
        if (baseClient != null) {
            baseClient.stop();
        }
    }


    public ItemSocket getSocket(String stockNum) {
        if (stockNum != null) {
            // Unknown numbers get the placeholder instead of null, so callers can read fields
            // without a null check.
            if (!socketMap.containsKey(stockNum)) return emptySocket;
            ItemSocket socket = socketMap.get(stockNum);
            return socket;
        } else {
            return emptySocket;
        }
    }

    /**
     * Returns at once for an empty number; otherwise queues a check on the executor, and while the
     * price client is not connected the task queues the same check again, so the number cycles
     * through the executor until a connection exists and subscribeStock runs.
     */
    synchronized private void subscribeWhenReady(String stockNum) {
        if (AppUtil.isEmpty(stockNum)) {
            return;
        }
        executor.execute(() -> {
            if (stompClient != null && stompClient.isConnected()) {
                subscribeStock(stockNum);
            } else {
                //try again after get a connection...
                subscribeWhenReady(stockNum);
            }
        });
    }

    @SuppressLint("CheckResult")
    synchronized private void subscribeStock(String stockNum) {
        try {

            // The record is created before any subscription so that the indicator handlers, the
            // stock-data callback and currentSocket below all find it in socketMap.
            if (!socketMap.containsKey(stockNum)) {
                ItemSocket itemSocket = new ItemSocket();
                itemSocket.stockNum = stockNum;
                socketMap.put(stockNum, itemSocket);
            }
            // Indicator topics open only if the base client and its inner client exist at this
            // moment; nothing here retries them later.
            if (baseClient != null && baseClient.getClient() != null) {
                subscribeStockIndicators(stockNum);
            }


            // Runs once the stock list has loaded this number: copies the loaded stock data into
            // the record, converting the count strings with Integer.valueOf and the trimmed number
            // with Float.valueOf, then publishes the record. A missing stock-data entry or record
            // leaves everything unchanged.
            AppApplication.stocksLoader.queryStock(context, stockNum, (name, isLoaded) -> {
                if (!isLoaded) {
                    return;
                }

                ItemStockData mItemStockData = AppApplication.itemStockDataMap.get(stockNum);
                ItemSocket mItemSocket = null;
                if (mItemStockData != null) {
                    mItemSocket = socketMap.get(stockNum);
                    if (mItemSocket != null) {
                        mItemSocket.major = Integer.valueOf(mItemStockData.major);
                        mItemSocket.foreign_investor = Integer.valueOf(mItemStockData.foreign_investor);
                        mItemSocket.investment_trust = Integer.valueOf(mItemStockData.investment_trust);

                        mItemSocket.stockScore = Float.valueOf(mItemStockData.number.trim());
                        if (mItemSocket != null) {
                            PriceTask task = new PriceTask(mItemSocket.stockNum);
                            task.execute(mItemSocket);
                        }
                    }
                }
            });

            // Captured once, so the price and average handlers keep writing into this instance
            // even if socketMap later maps the number to another record.
            final ItemSocket currentSocket = socketMap.get(stockNum);
            // One-element array because the flag changes inside the lambda, which can only capture
            // effectively final locals.
            final boolean[] averageSubscribed = {false};
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "報價" + "-" + stockNum);
            stompClient.topic("/topic/stock." + stockNum)
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        try {
                            MonitorUtil.showReceive(context, "報價" + "-" + stockNum);

                            ItemSocket mItemSocket = currentSocket;

                            JsonUtil jsonUtil = new JsonUtil();
                            // The payload is a JSON object whose content field holds the price
                            // record as a JSON string, which Gson then decodes into
                            // ItemPriceContent.
                            JSONObject jsonObject = new JSONObject(topicMessage.getPayload());
                            String content = jsonUtil.getString(jsonObject, "content");
                            content = content.replaceAll("\"", "\"");

                            ItemPriceContent priceContent = new Gson().fromJson(content, ItemPriceContent.class);
                            AppUtil.parsePriceContent(priceContent);


                            AppUtil.copyPriceToSocket(priceContent, mItemSocket);
                            if (mItemSocket != null) {

                                // Number and name from the message overwrite the record's, which
                                // is why the record is stored back under priceContent.symbol
                                // below.
                                mItemSocket.stockNum = priceContent.symbol;
                                mItemSocket.stockName = priceContent.name;
                                mItemSocket.stockPrice = priceContent.price;
                                float reference = Float.valueOf(mItemSocket.reference);
                                float mPrice = Float.valueOf(mItemSocket.stockPrice);

                                // A zero price falls back to the reference, so the change becomes
                                // 0 and the zero branch below applies.
                                if (mPrice == 0.0f) {
                                    mPrice = reference;
                                    mItemSocket.stockPrice = mItemSocket.reference;
                                }

                                // Worked example: reference 50 and price 51 give addMin 1, resBG 1
                                // and diffPrice "+1.00 (+2.00%)" with an up triangle; price 49
                                // gives resBG 2 and " -1.00 ( -2.00%)" with a down triangle.
                                float addMin = mPrice - reference;

                                if (addMin > 0) {
                                    mItemSocket.resBG = 1;
                                    mItemSocket.diffPrice = String.format("+%.2f (+%.2f",
                                            addMin, addMin * 100 / reference) + "%)\u25B2";
                                } else {
                                    mItemSocket.resBG = 2;
                                    mItemSocket.diffPrice = String.format(" %.2f ( %.2f",
                                            addMin, addMin * 100 / reference) + "%)\u25BC";
                                }
                                // Tested after the sign branches so an exact zero change overrides
                                // the else branch, which would otherwise claim it as a fall.
                                if (addMin == 0) {
                                    mItemSocket.resBG = 0;
                                    mItemSocket.diffPrice = "0.00 (0.00%)" + " - ";
                                }
                                // Tests the record's price field rather than stockPrice; a zero
                                // there overrides everything above with "--".
                                if (Float.valueOf(mItemSocket.price) == 0.0f) {
                                    mItemSocket.resBG = 0;
                                    mItemSocket.diffPrice = "--" + "";
                                }

                                // spread and rate are written from addMin even when diffPrice was
                                // replaced; with reference 50 and addMin 1 they are "1.00" and
                                // "2.00".
                                mItemSocket.spread = String.format("%.2f", addMin);
                                mItemSocket.rate = String.format("%.2f", addMin * 100 / reference);


                                // Stored under the message symbol; if that differs from stockNum,
                                // the same object is reachable under both keys.
                                socketMap.put(priceContent.symbol, mItemSocket);


                                PriceTask task = new PriceTask(mItemSocket.stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // == Average ==
                        if (!averageSubscribed[0] && baseClient != null && baseClient.getClient() != null) {
                            // Opened once, on the first price message that finds the client
                            // ready, including one whose parsing failed, because it sits outside
                            // the try above.
                            averageSubscribed[0] = true;
                            updateAverage(stockNum, currentSocket);
                        }
                        // Runs on every price message, including those whose parsing failed,
                        // refreshing the buy/sell figures for this number.
                        updateBuySell(stockNum);
                    });
            // With the flag on, a match request follows right after the price subscription is set
            // up.
            if (matchEnabled) {
                sendMatch(stockNum);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Sends the match request whatever matchEnabled holds.
            sendMatch(stockNum);
        }
    }


    @SuppressLint("CheckResult")
    private void subscribeStockIndicators(String stockNum) {
        if (AppUtil.isEmpty(stockNum)) {
            return;
        }
        try {

            // subscribe and showReceive use the same label string for each topic.
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "KKDV2-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_kd), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "KKDV2-" + stockNum);

                        try {
                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                // These payloads are plain numeric text rather than JSON.
                                mItemSocket.stockKD = Float.valueOf(message.getPayload().trim());
                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                        }
                    });


            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "RSIV2-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_rsi), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "RSIV2-" + stockNum);
                        try {
                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                mItemSocket.stockRSI = Float.valueOf(message.getPayload().trim());
                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                        }
                    });
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "MACD-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_macd), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "MACD-" + stockNum);
                        try {
                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                mItemSocket.stockMACD = Float.valueOf(message.getPayload().trim());
                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                        }
                    });
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "買賣-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_buysell_combo), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "買賣-" + stockNum);
                        try {
                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                // Decodes the JSON payload as an ItemSocket only to read its buy
                                // and sell values, which the casts truncate, so 12.7 becomes 12.
                                ItemSocket buySell = new Gson().fromJson(message.getPayload(), ItemSocket.class);
                                mItemSocket.buyCombo = (int) (buySell.buy);
                                mItemSocket.sellCombo = (int) (buySell.sell);
                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                        }
                    });
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "大戶散戶買賣超-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_large_loose_value), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "大戶散戶買賣超-" + stockNum);

                        try {
                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                // Writes the same buyCombo and sellCombo fields as the topic
                                // above, so whichever of the two messages arrives last sets them.
                                ItemSocket buySell = new Gson().fromJson(message.getPayload(), ItemSocket.class);
                                mItemSocket.buyCombo = (int) (buySell.buy);
                                mItemSocket.sellCombo = (int) (buySell.sell);


                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                        }
                    });
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "\u7d05\u7da0\u8dd1\u92d2-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_large_loose), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "\u7d05\u7da0\u8dd1\u92d2-" + stockNum);
                        try {

                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                // Payload decodes to ItemLargeLoose.ItemData; its major and retail
                                // totals go into totalMajor and totalRetail.
                                ItemLargeLoose.ItemData buySell = new Gson().fromJson(message.getPayload(), ItemLargeLoose.ItemData.class);
                                mItemSocket.totalMajor = buySell.major;
                                mItemSocket.totalRetail = buySell.retail;
                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "下有累積-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_match3dayHigh), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "下有累積-" + stockNum);
                        try {
                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                mItemSocket.match3dayHigh = Float.valueOf(message.getPayload());
                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "外資投信-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_offensiveDefensiveLine), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "外資投信-" + stockNum);
                        try {
                            // Decoded before the record lookup, so a malformed payload is dropped
                            // even when the record exists; its major value goes into majorbuy.
                            ItemLargeLoose.ItemBuySell buySell = new Gson().fromJson(message.getPayload(), ItemLargeLoose.ItemBuySell.class);

                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {

                                mItemSocket.foreignBuy = buySell.foreignBuy;
                                mItemSocket.foreignSell = buySell.foreignSell;

                                mItemSocket.trustBuy = buySell.trustBuy;
                                mItemSocket.trustSell = buySell.trustSell;

                                mItemSocket.majorbuy = buySell.major;

                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "當沖熱門-" + stockNum);
            baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_retail), stockNum))
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "當沖熱門-" + stockNum);
                        try {
                            ItemSocket mItemSocket = socketMap.get(stockNum);
                            if (mItemSocket != null) {
                                mItemSocket.hotScale = Float.valueOf(message.getPayload());
                                PriceTask task = new PriceTask(stockNum);
                                task.execute(mItemSocket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @SuppressLint("CheckResult")
    private void sendMatch(String stockNum) {

        // Waits for the stock list to load this number and needs its ItemStockData entry; then
        // sends a JSON body holding only the symbol to the match path on the default client.
        // Completion and error of the send are both ignored.
        AppApplication.stocksLoader.queryStock(context, stockNum, (name, isLoaded) -> {

            if (!isLoaded) {
                return;
            }

            try {
                String sendPathMatch = context.getString(R.string.ws_api_send_match);
                ItemStockData mItemStockData = AppApplication.itemStockDataMap.get(stockNum);
                if (mItemStockData == null) {
                    return;
                }

                ItemResultSendMatch itemResultSendMatch = new ItemResultSendMatch();
                itemResultSendMatch.symbol = stockNum;

                stompClient.send(sendPathMatch, new Gson().toJson(itemResultSendMatch))
                        .subscribe(new Action() {
                            @Override
                            public void run() throws Exception {

                            }
                        }, throwable -> {
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @SuppressLint("CheckResult")
    private void updateBuySell(String stockNum) {
        try {
            // The record is found by the symbol inside the returned SellBuy, not by stockNum; a
            // null result or non-numeric buy or sell throws and is only printed. Example: buy
            // "120" and sell "80" give total 200.
            SellBuy buySell = AppApplication.sellBuyTask.getSellBuy(stockNum);
            ItemSocket mItemSocket = socketMap.get(buySell.symbol);
            if (mItemSocket != null) {
                mItemSocket.buy = Float.valueOf(buySell.buy);
                mItemSocket.sell = Float.valueOf(buySell.sell);
                mItemSocket.total = mItemSocket.buy + mItemSocket.sell;
                PriceTask task = new PriceTask(mItemSocket.stockNum);
                task.execute(mItemSocket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connectBaseClient(BaseStompClient.ConnectStatusListener connectStatusListener) {
        // The monitor shows the connecting state before the client is built against the
        // web_claud_domain resource.
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.AppWave);
        baseClient = new BaseStompClient(context, context.getString(R.string.web_claud_domain), null,
                connectStatusListener);
    }


    /**
     * Affects only later calls to subscribeStock; subscriptions already set up stay as they are.
     */
    public void setMatchEnabled(Boolean matchEnabled) {
        this.matchEnabled = matchEnabled;
    }

    /**
     * Does no work off the main thread: doInBackground returns its argument unchanged, and
     * onPostExecute, which AsyncTask runs on the main thread, passes the record to notifyCalls.
     */
    private class PriceTask extends AsyncTask<ItemSocket, Integer, ItemSocket> {
        public PriceTask(String stockNum) {

        }

        @Override
        protected ItemSocket doInBackground(ItemSocket... mItemSockets) {

            return mItemSockets[0];
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ItemSocket itemSocket) {

            // Uses the record's own stockNum, which the price handler may have replaced with the
            // message symbol.
            notifyCalls(itemSocket.stockNum, itemSocket);
        }
    }


    /**
     * Empties each stock's list but keeps its key, so a later registerCall for that number adds
     * rows without subscribing again.
     */
    public void clearCalls() {
        if (itemCalls == null) {
            return;
        }
        for (String key : itemCalls.keySet()) {
            itemCalls.get(key).clear();
        }
    }

    /**
     * A null number does nothing. The subscription starts only the first time a number is seen; a
     * pair with the same adapter instance and position already listed returns early, and a null
     * adapter still creates the empty list, which marks the number as seen.
     */
    public void registerCall(String stockNum, RecyclerView.Adapter mCycleAdapter, int mCount) {
        if (stockNum != null) {
            if (!itemCalls.containsKey(stockNum)) {
                subscribeWhenReady(stockNum);
            }

            if (itemCalls.get(stockNum) == null) {
                itemCalls.put(stockNum, new CopyOnWriteArrayList<>());
            } else {
                CopyOnWriteArrayList<ItemCall> calls = itemCalls.get(stockNum);
                if (calls != null) {
                    for (ItemCall call : calls) {
                        if (call.adapter == mCycleAdapter && call.position == mCount) {
                            return;
                        }
                    }
                }
            }

            if (mCycleAdapter != null) {
                ItemCall mCall = new ItemCall();
                mCall.adapter = mCycleAdapter;
                mCall.position = mCount;
                CopyOnWriteArrayList<ItemCall> call = itemCalls.get(stockNum);
                if (call != null) {
                    call.add(mCall);
                    itemCalls.put(stockNum, call);
                }
            }

        }
    }

    @SuppressLint("CheckResult")
    private void updateAverage(String stockNum, ItemSocket mItemSocket) {
        try {
            String sendPathSponsor = String.format(context.getString(R.string.ws_api_get_avg), stockNum);

            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "AVG" + "-" + stockNum);
            baseClient.getClient().topic(sendPathSponsor)
                    .subscribeOn(Schedulers.io())
                    .subscribe(message -> {
                        MonitorUtil.showReceive(context, "AVG" + "-" + stockNum);
                        if (mItemSocket == null) {
                            return;
                        }
                        float price = 0;
                        Float trend;
                        try {
                            // If the payload fails to parse, stockAVG keeps its previous value and
                            // price stays 0, so trend becomes 0.
                            mItemSocket.stockAVG = Float.valueOf(message.getPayload().trim());
                            price = Float.valueOf(mItemSocket.price);
                        } catch (Exception ex) {

                        }

                        if (price == 0 || mItemSocket.stockAVG == 0) {
                            trend = 0f;
                        } else {

                            trend = (price - mItemSocket.stockAVG) / mItemSocket.stockAVG / 0.00125f;
                        }

                        mItemSocket.stockTrend = trend;

                        PriceTask task1 = new PriceTask(stockNum);
                        task1.execute(mItemSocket);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the record as the payload of notifyItemChanged, so adapters can bind a partial update
     * for that row; any exception silently ends the loop for this update.
     */
    private void notifyCalls(String stockNum, Object value) {
        CopyOnWriteArrayList<ItemCall> itemCall = itemCalls.get(stockNum);
        if (itemCall != null) {
            try {
                for (int i = 0; i < itemCall.size(); i++) {
                    ItemCall mItemCall = itemCall.get(i);
                    // Skips a null entry, null adapter or empty adapter. Rows registered after it
                    // are still refreshed for this update.
                    if (mItemCall == null ||
                            mItemCall.adapter == null ||
                            mItemCall.adapter.getItemCount() == 0) {
                        continue;
                    }
                    // position is the value given at registration and is not adjusted if the
                    // adapter's rows move.
                    mItemCall.adapter.notifyItemChanged(itemCall.get(i).position, value);
                }
            } catch (Exception e) {
            }
        }
    }

}
