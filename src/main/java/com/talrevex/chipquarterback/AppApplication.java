/*
 * Application subclass that sets up app-wide singletons at startup and uses the activity lifecycle
 * to drive background work. onCreate builds the shared loaders, chart view and SellBuyTask into
 * public static fields, then registers itself for lifecycle callbacks and installs a global RxJava
 * error handler. A count of started activities detects the move to the foreground, where a
 * forced-update check runs. A list of resumed activities starts sellBuyTask when the first one
 * resumes and stops it when the last one pauses. A synchronized static method maintains a shared
 * list of StompClient instances.
 */
package com.talrevex.chipquarterback;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.chipquarterback.activity.ActivityLoading;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.utils.FutureUtil;
import com.talrevex.chipquarterback.utils.KChartView;
import com.talrevex.chipquarterback.utils.SellBuyTask;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.Owl2AuthLoader;
import com.talrevex.chipquarterback.utils.http.OwlAuthLoader;
import com.talrevex.chipquarterback.utils.http.SmallOwlAuthLoader;
import com.talrevex.chipquarterback.utils.http.StocksLoader;
import com.talrevex.chipquarterback.utils.kf.ApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.project.util.resolution.SetResolution;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class AppApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    public static List<ItemStockData> stockDataList = new CopyOnWriteArrayList<>();
    public static List<ItemGroupPool> itemGroupPools = new CopyOnWriteArrayList<>();
    public static KChartView kChartView;
    public static Map<String, ItemSocket> itemSockets = new ConcurrentHashMap<>();

    public static Map<String, ItemStockData> itemStockDataMap = new ConcurrentHashMap<>();

    public static SellBuyTask sellBuyTask;

    public static OwlAuthLoader owlAuthLoader;
    public static Owl2AuthLoader owl2AuthLoader;
    public static SmallOwlAuthLoader smallOwlAuthLoader;
    public static StocksLoader stocksLoader;

    /**
     * This is a plain ArrayList; adds and removes made through the class-synchronized
     * updateStompClients do not interleave.
     */
    public static List<StompClient> stompClients = new ArrayList<>();
    /**
     * Holds activities that have resumed and not yet paused; onActivityResumed fills it and
     * onActivityPaused drains it.
     */
    public static List<Activity> activities = new ArrayList<>();

    static {
        new ConcurrentHashMap<>();
        // Runs once at class load, before onCreate; if the native library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the app fails to start.
        System.loadLibrary("marboapp");
    }

    /**
     * Incremented on each start and decremented on each stop; it is zero only when no activity is
     * started, so the next start means the app is coming to the foreground.
     */
    private int startedActivityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        OrderSample.initialize(this, false);
        Fresco.initialize(this);
        MultiDex.install(this);

        kChartView = new KChartView(this);
        sellBuyTask = new SellBuyTask(this);

        owlAuthLoader = new OwlAuthLoader();
        owl2AuthLoader = new Owl2AuthLoader();
        smallOwlAuthLoader = new SmallOwlAuthLoader();
        stocksLoader = new StocksLoader();

        FutureUtil.loadFutures(this);

        registerActivityLifecycleCallbacks(this);

        // Receives RxJava errors that no subscriber could take; without a handler, RxJava passes
        // them to the thread's uncaught handler.
        RxJavaPlugins.setErrorHandler(e -> {
            // unwrap errors that could not be delivered
            if (e instanceof UndeliverableException) {
                // UndeliverableException wraps the real error, so the checks below test its cause.
                e = e.getCause();
            }
            // IO, socket and interruption errors are dropped. NullPointer, IllegalArgument and
            // IllegalState errors go to the thread's uncaught handler. Any other type falls
            // through and is dropped.
            if ((e instanceof IOException) || (e instanceof SocketException)) {
                return;
            }
            if (e instanceof InterruptedException) {
                return;
            }
            if ((e instanceof NullPointerException) || (e instanceof IllegalArgumentException)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
            if (e instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                return;
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only the step from zero started activities runs the update check, so moving between
        // screens does not repeat it; ActivityLoading is excluded.
        if (startedActivityCount == 0) {
            // 前景化した処理
            if (!(activity instanceof ActivityLoading)) ApiUtil.forceUpdateApp(activity, (data, client) -> {
                AnalyzeJson json = new AnalyzeJson(AppApplication.this, client);
                // When an update is required, the verifyVersion value is saved synchronously under
                // use_service, and an alert is shown whose button opens the store listing.
                if (json.parseVerifyVersion(data, getString(R.string.api_forcibly_update_app))) {
                    getSharedPreferences(SetResolution.PREF_NAME, MODE_PRIVATE).edit().putString("use_service",
                            json.getResponseValue("verifyVersion")).commit();
                    new AlertDialog().showErrorAlertWithIcon(activity, getString(R.string.alert_button_ok), dialog -> {
                        try {
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                            // Restricts the intent to the store app package first; if that start
                            // throws, the catch retries the same URI without a package so any
                            // handler can open it.
                            intent2.setPackage("com.android.vending");
                            activity.startActivity(intent2);
                        } catch (Exception e) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.talrevex.chipquarterback"));
                            activity.startActivity(intent);
                        }
                    }, null, null, getString(R.string.alert_button_update));
                }
            });
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The contains check keeps each activity in the list at most once, even if it resumes
        // repeatedly.
        if (!activities.contains(activity))
            activities.add(activity);

        // Starts the task when the list grows from empty to one. Android pauses the old activity
        // before resuming the next, so moving between screens can stop and then restart the task.
        if (activities.size() == 1 && !(activity instanceof ActivityLoading))
            sellBuyTask.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activities.contains(activity))
            activities.remove(activity);

        try {
            // Clears the launcher badge on every pause; a failure is only logged, so the stop
            // check below still runs.
            ShortcutBadger.removeCount(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activities.size() == 0)
            sellBuyTask.stop();

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Action 0 removes a matching client and action 1 appends one, so adding the same client twice
     * leaves two entries; other actions do nothing. A null client takes the else branch, which
     * only reads each client's connection state.
     */
    public static synchronized void updateStompClients(int action, StompClient stompClient) {
        if (stompClient != null) switch (action) {
            case 0:
                StompClient temp = null;
                int index = 0;

                for (StompClient client : stompClients) {
                    if (client.equals(stompClient)) {
                        index = stompClients.indexOf(client);
                        temp = client;
                    }
                }
                // Removes one entry only, at the index indexOf returns for the last matched
                // client, which is the first equal element in the list.
                if (temp != null)
                    stompClients.remove(index);
                break;
            case 1:
                stompClients.add(stompClient);
                break;
        } else {
            String appendString = "";
            for (int j = stompClients.size() - 1; j >= 0; j--) {
                StompClient client = stompClients.get(j);

                if (client != null) {
                    appendString = appendString + "[ " + client.toString() + "} = isConnected:" + client.isConnected()
                            + " , isConnecting = " + client.isConnected() + "\n";
                    client.isConnected();
                }
            }
        }
    }

    public static Activity getCurrentActivity() {
        Activity activity = null;
        // Returns the earliest-added activity still in the resumed list, or null when none is
        // resumed.
        if (!AppUtil.isEmpty(activities))
            activity = activities.get(0);
        return activity;
    }
}
