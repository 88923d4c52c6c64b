/*
 * Loads the stock list from the server into the AppApplication globals, saves the raw response to
 * a file, and calls back everyone who asked while the load was running. loadStocks either answers
 * at once, when the in-memory globals are filled, or queues the callback and posts one
 * fetchStockList to a UI thread. onStockListFetched then clears the loading flag, writes the file
 * and expiry, and notifies the queue. Both methods lock on this instance, which also guards
 * loading and callbacks.
 */
package com.talrevex.chipquarterback.utils.http;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.utils.DataFile;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.project.util.http.RequestParams;
import com.project.util.resolution.SetResolution;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StocksLoader {
    /**
     * Callbacks waiting for the current load. Each is added at most once, and the list is emptied
     * after every successful load.
     */
    private List<Callbacker> callbacks = new CopyOnWriteArrayList<Callbacker>();
    private Boolean loading = false;

    public interface Callbacker {
        void onStocksLoaded();
    }

    public interface OnReplyListener {
        void onStockQueried(String stockId, boolean has);
    }

    /**
     * 清單失效的有效時間。<br>
     * 格式：{天，時，分，秒}。<br>
     * 到期時間會存進 SharedPreferences，可藉此辨識有效期限。
     */
    private final int[] expiryOffset = {1, 19, 0, 0};
    /**
     * 清單更新之等待時間。
     */
    private final long expiryMillis;

    public StocksLoader() {
        super();

        // {1,19,0,0} gives (1*24+19)*3600*1000 = 154,800,000 ms, that is 43 h, the furthest ahead
        // of now a stored expiry may be and still count as valid.
        expiryMillis = (((expiryOffset[0] * 24 + expiryOffset[1]) * 60 + expiryOffset[2]) * 60 + expiryOffset[3]) * 1000;
    }

    final void fetchStockList(final Context context) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        RequestParams requestParams = new RequestParams();
        httpApiUtil.setFinishListener(new HttpApiUtil.OnHttpApiFinishListener() {
            @Override
            public void onResponse(String content, ApiHttpClient task) {
                // The parse result replaces the global map first. If it or stockDataList is empty,
                // the response is treated as a failure: a dialog offers a retry that closes itself
                // and fetches again, and loading stays true meanwhile.
                AppApplication.itemStockDataMap = new AnalyzeJson(context, task).parseStocks(content);
                if (AppUtil.isEmpty(AppApplication.stockDataList) ||
                        AppUtil.isEmpty(AppApplication.itemStockDataMap)) {
                    new AlertDialog().showErrorAlertWithIcon(context, "重新連線", new AlertDialog.OnAlertClickListener() {
                        @Override
                        public void onAlertClick(Dialog sender) {
                            sender.dismiss();
                            fetchStockList(context);
                        }
                    }, null, null, "與伺服器連結失敗，請稍後再試");
                    return;
                }

                onStockListFetched(context, content);
            }
        });

        httpApiUtil.sendRequest(context.getString(R.string.stock_list), requestParams, false, false);
    }

    private boolean needsStockList(Context context) {
        SharedPreferences spf = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE);
        Calendar currC = Calendar.getInstance();
        long time = currC.getTimeInMillis();
        long oTime = spf.getLong("stock_list_time", 0);
        if (oTime != 0) {
            long otherT = (time - oTime);
            // Example: saved on Monday at 10:00, the expiry is Tuesday 19:00, 33 h ahead and under
            // 43 h, so it counts as valid until Tuesday 19:00 passes.
            if (otherT < 0 && Math.abs(otherT) < expiryMillis + 1)
                return false;
        }

        return true;
    }

    /**
     * Writes tomorrow at 19:00:00, and only when no valid expiry is stored, so a stored valid
     * expiry is not moved.
     */
    private void saveStockListTime(Context context) {
        if (needsStockList(context)) {
            SharedPreferences spf = context.getSharedPreferences(SetResolution.prefsName, Context.MODE_PRIVATE);
            Calendar expiryC = Calendar.getInstance();
            expiryC.add(Calendar.DATE, expiryOffset[0]);
            expiryC.set(Calendar.HOUR_OF_DAY, expiryOffset[1]);
            expiryC.set(Calendar.MINUTE, expiryOffset[2]);
            expiryC.set(Calendar.SECOND, expiryOffset[3]);
            SharedPreferences.Editor speEditor = spf.edit();
            speEditor.putLong("stock_list_time", expiryC.getTimeInMillis());
            speEditor.commit();
        }
    }

    /**
     * Decides only by whether the in-memory globals are empty; the stored expiry is not read here.
     * The synchronized method and the inner block take the same monitor, which is reentrant.
     */
    public synchronized void loadStocks(Context context, Callbacker callback) {
        synchronized (this) {
            if (AppUtil.isEmpty(AppApplication.stockDataList) ||
                    AppUtil.isEmpty(AppApplication.itemStockDataMap)) {
                if (!callbacks.contains(callback))
                    callbacks.add(callback);

                if (!loading) {
                    loading = true;

                    try {
                        if (AppApplication.getCurrentActivity() != null) {
                            AppApplication.getCurrentActivity().runOnUiThread(() -> fetchStockList(context));
                        } else if(context != null && context instanceof Activity) {
                            ((Activity) context).runOnUiThread(() -> fetchStockList(context));
                        } else {
                            // With no activity to run the fetch, the callback stays queued and
                            // loading is cleared so a later call can start it.
                            loading = false;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        loading = false;
                    }
                }

                return;
            }

            // When data is already loaded, the callback runs synchronously on the caller's thread.
            if (callback != null)
                callback.onStocksLoaded();
        }
    }

    /**
     * Answers whether stockId is a key in the global map, either at once or after a load. A null
     * listener still triggers the load but receives no reply.
     */
    public void queryStock(Context context, String stockId, OnReplyListener onReplyListener) {
        loadStocks(context, () -> {
            if (onReplyListener != null)
                onReplyListener.onStockQueried(stockId, AppApplication.itemStockDataMap.containsKey(stockId));
        });
    }

    private void onStockListFetched(Context context, String content) {
        synchronized (this) {
            loading = false;
            if (context == null)
                context = AppApplication.getCurrentActivity();
            if (context == null)
                return;

            DataFile datafile = new DataFile();
            // The raw response body is written to stock_list.txt before the expiry is saved and
            // the callbacks run.
            datafile.writeFile(context, "stock_list.txt", content, "");
            saveStockListTime(context);

            // Each non-null queued callback is called, then the queue is cleared so each is
            // notified once per load.
            for (Callbacker callback : callbacks)
                if (callback != null)
                    callback.onStocksLoaded();

            callbacks.clear();
        }
    }
}
