/*
 * Fetches one price update for each stock in a pool list over a STOMP socket and writes it into
 * the application's shared ItemSocket map. fetchPrices opens the client and blocks until it either
 * opens or closes. On open, subscribeStock records every stock code in the comma-terminated
 * pendingStocks string and subscribes to that code's topic. The first message for a code updates
 * its entry, unsubscribes, and calls onStockDone, which removes the code and stops the client once
 * no codes remain. fetchPrices then polls pendingStocks before returning the map, and each step is
 * reported to MonitorUtil under the Chips type.
 */
package com.talrevex.chipquarterback.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.JsonUtil;

import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class PoolSocketUtil {
    private BaseStompClient stompClient;
    private Map<String, ItemSocket> socketMap;
    /**
     * Codes still waiting for a price, each followed by a comma, for example "A1,B2,".
     */
    private String pendingStocks = "";
    private CountDownLatch latch;

    public Map<String, ItemSocket> fetchPrices(Context context, List<ItemStockPool> pools) {
        pendingStocks = "";
        socketMap = AppApplication.itemSockets;
        // Holds one count. onOpened releases it after every subscription has been issued, and
        // onClosed releases it when the connection ends, so either callback ends the wait.
        latch = new CountDownLatch(1);
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.Chips);
        stompClient = new BaseStompClient(context, context.getString(R.string.web_socket_domain), null, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient client) {
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.Chips);
                for (ItemStockPool pool : pools) {
                    subscribeStock(context, client, pool.stockNo);
                }
                latch.countDown();
            }

            @Override
            public void onClosed() {
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.Chips);
                latch.countDown();
            }
        });

        try {
            // Blocks the calling thread. An interruption is only logged, and execution continues
            // to the polling loop.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // wait a few seconds for the pending prices to arrive
        int counts = 0;
        // Checks up to five times with a one-second sleep between checks. The fifth check breaks
        // without sleeping, so the wait after opening is at most about four seconds. The loop
        // exits at once if every price has arrived.
        while (true) {
            counts++;
            if (pendingStocks.isEmpty() || counts == 5) break;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The returned map is AppApplication.itemSockets itself, updated in place. A code that got
        // no price keeps its earlier values, or only the code set in subscribeStock.
        return socketMap;
    }

    /**
     * Synchronized with subscribeStock, so additions to and removals from pendingStocks do not
     * interleave.
     */
    private synchronized void onStockDone(String key) {
        // The lookbehind (?<![^,]) makes a match start either at the beginning or right after a
        // comma, and the quoted key plus its comma must match whole. With "12,2," and key "2", the
        // "2," at index 1 follows "1" and is kept, while the one at index 3 follows a comma and is
        // removed, leaving "12,". Every occurrence is removed.
        pendingStocks = pendingStocks.replaceAll("(?<![^,])" + Pattern.quote(key) + ",", "");
        if (pendingStocks.isEmpty()) {
            stompClient.stop();
            stompClient = null;
        }

    }

    @SuppressLint("CheckResult")
    public synchronized void subscribeStock(Context context, StompClient stompClient, String key) {
        try {
            // This runs for each stock from onOpened before the latch is released, so
            // pendingStocks lists every code before fetchPrices starts polling.
            pendingStocks = pendingStocks + String.format("%s,", key);
            if (!socketMap.containsKey(key)) {
                ItemSocket itemSocket = new ItemSocket();
                itemSocket.stockNum = key;
                socketMap.put(key, itemSocket);
            }
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.Chips, String.format("%s%s", "*報價-", key));
            stompClient.topic("/topic/stock0." + key).subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        // Leading commas make the first code matchable. Once onStockDone has
                        // removed the code, later messages on the topic are ignored.
                        if (!("," + pendingStocks).contains("," + key + ",")) return;
                        MonitorUtil.showReceive(context, String.format("%s%s", "*報價-", key));
                        try {
                            JsonUtil jUtil = new JsonUtil();
                            JSONObject jResult = new JSONObject(topicMessage.getPayload());
                            String jString = jUtil.getString(jResult, "content");
                            jString = jString.replaceAll("\"", "\"");
                            ItemPriceContent itemPriceContent = new Gson().fromJson(jString, ItemPriceContent.class);
                            AppUtil.parsePriceContent(itemPriceContent);
                            ItemSocket itemSocket = socketMap.get(key);
                            AppUtil.copyPriceToSocket(itemPriceContent, itemSocket);

                            if (itemSocket != null) {
                                itemSocket.stockNum = itemPriceContent.symbol;
                                itemSocket.stockName = itemPriceContent.name;
                                itemSocket.stockPrice = itemPriceContent.price;
                                // Worked example: a reference of "50" and a price of "51" give
                                // diff 1 and a rate of 1 * 100 / 50 = "2.00". A price of 0 is
                                // replaced by the reference, which gives "0.00". Any parse failure
                                // is caught below, and the code is still unsubscribed and marked
                                // done.
                                float ref = Float.valueOf(itemSocket.reference);
                                float sPrice = Float.valueOf(itemSocket.stockPrice);
                                if (sPrice == 0) {
                                    itemSocket.stockPrice = itemSocket.reference;
                                    sPrice = ref;
                                }
                                float diff = sPrice - ref;
                                itemSocket.rate = String.format("%.2f", diff * 100 / ref);
                                // The entry is stored under the symbol from the payload, which
                                // adds a second key when that symbol differs from the subscribed
                                // code.
                                socketMap.put(itemPriceContent.symbol, itemSocket);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        stompClient.unsubscribe("/topic/stock0." + key).subscribeOn(Schedulers.io())
                                .subscribe(() -> {
                                    MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.Chips, String.format("%s%s", "*報價-", key));
                                });
                        onStockDone(key);
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the client if onStockDone has not already stopped it after the last price.
     */
    public void disconnect() {
        if (stompClient == null) return;
        stompClient.stop();
        stompClient = null;
    }
}
