/*
 * Keeps live per-stock quote records in the shared ItemSocket map and notifies registered
 * RecyclerView adapters, owning both of its connections. The constructor opens chartClient for
 * quotes; each time it opens, its listener binds the shared map and rebuilds stompClient, which
 * reports to the listener from setListener. The first registerAdapter call for a code queues
 * waitAndSubscribe on a single-thread executor, which retries until chartClient is connected and
 * then runs subscribeStock. Quote messages update the record, and PriceTask hands it to
 * notifyAdapters on the main thread. Sell/buy totals come from AppApplication.sellBuyTask on its
 * first update and after every quote.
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
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.SellBuy;
import com.talrevex.chipquarterback.utils.ConcurrentHashMap;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.JsonUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

/**
 * Quotes come from chartClient (web_socket_domain). stompClient (web_claud_domain) is rebuilt each
 * time chartClient opens. sockets is assigned only once chartClient has opened.
 */
public class ChipSocketSQL {
    private Context context;
    /**
     * A single thread runs the queued wait-and-subscribe tasks one at a time, in order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read only when recreateClient builds stompClient, so setListener must run before chartClient
     * opens for that client to report to it.
     */
    private BaseStompClient.ConnectStatusListener listener;
    private BaseStompClient stompClient;
    private BaseStompClient chartClient;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Map<String, ItemSocket> sockets;
    private Map<String, CopyOnWriteArrayList<ItemCall>> adapterLists = new ConcurrentHashMap();
    private ItemSocket emptySocket = new ItemSocket();

    public ChipSocketSQL(Context context) {
        AppApplication.sellBuyTask.setFirstUpdateListener(map -> {
            for (String symbol : map.keySet()) {
                updateBuySell(symbol);
            }
        });
        initialize(context);
    }

    public void setListener(BaseStompClient.ConnectStatusListener listener) {
        this.listener = listener;
    }

