/*
 * Process-wide static state for the order screens, holding the cert model, the plugin taken from
 * it, stock caches and network loaders. getOrderFragment and startOrder lazily call initialize
 * with isTest false the first time, then record the caller's context and return a FragmentOrder or
 * launch ActivityOrder. initialize itself does not check the initialized flag, so a direct second
 * call replaces every shared object. The screens read certModel and capitalPlugin from here.
 */
package com.talrevex.capitalorder.sample;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.capitalorder.object.order.plugin.CapitalOrderPlugin;
import com.talrevex.capitalorder.sample.model.CertModel;
import com.talrevex.capitalorder.utils.SetResolution;
import com.talrevex.chipquarterback.utils.http.OwlAuthLoader;
import com.talrevex.capitalorder.utils.http.OwlWebSocketLoader;
import com.talrevex.capitalorder.utils.http.StocksLoader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrderSample {

    public static boolean initialized = false;
    public static Context mContext, mApplication;
    public static SharedPreferences mPrefs;
    public static CertModel certModel;
    public static CapitalOrderPlugin capitalPlugin;
    /**
     * Concurrent collections, so they can be read and written from different threads without
     * outside locking.
     */
    public static Map<String, ItemStockData> stockMap = new ConcurrentHashMap<>();
    public static List<ItemStockData> stockList = new CopyOnWriteArrayList<>();
    public static StocksLoader stocksLoader;
    public static OwlAuthLoader owlAuthLoader;
    public static OwlWebSocketLoader owlWebSocketLoader;

    public static Fragment getOrderFragment(Context context, String pageId, String pageName) {
        if (!initialized) {
            initialize(context, false);
        }
        // Replaced on every call, so it always holds the most recent caller's context.
        mContext = context;
        return FragmentOrder.newInstance(pageId, pageName);
    }

    /**
     * Order matters: capitalPlugin comes from certModel, so the model must be built first. The
     * flag is set only at the end, so an exception part-way leaves it false and the next entry
     * point retries.
     */
    public static void initialize(Context context, boolean isTest) {
        mApplication = context;
        mPrefs = mApplication.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE);
        Fresco.initialize(mApplication);
        certModel = new CertModel(context, isTest);
        capitalPlugin = certModel.getPlugin();
        stocksLoader = new StocksLoader();
        owlAuthLoader = new OwlAuthLoader();
        owlWebSocketLoader = new OwlWebSocketLoader();
        initialized = true;
    }

    public static void startOrder(Context context,String pageId, String pageName) {
        if (!initialized) {
            initialize(context, false);
        }
        mContext = context;
        Intent intent = new Intent(mContext, ActivityOrder.class);
        // These extra keys match the argument keys FragmentOrder uses.
        intent.putExtra("page_id", pageId);
        intent.putExtra("page_name", pageName);
        mContext.startActivity(intent);
    }
}
