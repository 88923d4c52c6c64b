/*
 * Shows one stock's live detail screen, keeping quote, depth, intraday trend, K-line and tick data
 * for a single stock code and pushing them into the views held by the inner ClassVariable.
 * setStock chooses the code and loads tag and bubble data, and resumeUpdates opens the quote STOMP
 * client. That client's open callback resets per-connection state, subscribes the quote topic and
 * starts the StockInfoSQL client, whose own open callback starts the depth client, the
 * reference-price feed and the volume-by-price maps. Each quote message replaces priceContent,
 * refreshes the header views on the main thread, and sends match strings through a queue to a
 * single-thread executor that builds the tick list and the volume-by-price totals. pauseUpdates
 * stops all three clients and the periodic price loop that resumeUpdates starts.
 */
package com.talrevex.chipquarterback.object.stock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.activity.ActivityStockInfo;
import com.talrevex.chipquarterback.domain.ItemOwlAuth;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemPriceDepth;
import com.talrevex.chipquarterback.domain.ItemPriceKbar;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPrice;
import com.talrevex.chipquarterback.domain.SellBuy;
import com.talrevex.chipquarterback.domain.result.ItemResultSendMatch;
import com.talrevex.chipquarterback.object.Socket.StockInfoSQL;
import com.talrevex.chipquarterback.object.chips.ChipTagView;
import com.talrevex.chipquarterback.object.stock.tag.TagView;
import com.talrevex.chipquarterback.object.stock.volprice.FastRecyclerView;
import com.talrevex.chipquarterback.object.stock.volprice.SpeedyLinearLayoutManager;
import com.talrevex.chipquarterback.object.stock.volprice.VolumePriceAdapter;
import com.talrevex.chipquarterback.object.stock.volprice.VolumeTimeAdapter;
import com.talrevex.chipquarterback.object.stock.volprice.VolumeTimeItem;
import com.talrevex.chipquarterback.object.tabbar.TabBar;
import com.talrevex.chipquarterback.utils.FutureUtil;
import com.talrevex.chipquarterback.utils.GZipUtil;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.http.OwlDataUtil;
import com.talrevex.chipquarterback.utils.http.SmallOwlManager;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.graphview.GraphBase;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.ItemPriceMatch;
import com.talrevex.graphview.beef.BeefView;
import com.talrevex.graphview.beef.BgHandler;
import com.talrevex.graphview.fifth.FifthOderView;
import com.talrevex.graphview.k_line.KLineView;
import com.talrevex.graphview.kf.trend.TrendView;
import com.talrevex.graphview.percent.PercentView;
import com.talrevex.marbo.MarboView;
import com.project.object.textview.AutoResizeTextView;
import com.project.util.AlertDialog;
import com.project.util.http.RequestParams;
import com.talrevex.capitalorder.utils.JsonUtil;
import com.project.util.resolution.SetResolution;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.StompHeader;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompMessage;

public class StockInfoView extends LayoutHolder {

    //Variables
    private Handler handler = new Handler();
    /**
     * depthClient is rebuilt on every getTopFive call and carries the best-five depth topic;
     * quoteClient is created in connectQuoteSocket and carries quotes, averages and period K-bars.
     * pauseUpdates stops both and sets them to null, and several callbacks check for null before
     * using them.
     */
    private BaseStompClient depthClient, quoteClient;
    /**
     * Created in startSqlSubscription and set to null when the quote client closes or the screen
     * pauses; its open callback checks this field before subscribing, so a client dropped in the
     * meantime subscribes nothing.
     */
    private StockInfoSQL stockInfoSql;
    /**
     * Handles for the quote, average and period K-bar topic subscriptions; disposeSubscriptions
     * releases all three, and subscribeAverage and subscribePeriod dispose the old handle before
     * storing a new one so those subscriptions do not stack.
     */
    private Disposable quoteDisposable, averageDisposable, kbarDisposable;
    /**
     * trendData holds intraday rows of seven columns (time, code, open, high, low, close, volume);
     * expectedValueData mirrors it row for row with the average price in the close column; day,
     * week and month series come from requestKbarData.
     */
    private ItemOwlData trendData, minuteData, dayData, weekData, monthData, expectedValueData;
    /**
     * Five cached minute-chart series, one per tickKbar focus index; the index is 0, 1, 2, 3 or 4
     * for 1, 5, 15, 30 and 60 minutes, matching both the minute steps in updateCurrentPeriodData
     * and the interval switch in subscribePeriod.
     */
    private ItemOwlData[] periodDatas = new ItemOwlData[5];
    /**
     * Built when the StockInfoSQL client opens, from that client's STOMP session and the three
     * volume maps below; clearAll resets it.
     */
    private TopicPower topicPower;
    /**
     * Today's daily bar built from the live quote in the column order date, code, "KF", open,
     * high, low, close, volume; mergeLiveKbar folds it into the day, week and month series.
     */
    private ArrayList<String> liveKbar;
    /**
     * totalVolumeByPrice sums tick volume per price for the latest trade date and is filled only
     * by PriceMatchTaskRunnable; the A, X and Y maps are handed to TopicPower, and the trend
     * view's dragging or zooming state picks which one is paired with the totals.
     */
    private Map<Float, Integer> totalVolumeByPrice, volumeByPriceA, volumeByPriceX, volumeByPriceY;
    private List<VolumeTimeItem> volumeTimeItems = new ArrayList<>();
    /**
     * lastTradeDate is the largest yyyyMMdd date seen in tick batches, and only ticks on that date
     * enter the volume totals; lastMinuteKey is the HHmm key of the last tick turned into a trend
     * bar and starts at 0.
     */
    private int lastTradeDate = 0, lastMinuteKey;
    /**
     * Buffers raw match strings from successive quotes until the first compressed detail list has
     * arrived; after that handleMatch drains it into one batch per quote.
     */
    private LinkedBlockingQueue<String> matchQueue = new LinkedBlockingQueue<>();
    public boolean chartHidden = false;
    /**
     * False after any reset, so the next quote clears the tick state and sends a new match request
     * instead of queueing its match.
     */
    private boolean matchStarted = false;
    private int tickCount = 0;
    /**
     * A single worker thread runs tick batches one after another in submission order and off the
     * main thread, so the volume totals and lastTradeDate are written by one thread only.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set once a quote carries compressed details; until then handleMatch only queues matches and
     * does not process them.
     */
    private boolean detailLoaded = false;
    private List<ItemPriceKbar> pendingKbars = new ArrayList<>();
    /**
     * Running volume of the current minute; appendLastMatch restarts it with the first tick of
     * each new minute.
     */
    private int minuteVolume = 0;
    /**
     * Index into topicPrefixes of the period topic now subscribed, so the next subscribePeriod
     * call can unsubscribe it first.
     */
    private int subscribedPeriod = 0;

