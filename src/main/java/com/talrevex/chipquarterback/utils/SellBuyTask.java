/*
 * Polls a sell/buy endpoint every three seconds for the current symbol list and keeps the latest
 * SellBuy for each symbol in a map. start schedules a Timer whose ticks post to a Handler, so
 * requestSellBuy runs on the thread whose Looper the Handler was bound to when the task was
 * constructed. Each request obtains an auth token, posts the symbols as JSON and merges the
 * response into the map. The map and the symbol list are static, so all instances share them.
 */
package com.talrevex.chipquarterback.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.SellBuy;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.project.util.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SellBuyTask {
    private Context context;
    /**
     * Static and shared by every instance. Entries are replaced per symbol and never removed, so
     * after stop the last values remain readable through getSellBuy.
     */
    private static Map<String, SellBuy> sellBuyMap = new ConcurrentHashMap<>();
    private static List<String> symbols = new CopyOnWriteArrayList<>();
    private Timer timer;
    private TimerTask timerTask;
    private boolean firstUpdatePending = true;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the task, which moves
     * each Timer tick off the Timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            requestSellBuy();
        }
    };

    public interface FirstUpdateListener {
        void onFirstUpdate(Map<String, SellBuy> map);
    }

    private FirstUpdateListener firstUpdateListener;

    public void setFirstUpdateListener(FirstUpdateListener listener) {
        firstUpdateListener = null;
        firstUpdateListener = listener;
    }

    public SellBuyTask(Context context) {
        this.context = context;
    }

    private void requestSellBuy() {
        try {
            // With no symbols set, a tick sends nothing.
            if (symbols.size() == 0) return;
            String[] strings = new String[symbols.size()];
            for (int i = 0; i < symbols.size(); i++) {
                strings[i] = symbols.get(i);
            }
            // Builds a body such as {"symbols":["A","B"]}.
            JSONObject symbolsJson = new JSONObject();
            JSONArray symbolsJsonArray = new JSONArray(strings);
            symbolsJson.put("symbols", symbolsJsonArray);

            AppApplication.owl2AuthLoader.loadAuth(context, (token) -> {
                RequestParams params = new RequestParams();
                params.put("", symbolsJson.toString());
                String url = String.format("%s/api/stock/sellBuy", context.getString(R.string.owl2_api_domain));
                HttpApiUtil apiHttpClient = new HttpApiUtil(context);
                apiHttpClient.cancelAll();
                apiHttpClient.setHeader("Authorization", "Bearer " + token);
                apiHttpClient.setFinishListener((resultJson, e) -> {
                    Gson gson = new Gson();
                    List<SellBuy> sellBuys = gson.fromJson(resultJson, new TypeToken<ArrayList<SellBuy>>() {
                    }.getType());

                    // Each returned item overwrites the stored entry for its symbol. Symbols
                    // missing from the response keep their previous entry.
                    for (SellBuy item : sellBuys) {
                        if (sellBuyMap.containsKey(item.symbol)) {
                            sellBuyMap.remove(item.symbol);
                        }
                        sellBuyMap.put(item.symbol, item);
                    }
                    // Fires once, after the first response that follows setSymbols, and then stays
                    // off until setSymbols is called again. setSymbol does not re-arm it.
                    if (firstUpdateListener != null && firstUpdatePending) {
                        firstUpdateListener.onFirstUpdate(sellBuyMap);
                        firstUpdatePending = false;
                    }
                });
                apiHttpClient.sendRequest(url, params, true, false);
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public SellBuy getSellBuy(String symbol) {
        return sellBuyMap.get(symbol);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
        symbols.clear();
    }

    /**
     * Replaces the whole list with this one symbol, unless the symbol is already listed, in which
     * case the other symbols stay as well.
     */
    public void setSymbol(String symbol) {
        if (symbols.contains(symbol)) return;
        symbols.clear();
        symbols.add(symbol);
    }

    public void setSymbols(List<String> symbols) {
        this.symbols.clear();
        this.symbols.addAll(symbols);
        firstUpdatePending = true;
    }

    public void start() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendMessage(new Message());
            }
        };

        timer = new Timer();
        // The first tick runs immediately, then one runs every 3000 ms until stop cancels the
        // timer.
        timer.schedule(timerTask, 0, 3000);
    }
}
