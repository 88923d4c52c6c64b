/*
 * Keeps live per-stock quote records in the application-wide ItemSocket map and pushes each change
 * to the RecyclerView adapters registered for that stock code. The first registerAdapter call for
 * a code queues waitAndSubscribe on a single-thread executor, which retries until the injected
 * stomp client is connected and then runs subscribeStock. subscribeStock creates the record, loads
 * chip figures, and subscribes to the quote topic; when a second BaseStompClient was built, it
 * also subscribes to the average, KD and RSI topics. Every handler changes the record and hands it
 * to PriceTask, whose onPostExecute runs notifyAdapters on the main thread. unsubscribeAll drops
 * the subscriptions and clears all registrations.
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
import com.talrevex.chipquarterback.domain.ItemStockData;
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

public class ChipObservedSocketSQL {
    private Context context;
    private ExecutorService executor;
    private StompClient stompClient;
    private BaseStompClient baseClient;
    /**
     * Holds every topic subscription made here, so one clear() in unsubscribeAll disposes all of
     * them.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Assigned AppApplication.itemSockets in initialize, so records written here are shared with
     * other readers of that map, and a record already in it is reused rather than recreated.
     */
    private Map<String, ItemSocket> sockets;
    /**
     * Maps a stock code to the adapter/position pairs to notify; the presence of a key is what
     * marks a code as already queued for subscription.
     */
    private Map<String, CopyOnWriteArrayList<ItemCall>> adapterLists = new ConcurrentHashMap();
    /**
     * One shared instance that getSocket returns for unknown codes, so callers get a record rather
     * than null.
     */
    private ItemSocket emptySocket = new ItemSocket();

    public ChipObservedSocketSQL(Context context, StompClient stompClient, BaseStompClient.ConnectStatusListener listener) {
        // On the sell/buy task's first update, each symbol in its map is copied into whatever
        // record already exists for it.
        AppApplication.sellBuyTask.setFirstUpdateListener(map -> {
            for (String symbol : map.keySet()) {
                updateBuySell(symbol);
            }
        });
        initialize(context, stompClient, listener);
    }

    // Re-queues itself until the stomp client is connected, then subscribes.
    private synchronized void waitAndSubscribe(String stockNum) {
        if (AppUtil.isEmpty(stockNum)) {
            return;
        }
        executor.execute(() -> {
            // Runs on the executor's single thread and re-queues itself with no delay while not
            // connected, so it keeps cycling behind any other queued codes until the connection is
            // up.
            if (stompClient == null || !stompClient.isConnected()) {
                waitAndSubscribe(stockNum);
            } else {
                subscribeStock(stockNum);
            }
        });
    }

    @SuppressLint("CheckResult")
    private void updateBuySell(String stockNum) {
        SellBuy info = AppApplication.sellBuyTask.getSellBuy(stockNum);
        // A stock the sell/buy poll has not answered yet has no record. The quote handler calls
        // this outside its try, and a throw there would end the stock's quote subscription.
        if (info == null) return;
        // The record is looked up by the symbol in the sell/buy record, and records exist only
        // once subscribeStock has created them.
        ItemSocket itemSocket = sockets.get(info.symbol);
        if (itemSocket != null) {
            itemSocket.buy = Float.valueOf(info.buy);
            itemSocket.sell = Float.valueOf(info.sell);
            // For example, buy 120 and sell 80 give a total of 200.
            itemSocket.total = itemSocket.buy + itemSocket.sell;
            new PriceTask(itemSocket.stockNum).execute(itemSocket);
        }
    }

    @SuppressLint("CheckResult")
    private synchronized void subscribeStock(String key) {
        try {
            // A record that is already in the shared map keeps its fields; only a missing one is
            // created with its code set.
            if (!sockets.containsKey(key)) {
                ItemSocket itemSocket = new ItemSocket();
                itemSocket.stockNum = key;
                sockets.put(key, itemSocket);
            }

            // baseClient exists only when the constructor received a listener and disconnect has
            // not run since, so without it only quotes and chip data are subscribed.
            if (baseClient != null && baseClient.getClient() != null) {
                subscribeIndicators(key);
            }

            // When the stock has loaded, copies major, foreign and trust figures and the score
            // from AppApplication.itemStockDataMap; if the data or the record is missing, nothing
            // changes.
            AppApplication.stocksLoader.queryStock(context, key, (name, isLoad) -> {
                if (isLoad) {
                    ItemStockData data = AppApplication.itemStockDataMap.get(key);
                    if (data == null) {
                        return;
                    }

                    ItemSocket itemSocket = sockets.get(key);
                    if (itemSocket == null) {
                        return;
                    }

                    itemSocket.major = Integer.valueOf(data.major);
                    itemSocket.foreign_investor = Integer.valueOf(data.foreign_investor);
                    itemSocket.investment_trust = Integer.valueOf(data.investment_trust);
                    itemSocket.stockScore = Float.valueOf(data.number.trim());
                    new PriceTask(itemSocket.stockNum).execute(itemSocket);
                }
            });


            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "報價" + "-" + key);
            // The quote topic is "/topic/stock0." followed by the code, on the injected client;
            // the disposable is kept so unsubscribeAll can drop it.
            disposables.add(stompClient.topic("/topic/stock0." + key).subscribeOn(Schedulers.io())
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
                            ItemSocket itemSocket = sockets.get(key);
                            AppUtil.copyPriceToSocket(itemPriceContent, itemSocket);

                            if (itemSocket != null) {
                                // stockNum is overwritten with the message symbol, and
                                // notifyAdapters is keyed by stockNum, so adapters registered
                                // under key are notified only when the symbol equals key.
                                itemSocket.stockNum = itemPriceContent.symbol;
                                itemSocket.stockName = itemPriceContent.name;
                                itemSocket.stockPrice = itemPriceContent.price;

                                float reference = Float.valueOf(itemSocket.reference);
                                float stockPrice = Float.valueOf(itemSocket.stockPrice);
                                // A zero price is shown as unchanged: with reference 50 and price
                                // 0, stockPrice becomes 50 and the change is 0.
                                if (stockPrice == 0) {
                                    stockPrice = reference;
                                    itemSocket.stockPrice = itemSocket.reference;
                                }
                                // With reference 50 and price 52, the change is 2, giving "+2.00
                                // (+4.00%)▲" and resBG 1; with price 48 it gives " -2.00 (
                                // -4.00%)▼" and resBG 2.
                                float price = stockPrice - reference;
                                if (price > 0) {
                                    itemSocket.resBG = 1;
                                    itemSocket.diffPrice = String.format("+%.2f (+%.2f", price, price * 100 / reference) + "%)" + "▲";
                                } else {
                                    itemSocket.resBG = 2;
                                    itemSocket.diffPrice = String.format(" %.2f ( %.2f", price, price * 100 / reference) + "%)" + "▼";
                                }
                                // Zero also falls into the else branch above, so this check must
                                // come after it to override that text and colour.
                                if (price == 0) {
                                    itemSocket.resBG = 0;
                                    itemSocket.diffPrice = "0.00 (0.00%)" + " - ";
                                }

                                // This tests the price field, not stockPrice; when it is zero the
                                // display shows "--", but spread and rate below are still computed
                                // from stockPrice.
                                if (Float.valueOf(itemSocket.price) == 0) {
                                    itemSocket.resBG = 0;
                                    itemSocket.diffPrice = "--" + "";
                                }
                                itemSocket.spread = String.format("%.2f", price);
                                // A zero reference does not throw here, because float division
                                // yields infinity or NaN and format prints that.
                                itemSocket.rate = String.format("%.2f", (price * 100 / reference));
                                // The record is stored under the message symbol, so if that
                                // differs from key the same object is reachable under both codes.
                                sockets.put(itemPriceContent.symbol, itemSocket);
                                new PriceTask(itemSocket.stockNum).execute(itemSocket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after every message, parsed or not, so sell/buy figures are
                        // refreshed on each quote tick.
                        updateBuySell(key);
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    public void subscribeIndicators(String key) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "AVG" + "-" + key);
            // The topic path comes from a string resource formatted with the code; AVG, KD and RSI
            // each get their own topic and disposable.
            disposables.add(baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_avg), key))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "AVG" + "-" + key);
                        ItemSocket itemSocket = sockets.get(key);
                        if (itemSocket != null) {
                            // If either parse fails, price stays 0 and the trend below becomes 0;
                            // a failed average parse also leaves the old stockAVG in place.
                            Float price = 0f;
                            try {
                                itemSocket.stockAVG = Float.valueOf(topicMessage.getPayload().trim());
                                price = Float.valueOf(itemSocket.price);
                            } catch (Exception e) {
                            }
                            float trend = 0;
                            if (!price.equals(0f) && !Float.valueOf(itemSocket.stockAVG).equals(0f)) {
                                // With price 101 and average 100, the trend is (1 / 100) / 0.00125
                                // = 8; prices below the average give a negative value.
                                trend = (price - itemSocket.stockAVG) / itemSocket.stockAVG / 0.00125f;
                            }
                            itemSocket.stockTrend = trend;
                            new PriceTask(key).execute(itemSocket);
                        }
                    }));

            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "KKDV2" + "-" + key);
            disposables.add(baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_kd), key))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "KKDV2" + "-" + key);
                        try {
                            ItemSocket itemSocket = sockets.get(key);
                            if (itemSocket != null) {
                                // The trimmed payload is parsed as a float; a failure is ignored
                                // and the record is left unchanged.
                                itemSocket.stockKD = Float.valueOf(topicMessage.getPayload().trim());
                                new PriceTask(key).execute(itemSocket);
                            }
                        } catch (Exception e) {
                        }
                    }));

            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "RSIV2" + "-" + key);
            disposables.add(baseClient.getClient().topic(String.format(context.getString(R.string.ws_api_get_rsi), key))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "RSIV2" + "-" + key);
                        try {
                            ItemSocket itemSocket = sockets.get(key);
                            if (itemSocket != null) {
                                itemSocket.stockRSI = Float.valueOf(topicMessage.getPayload().trim());
                                new PriceTask(key).execute(itemSocket);
                            }
                        } catch (Exception e) {
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disconnect() {
        if (baseClient != null) {
            // Only the indicator client is closed; stompClient is untouched. Nulling baseClient
            // makes getStompClient return null and makes later subscribeStock calls skip the
            // indicator topics.
            baseClient.disconnect();
            baseClient = null;
        }
    }

    /**
     * A null key, an unknown code or any exception yields emptySocket.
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
            return emptySocket;
        }
    }

    /**
     * Ignores a repeat of the same adapter instance and position for a code; a null adapter still
     * creates the list and queues the subscription, so a code can end up subscribed with nobody to
     * notify.
     */
    public void registerAdapter(String stockNum, RecyclerView.Adapter adapter, int position) {
        if (stockNum == null) {
            return;
        }
        // Checked before the list is created below, so only the first registration for a code
        // subscribes; unsubscribeAll clears the map, which lets the next registration subscribe
        // again.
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

        CopyOnWriteArrayList<ItemCall> adapterList = adapterLists.get(stockNum);
        if (adapterList == null) {
            return;
        }

        ItemCall itemCall = new ItemCall();
        itemCall.adapter = adapter;
        itemCall.position = position;
        adapterList.add(itemCall);
        adapterLists.put(stockNum, adapterList);
    }

    /**
     * Removes every entry for this adapter under all codes, walking each list backwards. Keys
     * whose lists become empty stay in the map, so the code stays subscribed and is not queued
     * again.
     */
    public void unregisterAdapter(RecyclerView.Adapter adapter) {
        if (adapter == null) {
            return;
        }
        try {
            for (String stockNum : adapterLists.keySet()) {
                CopyOnWriteArrayList<ItemCall> adapterList = adapterLists.get(stockNum);
                for (int i = adapterList.size() - 1; i >= 0; i--) {
                    ItemCall itemCall = adapterList.get(i);
                    if (adapter == itemCall.adapter) {
                        adapterList.remove(itemCall);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null entries and adapters with no items are skipped, and later adapters for that key are
     * still notified. Exceptions from adapters are swallowed.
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
                    // payloads and update the row without a full rebind.
                    itemCall.adapter.notifyItemChanged(adapterList.get(i).position, socket);
                }
            } catch (Exception e) {
            }
        }
    }

    private void initialize(Context context, StompClient stompClient, BaseStompClient.ConnectStatusListener listener) {
        this.context = context;
        this.stompClient = stompClient;
        sockets = AppApplication.itemSockets;
        // A single thread makes the queued wait-and-subscribe tasks run one at a time, in the
        // order they were queued.
        executor = Executors.newSingleThreadExecutor();
        if (listener != null) {
            connectClient(listener);
        }
    }

    private void connectClient(BaseStompClient.ConnectStatusListener listener) {
        MonitorUtil.showConnecting(this.context, MonitorUtil.SocketType.AppWave);
        // This second client, on web_claud_domain, carries the indicator topics, and the listener
        // receives its connection events.
        baseClient = new BaseStompClient(context, context.getString(R.string.web_claud_domain), null, listener);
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
            // Adapters are looked up by the record's stockNum as it stands when the task finishes.
            notifyAdapters(itemSocket.stockNum, itemSocket);
        }
    }

    @SuppressLint("CheckResult")
    public void unsubscribeAll() {
        // Server unsubscribes are skipped when the stomp client fails the check waitAndSubscribe
        // waits on. Only disposables and adapterLists are then cleared.
        if (stompClient == null || !stompClient.isConnected()) {
            disposables.clear();
            adapterLists.clear();
            return;
        }

        // For each registered code, unsubscribes the quote topic on the injected client and the
        // three indicator topics on baseClient. The catch is per code, so a failure for one code
        // does not stop the others.
        for (String stockNum : adapterLists.keySet()) {
            try {
                stompClient.unsubscribe("/topic/stock0." + stockNum)
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> {
                            MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, "報價" + "-" + stockNum);
                        });

                baseClient.getClient().unsubscribe(String.format(context.getString(R.string.ws_api_get_avg), stockNum))
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "AVG" + "-" + stockNum));

                baseClient.getClient().unsubscribe(String.format(context.getString(R.string.ws_api_get_kd), stockNum))
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "KKDV2" + "-" + stockNum));

                baseClient.getClient().unsubscribe(String.format(context.getString(R.string.ws_api_get_rsi), stockNum))
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "RSIV2" + "-" + stockNum));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Disposes every local subscription, whether or not the server has acknowledged the
            // unsubscribes.
            disposables.clear();
        } catch (Exception e) {
        }
        adapterLists.clear();
    }

    /**
     * Returns the indicator client rather than the injected quote client, and null after
     * disconnect.
     */
    public StompClient getStompClient() {
        if (baseClient == null) {
            return null;
        } else {
            return baseClient.getClient();
        }
    }
}