    //Runnables
    private Runnable refreshRunnable = () -> {
        try {
            // A missing or short match string throws here, and the catch at the end skips the
            // whole refresh for this quote.
            boolean isToday = stockVariable.priceContent.match.split(",")[4].substring(0, 8).equals(getNowDate());
            if (isToday) {
                if (buildLiveKbar()) {
                    mergeLiveKbar(true);
                }
            }

            // Clock time as an HHmm integer, for example 08:27 gives 827.
            int time = getNowTime();
            // The window runs from 08:26 to 14:29, because both bounds are exclusive. Inside it,
            // with session "1", the quote is blanked from 08:26 to 08:29, or at any time from
            // 08:30 if the last match is not from today, and setTestPrice then sets the flags.
            // Other sessions inside the window leave priceContent as it is.
            if (!"3".equals(stockVariable.priceContent.tradingSession) && time > 825 && time < 1430) {
                if ("1".equals(stockVariable.priceContent.tradingSession)) {
                    if ((!isToday && time >= 830 && time < 1430) || (time >= 825 && time < 830)) {
                        resetQuote();
                    }
                    setTestPrice(time);
                }
            } else {
                // Session "3" or a time outside the window rebuilds priceContent from the JSON
                // snapshot, which brings back any fields an earlier pass had blanked in place.
                restoreQuote();
            }

            // A halted quote shows "--" for open, high, low and total volume, while price and rate
            // stay as received.
            if (stockVariable.tradingHalted) {
                clearQuoteValues();
            }

            refreshQuoteViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    /**
     * Re-runs the clock and session rules every 5000 ms even when no quote arrives, so the flags
     * change on time at the window edges. resumeUpdates starts the loop and pauseUpdates removes
     * it.
     */
    private Runnable periodicPriceRunnable = new Runnable() {
        @Override
        public void run() {
            int time = getNowTime();
            setTestPrice(time);
            uiHandler.postDelayed(periodicPriceRunnable, 5000);
        }
    };

    /**
     * Runs 10 seconds after each depth connection attempt. If the client still exists and no depth
     * message has arrived, it re-authorizes, requests a fresh websocket token, stores it with the
     * current time in shared preferences and reconnects through getTopFive, which schedules the
     * next check. The loop therefore repeats every 10 seconds until data arrives, the client is
     * set to null by pauseUpdates, or authorization returns empty info.
     */
    private Runnable topFiveRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != depthClient && !stockVariable.hasDepthData) {
                AppApplication.owlAuthLoader.authorize(context, websocketInfo -> {
                    if (!AppUtil.isEmpty(websocketInfo)) {
                        new OwlDataUtil(context).requestWsTop(websocketInfo, (tokenJson, response) -> {
                            // The token response is parsed with fastjson, and only its token field
                            // is kept for the next connection.
                            ItemOwlAuth data = JSON.parseObject(tokenJson, ItemOwlAuth.class);
                            Calendar now = Calendar.getInstance();//時戳
                            SharedPreferences sf = context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);
                            // The token and its timestamp in epoch milliseconds are saved before
                            // reconnecting, because getTopFive reads the token back from these
                            // preferences.
                            sf.edit().putString("websocket_token", data.token).putLong("websocket_token_time", now.getTime().getTime()).apply();

                            getTopFive();
                        });
                    }
                });
            }
        }
    };

    /**
     * Handles the depth socket: on open it subscribes to the stock's depth topic; on close it only
     * updates the monitor display, since this client has auto-reconnect off and topFiveRunnable
     * handles retries.
     */
    private BaseStompClient.ConnectStatusListener depthListener = new BaseStompClient.ConnectStatusListener() {
        @Override
        @SuppressLint("CheckResult")
        public void onOpened(StompClient stompClient) {
            try {
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.Owl);
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.Owl, String.format("最佳五檔-%s", stockVariable.stockCode));
                stompClient.topic(String.format(context.getString(com.talrevex.chipquarterback.R.string.ws_api_topic_info), stockVariable.stockCode))
                        .subscribeOn(Schedulers.io())
                        .subscribe(headerStompMessage -> {
                            try {
                                MonitorUtil.showReceive(context, String.format("最佳五檔-%s", stockVariable.stockCode));
                                // Marking depth as received before parsing stops the
                                // topFiveRunnable retry loop, even if this payload then fails to
                                // parse.
                                stockVariable.hasDepthData = true;
                                // The payload is doubly encoded: its content field is a JSON
                                // string that is parsed again into the depth object.
                                String topFiveJson = JSON.parseObject(headerStompMessage.getPayload(), ItemStockPrice.class).content;
                                ItemPriceDepth depth = JSON.parseObject(topFiveJson, ItemPriceDepth.class);
                                AppUtil.parseDepth(depth);
                                ((Activity) context).runOnUiThread(() -> showDepth(depth));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosed() {
            MonitorUtil.showClosed(context, MonitorUtil.SocketType.Owl);
        }
    };

    /**
     * Main-looper handler whose message 0 maps the gap between the live price and referencePrice
     * onto atkView3. The fractional change is divided by 0.00125 and offset by 20; for example
     * reference 100 and price 101 give 0.01 / 0.00125 = 8, so 28 is shown. A price of 0 leaves 20,
     * the same neutral value clearViews sets.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                float price = Float.parseFloat(stockVariable.priceContent.price);
                float value = 0;
                // Nothing is drawn until the average topic has delivered a nonzero reference,
                // which also rules out dividing by zero.
                if (stockVariable.referencePrice != 0) {
                    if (price != 0 && stockVariable.referencePrice != 0)
                        value = (price - stockVariable.referencePrice) / stockVariable.referencePrice / 0.00125f;
                    stockVariable.viewHolderList.atkView3.setValue(value + 20f);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //Regular Methods
    public StockInfoView(Context context) {
        // Both constructors end in initView, so every instance gets a fresh ClassVariable, tab bar
        // and list adapters as soon as the superclass is set up.
        super(context);
        initView();
    }

    public StockInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Requests bubble data for the current stock code as a name query parameter and appends the
     * parsed entries to stockVariable.bubbles. It runs on each setStock call, and only clearAll
     * empties the list.
     */
    private void getBubble() {
        HttpApiUtil apiUtil = new HttpApiUtil(context);
        apiUtil.sendRequestWithCallbacks(context.getString(com.talrevex.chipquarterback.R.string.bubble_domain) + "?name=" + stockVariable.stockCode, new RequestParams(), true, false, true);
        apiUtil.setFinishListener((result, dataUrl) -> {
            AppUtil.logLong("DEBUG", result);
            try {
                AnalyzeJson analyze = new AnalyzeJson(context, dataUrl);
                // bubbles is a CopyOnWriteArrayList, so this append can run while subscribePeriod
                // iterates the list without either one failing.
                stockVariable.bubbles.addAll(analyze.parseBubbles(result));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Today's date as yyyyMMdd in GMT+8; it is compared with the first eight characters of the
     * match timestamp to tell whether the last trade happened today.
     */
    private String getNowDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return df.format(c.getTime());
    }

    /**
     * Returns HHmm as an integer in GMT+8. For example, 09:05 gives 905 and 00:30 gives 30.
     */
    private int getNowTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String nowTime = df.format(c.getTime());
        String hour = nowTime.split(":")[0];
        String min = nowTime.split(":")[1];
        // Joining the padded hour and minute before parsing keeps the minute in the last two
        // digits, so comparisons such as time < 1430 act as clock comparisons within one day.
        int time = Integer.parseInt(hour + min);
        return time;
    }

    /**
     * Merges the tick totals with the volume map chosen by the trend view's state: X while
     * dragging, Y while zooming, A otherwise. Prices in both maps get the sum, and prices in only
     * one keep their own value. For example, totals {100.5:10, 101:4} and A {100.5:3, 102:1} give
     * {100.5:13, 101:4, 102:1}. If the chosen map is null the result is an empty map.
     */
    private Map<Float, Integer> getSumTickAmountData() {
        // Null totals return null, which refreshTrend passes through unchanged.
        if (totalVolumeByPrice == null) return null;

        Map<Float, Integer> sumMap = new HashMap<>();
        try {
            // The same dragging, zooming and default order is used in refreshTrend, so the merged
            // map always matches the map sent beside it.
            if (stockVariable.trendView.dragging) {
                if (volumeByPriceX != null) {
                    for (Float fKey : volumeByPriceX.keySet()) {
                        Integer value = volumeByPriceX.get(fKey);

                        if (totalVolumeByPrice.containsKey(fKey))
                            value += totalVolumeByPrice.get(fKey);

                        if (value != null)
                            sumMap.put(fKey, value);
                    }

                    // The second loop copies prices found only in the totals, so no traded price
                    // is lost from the merged map.
                    for (Float key : totalVolumeByPrice.keySet()) {
                        if (!volumeByPriceX.containsKey(key)) {
                            sumMap.put(key, totalVolumeByPrice.get(key));
                        }
                    }
                }
            } else if (stockVariable.trendView.zooming) {
                if (volumeByPriceY != null) {
                    for (Float fKey : volumeByPriceY.keySet()) {
                        Integer value = volumeByPriceY.get(fKey);

                        if (totalVolumeByPrice.containsKey(fKey))
                            value += totalVolumeByPrice.get(fKey);

                        if (value != null)
                            sumMap.put(fKey, value);
                    }

                    for (Float key : totalVolumeByPrice.keySet()) {
                        if (!volumeByPriceY.containsKey(key)) {
                            sumMap.put(key, totalVolumeByPrice.get(key));
                        }
                    }
                }
            } else {
                if (volumeByPriceA != null) {
                    for (Float fKey : volumeByPriceA.keySet()) {
                        Integer value = volumeByPriceA.get(fKey);

                        if (totalVolumeByPrice.containsKey(fKey))
                            value += totalVolumeByPrice.get(fKey);

                        if (value != null)
                            sumMap.put(fKey, value);
                    }

                    for (Float key : totalVolumeByPrice.keySet()) {
                        if (!volumeByPriceA.containsKey(key)) {
                            sumMap.put(key, totalVolumeByPrice.get(key));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure returns null instead of a partly merged map.
            e.printStackTrace();
            sumMap = null;
        }
        return sumMap;
    }

    /**
     * Opens a new depth client with the stored token, stopping the previous one first so only one
     * depth connection exists, and schedules topFiveRunnable to check in 10 seconds whether data
     * has arrived.
     */
    private void getTopFive() {
        SharedPreferences sf = context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Falls back to an empty token when none has been stored yet; if no depth data then
        // arrives, the 10-second check fetches a token and reconnects.
        String token = sf.getString("websocket_token", "");
        ItemOwlAuth socketEntity = new ItemOwlAuth();
        socketEntity.token = token;
        socketEntity.websocketServiceUrl = context.getString(com.talrevex.chipquarterback.R.string.fifth_socket_domain);
        if (null != depthClient) {
            depthClient.stop();
        }
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.Owl);
        depthClient = new BaseStompClient(context, socketEntity.websocketServiceUrl, BaseStompClient.buildHeaders(
                new StompHeader("Bearer", socketEntity.token)), depthListener);
        // Reconnects are left to topFiveRunnable, which fetches a new token first, instead of the
        // client reusing the old header.
        depthClient.autoReconnect = false;
        // Clears any earlier pending check so repeated reconnects do not build up parallel retry
        // loops.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(topFiveRunnable, 10000);
    }

    /**
     * Sets tradingHalted, suspended and the trend view's empty state from the clock and trading
     * session, then redraws the header. Inside the 08:26 to 14:29 window, unless the session is
     * "3": from 08:30 to 08:59 trading is halted and the trend is empty; from 13:25 to 13:29 in
     * session "1" it is halted only if the last match is from today; from 09:00 to 13:24 with a
     * today match in session "-1" it is suspended; every other time clears all three. Outside the
     * window the quote is restored from its snapshot.
     */
    private void setTestPrice(int time) {
        ItemPriceContent content = stockVariable.priceContent;
        if (content == null) return;
        // Locks the current priceContent instance, the same monitor clearQuoteValues takes; Java
        // allows re-entry when clearQuoteValues is called inside this block.
        synchronized (content) {
            boolean isToday = false;
            try {
                isToday = stockVariable.priceContent.match.split(",")[4].substring(0, 8).equals(getNowDate());//判斷從websocket取得的時間是否是當天時間
            } catch (Exception e) {

            }
            // Note that at 08:45 the first branch sets tradingHalted but leaves suspended at its
            // previous value.
            if (!"3".equals(stockVariable.priceContent.tradingSession) && time > 825 && time < 1430) {
                if (time >= 830 && time < 900) {
                    stockVariable.tradingHalted = true;
                    stockVariable.trendView.emptyStateEnabled = true;
                } else if (time >= 1325 && time < 1330 && "1".equals(stockVariable.priceContent.tradingSession)) {
                    stockVariable.tradingHalted = isToday;
                } else if (time >= 900 && time < 1325 && isToday && "-1".equals(stockVariable.priceContent.tradingSession)) {
                    stockVariable.tradingHalted = false;
                    stockVariable.trendView.emptyStateEnabled = false;
                    stockVariable.suspended = true;
                } else {
                    stockVariable.tradingHalted = false;
                    stockVariable.trendView.emptyStateEnabled = false;
                    stockVariable.suspended = false;
                }

                if (stockVariable.tradingHalted) {
                    clearQuoteValues();
                }
                refreshQuoteViews();
            } else {
                // Restoring replaces priceContent with a new object, so the monitor held here
                // belongs to the old instance.
                restoreQuote();
            }
        }
    }

    /**
     * Builds today's daily bar from the live quote. It returns false when the price is 0, the
     * session is "1", or a field cannot be read, for example after resetQuote has set the price to
     * "--", which makes parseFloat throw. Only a true result lets refreshRunnable merge the bar.
     */
    private Boolean buildLiveKbar() {
        try {
            if (Float.parseFloat(stockVariable.priceContent.price) == 0 || "1".equals(stockVariable.priceContent.tradingSession))
                return false;

            // A new list is built each time, so rows already merged into the day, week or month
            // series are never changed through this reference.
            liveKbar = new ArrayList<>();
            liveKbar.add(stockVariable.priceContent.updateTime.substring(0, 8));//date
            liveKbar.add(stockVariable.priceContent.symbol);//stockCode
            // The "KF" marker in the name column lets mergeLiveKbar tell a live bar from a fetched
            // one when deciding whether it may overwrite the last week or month row.
            liveKbar.add("KF");
            liveKbar.add(stockVariable.priceContent.openingPrice);//open
            liveKbar.add(stockVariable.priceContent.maxPrice);//high
            liveKbar.add(stockVariable.priceContent.minPrice);//low
            liveKbar.add(stockVariable.priceContent.price);//close
            liveKbar.add(stockVariable.priceContent.totalAmount);//volume
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only on the minute chart, extends the cached series for the focused interval with the latest
     * match: field 0 is the price and field 1 the volume. It compares the minute of the last row
     * with the quote's update time. If they are equal, a new one-price row is appended, stamped
     * one interval later; if the last row is later, that row's high, low, close and volume are
     * updated. If the last row is earlier, nothing is added. Indicators are then recomputed and
     * the chart reloaded.
     */
    private void updateCurrentPeriodData() {
        if ("分".equals(stockVariable.kLineView.getTag().toString())) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
            // An interval that subscribePeriod has not filled yet is skipped.
            if (periodDatas != null && periodDatas[tickKbar.getFocusIndex()] != null) {
                ItemOwlData todayData = periodDatas[tickKbar.getFocusIndex()];
                ArrayList<String> lastItem = todayData.Data.get(todayData.Data.size() - 1);
                try {
                    Calendar c1 = Calendar.getInstance();
                    Calendar c2 = Calendar.getInstance();
                    c1.setTime(format.parse(lastItem.get(0).substring(0, 12)));
                    c2.setTime(format.parse(stockVariable.priceContent.updateTime.substring(0, 12)));
                    // For example, on the 5-minute focus with the last row at 10:05 and the update
                    // at 10:05, a new row stamped 10:10 is appended.
                    if (c1.compareTo(c2) == 0) {
                        if (tickKbar.getFocusIndex() == 0) {
                            c2.add(Calendar.MINUTE, 1);
                        } else if (tickKbar.getFocusIndex() == 1) {
                            c2.add(Calendar.MINUTE, 5);
                        } else if (tickKbar.getFocusIndex() == 2) {
                            c2.add(Calendar.MINUTE, 15);
                        } else if (tickKbar.getFocusIndex() == 3) {
                            c2.add(Calendar.MINUTE, 30);
                        } else if (tickKbar.getFocusIndex() == 4) {
                            c2.add(Calendar.MINUTE, 60);
                        }

                        // The new row's open, high, low and close all equal the match price.
                        // Columns 5 and 7 onward of the 24-slot row stay null.
                        String buyPrice = stockVariable.priceContent.match.split(",")[0];
                        String volume = stockVariable.priceContent.match.split(",")[1];
                        String[] item = new String[24];
                        item[0] = format.format(c2.getTime());
                        item[1] = buyPrice;
                        item[2] = buyPrice;
                        item[3] = buyPrice;
                        item[4] = buyPrice;
                        item[6] = volume;
                        todayData.addItem(new ArrayList<>(Arrays.asList(item)));
                    } else if (c1.compareTo(c2) > 0) {
                        // This branch covers an update time earlier than the last row's stamp,
                        // which is the case after the previous branch added a row one interval
                        // ahead.
                        String buyPrice = stockVariable.priceContent.match.split(",")[0];
                        String volume = stockVariable.priceContent.match.split(",")[1];

                        String date = lastItem.get(0);
                        String open = lastItem.get(1);
                        String high = lastItem.get(2);
                        String low = lastItem.get(3);
                        String lastVolume = lastItem.get(6);
                        String[] item = new String[24];
                        item[0] = date;
                        item[1] = open;
                        // High and low widen to include the match price; for example last high 101
                        // and price 101.5 give 101.5, while the low stays as it is.
                        item[2] = Float.parseFloat(buyPrice) > Float.parseFloat(high) ? buyPrice : high;
                        item[3] = Float.parseFloat(buyPrice) < Float.parseFloat(low) ? buyPrice : low;
                        item[4] = buyPrice;
                        // The row's volume grows by this match's volume, both parsed as integers.
                        item[6] = String.valueOf(Integer.parseInt(lastVolume) + Integer.parseInt(volume));
                        todayData.Data.set(todayData.Data.size() - 1, new ArrayList<>(Arrays.asList(item)));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Indicators are recomputed over the whole series after each change, and the
                // result replaces the cached slot.
                todayData = AppApplication.kChartView.addAllIndicators(todayData);

                periodDatas[tickKbar.getFocusIndex()] = todayData;
                if (stockVariable.kLineView != null && periodDatas[tickKbar.getFocusIndex()] != null) {
                    AppApplication.kChartView.LoadChartData(JSON.toJSONString(periodDatas[tickKbar.getFocusIndex()]), false);
                    MarboView.OnActivityResume();
                }
            }
        }
    }

    /**
     * Hides both beef chart containers, the root layout and the type tab bar and sets the closed
     * icon. chartHidden is kept so switchTab re-applies the same state when the "橄欖球" tab is shown
     * again.
     */
    private void hideChart() {
        chartHidden = true;
        stockVariable.trendView.setSee(true);
        if (stockVariable.beefChartTop != null) {
            stockVariable.setParentVisibility(stockVariable.beefChartTop, View.GONE);
        }
        if (stockVariable.beefChartBottom != null) {
            stockVariable.setParentVisibility(stockVariable.beefChartBottom, View.GONE);
        }
        if (stockVariable.viewHolderList.rootLayout != null) {
            stockVariable.viewHolderList.rootLayout.setVisibility(View.GONE);
        }
        if (typeTabBar != null) {
            typeTabBar.setVisibility(View.GONE);
        }
        // Setting the closed icon here keeps the icon in step with chartHidden; showChart sets the
        // open icon back.
        stockVariable.pageSwitchIcon.setImageResource(com.talrevex.chipquarterback.R.mipmap.ico_page_close);
    }

    /**
     * Redraws the header from priceContent: the arrow views follow the halted and suspended flags,
     * open, high and low are colored against the reference price, the single volume is colored by
     * getChangeColor, and the price text carries spread, rate and an arrow.
     */
    private void refreshQuoteViews() {
        // The arrow views are updated before the null check, so they follow the flags even before
        // the first quote.
        if (stockVariable.tradingHalted) {
            stockVariable.upArrowView.setVisibility(View.VISIBLE);
        } else {
            stockVariable.upArrowView.setVisibility(View.INVISIBLE);
        }
        if (stockVariable.suspended) {
            stockVariable.downArrowView.setVisibility(View.VISIBLE);
        } else {
            stockVariable.downArrowView.setVisibility(View.INVISIBLE);
        }

        if (stockVariable.priceContent == null) return;

        // A missing or non-numeric spread, such as the empty string resetQuote sets, counts as 0,
        // so neither a sign nor an arrow is shown.
        float fSpread = 0;
        if (AppUtil.isFloat(stockVariable.priceContent.spread)) {
            fSpread = Float.parseFloat(stockVariable.priceContent.spread);
        }
        String spread = "";
        String arrow = "";
        // Only a positive spread gets a "+" prefix and ▲; a negative one already carries its own
        // minus and gets ▼.
        if (fSpread != 0) {
            if (fSpread > 0) {
                spread = "+";
                arrow = "▲";
            } else if (fSpread < 0) {
                arrow = "▼";
            }
        }

        // Each value is colored by its difference from the reference price, so "--" or an
        // unparsable value counts as unchanged.
        stockVariable.openPriceView.setTextColor(getPriceTextColor(stockVariable.priceContent.openingPrice));
        stockVariable.highPriceView.setTextColor(getPriceTextColor(stockVariable.priceContent.maxPrice));
        stockVariable.lowPriceView.setTextColor(getPriceTextColor(stockVariable.priceContent.minPrice));
        stockVariable.volumeView.setTextColor(getChangeColor(stockVariable.priceContent.match));
        stockVariable.openPriceView.setText(stockVariable.priceContent.openingPrice);
        stockVariable.highPriceView.setText(stockVariable.priceContent.maxPrice);
        stockVariable.lowPriceView.setText(stockVariable.priceContent.minPrice);
        stockVariable.volumeView.setText(stockVariable.priceContent.singleVolume);

        try {
            // An integer total is formatted and shown in yellow. Anything else, such as "--", is
            // shown raw in white.
            stockVariable.totalAmountView.setText(volumeFormat.format(Integer.valueOf(stockVariable.priceContent.totalAmount)));
            stockVariable.totalAmountView.setTextColor(0xFFFFFF00);
        } catch (Exception e) {
            stockVariable.totalAmountView.setText(stockVariable.priceContent.totalAmount);
            stockVariable.totalAmountView.setTextColor(Color.WHITE);
        }

        try {
            // A rate of "--", as set by resetQuote, shows the bare price. Otherwise the HTML
            // format fills price, signed spread, signed rate with a percent sign, and the arrow;
            // for example price 101, spread 1 and rate 1.00 give 101 over "+1 (+1.00%)▲".
            if (stockVariable.priceContent.rate.equals("--")) {
                stockVariable.priceTextView.setText(stockVariable.priceContent.price);
            } else {
                // Tighter line spacing fits the price and the small second line into the header
                // cell.
                stockVariable.priceTextView.setLineSpacing(0.8f, 0.8f);
                stockVariable.priceTextView.setText(Html.fromHtml(String.format(stockVariable.highlightFormat, stockVariable.priceContent.price, spread + stockVariable.priceContent.spread, spread + stockVariable.priceContent.rate + "%", arrow)));
            }

            AppUtil.applyArrowColor(context, arrow, new TextView[]{stockVariable.priceTextView});
            stockVariable.priceTextView.setBackgroundResource(com.talrevex.chipquarterback.R.color.transparent);//設定透明
            // When both bullBearBuy and bullBearSell are nonzero, a price equal to bullBearSell
            // gets the red rounded background and one equal to bullBearBuy the green one, both
            // with white text; any other price keeps the transparent background set above.
            if (stockVariable.priceContent.bullBearBuy != 0 && stockVariable.priceContent.bullBearSell != 0) {
                if (Float.valueOf(stockVariable.priceContent.price) == stockVariable.priceContent.bullBearSell) {
                    stockVariable.priceTextView.setBackgroundResource(com.talrevex.chipquarterback.R.drawable.bg_round_cell_red2);
                    stockVariable.priceTextView.setTextColor(Color.WHITE);//文字顏色為白色
                } else if (Float.valueOf(stockVariable.priceContent.price) == stockVariable.priceContent.bullBearBuy) {
                    stockVariable.priceTextView.setBackgroundResource(com.talrevex.chipquarterback.R.drawable.bg_round_cell_green2);
                    stockVariable.priceTextView.setTextColor(Color.WHITE);
                }
            }
        } catch (Exception e) {

        }

        try {
            // Reformats a yyyyMMddHHmmss update time as yyyy/MM/dd HH:mm:ss, for example 101502 as
            // the time part gives 10:15:02. Any value that does not parse, such as "--", is shown
            // as received.
            stockVariable.updateTimeView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).parse(stockVariable.priceContent.updateTime)));
        } catch (Exception e) {
            stockVariable.updateTimeView.setText(stockVariable.priceContent.updateTime);
        }
    }

    /**
     * Rebuilds priceContent from the JSON snapshot taken when the quote arrived, which undoes any
     * in-place blanking by resetQuote or clearQuoteValues and gives a new object.
     */
    private void restoreQuote() {
        stockVariable.priceContent = JSON.parseObject(stockVariable.quoteJson, ItemPriceContent.class);
    }

    /**
     * Updates the outer/inner ratio view with the buy and sell totals kept for this stock by the
     * shared buy/sell task, together with the current open, high and low. It runs after each quote
     * and on the task's first update, and any failure is only logged.
     */
    @SuppressLint("CheckResult")
    private void updateBuySell() {
        try {
            SellBuy sellBuy = AppApplication.sellBuyTask.getSellBuy(stockVariable.stockCode);
            ItemSocket item = new ItemSocket();
            item.buy = Float.valueOf(sellBuy.buy);
            item.sell = Float.valueOf(sellBuy.sell);
            // The total is the float sum, cut to an int when passed to the percent view.
            item.total = item.buy + item.sell;
            if (stockVariable.percentView != null) {
                try {
                    // 收到websocket訊息後更新數據 現手委買賣內外盤
                    stockVariable.percentView.setRatios(item.buy, item.sell, (int) item.total);
                    // 收到websocket訊息後更新數據 現手委買賣紅綠
                    stockVariable.percentView.setOpenPrice(Float.parseFloat(stockVariable.priceContent.openingPrice), Float.parseFloat(stockVariable.priceContent.maxPrice), Float.parseFloat(stockVariable.priceContent.minPrice), false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows any negative number as "--" and returns other input unchanged; non-numeric input
     * throws to the caller.
     */
    private String formatValue(String input) {
        float val = Float.parseFloat(input);
        return val < 0 ? "--" : input;
    }

    /**
     * Float version used for tick bid and ask prices, for example -1 gives "--" and 12.5 gives
     * "12.5".
     */
    private String formatValue(float val) {
        return val < 0 ? "--" : String.valueOf(val);
    }

    /**
     * Turns a "time^open^high^low^close^volume" string with prices times 100, as buildKbar makes,
     * into a seven-column trend row and appends it. For example "1005^10150.0^..." gives an open
     * of 101.5. The trend view is then re-ranged and given the data.
     */
    private void handleKbar(ItemPriceKbar itemKbar) {
        // The caret is escaped because split takes a regular expression.
        String[] kbar = itemKbar.kbar.split("\\^");
        String[] dayData = new String[19];
        // Times of fewer than four digits are padded, for example 905 becomes 0905, in this local
        // array; the appended row keeps the unpadded time from kbar[0].
        dayData[0] = (kbar[0].length() < 4 ? "0" : "") + kbar[0];//time
        dayData[1] = String.valueOf(Float.parseFloat(kbar[1]) / 100f);//open
        dayData[2] = String.valueOf(Float.parseFloat(kbar[2]) / 100f);//high
        dayData[3] = String.valueOf(Float.parseFloat(kbar[3]) / 100f);//low
        dayData[4] = String.valueOf(Float.parseFloat(kbar[4]) / 100f);//close
        dayData[6] = String.valueOf(kbar[5]);//volume

        ArrayList<String> item = new ArrayList<>();
        item.add(kbar[0]);//date
        item.add(itemKbar.symbol);//stockCode
        item.add(dayData[1]);//open
        item.add(dayData[2]);//high
        item.add(dayData[3]);//low
        item.add(dayData[4]);//close
        item.add(kbar[5]);//volume
        // Created on demand with the same seven column titles subscribeAverage uses, so rows from
        // either source fit one table.
        if (trendData == null) {
            trendData = new ItemOwlData();
            trendData.addTitle("日期");//0
            trendData.addTitle("股票代號");//1
            trendData.addTitle("開盤價");//2
            trendData.addTitle("最高價");//3
            trendData.addTitle("最低價");//4
            trendData.addTitle("收盤價");//5
            trendData.addTitle("成交量");//6
        }
        trendData.addItem(item);

        // The range is set before the data, so the view draws the new rows with the updated scale.
        if (trendData != null && trendData.getCount() > 0) {
            if (stockVariable.trendView != null) {
                updateTrendRange();
                stockVariable.trendView.setItemOwlData(trendData);
            }
        } else {
            if (stockVariable.trendView != null) {
                stockVariable.trendView.clearItemData();
            }
        }
    }

    /**
     * Sets the trend view's price scale, but only while the trend container is visible. In "橄欖球"
     * mode, where the main tab bar is shown, the range is reference, high and low as received. In
     * other modes it applies only if the view's own calculateMacdRange returns false, and then one
     * of three rules sets a range centered on the reference.
     */
    private void updateTrendRange() {
        try {
            // A hidden container returns at once; the next call made while it is visible
            // recomputes the range.
            if (stockVariable.trendView == null || stockVariable.trendContainer == null || stockVariable.trendContainer.getVisibility() != View.VISIBLE)
                return;
            // The main tab bar's container is visible only in "橄欖球" mode, which makes this a mode
            // check.
            if (stockVariable.getParentVisibility(stockVariable.mainTabBar) == View.VISIBLE) {
                if (stockVariable.priceContent != null && stockVariable.priceContent.reference != null) {
                    stockVariable.trendView.setPriceRange(
                            Float.parseFloat(stockVariable.priceContent.reference),
                            Float.parseFloat(stockVariable.priceContent.maxPrice),
                            Float.parseFloat(stockVariable.priceContent.minPrice),
                            false
                    );
                }
            } else {
                if (!stockVariable.trendView.calculateMacdRange()) {
                    if (stockVariable.priceContent == null) return;
                    // For this exact pair of bullBearSell 9995 and bullBearBuy 0.01, the range is
                    // symmetric around the reference and uses the larger distance to the day's
                    // high or low. For example reference 50, high 53 and low 48 give distances 3
                    // and 2, so the range is 47 to 53.
                    if (Float.valueOf(9995f).equals(stockVariable.priceContent.bullBearSell) && Float.valueOf(0.01f).equals(stockVariable.priceContent.bullBearBuy)) {
                        float fMaxDiff = Math.abs(Float.parseFloat(stockVariable.priceContent.maxPrice) - Float.parseFloat(stockVariable.priceContent.reference));
                        float fMinDiff = Math.abs(Float.parseFloat(stockVariable.priceContent.minPrice) - Float.parseFloat(stockVariable.priceContent.reference));
                        if (fMaxDiff > fMinDiff) {
                            stockVariable.trendView.setPriceRange(
                                    Float.parseFloat(stockVariable.priceContent.reference),
                                    Float.parseFloat(stockVariable.priceContent.maxPrice),
                                    Float.parseFloat(stockVariable.priceContent.reference) - fMaxDiff,
                                    true
                            );
                        } else {
                            stockVariable.trendView.setPriceRange(
                                    Float.parseFloat(stockVariable.priceContent.reference),
                                    Float.parseFloat(stockVariable.priceContent.reference) + fMinDiff,
                                    Float.parseFloat(stockVariable.priceContent.minPrice),
                                    true
                            );
                        }
                    } else if (stockVariable.priceMode) {
                        // In price mode both sides use stepped percentage bounds from
                        // findUpperPrice and findLowerPrice, rounded to the price tick.
                        float fMaxUpperDiff = findUpperPrice(Float.parseFloat(stockVariable.priceContent.reference), Float.parseFloat(stockVariable.priceContent.maxPrice));
                        float fMinLowerDiff = findLowerPrice(Float.parseFloat(stockVariable.priceContent.reference), Float.parseFloat(stockVariable.priceContent.minPrice));
                        // Keeps the larger of the two distances so the range stays symmetric, for
                        // example 1.5 up and 2.0 down give 2.0 on both sides.
                        if (!(fMaxUpperDiff > fMinLowerDiff)) {
                            fMaxUpperDiff = fMinLowerDiff;
                        }
                        float fMax = Float.parseFloat(stockVariable.priceContent.reference) + fMaxUpperDiff;
                        float fMin = Float.parseFloat(stockVariable.priceContent.reference) - fMaxUpperDiff;
                        stockVariable.trendView.setPriceRange(Float.parseFloat(stockVariable.priceContent.reference), fMax, fMin, true);
                    } else {
                        // Outside price mode the range runs from bullBearBuy to bullBearSell as
                        // received.
                        stockVariable.trendView.setPriceRange(
                                Float.parseFloat(stockVariable.priceContent.reference),
                                stockVariable.priceContent.bullBearSell,
                                stockVariable.priceContent.bullBearBuy,
                                true
                        );
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to the StockInfoSQL average topic, whose payload is a bare number; it becomes
     * referencePrice, and message 0 redraws atkView3 from it.
     */
    @SuppressLint("CheckResult")
    private void subscribeReferencePrice() {
        stockInfoSql.subscribeAverage(stockVariable.stockCode, topicMessage -> {
            try {
                // A payload that does not parse leaves the previous reference and sends no redraw.
                stockVariable.referencePrice = Float.parseFloat(topicMessage.getPayload().trim());
                uiHandler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Blanks open, high, low and total to "--" in place; price and rate are kept, and restoreQuote
     * brings the blanked values back.
     */
    private void clearQuoteValues() {
        synchronized (stockVariable.priceContent) {
            stockVariable.priceContent.maxPrice = "--";
            stockVariable.priceContent.minPrice = "--";
            stockVariable.priceContent.openingPrice = "--";
            stockVariable.priceContent.totalAmount = "--";
        }
    }

    /**
     * Blanks every header field of the current quote in place, including price and rate. spread
     * becomes empty rather than "--", so refreshQuoteViews treats it as 0 and shows no arrow.
     */
    private void resetQuote() {
        stockVariable.priceContent.price = "--";
        stockVariable.priceContent.rate = "--";
        stockVariable.priceContent.spread = "";
        stockVariable.priceContent.maxPrice = "--";
        stockVariable.priceContent.minPrice = "--";
        stockVariable.priceContent.openingPrice = "--";
        stockVariable.priceContent.singleVolume = "--";
        stockVariable.priceContent.totalAmount = "--";
        stockVariable.priceContent.updateTime = "--";
    }

    /**
     * Encodes a bar in the caret-separated form handleKbar splits again.
     */
    private ItemPriceKbar buildKbar(String stockCode, String time, String open, String high, String low, String close, int volume) {
        ItemPriceKbar itemKbar = new ItemPriceKbar();
        itemKbar.symbol = stockCode;
        itemKbar.kbar = time + "^" + open + "^" + high + "^" + low + "^" + close + "^" + volume;
        return itemKbar;
    }

    /**
     * When the last stored bubble is not from today, or there is none, appends newBubbles to
     * bubbles. The date here uses the device time zone, unlike the GMT+8 helpers above.
     */
    private void addBubbleDataIfNewDay() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String nowDate = df.format(calendar.getTime());
        List<BubbleData> bubbles = stockVariable.bubbles;
        // The first eight characters of a bubble time are taken as its yyyyMMdd date.
        String lastDate = bubbles.isEmpty() ? null : bubbles.get(bubbles.size() - 1).time.substring(0, 8);
        if (!nowDate.equals(lastDate))
            stockVariable.bubbles.addAll(stockVariable.newBubbles);
    }

    // 清訂閱
    private void disposeSubscriptions() {
        // The three topic subscriptions are released and the StockInfoSQL subscriptions removed;
        // pauseUpdates calls this only while the quote client is set.
        if (quoteDisposable != null) quoteDisposable.dispose();
        if (averageDisposable != null) averageDisposable.dispose();
        if (kbarDisposable != null) kbarDisposable.dispose();
        if (stockInfoSql != null) stockInfoSql.unsubscribe();
    }

    // 設置tab分/小時
    private void setupTabBar() {
        // Fills the minute-interval tab bar. Picking a tab rebuilds the line-bar labels,
        // re-applies chart preferences and redraws; refreshChart then subscribes the period topic
        // for the focused interval.
        tickKbar.setItemsWithListener(new ArrayList<>(Arrays.asList(tickMinutes)), (view, index, label, type) -> {
            ArrayList<String> data;
            int dp5 = resizer.scale(25);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp5);
            lp.setMargins(resizer.scale(10), 0, 0, 0); // 左 10
            // Only the 1-minute focus shows the bubble label in slot 3 with show type 4; every
            // other interval blanks that slot, stores the bubble preference as false and uses show
            // type 2.
            if (tickKbar.getFocusIndex() == 0) {
                bollMaLabels[3] = bubbleTabName;
                data = new ArrayList<>(Arrays.asList(bollMaLabels));
                lineBar.setLayoutParams(lp);
                lineBar.setShowType(4);
            } else {
                preferences.edit().putBoolean("marboview_bubble", false).apply();
                bollMaLabels[3] = "";
                data = new ArrayList<>(Arrays.asList(bollMaLabels));
                lineBar.setLayoutParams(lp);
                lineBar.setShowType(2);
            }
            lineBar.setItems(data);
            // Preferences are applied before the redraw so the reloaded chart shows the current
            // indicator toggles.
            applyChartPrefs();

            refreshChart();
        }, 0);
    }

    /**
     * Clears the K-line's touch position and listener so a cursor left from the previous tab does
     * not appear on the new one.
     */
    private void resetKLineTouch() {
        stockVariable.kLineView.setTouchX(0.0F);
        stockVariable.kLineView.setOnTouchEventListener(null);
    }

    // 恢複狀態
    public void resetState() {
        trendData = null;
        totalVolumeByPrice = null;
        volumeByPriceA = null;
        volumeByPriceX = null;
        volumeByPriceY = null;
        expectedValueData = null;
        stockVariable.priceContent = null;
        // With matchStarted false, the next quote clears the tick list and sends a new match
        // request.
        matchStarted = false;
        stockVariable.hasDepthData = false;
        stockVariable.referencePrice = 0;
        stockVariable.quoteJson = "";
        volumeTimeItems.clear();
        lastTradeDate = 0;
        tickCount = 0;
        detailLoaded = false;
    }

    /**
     * Drops every cached series, buffer and count, empties both lists and the bubbles, blanks the
     * shared K-line chart and resets TopicPower, leaving the screen ready for another stock.
     */
    public void clearAll() {
        trendData = null;
        minuteData = null;
        dayData = null;
        weekData = null;
        monthData = null;
        liveKbar = null;
        totalVolumeByPrice = null;
        volumeByPriceA = null;
        volumeByPriceX = null;
        volumeByPriceY = null;
        expectedValueData = null;
        stockVariable.priceContent = null;
        matchStarted = false;
        stockVariable.hasDepthData = false;
        stockVariable.referencePrice = 0;
        stockVariable.quoteJson = "";
        volumeTimeItems.clear();
        lastTradeDate = 0;
        matchQueue.clear();
        pendingKbars.clear();
        tickCount = 0;
        detailLoaded = false;
        stockVariable.bubbles.clear();
        stockVariable.newBubbles.clear();
        // Adapter data is cleared at once and only the change notice goes to the UI thread, so
        // this can be called from any thread.
        VolumeTimeAdapter timeAdapter = stockVariable.timeAdapter;
        if (timeAdapter != null) {
            timeAdapter.clearItems();
            ((Activity) context).runOnUiThread(() -> stockVariable.timeAdapter.notifyDataSetChanged());
        }
        VolumePriceAdapter priceAdapter = stockVariable.priceAdapter;
        if (priceAdapter != null) {
            priceAdapter.loadVolumes(null);
            ((Activity) context).runOnUiThread(() -> stockVariable.priceAdapter.notifyDataSetChanged());
        }
        // A new array gives five empty interval slots, so no cached minute series from the
        // previous stock can be reloaded.
        periodDatas = null;
        periodDatas = new ItemOwlData[5];
        // An empty string with true blanks the app-wide K-line chart.
        AppApplication.kChartView.LoadChartData("", true);
        if (topicPower != null) {
            topicPower.reset();
        }
    }

    /**
     * Opens the quote socket with no extra headers. On open it resets connection state, subscribes
     * the quote topic and starts the StockInfoSQL client; on close it disconnects that client.
     * StockInfoSQL's own close disconnects this client, so closing either one closes the other.
     */
    public void connectQuoteSocket() {
        // Buy and sell ratios are also drawn as soon as the shared task first has data, not only
        // when a quote arrives.
        AppApplication.sellBuyTask.setFirstUpdateListener(map -> {
            updateBuySell();
        });
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.StarWave);
        quoteClient = new BaseStompClient(context, context.getString(com.talrevex.chipquarterback.R.string.web_socket_domain), null, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient stompClient) {
                // State is reset before subscribing so the first quote on this connection starts a
                // new match request.
                resetState();
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.StarWave);
                subscribeQuote(stompClient);
                startSqlSubscription();
            }

            @Override
            public void onClosed() {
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.StarWave);
                if (stockInfoSql != null) {
                    stockInfoSql.disconnect();
                    stockInfoSql = null;
                }
            }
        });
    }

    /**
     * Builds a new ClassVariable, gives it the HTML label formats, lets the superclass set its
     * views up, and attaches the two detail list adapters. timeAdapter is backed by
     * stockVariable.timeItems, the list that tick batches prepend to.
     */
    public void initView() {
        stockVariable = new ClassVariable();
        // Each format shows a grey label followed by a value; the space flag in "% .2f" and "% d"
        // leaves a blank where a plus sign would go.
        stockVariable.priceFormat = "<font color=#D1D1D1>%s</font>% .2f";
        stockVariable.volumeFormat = "<font color=#D1D1D1>%s</font>% d";
        setView(stockVariable);
        setupTabBar();

        stockVariable.timeAdapter = new VolumeTimeAdapter(context, tableHeaders.length, stockVariable.timeItems);
        stockVariable.volumeTimeList.setAdapter(stockVariable.timeAdapter);

        stockVariable.priceAdapter = new VolumePriceAdapter(context);
        stockVariable.priceList.setAdapter(stockVariable.priceAdapter);
    }

    /**
     * kChartView is a single instance held by the application, so its parent container is emptied.
     * A missing parent throws, and that is only logged.
     */
    public void removeChartViews() {
        //取得kLineView的父控件移除 就不會又改圖 又有舊資料出現
        try {
            ((ViewGroup) AppApplication.kChartView.getParent()).removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the depth client, then the StockInfoSQL client, then the quote subscriptions and
     * client, and drops the tick buffers. topFiveRunnable is not removed, but its check requires
     * depthClient to be set, so it does nothing after this.
     */
    public void pauseUpdates() {
        if (null != depthClient) {
            depthClient.stop();
            depthClient = null;
        }
        if (null != stockInfoSql) {
            stockInfoSql.disconnect();
            stockInfoSql = null;
        }
        // The buffers are cleared only when a quote client was running, so a second pause in a row
        // changes nothing.
        if (null != quoteClient) {
            disposeSubscriptions();
            quoteClient.stop();
            quoteClient = null;
            matchQueue.clear();
            totalVolumeByPrice = null;
            volumeByPriceA = null;
            volumeByPriceX = null;
            volumeByPriceY = null;
        }
        MarboView.OnActivityPause();
        // Stops the 5-second price loop that resumeUpdates started.
        uiHandler.removeCallbacks(periodicPriceRunnable);
    }

    /**
     * Points the shared buy/sell task at this stock, reconnects the quote socket, and restarts the
     * 5-second price loop. Clearing matchStarted makes the first quote after resuming request
     * matches again.
     */
    public void resumeUpdates() {
        if (null != stockVariable && null != stockVariable.stockCode) {
            AppApplication.sellBuyTask.setSymbol(stockVariable.stockCode);
        }
        connectQuoteSocket();
        matchStarted = false;
        MarboView.OnActivityResume();
        uiHandler.post(periodicPriceRunnable);
    }

    /**
     * Clears every chart and header view and hides the badge, arrows, number and chip tags; the
     * three attack gauges go back to 20, the value uiHandler draws for an unchanged price.
     */
    public void clearViews() {
        stockVariable.trendView.clearItemData();
        stockVariable.trendView.resetState();
        stockVariable.trendView.initPaints3();
        stockVariable.beefChartTop.clearItemData();
        stockVariable.beefChartBottom.clearItemData();
        stockVariable.viewHolderList.atkView1.setValue(20f);
        stockVariable.viewHolderList.atkView2.setValue(20f);
        stockVariable.viewHolderList.atkView3.setValue(20f);
        stockVariable.percentView.clearDraw();
        stockVariable.orderView.clearDraw();
        stockVariable.openPriceView.setText("");
        stockVariable.highPriceView.setText("");
        stockVariable.lowPriceView.setText("");
        stockVariable.volumeView.setText("");
        stockVariable.totalAmountView.setText("");
        stockVariable.updateTimeView.setText("");
        stockVariable.secondTitleView.setText("");
        stockVariable.futureBadge.setVisibility(View.INVISIBLE);
        stockVariable.upArrowView.setVisibility(View.INVISIBLE);
        stockVariable.downArrowView.setVisibility(View.INVISIBLE);
        stockVariable.priceTextView.setText("");
        stockVariable.priceTextView.setBackgroundResource(0);
        stockVariable.numberTextView.setVisibility(View.INVISIBLE);
        stockVariable.chipTagView.setTagVisibility(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        stockVariable.infoTextView.setText("");
    }

    /**
     * With intraday data present: on the minute chart, when typeTabBar's focus index is 3, it
     * loads the cached series for the focused interval, or an empty chart, and subscribes that
     * interval's topic. It then gives the trend view its range, rows and average rows. With no
     * intraday data the trend view and the shared K-line chart are both cleared, whatever period
     * is selected.
     */
    public void refreshChart() {
        if (trendData != null && trendData.getCount() > 0) {
            if (stockVariable.kLineView != null && "分".equals(stockVariable.kLineView.getTag().toString()) && typeTabBar.getFocusIndex() == 3) {//分線
                AppApplication.kChartView.SetDisplayDateFormat(3, 1);
                if (periodDatas != null) {
                    if (periodDatas[tickKbar.getFocusIndex()] != null) {
                        AppApplication.kChartView.LoadChartData(JSON.toJSONString(periodDatas[tickKbar.getFocusIndex()]), true);
                    } else {
                        AppApplication.kChartView.LoadChartData("", true);
                    }
                    // The period topic is subscribed even when the slot is empty, because its
                    // first multi-row message fills the slot.
                    subscribePeriod(tickKbar.getFocusIndex());
                } else {
                    AppApplication.kChartView.LoadChartData("", true);
                }

            }
            if (stockVariable.trendView != null) {
                updateTrendRange();
                stockVariable.trendView.setItemOwlData(trendData);
                stockVariable.trendView.setExpectedValueData(expectedValueData);
            }
        } else {
            if (stockVariable.trendView != null) {
                stockVariable.trendView.clearItemData();
            }
            AppApplication.kChartView.LoadChartData("", true);
        }
        MarboView.OnActivityResume();
    }

    /**
     * Rebuilds the tag view, keeping the previous view's selected tab and visibility; the first
     * build uses "法人" and visible. The null check after adding guards against createTagView
     * leaving the field unset.
     */
    public void updateTagView() {
        String symbol = "法人";
        int isShow = View.VISIBLE;
        if (null != stockVariable.tagView) {
            symbol = stockVariable.tagView.selectedTab;
            isShow = stockVariable.tagView.getVisibility();
            stockVariable.tagContainer.removeView(stockVariable.tagView);
            stockVariable.tagView = null;
        }
        stockVariable.tagContainer.addView(createTagView(stockVariable));
        if (null != stockVariable.tagView) {
            stockVariable.tagView.setStockAndTab(stockVariable.stockCode, symbol);
            stockVariable.tagView.setVisibility(isShow);
        }
    }

    /**
     * Sorts the intraday rows and the average rows in ascending numeric HHmm order, so 905 comes
     * before 1330, then redraws. A time that is not a number throws out to the caller.
     */
    public void sortDataByTime() {
        if (trendData == null || trendData.getCount() == 0)
            return; // 防止空集合

        // 排序 trendData（從舊到新）
        Collections.sort(trendData.Data, (a, b) ->
                Integer.parseInt(a.get(0)) - Integer.parseInt(b.get(0)));

        // 若有 expectedValueData，也一同排序
        if (expectedValueData != null && expectedValueData.getCount() != 0) {
            Collections.sort(expectedValueData.Data, (a, b) ->
                    Integer.parseInt(a.get(0)) - Integer.parseInt(b.get(0)));
        }

        // 重新繪製圖表
        refreshChart();
    }

    /**
     * Starts the StockInfoSQL client. On open it reconnects the depth socket, subscribes the
     * reference price, and gives TopicPower three new concurrent volume maps, which replace any
     * from an earlier connection. On close it disconnects the quote client.
     */
    public void startSqlSubscription() {
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.AppWave);
        stockInfoSql = new StockInfoSQL(context, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient stompClient) {
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.AppWave);
                // The depth socket is opened here rather than from the quote socket, so depth
                // retries begin only once this client is connected.
                getTopFive();
                if (null != stockInfoSql) {
                    subscribeReferencePrice();

                    Context context = StockInfoView.this.context;
                    ClassVariable classVariable = stockVariable;
                    // Concurrent maps are used because TopicPower writes them while refreshTrend
                    // and getSumTickAmountData read them from other threads.
                    volumeByPriceA = new ConcurrentHashMap<>();
                    volumeByPriceX = new ConcurrentHashMap<>();
                    volumeByPriceY = new ConcurrentHashMap<>();
                    topicPower = new TopicPower(stompClient, context, classVariable, volumeByPriceA, volumeByPriceX, volumeByPriceY);
                }
            }

            @Override
            public void onClosed() {
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.AppWave);
                if (null != quoteClient) {
                    quoteClient.disconnect();
                }
            }
        });
    }

    /**
     * Sets the open icon and shows the type tab bar. The beef charts and the root layout come back
     * only while the trend view reports itself visible.
     */
    public void showChart() {
        chartHidden = false;
        stockVariable.trendView.setSee(false);
        if (stockVariable.trendView.visible) {
            if (stockVariable.beefChartTop != null) {
                stockVariable.setParentVisibility(stockVariable.beefChartTop, View.VISIBLE);
            }
            if (stockVariable.beefChartBottom != null) {
                stockVariable.setParentVisibility(stockVariable.beefChartBottom, View.VISIBLE);
            }
            if (stockVariable.viewHolderList.rootLayout != null) {
                stockVariable.viewHolderList.rootLayout.setVisibility(View.VISIBLE);
            }
        }
        if (typeTabBar != null) {
            typeTabBar.setVisibility(View.VISIBLE);
        }
        stockVariable.pageSwitchIcon.setImageResource(com.talrevex.chipquarterback.R.mipmap.ico_page_see);
    }

    // 成交價與委買價比較後的顏色
    private int getChangeColor(String match) {
        // Compares field 0 of the match, the price, with field 5, the bid price: a price above the
        // bid gives red, and an equal or lower price gives green. For example "101,3,..." with a
        // bid of 100.5 gives red. A field that does not parse returns 0, a fully transparent
        // color.
        float price;
        float bidPrice;
        try {
            String[] fields = match.split(",");
            price = Float.parseFloat(fields[0]);
            bidPrice = Float.parseFloat(fields[5]);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        if (price != bidPrice && !(price < bidPrice)) {
            return Color.RED;
        }
        return Color.GREEN;
    }

    /**
     * Hides the tag, list and trend containers, then shows the one the tab needs. The three named
     * tabs go through applyTabMode; any other name is taken as a K-line period and shows the tag
     * container with that period's chart.
     */
    private void switchTab(String tab) {
        stockVariable.tagContainer.setVisibility(View.GONE);
        stockVariable.listContainer.setVisibility(View.GONE);
        stockVariable.trendContainer.setVisibility(View.GONE);
        switch (tab) {
            case "橄欖球" -> {
                stockVariable.applyTabMode("橄欖球");
                // chartHidden survives tab changes, so returning to this tab restores the
                // collapsed or expanded state.
                if (chartHidden) {
                    hideChart();
                } else {
                    showChart();
                }
            }
            case "即時" -> {
                stockVariable.viewHolderList.rootLayout.setVisibility(View.GONE);
                stockVariable.applyTabMode("即時");
            }
            case "價量" -> stockVariable.applyTabMode("價量");
            default -> {
                stockVariable.viewHolderList.rootLayout.setVisibility(View.GONE);
                stockVariable.tagContainer.setVisibility(View.VISIBLE);
                // The old K-line cursor and listener are cleared before the period changes.
                resetKLineTouch();
                stockVariable.tagView.setKLineMode(0);
                switchKLinePeriod(tab);
            }
        }
        requestLayout();
    }

    /**
     * Stores the period as the K-line view's tag, which loadChart, mergeLiveKbar, refreshChart and
     * subscribePeriod all read. It rebuilds the chart-type labels and their toggle handlers, then
     * shows the period's data.
     */
    private void switchKLinePeriod(String period) {
        stockVariable.kLineView.setTag(period);
        boolean isDay = "日".equals(period);
        String code = "";
        ArrayList<String> labels;
        // The day period uses the institution labels; the minute chart on the 1-minute focus adds
        // the bubble label in slot 3; all other cases blank that slot.
        if (isDay) {
            labels = new ArrayList<>(Arrays.asList(institutionLabels));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizer.scale(25));
            lp.setMargins(resizer.scale(10), 0, 0, 0);
            lineBar.setLayoutParams(lp);
            lineBar.setShowType(2);
        } else {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resizer.scale(25));
            lp.setMargins(resizer.scale(10), 0, 0, 0);
            if ("分".equals(period) && tickKbar.getFocusIndex() == 0) {
                bollMaLabels[3] = bubbleTabName;
                labels = new ArrayList<>(Arrays.asList(bollMaLabels));
                lineBar.setLayoutParams(lp);
                lineBar.setShowType(4);
            } else {
                bollMaLabels[3] = "";
                labels = new ArrayList<>(Arrays.asList(bollMaLabels));
                lineBar.setLayoutParams(lp);
                lineBar.setShowType(2);
            }
        }
        // Each chart-type tab flips one stored boolean and re-applies the preferences.
        stockVariable.chartTypeTabBar.setItemsWithListener(labels, (tabBar, position, event, step) -> {
            switch (position) {
                case 0 ->
                        preferences.edit().putBoolean("marboview_cost_foreign", !preferences.getBoolean("marboview_cost_foreign", false)).apply();
                case 1 ->
                        preferences.edit().putBoolean("marboview_cost_domestic", !preferences.getBoolean("marboview_cost_domestic", false)).apply();
                case 2 ->
                        preferences.edit().putBoolean("MARBOVIEW_COST_MAJOR", !preferences.getBoolean("MARBOVIEW_COST_MAJOR", false)).apply();
                // Slot 3 toggles the bubble preference when its label contains the bubble name and
                // the "other" cost preference when it does not, since the label there changes with
                // the interval.
                case 3 -> {
                    if (tabBar.getText().toString().contains(bubbleTabName))
                        preferences.edit().putBoolean("marboview_bubble", !preferences.getBoolean("marboview_bubble", false)).apply();
                    else
                        preferences.edit().putBoolean("marboview_cost_other", !preferences.getBoolean("marboview_cost_other", false)).apply();
                }
                case 4 ->
                        preferences.edit().putBoolean("marboview_boll", !preferences.getBoolean("marboview_boll", false)).apply();
                // This key defaults to true, unlike the others, so the first tap with nothing
                // stored saves false.
                case 5 ->
                        preferences.edit().putBoolean("marboview_ma_short", !preferences.getBoolean("marboview_ma_short", true)).apply();
                case 6 ->
                        preferences.edit().putBoolean("marboview_ma_long", !preferences.getBoolean("marboview_ma_long", false)).apply();
                default -> {
                }
            }
            applyChartPrefs();
        }, 0);
        // "分" and "即時" redraw from the intraday data and return. Day, week and month load their
        // cached series and return; when that series is null the case block ends without
        // returning, so control reaches the request below with that period's code.
        switch (period) {
            case "分", "即時" -> {
                stockVariable.tagView.updateKLine(stockVariable.priceContent, trendData);
                refreshChart();
                return;
            }
            case "日" -> {
                code = context.getString(com.talrevex.chipquarterback.R.string.owl_app_day_code);
                stockVariable.tagView.updateKLine(stockVariable.priceContent, dayData);
                ItemOwlData data = dayData;
                if (data != null) {
                    loadChart(data);
                    return;
                }
            }
            case "週" -> {
                code = context.getString(com.talrevex.chipquarterback.R.string.owl_app_week_code);
                stockVariable.tagView.updateKLine(stockVariable.priceContent, weekData);
                ItemOwlData data = weekData;
                if (data != null) {
                    loadChart(data);
                    return;
                }
            }
            case "月" -> {
                code = context.getString(com.talrevex.chipquarterback.R.string.owl_app_month_code);
                stockVariable.tagView.updateKLine(stockVariable.priceContent, monthData);
                ItemOwlData data = monthData;
                if (data != null) {
                    loadChart(data);
                    return;
                }
            }
            default -> {
            }
        }
        // Only day, week and month set a code, so other periods never start a request.
        if (!AppUtil.isEmpty(code)) {
            requestKbarData(code, stockVariable.stockCode);
        }
    }

    /**
     * Color of a price relative to the reference price, found through the shared price-color
     * helper.
     */
    private int getPriceTextColor(String price) {
        return AppUtil.getPriceColor(context, diffFromReference(price));
    }

    /**
     * Subscribes to "/topic/stock." plus the stock code and passes each message to
     * handleQuoteMessage on an IO thread.
     */
    @SuppressLint("CheckResult")
    private void subscribeQuote(StompClient client) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "報價-" + stockVariable.stockCode);
            quoteDisposable = client.topic("/topic/stock." + stockVariable.stockCode).subscribeOn(Schedulers.io()).subscribe(message -> {
                MonitorUtil.showReceive(context, "報價-" + stockVariable.stockCode);
                // Until the intraday data exists, every quote calls subscribeAverage; that method
                // disposes its previous subscription first, so repeated calls replace it instead
                // of adding more.
                if (trendData == null) {
                    subscribeAverage(client);
                }
                // Messages that arrive after pauseUpdates has disposed the subscription are
                // dropped.
                if (!quoteDisposable.isDisposed()) {
                    try {
                        handleQuoteMessage(client, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one quote and sends it through the screen in a set order: gauge redraw, price-list
     * reference and open, JSON snapshot, percent and order scales, header refresh, buy/sell
     * ratios, match handling, and finally the compressed tick list, which is queued on the
     * executor.
     */
    private void handleQuoteMessage(StompClient client, StompMessage message) {
        String openingPrice;
        try {
            JsonUtil util = new JsonUtil();
            // The payload's content field is a JSON string holding the quote, so it is parsed
            // twice.
            JSONObject object = new JSONObject(message.getPayload());
            stockVariable.priceContent = JSON.parseObject(util.getString(object, "content").replaceAll("\"", "\""), ItemPriceContent.class);
            AppUtil.parsePriceContent(stockVariable.priceContent);
            openingPrice = stockVariable.priceContent.openingPrice;
        } catch (Exception e) {
            e.printStackTrace();
            // If parsing fails, the previous priceContent stays in place and the tick batch gets
            // an empty opening price.
            openingPrice = "";
        }
        uiHandler.sendEmptyMessage(0);
        stockVariable.priceAdapter.setReferencePrice(stockVariable.priceContent.reference);
        stockVariable.priceAdapter.setOpenPrice(stockVariable.priceContent.openingPrice);
        // The snapshot is taken before refreshRunnable can blank fields in place, so restoreQuote
        // returns the values as received.
        stockVariable.quoteJson = JSON.toJSONString(stockVariable.priceContent);
        GraphBase percent = stockVariable.percentView;
        if (percent != null) {
            try {
                percent.setOpenPrice(Float.parseFloat(stockVariable.priceContent.openingPrice), Float.parseFloat(stockVariable.priceContent.maxPrice),
                        Float.parseFloat(stockVariable.priceContent.minPrice), false);
            } catch (Exception e) {
            }
        }
        GraphBase order = stockVariable.orderView;
        if (order != null) {
            try {
                order.setOpenPrice(Float.parseFloat(stockVariable.priceContent.reference), stockVariable.priceContent.bullBearSell, stockVariable.priceContent.bullBearBuy, true);
            } catch (Exception e) {
            }
        }
        // The header redraw is posted to the main thread, since this method runs on an IO thread.
        uiHandler.post(refreshRunnable);
        updateBuySell();
        handleMatch(client);
        try {
            if (stockVariable.priceContent.details != null) {
                // details is base64 text of gzip-compressed JSON listing the ticks.
                ItemPriceMatch list = JSON.parseObject(GZipUtil.decompressBase64(stockVariable.priceContent.details), ItemPriceMatch.class);
                // tickCount accumulates across quotes until a reset, so one nonempty list is
                // enough for later batches to pass the check below.
                tickCount += list.size();
                detailLoaded = true;
                if (tickCount > 0 && stockVariable != null && stockVariable.priceContent != null && stockVariable.priceContent.symbol != null) {
                    executor.execute(new PriceMatchTaskRunnable(stockVariable.priceContent.symbol, openingPrice, stockVariable.priceContent.updateTime, list));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After confirming the stock exists and has a market type, subscribes to the average topic.
     * Each message carries a JSON array of minute rows; each row adds an intraday row and a
     * matching average row, with avgPrice in the close column and zeros elsewhere. The rows are
     * then sorted by time and the charts redrawn.
     */
    @SuppressLint("CheckResult")
    private void subscribeAverage(StompClient client) {
        AppApplication.stocksLoader.queryStock(context, stockVariable.stockCode, (result, exists) -> {
            if (exists) {
                try {
                    String topic = context.getString(com.talrevex.chipquarterback.R.string.ws_api_topic_mkavg);
                    ItemStockData data = AppApplication.itemStockDataMap.get(stockVariable.stockCode);
                    // Stocks without stored data or market type get no average subscription, so
                    // trendData stays empty and each quote tries again.
                    if (data == null || AppUtil.isEmpty(data.marketType)) {
                        return;
                    }
                    MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, "mkAvgPrice-" + stockVariable.stockCode);
                    if (averageDisposable != null) averageDisposable.dispose();
                    averageDisposable = client.topic(String.format(topic, stockVariable.stockCode)).subscribeOn(Schedulers.io()).subscribe(message -> {
                        MonitorUtil.showReceive(context, "mkAvgPrice-" + stockVariable.stockCode);
                        message.findHeader("destination");
                        try {
                            ItemStockPrice price = JSON.parseObject(message.getPayload(), ItemStockPrice.class);
                            if (trendData == null) {
                                trendData = new ItemOwlData();
                                trendData.addTitle("日期");
                                trendData.addTitle("股票代號");
                                trendData.addTitle("開盤價");
                                trendData.addTitle("最高價");
                                trendData.addTitle("最低價");
                                trendData.addTitle("收盤價");
                                trendData.addTitle("成交量");
                            }
                            // The average rows use the same seven titles so both tables share one
                            // column layout.
                            if (expectedValueData == null) {
                                expectedValueData = new ItemOwlData();
                                expectedValueData.addTitle("日期");
                                expectedValueData.addTitle("股票代號");
                                expectedValueData.addTitle("開盤價");
                                expectedValueData.addTitle("最高價");
                                expectedValueData.addTitle("最低價");
                                expectedValueData.addTitle("收盤價");
                                expectedValueData.addTitle("成交量");
                            }
                            // price.content is a JSON array string, and every element must carry
                            // hhmm, open, high, low, close, volume and avgPrice, or the whole
                            // message is dropped by the catch.
                            JSONArray array = new JSONArray(price.content);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                ArrayList<String> item = new ArrayList<>();
                                item.add(jsonObject.getString("hhmm"));
                                item.add(stockVariable.stockCode);
                                item.add(jsonObject.getString("open"));
                                item.add(jsonObject.getString("high"));
                                item.add(jsonObject.getString("low"));
                                item.add(jsonObject.getString("close"));
                                item.add(jsonObject.getString("volume"));
                                ArrayList<String> averageItem = new ArrayList<>();
                                averageItem.add(jsonObject.getString("hhmm"));
                                averageItem.add(stockVariable.stockCode);
                                averageItem.add("0");
                                averageItem.add("0");
                                averageItem.add("0");
                                averageItem.add(jsonObject.getString("avgPrice"));
                                averageItem.add("0");
                                trendData.addItem(item);
                                expectedValueData.addItem(averageItem);
                            }
                            sortDataByTime();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * ▲ only for exactly Color.RED, ▼ only for exactly Color.GREEN, and " - " for any other color.
     */
    private String getArrow(String price) {
        int color = getPriceTextColor(price);
        if (color != Color.GREEN) {
            if (color != Color.RED) {
                return " - ";
            }
            return "▲";
        }
        return "▼";
    }

    // 依價位區間的跳動單位調整差價
    private float roundToTick(float reference, float diff) {
        // Rounds the absolute difference to the tick step of the band that reference plus
        // difference falls in. Below 10 it rounds down to 0.01. From 10 to 50 it rounds up to
        // 0.05. From 50 to 100 it rounds down to 0.1. From 100 to 500 it rounds up to 0.5. From
        // 500 to 1000 it rounds down to 1, and from 1000 up it rounds down to 5. For example
        // reference 100 and difference 3.2 give price 103.2, so 3.2 rounds up to about 3.5.
        float price = reference + diff;
        float abs = Math.abs(diff);
        float remainder;
        // Float remainders of decimal steps are seldom exactly zero, so results are close to the
        // step multiples rather than exact.
        if (!(price < 10.0F)) {
            float tick;
            float tickRemainder;
            if (price >= 10.0F && price < 50.0F) {
                tick = 0.05F;
                tickRemainder = abs % 0.05F;
                if (tickRemainder == 0.0F) {
                    return abs;
                }
                return abs - tickRemainder + tick;
            }
            if (price >= 50.0F && price < 100.0F) {
                remainder = abs % 0.1F;
                if (remainder == 0.0F) {
                    return abs;
                }
            } else {
                if (price >= 100.0F && price < 500.0F) {
                    tick = 0.5F;
                    tickRemainder = abs % 0.5F;
                    if (tickRemainder == 0.0F) {
                        return abs;
                    }
                    return abs - tickRemainder + tick;
                }
                if (price >= 500.0F && price < 1000.0F) {
                    remainder = abs % 1.0F;
                    if (remainder == 0.0F) {
                        return abs;
                    }
                } else if (!(price >= 1000.0F) || (remainder = abs % 5.0F) == 0.0F) {
                    return abs;
                }
            }
        } else {
            remainder = abs % 0.01F;
            if (remainder == 0.0F) {
                return abs;
            }
        }
        // Shared ending for the bands that round down: the remainder found for the band is
        // subtracted.
        abs -= remainder;
        return abs;
    }

    /**
     * Returns price minus the quote's reference, for example "101.5" against "100" gives 1.5. If
     * either value does not parse, such as "--", it returns 0, which callers treat as unchanged.
     */
    private float diffFromReference(String price) {
        float value;
        float reference;
        try {
            value = Float.parseFloat(price);
            reference = Float.parseFloat(stockVariable.priceContent.reference);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0F;
        }
        return value - reference;
    }

    /**
     * Authorizes and requests the whole K-line history for one period code. The reply is dropped
     * if the activity reports that the stock has changed since the request. It is reversed, stored
     * in the day, week or month slot matched by the client's tag, merged with the live bar, and
     * drawn only if that period is still selected.
     */
    private void requestKbarData(String code, String stockCode) {
        AppApplication.smallOwlAuthLoader.authorize(context,
                websocketInfo -> new SmallOwlManager(context).requestData(websocketInfo, code, stockCode, String.valueOf(Integer.MAX_VALUE), (result, client) -> {
                    // This check keeps a late reply for a previous stock from replacing the
                    // current series.
                    if (((ActivityStockInfo) context).isDifferentStock(stockCode, client.getActiveTag())) {
                        return;
                    }
                    ItemOwlData data = JSON.parseObject(result, ItemOwlData.class);
                    if (data == null) {
                        return;
                    }
                    // The series is reversed before storing so mergeLiveKbar finds the last row at
                    // the end.
                    data.reverse();
                    if (client.getActiveTag().contains(context.getString(com.talrevex.chipquarterback.R.string.owl_app_day_code))) {
                        dayData = data;
                        mergeLiveKbar(false);
                        if ("日".equals(stockVariable.kLineView.getTag())) {
                            loadChart(data);
                        }
                    } else if (client.getActiveTag().contains(context.getString(com.talrevex.chipquarterback.R.string.owl_app_week_code))) {
                        weekData = data;
                        mergeLiveKbar(false);
                        if ("週".equals(stockVariable.kLineView.getTag())) {
                            loadChart(data);
                        }
                    } else if (client.getActiveTag().contains(context.getString(com.talrevex.chipquarterback.R.string.owl_app_month_code))) {
                        monthData = data;
                        mergeLiveKbar(false);
                        if ("月".equals(stockVariable.kLineView.getTag())) {
                            loadChart(data);
                        }
                    }
                }));
    }

    /**
     * Starts at 3% of the reference and widens by 1% while the low lies below the bound. The loop
     * ends once percent passes 10, so the largest bound is 11%. For example reference 40 and low
     * 38.5: 3% gives 38.8, still above the low; 4% gives 38.4, below it. roundToTick then rounds
     * 1.6 to the 0.05 step.
     */
    private float findLowerPrice(float reference, float minPrice) {
        int percent = 3;
        float range = 3 * reference;
        while (true) {
            float diff = range / 100.0F;
            if (!(minPrice < reference - diff) || percent > 10) {
                return roundToTick(reference, -diff);
            }
            percent++;
            range = percent * reference;
        }
    }

    /**
     * Redraws the order view on the UI thread: first its scale from the reference and the bullBear
     * pair, then the buy and sell depth levels. Each step has its own catch, so a bad scale does
     * not stop the depth from drawing.
     */
    public void showDepth(ItemPriceDepth depth) {
        ((Activity) context).runOnUiThread(() -> {
            try {
                stockVariable.orderView.setOpenPrice(Float.parseFloat(stockVariable.priceContent.reference), stockVariable.priceContent.bullBearSell, stockVariable.priceContent.bullBearBuy, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stockVariable.orderView.setDepthData(depth.pricesBuy, depth.amountsBuy, depth.pricesSell, depth.amountsSell);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The first quote after a reset clears the tick state and list and sends the match request.
     * Every later quote queues its match. Once details are loaded, it drains the queue into one
     * batch for the executor and adds the last match to the trend, then extends the minute-chart
     * bar.
     */
    private void handleMatch(StompClient client) {
        if (!matchStarted) {
            lastTradeDate = 0;
            detailLoaded = false;
            matchQueue.clear();
            pendingKbars.clear();
            tickCount = 0;
            VolumeTimeAdapter timeAdapter = stockVariable.timeAdapter;
            if (timeAdapter != null) {
                timeAdapter.clearItems();
                uiHandler.post(() -> stockVariable.timeAdapter.notifyDataSetChanged());
            }
            // Sent only once per reset, because matchStarted is set right after.
            sendMatchRequest(client, context.getString(com.talrevex.chipquarterback.R.string.ws_api_send_match));
            matchStarted = true;
        } else {
            new ItemPriceMatch();
            try {
                matchQueue.put(stockVariable.priceContent.match);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Before the first detail list arrives, matches only pile up in the queue; the first
            // quote after that drains the backlog in one batch.
            if (detailLoaded) {
                // The instance initializer drains the queue while the batch is built, so each
                // queued match lands in exactly one batch.
                ItemPriceMatch matches = new ItemPriceMatch() {
                    {
                        while (StockInfoView.this.matchQueue.size() > 0) {
                            try {
                                add(StockInfoView.this.matchQueue.take());
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                };
                ItemPriceContent content = stockVariable.priceContent;
                executor.execute(new PriceMatchTaskRunnable(content.symbol, content.openingPrice, content.updateTime, matches));
                // The batch holds at least the match just queued, so the last element exists.
                appendLastMatch(matches);
            }
            updateCurrentPeriodData();
        }
    }

    /**
     * Turns the newest match into an intraday bar. Fields used are 0 price, 1 volume, 3 open, 4
     * timestamp, 5 bid and 6 ask. The bar keeps a running volume within each minute; for example
     * ticks at 10:05:10 with volume 3 and 10:05:40 with volume 2 give 3 then 5, and a tick at
     * 10:06:02 with volume 4 starts again at 4.
     */
    private void appendLastMatch(ItemPriceMatch matches) {
        String[] fields = matches.get(matches.size() - 1).split(",");
        // The last six characters of the timestamp are HHmmss and the first eight are yyyyMMdd.
        String time = fields[4].substring(fields[4].length() - 6);
        int date = Integer.parseInt(fields[4].substring(0, 8));
        VolumeTimeItem item = new VolumeTimeItem();
        item.setTime(time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6));
        item.setBidPrice(formatValue(fields[5]));
        item.setAskPrice(formatValue(fields[6]));
        item.setLatestPrice(fields[0]);
        item.setReferencePrice(stockVariable.priceContent.reference);
        item.setVolume(Integer.parseInt(fields[1]));
        PriceMatch match = new PriceMatch();
        match.price = Float.parseFloat(fields[0]);
        match.openPrice = Float.parseFloat(fields[3]);
        match.askPrice = Float.parseFloat(fields[6]);
        match.bidPrice = Float.parseFloat(fields[5]);
        match.volume = Integer.parseInt(fields[1]);
        match.date = date;
        match.hour = Integer.parseInt(time.substring(0, 2));
        match.minute = Integer.parseInt(time.substring(2, 4));
        // For example 10:05 gives the key 1005.
        int minuteKey = match.hour * 100 + match.minute;
        if (lastMinuteKey != minuteKey) {
            lastMinuteKey = minuteKey;
            minuteVolume = match.volume;
            // Prices are multiplied by 100 because handleKbar divides by 100; the ask price goes
            // in the high slot and the bid price in the low slot.
            handleKbar(buildKbar(stockVariable.stockCode, String.valueOf(minuteKey), String.valueOf(match.openPrice * 100.0F), String.valueOf(match.askPrice * 100.0F),
                    String.valueOf(match.bidPrice * 100.0F), String.valueOf(match.price * 100.0F), minuteVolume));
        } else {
            minuteVolume += match.volume;
            handleKbar(buildKbar(stockVariable.stockCode, String.valueOf(minuteKey), String.valueOf(match.openPrice * 100.0F), String.valueOf(match.askPrice * 100.0F),
                    String.valueOf(match.bidPrice * 100.0F), String.valueOf(match.price * 100.0F), minuteVolume));
        }
    }

    /**
     * Loads the shared K-line chart for the selected period. Day, week and month convert the given
     * series with toPeriodData modes 0, 1 and 2; "即時" and "分" load minuteData and ignore the
     * argument.
     */
    private void loadChart(ItemOwlData data) {
        AppApplication.kChartView.SetDisplayDateFormat(2, 0);
        switch (stockVariable.kLineView.getTag().toString()) {
            case "即時", "分" -> AppApplication.kChartView.LoadChartData(JSON.toJSONString(minuteData), false);
            case "日" -> AppApplication.kChartView.LoadChartData(JSON.toJSONString(AppApplication.kChartView.toPeriodData(data, 0)), true);
            case "週" -> AppApplication.kChartView.LoadChartData(JSON.toJSONString(AppApplication.kChartView.toPeriodData(data, 1)), true);
            case "月" -> AppApplication.kChartView.LoadChartData(JSON.toJSONString(AppApplication.kChartView.toPeriodData(data, 2)), true);
            default -> {
            }
        }
        MarboView.OnActivityResume();
    }

    /**
     * Mirror of findLowerPrice for the high: it widens from 3% of the reference while the high
     * lies above the bound, up to 11%, and returns the distance rounded to the price tick.
     */
    private float findUpperPrice(float reference, float maxPrice) {
        int percent = 3;
        float range = 3 * reference;
        while (true) {
            float diff = range / 100.0F;
            if (!(maxPrice > reference + diff) || percent > 10) {
                return roundToTick(reference, diff);
            }
            percent++;
            range = percent * reference;
        }
    }

    /**
     * Selects the stock. It stores the codes, fetches bubbles, shows the futures badge when
     * listed, then checks that the stock exists. If it does, the tag view, tab focus, chip tags,
     * number and subtitle are set on the UI thread and the selected tab is shown. If not, an alert
     * is shown and dismissing it finishes the activity.
     */
    public void setStock(String stockCode, String marketCode) {
        stockVariable.stockCode = stockCode;
        stockVariable.marketCode = marketCode;
        getBubble();
        // The badge is only ever made visible here; clearViews hides it again.
        if (FutureUtil.containsStock(stockVariable.stockCode)) {
            stockVariable.futureBadge.setVisibility(View.VISIBLE);
        }
        AppApplication.stocksLoader.queryStock(context, stockVariable.stockCode, (result, exists) -> ((Activity) context).runOnUiThread(() -> {
            if (exists) {
                updateTagView();
                // Focuses the type tab whose name equals the remembered period, "橄欖球" by default.
                for (int i = 0; i < typeTabNames.length; i++) {
                    if (stockVariable.selectedPeriod.equals(typeTabNames[i])) {
                        typeTabBar.setFocusIndex(i);
                    }
                }
                if (stockVariable.chipContainer != null) {
                    ItemStockData data = AppApplication.itemStockDataMap.get(stockVariable.stockCode);
                    if (data != null) {
                        stockVariable.chipTagView.setTagVisibility(Integer.valueOf(data.foreign_investor),
                                Integer.valueOf(data.investment_trust),
                                Integer.valueOf(data.major));
                        if (stockVariable.numberTextView.getVisibility() != View.VISIBLE) {
                            stockVariable.numberTextView.setVisibility(View.VISIBLE);
                        }
                        // Calls the showNumber helper of the chips package's LayoutHolder, not
                        // this class's superclass.
                        com.talrevex.chipquarterback.object.chips.LayoutHolder.showNumber(stockVariable.numberTextView,
                                Integer.valueOf(data.number.trim()));
                        stockVariable.secondTitleView.setText(data.secondTitle);
                        // Tapping the subtitle shows its full text in an alert.
                        stockVariable.secondTitleView.setOnClickListener(v -> new AlertDialog().showErrorAlertWithIcon(context,
                                context.getString(com.talrevex.chipquarterback.R.string.alert_button_ok), null, null, null, data.secondTitle));
                    }
                }
                // Posting to the trend view runs the tab switch after the views have been laid
                // out.
                stockVariable.trendView.post(() -> switchTab(stockVariable.selectedPeriod));
                return;
            }
            AlertDialog dialog = new AlertDialog();
            dialog.showErrorAlertWithIcon(context, context.getString(com.talrevex.chipquarterback.R.string.alert_button_ok),
                    dialog1 -> ((Activity) context).finish(), null, null, "查無此股");
        }));
    }

    /**
     * Moves the period K-bar subscription to another interval: it unsubscribes the previous topic,
     * disposes the old handle and subscribes the new one. A message with many rows rebuilds that
     * interval's series and tags bubbles on it; a single-row message appends to the cached series.
     * On the minute chart the result is stored and drawn if it is the focused interval.
     */
    @SuppressLint("CheckResult")
    private void subscribePeriod(int period) {
        try {
            // The previous index is copied into a local so the asynchronous unsubscribe callback
            // logs the topic that was actually dropped.
            int previousPeriod = subscribedPeriod;
            quoteClient.getClient().unsubscribe(topicPrefixes[previousPeriod] + stockVariable.stockCode).subscribeOn(Schedulers.io())
                    .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, topicPrefixes[previousPeriod].replace("/topic/", "") + stockVariable.stockCode));
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, topicPrefixes[period].replace("/topic/", "") + stockVariable.stockCode);
            if (kbarDisposable != null) kbarDisposable.dispose();
            kbarDisposable = quoteClient.getClient().topic(topicPrefixes[period] + stockVariable.stockCode).subscribeOn(Schedulers.io()).subscribe(message -> {
                MonitorUtil.showReceive(context, topicPrefixes[period].replace("/topic/", "") + stockVariable.stockCode);
                String destination = message.findHeader("destination");
                JSONObject object = new JSONObject(message.getPayload());
                if (destination != null) {
                    // For example the destination "/topic/mk15.ABC" gives interval "15" and symbol
                    // "ABC".
                    String interval = destination.substring(destination.indexOf("mk") + 2, destination.indexOf("."));
                    String symbol = destination.substring(destination.indexOf(".") + 1);
                    // A message for another stock blanks the chart and unsubscribes that stock's
                    // topic.
                    if (!symbol.equals(stockVariable.stockCode)) {
                        AppApplication.kChartView.LoadChartData("", true);
                        quoteClient.getClient().unsubscribe(topicPrefixes[period] + symbol).subscribeOn(Schedulers.io())
                                .subscribe(() -> MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave,
                                        topicPrefixes[subscribedPeriod].replace("/topic/", "") + stockVariable.stockCode));
                    } else {
                        int index;
                        // 5, 15, 30 and 60 map to slots 1 to 4; any other interval, including 1,
                        // maps to slot 0.
                        switch (interval) {
                            case "5" -> index = 1;
                            case "15" -> index = 2;
                            case "30" -> index = 3;
                            case "60" -> index = 4;
                            default -> index = 0;
                        }
                        if (object.has("content")) {
                            ItemOwlData data = new ItemOwlData();
                            data.setTitle(AppApplication.kChartView.titles);
                            JSONArray array = new JSONArray(object.getString("content"));
                            // A single row is a live update and is added to the cached series only
                            // when that slot is filled.
                            if (array.length() == 1) {
                                JSONObject jsonObject = array.getJSONObject(0);
                                String date = jsonObject.getString("date");
                                String hhmm = jsonObject.getString("hhmm");
                                String open = jsonObject.getString("open");
                                String high = jsonObject.getString("high");
                                String low = jsonObject.getString("low");
                                String close = jsonObject.getString("close");
                                String volume = jsonObject.getString("volume");
                                // Rows with volume "0" are skipped in both the single-row and the
                                // many-row path.
                                if (!volume.equals("0")) {
                                    String[] item = new String[30];
                                    item[0] = date + hhmm;
                                    item[1] = open;
                                    item[2] = high;
                                    item[3] = low;
                                    item[4] = close;
                                    item[6] = volume;
                                    ItemOwlData[] datas = periodDatas;
                                    if (datas[index] != null) {
                                        data = datas[index];
                                        data.addItem(new ArrayList<>(Arrays.asList(item)));
                                    }
                                }
                            } else {
                                // Today's bubble rows are added before the series is rebuilt, so
                                // new bubbles can be matched against it.
                                addBubbleDataIfNewDay();
                                String today = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = array.getJSONObject(i);
                                    String date = jsonObject.getString("date");
                                    String hhmm = jsonObject.getString("hhmm");
                                    String open = jsonObject.getString("open");
                                    String high = jsonObject.getString("high");
                                    String low = jsonObject.getString("low");
                                    String close = jsonObject.getString("close");
                                    String volume = jsonObject.getString("volume");
                                    if (!volume.equals("0")) {
                                        String[] item = new String[30];
                                        item[0] = date + hhmm;
                                        item[1] = open;
                                        item[2] = high;
                                        item[3] = low;
                                        item[4] = close;
                                        item[6] = volume;
                                        // A bubble matches a row by full date plus time, or, for
                                        // today's rows only, by time alone. A positive type is
                                        // stored as it is in column 25; a negative type is stored
                                        // as its absolute value plus 3, for example -2 becomes 5;
                                        // type 0 sets nothing.
                                        for (BubbleData bubble : stockVariable.bubbles) {
                                            if (bubble.time.equals(item[0])
                                                    || date.equals(today) && bubble.time.equals(hhmm)) {
                                                if (Integer.parseInt(bubble.type) > 0) {
                                                    item[25] = bubble.type;
                                                } else if (Integer.parseInt(bubble.type) < 0) {
                                                    item[25] = String.valueOf(Math.abs(Integer.parseInt(bubble.type)) + 3);
                                                }
                                            }
                                        }
                                        data.addItem(new ArrayList<>(Arrays.asList(item)));
                                    }
                                }
                            }
                            // Series are stored only while the minute chart is selected, and
                            // indicators are added before storing.
                            if ("分".equals(stockVariable.kLineView.getTag().toString()) && periodDatas != null) {
                                ItemOwlData prepared = AppApplication.kChartView.addAllIndicators(data);
                                ItemOwlData[] datas = periodDatas;
                                datas[index] = prepared;
                                // Only the focused interval is redrawn; the other slots are
                                // refreshed in the background.
                                if (stockVariable.kLineView != null && datas[tickKbar.getFocusIndex()] != null) {
                                    AppApplication.kChartView.LoadChartData(JSON.toJSONString(periodDatas[tickKbar.getFocusIndex()]), true);
                                    MarboView.OnActivityResume();
                                }
                            }
                        }
                    }
                }
            });
            // Recorded after the new subscription is set up, so the next call unsubscribes this
            // one; an exception before this point leaves the old index.
            subscribedPeriod = period;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After confirming the stock exists and has stored data, sends a JSON body holding only the
     * stock symbol to the given STOMP destination.
     */
    @SuppressLint("CheckResult")
    private void sendMatchRequest(StompClient client, String destination) {
        AppApplication.stocksLoader.queryStock(context, stockVariable.stockCode, (result, exists) -> {
            if (!exists) {
                return;
            }
            try {
                if (AppApplication.itemStockDataMap.get(stockVariable.stockCode) == null) {
                    return;
                }
                ItemResultSendMatch match = new ItemResultSendMatch();
                match.symbol = stockVariable.stockCode;
                client.send(destination, JSON.toJSONString(match)).subscribe();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Folds today's live bar into the day, week and month series, then, when asked, reloads the
     * chart for the selected period. With no live bar only the reload happens.
     */
    private void mergeLiveKbar(Boolean reload) {
        if (liveKbar != null) {
            if (dayData != null) {
                if (dayData.getCount() != 0) {
                    // A last row with the same date is merged and any other date adds a row, so
                    // repeated refreshes keep a single bar for today.
                    if (dayData.getDate(dayData.getCount() - 1).equals(liveKbar.get(0))) {
                        dayData.mergeLiveKbar2(liveKbar);
                    } else {
                        dayData.addItem(liveKbar);
                    }
                } else {
                    dayData.addItem(liveKbar);
                }
            }
            if (weekData != null) {
                // Week rows are compared by week number only when the last row is less than 7 days
                // older. A later week adds a row. The same week merges only into a "KF" live row.
                // An earlier week number merges. A gap of 7 days or more, or an empty series, adds
                // a row.
                if (weekData.getCount() != 0 && Objects.requireNonNull(AppUtil.dateDiff(weekData.getDate(weekData.getCount() - 1), liveKbar.get(0)))[0] < 7L) {
                    long lastWeek = AppUtil.weekOf(weekData.getDate(weekData.getCount() - 1));
                    long liveWeek = AppUtil.weekOf(liveKbar.get(0));
                    if (liveWeek > lastWeek) {
                        weekData.addItem(liveKbar);
                    } else if (liveWeek >= lastWeek) {
                        if ("KF".equals(weekData.getName(weekData.getCount() - 1))) {
                            weekData.mergeLiveKbar(liveKbar);
                        }
                    } else {
                        weekData.mergeLiveKbar(liveKbar);
                    }
                } else {
                    weekData.addItem(liveKbar);
                }
            }
            if (monthData != null) {
                // The month row is a copy of the live bar with yyyyMM inserted in front, so the
                // live bar itself keeps its daily layout.
                ArrayList<String> monthItem = new ArrayList<>(liveKbar);
                monthItem.add(0, liveKbar.get(0).substring(0, 6));
                // The last row's getYear value is compared with the yyyyMM prefix. In the same
                // month, a row with the same date merges only into a "KF" live row, and any other
                // date merges; a different month adds a row.
                if (monthData.getCount() != 0 && monthData.getYear(monthData.getCount() - 1).equals(monthItem.get(0))) {
                    if (monthData.getDate(monthData.getCount() - 1).equals(monthItem.get(1))) {
                        if ("KF".equals(monthData.getName(monthData.getCount() - 1))) {
                            monthData.mergeLiveKbar(monthItem);
                        }
                    } else {
                        monthData.mergeLiveKbar(monthItem);
                    }
                } else {
                    monthData.addItem(monthItem);
                }
            }
        }
        // Chart reload errors are ignored so a merge is not lost by a failed redraw.
        try {
            if (reload) {
                if ("日".equals(stockVariable.kLineView.getTag().toString())) {
                    loadChart(dayData);
                }
                if ("週".equals(stockVariable.kLineView.getTag())) {
                    loadChart(weekData);
                }
                if ("月".equals(stockVariable.kLineView.getTag())) {
                    loadChart(monthData);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hex text for the HTML info line: green and red map to their pure hex codes, and any other
     * color to white.
     */
    private String getColorHex(int color) {
        if (color != Color.GREEN) {
            if (color != Color.RED) {
                return "#FFFFFF";
            }
            return "#FF0000";
        }
        return "#00FF00";
    }

    /**
     * One parsed trade: price, opening price, ask, bid, volume, yyyyMMdd date and clock hour and
     * minute.
     */
    class PriceMatch {
        float price;
        float openPrice;
        float askPrice;
        float bidPrice;
        int volume;
        int date;
        int hour;
        int minute;
    }

    /**
     * Runs on the single executor thread and turns a batch of match strings into the minute detail
     * list and the per-price volume totals, then refreshes the trend volume maps and the price
     * list. Matches at 8 o'clock and from 13:25 to 13:29 are skipped.
     */
    private class PriceMatchTaskRunnable implements Runnable {
        private String openingPrice;
        private String updateTime;
        private List<String> matches;

        public PriceMatchTaskRunnable(String symbol, String openingPrice, String updateTime, List<String> matches) {
            this.openingPrice = openingPrice;
            this.updateTime = updateTime;
            this.matches = matches;
        }

        @Override
        public void run() {
            // New totals map, kept only when no totals exist yet; after that ticks add to the
            // existing map.
            Map<Float, Integer> map = new ConcurrentHashMap<>();
            List<PriceMatch> list = new ArrayList<>();
            try {
                for (String s : this.matches) {
                    PriceMatch match = new PriceMatch();
                    String price;
                    String time;
                    int date;
                    // Two layouts are accepted. A bracketed one with the timestamp in field 0,
                    // price 1, volume 2, bid 3 and ask 4, taking its open from the constructor. A
                    // plain comma one with price 0, volume 1, open 3, timestamp 4, bid 5 and ask
                    // 6.
                    if (s.contains("[")) {
                        // Brackets and quotes are stripped so the bracketed layout splits like
                        // plain text.
                        String[] fields = s.replace("[", "").replace("]", "").replace("\"", "").split(",");
                        price = fields[1];
                        String dateTime = fields[0];
                        time = dateTime.substring(dateTime.length() - 6);
                        int hour = Integer.parseInt(time.substring(0, 2));
                        int minute = Integer.parseInt(time.substring(2, 4));
                        // 略過8點及13:25~13:29的資料
                        if (hour == 8 || hour == 13 && minute < 30 && minute > 24) {
                            continue;
                        }
                        date = Integer.parseInt(dateTime.substring(0, 8));
                        match.price = Float.parseFloat(price);
                        match.openPrice = Float.parseFloat(openingPrice);
                        match.askPrice = Float.parseFloat(fields[4]);
                        match.bidPrice = Float.parseFloat(fields[3]);
                        match.volume = Integer.parseInt(fields[2]);
                        match.date = date;
                        match.hour = hour;
                        match.minute = minute;
                    } else {
                        String[] fields = s.split(",");
                        price = fields[0];
                        String dateTime = fields[4];
                        time = dateTime.substring(dateTime.length() - 6);
                        int hour = Integer.parseInt(time.substring(0, 2));
                        int minute = Integer.parseInt(time.substring(2, 4));
                        if (hour == 8 || hour == 13 && minute < 30 && minute > 24) {
                            continue;
                        }
                        date = Integer.parseInt(dateTime.substring(0, 8));
                        match.price = Float.parseFloat(price);
                        match.openPrice = Float.parseFloat(fields[3]);
                        match.askPrice = Float.parseFloat(fields[6]);
                        match.bidPrice = Float.parseFloat(fields[5]);
                        match.volume = Integer.parseInt(fields[1]);
                        match.date = date;
                        match.hour = hour;
                        match.minute = minute;
                    }
                    VolumeTimeItem item = new VolumeTimeItem();
                    item.setTime(time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6));
                    item.setBidPrice(StockInfoView.this.formatValue(match.bidPrice));
                    item.setAskPrice(StockInfoView.this.formatValue(match.askPrice));
                    item.setLatestPrice(price);
                    item.setReferencePrice(StockInfoView.this.stockVariable.priceContent.reference);
                    item.setVolume(match.volume);
                    // lastTradeDate only moves forward, to the newest date seen.
                    if (date > StockInfoView.this.lastTradeDate) {
                        StockInfoView.this.lastTradeDate = date;
                    }
                    list.add(match);
                    // Slashes are removed so both yyyy/MM/dd and yyyyMMdd update times give an
                    // eight-digit date.
                    String updateDate = updateTime.replace("/", "").substring(0, 8);
                    int volume = 0;
                    // Only ticks on the quote's update date up to 1330 enter the list; for example
                    // 13:30:05 is kept and 13:31:00 is not.
                    if (String.valueOf(date).equals(updateDate) && Integer.parseInt(time.substring(0, 4)) <= 1330) {
                        // Each insert goes to the top on the main thread, so a later tick in the
                        // batch ends up above earlier ones.
                        StockInfoView.this.uiHandler.post(() -> StockInfoView.this.stockVariable.timeItems.add(0, item));
                    }
                    // A tick whose date is below the newest date seen so far is left out of the
                    // totals.
                    if (match.date != StockInfoView.this.lastTradeDate) {
                        continue;
                    }
                    // The first counted tick creates the totals map; a price of 0 is never
                    // recorded.
                    if (StockInfoView.this.totalVolumeByPrice == null) {
                        StockInfoView.this.totalVolumeByPrice = map;
                        if (match.price != 0.0F) {
                            StockInfoView.this.totalVolumeByPrice.put(match.price, match.volume);
                        }
                        continue;
                    }
                    // Adds to the existing total at this price, for example 7 plus a 3-lot tick
                    // gives 10.
                    if (StockInfoView.this.totalVolumeByPrice.containsKey(match.price)) {
                        volume = StockInfoView.this.totalVolumeByPrice.get(match.price);
                    }
                    int total = volume + match.volume;
                    if (match.price != 0.0F) {
                        StockInfoView.this.totalVolumeByPrice.put(match.price, total);
                    }
                }
                if (StockInfoView.this.stockVariable.timeAdapter != null) {
                    ((Activity) StockInfoView.this.context).runOnUiThread(() -> StockInfoView.this.stockVariable.timeAdapter.notifyDataSetChanged());
                }
                // Only sent once totals exist, so the trend view never receives a null totals map
                // from here.
                if (StockInfoView.this.stockVariable.trendView != null && StockInfoView.this.totalVolumeByPrice != null) {
                    StockInfoView.this.stockVariable.refreshTrend();
                }
                if (StockInfoView.this.stockVariable.timeAdapter != null) {
                    ((Activity) StockInfoView.this.context).runOnUiThread(() -> StockInfoView.this.stockVariable.timeAdapter.notifyDataSetChanged());
                }
                if (StockInfoView.this.stockVariable.priceAdapter != null && StockInfoView.this.stockVariable.priceContent != null
                        && StockInfoView.this.stockVariable.priceContent.price != null) {
                    // The price list reloads on the main thread 400 ms later and marks the current
                    // price row.
                    StockInfoView.this.uiHandler.postDelayed(() -> {
                        try {
                            StockInfoView.this.stockVariable.priceAdapter.loadVolumes(StockInfoView.this.totalVolumeByPrice);
                            StockInfoView.this.stockVariable.priceAdapter.markCurrentPrice(StockInfoView.this.stockVariable.priceContent.price);
                            StockInfoView.this.stockVariable.priceAdapter.notifyDataSetChanged();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }, 400L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Subclass
    class ClassVariable {
        /**
         * Each field below is shared with the outer view's methods and listeners; only the last
         * fields, the flags and listeners, are set in the constructor.
         */
        VolumePriceAdapter priceAdapter;
        RelativeLayout trendContainer;
        LinearLayout tagContainer;
        LinearLayout listContainer;
        View minuteDetailView;
        View priceDetailView;
        TabBar mainTabBar;
        TabBar subTabBar;
        TabBar chartTypeTabBar;
        ScrollView scrollView;
        TextView infoTextView;
        ImageView pageSwitchIcon;
        String priceFormat;
        String volumeFormat;
        String marketCode;
        /**
         * The live quote, replaced on every quote message and blanked in place by resetQuote and
         * clearQuoteValues.
         */
        ItemPriceContent priceContent;
        /**
         * JSON snapshot of the latest quote; restoreQuote rebuilds priceContent from it.
         */
        String quoteJson;
        float scaleTop;
        float scaleBottom;
        LayoutHolder.ViewHolderList viewHolderList;
        LinearLayout chipContainer;
        ChipTagView chipTagView;
        TextView priceTextView;
        TextView futureBadge;
        TextView numberTextView;
        TextView secondTitleView;
        TextView updateTimeView;
        TextView highPriceView;
        TextView lowPriceView;
        TextView openPriceView;
        AutoResizeTextView volumeView;
        TextView totalAmountView;
        TextView upArrowView;
        TextView downArrowView;
        BeefView beefChartTop;
        BeefView beefChartBottom;
        TrendView trendView;
        KLineView kLineView;
        FifthOderView orderView;
        PercentView percentView;
        TagView tagView;
        FastRecyclerView volumeTimeList;
        SpeedyLinearLayoutManager layoutManager;
        BaseRecyclerView priceList;
        VolumeTimeAdapter timeAdapter;
        String highlightFormat;
        String stockCode;
        /**
         * Reference from the average topic, used only for the attack gauge, separate from
         * priceContent.reference.
         */
        float referencePrice;
        /**
         * Set by setTestPrice; when true the header blanks open, high, low and total and shows the
         * up arrow view.
         */
        boolean tradingHalted;
        /**
         * Set by setTestPrice; shows the down arrow view.
         */
        boolean suspended;
        /**
         * Chooses the intraday range rule outside "橄欖球": stepped percentage bounds when true, the
         * bullBear pair when false; clickListener toggles it.
         */
        boolean priceMode;
        /**
         * Set by the first depth message; it ends the depth retry loop and is cleared on reset.
         */
        boolean hasDepthData;
        /**
         * Name of the active type tab; setStock re-focuses and re-shows it.
         */
        String selectedPeriod;
        /**
         * Copy-on-write lists, because bubbles are appended from callbacks while subscribePeriod
         * iterates them.
         */
        List<BubbleData> bubbles;
        List<BubbleData> newBubbles;
        /**
         * Backing list of the minute detail adapter; tick batches only add to it through posts to
         * the main thread.
         */
        List<VolumeTimeItem> timeItems;
        TabBar.OnItemClickListener tabClickListener;
        View.OnClickListener clickListener;
        TabBar.OnItemClickListener detailTabListener;
        View.OnClickListener toggleClickListener;
        View.OnTouchListener touchListener;
        com.talrevex.graphview.kf.GraphBase.OnFocusDataListener focusDataListener;

        ClassVariable() {
            H5.colorText("#FFFFFF", "%s" + H5.wrapSmall("%s", 2));
            // Four slots: price in bold, then a smaller second line with spread, rate in
            // parentheses, and arrow.
            highlightFormat = H5.wrapBold("%s" + H5.wrapSmall("<BR>%s (%s)%s", 2));
            stockCode = "";
            referencePrice = 0.0F;
            tradingHalted = false;
            suspended = false;
            priceMode = true;
            hasDepthData = false;
            selectedPeriod = "橄欖球";
            bubbles = new CopyOnWriteArrayList<>();
            newBubbles = new CopyOnWriteArrayList<>();
            timeItems = new ArrayList<>();

            //Listener
            tabClickListener = (tab, position, event, step) -> {
                // Stores the tab name before switching, so setStock and the click listener see the
                // current tab.
                selectedPeriod = typeTabNames[position];
                switchTab(selectedPeriod);
            };
            // In "橄欖球" it shows or hides the charts. In other tabs it toggles price mode, sets
            // trend mode 3 or 0 and recomputes the range.
            clickListener = v -> {
                if (selectedPeriod.equals("橄欖球")) {
                    if (chartHidden) showChart();
                    else hideChart();
                } else if (!priceMode) {
                    priceMode = true;
                    trendView.setPriceMode(3);
                    updateTrendRange();
                } else {
                    priceMode = false;
                    trendView.setPriceMode(0);
                    updateTrendRange();
                }
            };
            // Shows the minute detail or the price detail view according to the tapped label;
            // other labels change nothing.
            detailTabListener = (tab, position, event, step) -> {
                switch (tab.getText().toString()) {
                    case "分時明細" -> {
                        minuteDetailView.setVisibility(View.VISIBLE);
                        priceDetailView.setVisibility(View.GONE);
                    }
                    case "分價明細" -> {
                        minuteDetailView.setVisibility(View.GONE);
                        priceDetailView.setVisibility(View.VISIBLE);
                    }
                    default -> {
                    }
                }
            };
            // Cycles the label "圖" to "柱" to "全" and back. The new settings: "柱" gives cursor off
            // and labels on; "全" gives cursor on and labels off; "圖" gives both on; any other text
            // turns both off. Both beef charts get the same setting and redraw.
            toggleClickListener = v -> {
                TextView tbar = (TextView) v;
                boolean changeCursor = false;
                boolean labelCursor = true;
                switch (tbar.getText().toString()) {
                    case "圖" -> tbar.setText("柱");
                    case "柱" -> {
                        tbar.setText("全");
                        changeCursor = true;
                        labelCursor = false;
                    }
                    case "全" -> {
                        tbar.setText("圖");
                        changeCursor = true;
                    }
                    default -> labelCursor = false;
                }
                BeefView top = this.beefChartTop;
                top.cursorMode = changeCursor;
                top.labelMode = labelCursor;
                BgHandler bottom = this.beefChartBottom;
                bottom.cursorMode = changeCursor;
                bottom.labelMode = labelCursor;
                top.postInvalidate();
                this.beefChartBottom.postInvalidate();
            };
            // Sends every touch to the trend view and both beef charts and always consumes it.
            // While the top beef chart reports a touch, the scroll view jumps to the top and touch
            // is disabled; otherwise touch is re-enabled while the trend view is visible.
            touchListener = (v, event) -> {
                trendView.onTouchEvent(event);

                beefChartTop.onTouchEvent(event);
                beefChartBottom.onTouchEvent(event);
                if (beefChartTop.touched) {
                    scrollView.smoothScrollTo(0, 0);
                    setTouchEnabled(stockVariable, false);
                } else if (trendView.visible) {
                    setTouchEnabled(stockVariable, true);
                }
                return true;
            };
            // Builds the info line for a focused chart point: time, price with change and rate,
            // the average at the same time, and volume, each colored against the reference price.
            // It also moves both beef charts' cursors to the same x position.
            focusDataListener = new com.talrevex.graphview.kf.GraphBase.OnFocusDataListener() {
                @Override
                public void onFocusData(Canvas canvas, ArrayList<Float> list, ArrayList<String> validTouchIndices, ItemOwlData itemOwlData) {
                    // No valid touch index means nothing is focused, so the line is left as it
                    // was.
                    if (validTouchIndices == null) return;

                    // A two-value list carries the x position for the beef chart cursors.
                    if (!AppUtil.isEmpty(list)) {
                        if (list.size() == 2) {
                            stockVariable.beefChartTop.setTouchX(list.get(0));
                            stockVariable.beefChartBottom.setTouchX(list.get(0));
                        }
                    }

                    String sj = "";
                    String date = itemOwlData.getDate(validTouchIndices);
                    try {
                        // Missing average data throws here and is caught, leaving the average text
                        // empty.
                        for (int i = 0; i < expectedValueData.getCount(); i++) {
                            if (date.equals(expectedValueData.getDate(i))) {
                                sj = String.format("%.2f", Float.valueOf(expectedValueData.getClose(i)));
                                break;
                            }
                            // A focus on 1329 falls back to the 1330 average, but the loop keeps
                            // going, so an exact 1329 match found later still wins.
                            if ("1329".equals(itemOwlData.getDate(validTouchIndices)) && "1330".equals(expectedValueData.getDate(i))) {
                                sj = String.format("%.2f", Float.valueOf(expectedValueData.getClose(i)));
                            }
                        }
                    } catch (Exception e) {
                    }

                    String sp = String.valueOf(itemOwlData.getClose(validTouchIndices));
                    String sv = String.valueOf(itemOwlData.getAmount(validTouchIndices));
                    String sd = itemOwlData.getDate(validTouchIndices);

                    try {
                        // Four or fewer digits are HHmm, for example 905 gives "09:05"; eight
                        // digits are a date shown with 年, 月 and 日 markers.
                        if (sd.length() <= 4) {
                            int t = Integer.valueOf(sd);
                            int hour = t / 100;
                            int min = t % 100;
                            sd = String.format("%02d", hour) + ":" + String.format("%02d", min);
                        } else if (sd.length() == 8) {
                            sd = sd.substring(0, 4) + "年" + sd.substring(4, 6) + "月" + sd.substring(6, 8) + "日";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    float fPrice = Float.valueOf(sp);
                    // For example price 101 against reference 100 gives diff +1.00 and rate
                    // +1.00%, shown as "101.00 +1.00(+1.00%)" plus the arrow.
                    float fDiff = StockInfoView.this.diffFromReference(sp);
                    float fRate = 0;
                    try {
                        if (stockVariable.priceContent != null && stockVariable.priceContent.reference != null)
                            fRate = 100.0F * fDiff / Float.valueOf(stockVariable.priceContent.reference);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String priceHtml = H5.colorText(StockInfoView.this.getColorHex(StockInfoView.this.getPriceTextColor(sp)), String.format("%.2f", fPrice) + H5.getNbsp() + String.format("%+.2f", fDiff) + "(" + String.format("%+.2f", fRate) + "%)" + StockInfoView.this.getArrow(sp));
                    // An empty average parses as no change, so it takes the unchanged color.
                    String averageHtml = H5.colorText(StockInfoView.this.getColorHex(StockInfoView.this.getPriceTextColor(sj)), sj);
                    String volumeHtml = H5.colorText(StockInfoView.this.getColorHex(StockInfoView.this.getPriceTextColor(sp)), sv);
                    String text = H5.colorText("#FFFF00", sd) + H5.getSpaces(2) + "價:" + H5.getNbsp() + priceHtml + H5.getSpaces(2) + "均:" + H5.getNbsp() + averageHtml + H5.getSpaces(2) + "量:" + H5.getNbsp() + volumeHtml;

                    stockVariable.infoTextView.setText(Html.fromHtml(text));
                }
            };
        }

        /**
         * Shows and sets up the views for one tab mode. "橄欖球" shows the beef charts and the main
         * tab bar with a plain trend line. "即時" shows the order view and a colored trend with
         * volume. "價量" shows the detail lists with their sub-tab bar.
         */
        private void applyTabMode(String tab) {
            switch (tab) {
                case "橄欖球" -> {
                    trendContainer.setVisibility(View.VISIBLE);
                    listContainer.setVisibility(View.GONE);
                    tagContainer.setVisibility(View.GONE);

                    if (beefChartTop != null)
                        setParentVisibility(beefChartTop, View.VISIBLE);

                    if (beefChartBottom != null)
                        setParentVisibility(beefChartBottom, View.VISIBLE);

                    if (orderView != null)
                        setParentVisibility(orderView, View.GONE);

                    if (mainTabBar != null)
                        setParentVisibility(mainTabBar, View.VISIBLE);

                    if (subTabBar != null)
                        setParentVisibility(subTabBar, View.GONE);

                    if (infoTextView != null)
                        infoTextView.setVisibility(View.VISIBLE);

                    // The icon is shown only when the charts are not collapsed; hideChart sets the
                    // closed icon itself.
                    if (pageSwitchIcon != null && !chartHidden) {
                        pageSwitchIcon.setVisibility(View.VISIBLE);
                        pageSwitchIcon.setOnClickListener(clickListener);
                        pageSwitchIcon.setImageResource(com.talrevex.chipquarterback.R.mipmap.ico_page_see);
                    }
                    if (trendView != null) {
                        trendView.setRiseLineColor(Color.parseColor("#FFFF4200"));
                        trendView.setFallenLineColor(Color.parseColor("#B000FF00"));
                        trendView.setRiseGradientColors(Color.parseColor("#00FF0000"), Color.parseColor("#00FF0000"));
                        trendView.setFallGradientColors(Color.parseColor("#0000FF00"), Color.parseColor("#0000FF00"));
                        trendView.setThreeLine(false);
                        trendView.setHaveColor(false);
                        trendView.setShowCircle(true);
                        trendView.setPriceMode(0);//正常走勢
                        trendView.setMaxMinEnabled(true);
                        trendView.rugbyMode = true;
                        trendView.drawVolume = false;
                        trendView.instantMode = false;
                        trendView.setTrendBGLine(Color.TRANSPARENT);//背景
                        updateTrendRange();//走勢圖數據變化
                        // The main tab focus 0 to 5 selects the chart tab of the same position;
                        // any other focus selects none.
                        if (mainTabBar.getFocusIndex() == 0)
                            StockInfoView.this.onChartTabSelected(stockVariable, "今日");
                        else if (mainTabBar.getFocusIndex() == 1)
                            StockInfoView.this.onChartTabSelected(stockVariable, "累三日");
                        else if (mainTabBar.getFocusIndex() == 2)
                            StockInfoView.this.onChartTabSelected(stockVariable, "累五日");
                        else if (mainTabBar.getFocusIndex() == 3)
                            StockInfoView.this.onChartTabSelected(stockVariable, "累十日");
                        else if (mainTabBar.getFocusIndex() == 4)
                            StockInfoView.this.onChartTabSelected(stockVariable, "球線");
                        else if (mainTabBar.getFocusIndex() == 5)
                            StockInfoView.this.onChartTabSelected(stockVariable, "籌碼泡泡");
                        trendView.setAmountMode(1);
                    }
                }
                case "即時" -> {
                    if (beefChartTop != null)
                        setParentVisibility(beefChartTop, View.GONE);

                    if (beefChartBottom != null)
                        setParentVisibility(beefChartBottom, View.GONE);

                    if (orderView != null)
                        setParentVisibility(orderView, View.VISIBLE);

                    if (mainTabBar != null)
                        setParentVisibility(mainTabBar, View.GONE);

                    if (infoTextView != null)
                        infoTextView.setVisibility(View.VISIBLE);

                    if (pageSwitchIcon != null) {
                        pageSwitchIcon.setVisibility(View.VISIBLE);
                        pageSwitchIcon.setOnClickListener(clickListener);
                        pageSwitchIcon.setImageResource(com.talrevex.chipquarterback.R.mipmap.ico_page_switch);
                    }
                    if (subTabBar != null)
                        setParentVisibility(subTabBar, View.GONE);

                    tagContainer.setVisibility(View.GONE);
                    listContainer.setVisibility(View.GONE);
                    trendContainer.setVisibility(View.VISIBLE);
                    if (trendView != null) {
                        trendView.setRiseLineColor(Color.parseColor("#B0FF0000"));
                        trendView.setFallenLineColor(Color.parseColor("#B000FF00"));
                        trendView.setRiseGradientColors(Color.parseColor("#50FF0000"), Color.parseColor("#50FF0000"));
                        trendView.setFallGradientColors(Color.parseColor("#5000FF00"), Color.parseColor("#5000FF00"));
                        trendView.setThreeLine(false);
                        trendView.setHaveColor(true);
                        trendView.setMaxMinEnabled(true);
                        // The trend mode follows priceMode, the same value clickListener toggles.
                        if (priceMode)
                            trendView.setPriceMode(3);//顯示最大最小線和最大最小點
                        else
                            trendView.setPriceMode(0);//正常走勢
                        trendView.rugbyMode = false;
                        trendView.drawVolume = true;
                        trendView.instantMode = true;
                        trendView.setTrendBGLine(Color.GRAY);//背景
                        updateTrendRange();//走勢圖數據變化
                        // Panel heights are adjusted before the chart tab is selected, so the
                        // chart lays out with the final heights.
                        StockInfoView.this.adjustPanelHeights(stockVariable);
                        StockInfoView.this.onChartTabSelected(stockVariable, "今日");
                        trendView.setAmountMode(4);
                    }
                }
                case "價量" -> {
                    if (beefChartTop != null)
                        setParentVisibility(beefChartTop, View.GONE);

                    if (beefChartBottom != null)
                        setParentVisibility(beefChartBottom, View.GONE);

                    if (orderView != null)
                        setParentVisibility(orderView, View.GONE);

                    if (mainTabBar != null)
                        setParentVisibility(mainTabBar, View.GONE);

                    if (subTabBar != null)
                        setParentVisibility(subTabBar, View.VISIBLE);

                    if (infoTextView != null)
                        infoTextView.setVisibility(View.GONE);

                    if (pageSwitchIcon != null) {
                        pageSwitchIcon.setVisibility(View.GONE);
                        pageSwitchIcon.setOnClickListener(clickListener);
                    }
                    listContainer.setVisibility(View.VISIBLE);
                    trendContainer.setVisibility(View.GONE);
                    tagContainer.setVisibility(View.GONE);
                    // Detail tabs are rebuilt each time this mode is shown, and the visible detail
                    // view then follows the sub-tab bar's focus.
                    subTabBar.setItemsWithListener(new ArrayList<>(Arrays.asList(detailTabNames)), detailTabListener, 0);
                    if (subTabBar != null) {
                        if (subTabBar.getFocusIndex() == 0) {
                            minuteDetailView.setVisibility(View.VISIBLE);
                            priceDetailView.setVisibility(View.GONE);
                        } else {
                            minuteDetailView.setVisibility(View.GONE);
                            priceDetailView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                default -> {
                }
            }
        }

        /**
         * Sends the trend view the totals, the volume map for its current state, and the merged
         * sum of the two; nothing is sent until totals exist or while the chosen map is null.
         */
        public void refreshTrend() {
            try {
                if (stockVariable.trendView == null || totalVolumeByPrice == null) return;
                if (stockVariable.trendView.dragging) {
                    if (volumeByPriceX != null)
                        stockVariable.trendView.setVolumeMaps(totalVolumeByPrice, volumeByPriceX, getSumTickAmountData());
                } else if (stockVariable.trendView.zooming) {
                    if (volumeByPriceY != null)
                        stockVariable.trendView.setVolumeMaps(totalVolumeByPrice, volumeByPriceY, getSumTickAmountData());
                } else {
                    if (volumeByPriceA != null)
                        stockVariable.trendView.setVolumeMaps(totalVolumeByPrice, volumeByPriceA, getSumTickAmountData());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Changes the parent container's visibility, not the view's own, since each chart sits in
         * its own wrapper; the parent must be a ViewGroup.
         */
        public void setParentVisibility(View view, int visibility) {
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.setVisibility(visibility);
            }
        }

        /**
         * A null view counts as GONE, so a missing main tab bar reads as hidden in
         * updateTrendRange.
         */
        public int getParentVisibility(View view) {
            return view == null ? View.GONE : ((ViewGroup) view.getParent()).getVisibility();
        }
    }
}