    /**
     * The old client is disconnected before the new one is built, so at most one stompClient is
     * held.
     */
    private void recreateClient() {
        if (stompClient != null) {
            stompClient.disconnect();
            stompClient = null;
        }

        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.AppWave);
        stompClient = new BaseStompClient(context, context.getString(R.string.web_claud_domain),
                null, listener);
    }

    @SuppressLint("CheckResult")
    private void updateBuySell(String stockNum) {
        try {
            // A code with no sell/buy record yet gives a null info; the exception that follows,
            // like a failed float parse, is caught and logged here.
            SellBuy info = AppApplication.sellBuyTask.getSellBuy(stockNum);
            ItemSocket itemSocket = sockets.get(info.symbol);
            if (itemSocket != null) {
                itemSocket.buy = Float.valueOf(info.buy);
                itemSocket.sell = Float.valueOf(info.sell);
                // For example, buy 120 and sell 80 give a total of 200.
                itemSocket.total = itemSocket.buy + itemSocket.sell;
                new PriceTask(itemSocket.stockNum).execute(itemSocket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    private synchronized void subscribeStock(String key) {
        try {
            if (!sockets.containsKey(key)) {
                ItemSocket itemSocket = new ItemSocket();
                itemSocket.stockNum = key;
                sockets.put(key, itemSocket);
            }
            // The record is captured once here, so the handler keeps updating this same instance
            // even if the map entry is later replaced.
            ItemSocket itemSocket = sockets.get(key);
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "報價" + "-" + key);
            // Needs chartClient connected, which waitAndSubscribe ensures; the quote topic is
            // "/topic/stock0." followed by the code.
            disposables.add(chartClient.getClient().topic("/topic/stock0." + key).subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        try {
                            MonitorUtil.showReceive(context, "報價" + "-" + key);

                            JsonUtil jsonUtil = new JsonUtil();
                            JSONObject jsonObject = new JSONObject(topicMessage.getPayload());
                            String content = jsonUtil.getString(jsonObject, "content");
                            // The payload's content field holds the quote as a JSON string, which
                            // Gson maps onto ItemPriceContent.
                            ItemPriceContent itemPriceContent = new Gson().fromJson(content.replaceAll("\"", "\""), ItemPriceContent.class);
                            AppUtil.parsePriceContent(itemPriceContent);
                            AppUtil.copyPriceToSocket(itemPriceContent, itemSocket);
                            // notifyAdapters is keyed by stockNum, so adapters registered under
                            // key are notified only when the message symbol equals key.
                            itemSocket.stockNum = itemPriceContent.symbol;
                            itemSocket.stockName = itemPriceContent.name;
                            itemSocket.stockPrice = itemPriceContent.price;

                            float reference = Float.valueOf(itemSocket.reference);
                            float stockPrice = Float.valueOf(itemSocket.stockPrice);
                            // A zero price is shown as unchanged: with reference 50 and price 0,
                            // the change is 0.
                            if (stockPrice == 0) {
                                stockPrice = reference;
                                itemSocket.stockPrice = itemSocket.reference;
                            }
                            // With reference 50 and price 52, the text is "+2.00 (+4.00%)▲" with
                            // resBG 1; with price 48 it is " -2.00 ( -4.00%)▼" with resBG 2. Zero
                            // is overridden just below.
                            float price = stockPrice - reference;
                            if (price > 0) {
                                itemSocket.resBG = 1;
                                itemSocket.diffPrice = String.format("+%.2f (+%.2f", price, price * 100 / reference) + "%)" + "▲";
                            } else {
                                itemSocket.resBG = 2;
                                itemSocket.diffPrice = String.format(" %.2f ( %.2f", price, price * 100 / reference) + "%)" + "▼";
                            }
                            if (price == 0) {
                                itemSocket.resBG = 0;
                                itemSocket.diffPrice = "0.00 (0.00%)" + " - ";
                            }

                            // Tests the price field rather than stockPrice; spread and rate are
                            // still computed from stockPrice.
                            if (Float.valueOf(itemSocket.price) == 0) {
                                itemSocket.resBG = 0;
                                itemSocket.diffPrice = "--" + "";
                            }
                            itemSocket.spread = String.format("%.2f", price);
                            itemSocket.rate = String.format("%.2f", (price * 100 / reference));
                            // Stored under the message symbol, so a symbol that differs from key
                            // puts the same record under both codes.
                            sockets.put(itemPriceContent.symbol, itemSocket);
                            new PriceTask(itemSocket.stockNum).execute(itemSocket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after every message, parsed or not.
                        updateBuySell(key);
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null key or unknown code gives emptySocket, but an exception, such as sockets still being
     * unassigned before chartClient first opens, gives null.
     */
    public ItemSocket getSocket(String key) {
        try {
            if (key == null) {
                return emptySocket;
            } else if (!sockets.containsKey(key)) {
                return emptySocket;
            } else {
                return sockets.get(key);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void disconnect() {
        // Both clients are closed but their references are kept, so getStompClient still returns
        // the closed client.
        if (chartClient != null) {
            chartClient.disconnect();
        }

        if (stompClient != null) {
            stompClient.disconnect();
        }
    }

    @SuppressLint("CheckResult")
    public void unsubscribeAll() {
        // When chartClient is missing or not connected, the method returns before clearing
        // anything, so registrations and disposables stay in place.
        if (chartClient == null) {
            return;
        }

        if (chartClient.getClient() == null || !chartClient.getClient().isConnected()) {
            return;
        }

        // Only the quote topics are unsubscribed, since this class subscribes to nothing else.
        for (String stockNum : adapterLists.keySet()) {
            try {
                chartClient.getClient().unsubscribe("/topic/stock0." + stockNum)
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> {
                            MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave,
                                    "報價" + "-" + stockNum);

                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            disposables.clear();
        } catch (Exception e) {
        }
        adapterLists.clear();
    }

    // Re-queues itself until the chart client is connected, then subscribes.
    private synchronized void waitAndSubscribe(String stockNum) {
        // Empty codes are dropped, so no task is queued for them.
        if (AppUtil.isEmpty(stockNum)) {
            return;
        }
        executor.execute(() -> {
            // Re-queues itself with no delay until chartClient and its inner client exist and are
            // connected.
            if (chartClient == null || chartClient.getClient() == null || !chartClient.getClient().isConnected()) {
                waitAndSubscribe(stockNum);
            } else {
                subscribeStock(stockNum);
            }
        });
    }

    private void initialize(Context context) {
        this.context = context;

        MonitorUtil.showConnecting(this.context, MonitorUtil.SocketType.StarWave);
        chartClient = new BaseStompClient(this.context, context.getString(R.string.web_socket_domain), null, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient mStompClient) {
                MonitorUtil.showConnected(ChipSocketSQL.this.context, MonitorUtil.SocketType.StarWave);
                // Runs on every open, so each reconnect rebuilds stompClient.
                sockets = AppApplication.itemSockets;

                // Because this runs on every open, each reconnect of chartClient disconnects and
                // rebuilds stompClient.
                recreateClient();
            }

            @Override
            public void onClosed() {
                MonitorUtil.showClosed(ChipSocketSQL.this.context, MonitorUtil.SocketType.StarWave);
            }
        });
    }

    public BaseStompClient getStompClient() {
        // Returns null until chartClient has first opened.
        return stompClient;
    }

    /**
     * Ignores a repeat of the same adapter instance and position; a null adapter still creates the
     * list and queues the subscription. Only the first registration for a code subscribes.
     */
    public void registerAdapter(String stockNum, RecyclerView.Adapter adapter, int position) {
        if (stockNum == null) {
            return;
        }
        if (!adapterLists.containsKey(stockNum)) {
            waitAndSubscribe(stockNum);
        }

        if (adapterLists.get(stockNum) == null) {
            adapterLists.put(stockNum, new CopyOnWriteArrayList<>());
        } else {
            CopyOnWriteArrayList<ItemCall> adapterList = adapterLists.get(stockNum);
            if (adapterList != null) {
                for (ItemCall itemCall : adapterList) {
                    if (itemCall.adapter == adapter && itemCall.position == position) {
                        return;
                    }
                }
            }
        }

        if (adapter == null) {
            return;
        }

        ItemCall itemCall = new ItemCall();
        itemCall.adapter = adapter;
        itemCall.position = position;
        CopyOnWriteArrayList<ItemCall> adapterList = adapterLists.get(stockNum);
        if (adapterList != null) {
            adapterList.add(itemCall);
            adapterLists.put(stockNum, adapterList);
        }
    }

    /**
     * Skips null entries and empty adapters, so later adapters for the key are still
     * notified.
     */
    private void notifyAdapters(String key, Object socket) {
        CopyOnWriteArrayList<ItemCall> adapterList = adapterLists.get(key);
        if (adapterList != null) {
            try {
                for (int i = 0; i < adapterList.size(); i++) {
                    ItemCall itemCall = adapterList.get(i);
                    if (itemCall == null || itemCall.adapter == null || itemCall.adapter.getItemCount() == 0) {
                        continue;
                    }
                    // Passing the record as the payload lets the adapter receive it in its bind
                    // payloads instead of doing a full rebind.
                    itemCall.adapter.notifyItemChanged(adapterList.get(i).position, socket);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * doInBackground returns its input unchanged, and the constructor ignores its argument; the
     * task exists so that onPostExecute runs notifyAdapters on the main thread.
     */
    private class PriceTask extends AsyncTask<ItemSocket, Integer, ItemSocket> {
        public PriceTask(String key) {
        }

        @Override
        protected ItemSocket doInBackground(ItemSocket... criteriaSets) {
            return criteriaSets[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(ItemSocket itemSocket) {
            notifyAdapters(itemSocket.stockNum, itemSocket);
        }
    }
}
