/*
 * Keeps the stock master list in the shared OrderSample.stockList and stockMap and queues the
 * callbacks that want it. loadStocks answers at once when the list is already filled. Otherwise it
 * queues the callback and starts one POST through HttpApiUtil, provided no request is out and the
 * context is an Activity. onStockList parses the reply, fills the map and list, and then runs and
 * clears the queue. queryStock and loadStock wrap a lookup in a queued callback.
 */
package com.talrevex.capitalorder.utils.http;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.talrevex.capitalorder.R;
import com.project.util.http.RequestParams;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.capitalorder.sample.OrderSample;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the stock master list (the app's stock_list server, reply
 * {"result":"0","stocks":[{stockNo,stockName,…}]}) once into OrderSample.stockList/stockMap; the
 * callbacks waiting meanwhile run when it arrives.
 */
public class StocksLoader {
    /**
     * Callbacks waiting for the list. They are cleared only after an accepted reply; after a
     * rejected one they stay queued for a later successful load.
     */
    private final List<StocksCallbacker> waiting = new ArrayList<>();
    /**
     * True from sending the request until a reply body is handled; it keeps concurrent callers
     * from sending a second request.
     */
    private boolean loading = false;

    public StocksLoader() {
        super();
    }

    /**
     * A non-static inner class, so each instance needs an enclosing StocksLoader; the anonymous
     * subclasses below get this one implicitly.
     */
    public abstract class StocksCallbacker {
        public abstract void onStocksLoaded();
    }

    public interface OnReplyListener {
        void onReply(String stockNo, boolean found);
    }

    public interface OnStockListener {
        void onStock(ItemStockData result, boolean success);
    }

    /**
     * Gson target; its field names must match the reply's "result" and "stocks" keys.
     */
    private static class StockList {
        String result;
        List<ItemStockData> stocks;
    }

    public synchronized void loadStocks(Context context, StocksCallbacker callback) {
        // A non-empty list counts as loaded, and the callback then runs synchronously on the
        // caller's thread.
        if (!OrderSample.stockList.isEmpty()) {
            if (callback != null) callback.onStocksLoaded();
            return;
        }
        // Queued even when no request can start here, for example with a non-Activity context; it
        // then waits for a later load started with an Activity.
        if (callback != null) waiting.add(callback);
        if (loading || !(context instanceof Activity)) return;
        loading = true;
        HttpApiUtil httpApiUtil = new HttpApiUtil((Activity) context);
        httpApiUtil.setOnResponseListener((response, client) -> onStockList(response));
        // No progress dialog, but failures show HttpApiUtil's retry dialog because delegateError
        // is false.
        httpApiUtil.post(context.getString(R.string.stock_list), new RequestParams(), false, false);
    }

    /**
     * Shares the lock with loadStocks, so a callback queued concurrently either lands in the copy
     * below or finds the list already filled.
     */
    private synchronized void onStockList(String response) {
        // Cleared even when the reply is rejected below, so the next loadStocks sends a new
        // request.
        loading = false;
        StockList list = null;
        try {
            list = new Gson().fromJson(response, StockList.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only result "0" with a stocks array is accepted; for example {"result":"1"} leaves the
        // lists untouched and the queue waiting.
        if (list == null || !"0".equals(list.result) || list.stocks == null) return;
        // With duplicate stockNo values the later entry wins in the map, while the list keeps
        // both.
        for (ItemStockData data : list.stocks) {
            OrderSample.stockMap.put(data.stockNo, data);
        }
        // Clear then addAll, so the list mirrors exactly the latest accepted reply.
        OrderSample.stockList.clear();
        OrderSample.stockList.addAll(list.stocks);
        // Runs a copy and clears the queue first, so a callback that calls loadStocks again is
        // answered at once and does not change the list being iterated; callbacks run while
        // holding this lock.
        List<StocksCallbacker> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (StocksCallbacker callback : callbacks) callback.onStocksLoaded();
    }

    /** Answers whether stockNo is in the master list, once the list is there. */
    public void queryStock(Context context, String stockNo, OnReplyListener listener) {
        loadStocks(context, new StocksCallbacker() {
            @Override
            public void onStocksLoaded() {
                if (listener != null) listener.onReply(stockNo, OrderSample.stockMap.containsKey(stockNo));
            }
        });
    }

    /** Hands over the master-list entry of stockNo, once the list is there. */
    public void loadStock(Context context, String stockNo, OnStockListener listener) {
        loadStocks(context, new StocksCallbacker() {
            @Override
            public void onStocksLoaded() {
                ItemStockData data = OrderSample.stockMap.get(stockNo);
                // A stockNo missing from the map gives data null and success false.
                if (listener != null) listener.onStock(data, data != null);
            }
        });
    }
}
