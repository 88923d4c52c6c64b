/*
 * Shows one of two market indexes, chosen by the "title" extra and switched by the title bar
 * arrows. It offers a live trend chart, a newest-first tick list, and minute, day, week and month
 * K-line charts. onResume opens a STOMP socket; once it opens, the index topic feeds quotes and
 * ticks and the kline topic feeds per-interval bars, while day, week and month history comes from
 * SmallOwlManager requests. Each accepted tick updates the quote in exchange, the whole-day bar
 * currentK, the running-average rows in minuteRows and the minute bars in minuteData, and UI work
 * is posted through handler. onPause disconnects the socket and resets all of this state, so
 * onCreate must run before onResume and each resume rebuilds its data from the socket and
 * requests.
 */
package com.talrevex.chipquarterback.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemExchange;
import com.talrevex.chipquarterback.object.twseotc.DetailItem;
import com.talrevex.chipquarterback.object.twseotc.OtcTwseView;
import com.talrevex.chipquarterback.utils.GZipUtil;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseActivity;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.http.SmallOwlManager;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.capitalorder.utils.H5;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.marbo.MarboView;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

/**
 * Socket callbacks write the fields below directly rather than through handler, and all drawing is
 * posted to handler with post or postDelayed.
 */
public class ActivityOtcTwse extends BaseActivity {
    /**
     * Created anew in connectSocket on each resume; resetState disconnects it and sets it to null.
     */
    private BaseStompClient stompClient;
    private OtcTwseView twseView;

    /**
     * 交易所
     */
    private ItemExchange exchange;
    /**
     * Kept so resetState can dispose the kline stream; each subscribeKline call that gets past its
     * cache check stores its new subscription here.
     */
    private Disposable klineSubscription;
    /**
     * Index topic stream set by subscribeIndex and disposed in resetState.
     */
    private Disposable indexSubscription;

    /**
     * Read from the "title" extra and replaced by scheduleRefresh; onResume derives marketCode and
     * symbolCode from it, and the index topic name follows the same test.
     */
    private String indexName;
    /**
     * Market part of the kline topic, "101" for "櫃買指數" and "001" otherwise.
     */
    private String marketCode;
    /**
     * Symbol sent with day, week and month requests and written into the live "KF" row.
     */
    private String symbolCode;

    /**
     * Cumulative trade value of the last counted tick; each new tick's totalAmount is its
     * cumulative value minus this, so 5000 followed by 5200 gives a delta of 200.
     */
    private BigDecimal lastVolume = BigDecimal.valueOf(0);
    /**
     * Tab titles, in tabBar order; onResume looks up the focused tab by index here and
     * showPeriodView switches on the text.
     */
    private String[] periodLabels = {"即時", "明細", "分", "日", "週", "月"};
    /**
     * Tick bar intervals; a tick bar index selects both the topic interval and the periodData
     * slot, so this array and periodData must keep the same five positions.
     */
    private String[] minuteIntervals = {"1", "5", "15", "30", "60"};
    /**
     * Indicator bar labels; only positions 4 to 6 carry a label and a preference toggle in
     * setupIndicators.
     */
    private String[] indicatorLabels = {"", "", "", "", "布林", "短均", "長均"};
    /**
     * Whole-day bar fed by every counted tick; buildLiveRow turns it into the "KF" row merged into
     * the day, week and month series.
     */
    private ItemK currentK = null;
    /**
     * One row per minute key "hhmm" whose close column holds the running average price;
     * buildMinuteOwl sorts it and wraps it as expectedData.
     */
    private ArrayList<ArrayList<String>> minuteRows = new ArrayList<>();
    /**
     * Cached kline series per interval index; a non-null slot makes subscribeKline return at once,
     * and resetState replaces the array to drop the cache.
     */
    private ItemOwlData[] periodData = new ItemOwlData[5];

    /**
     * Minute bars for the trend view, created on the first appendToPeriod call; while it is null
     * refreshChart draws nothing and showLoadingIfNeeded may show the dialog.
     */
    private ItemOwlData minuteData;
    /**
     * Sorted average-price series built from minuteRows, drawn beside minuteData and searched by
     * buildTooltipHtml.
     */
    private ItemOwlData expectedData;
    /**
     * Day, week and month series from loadPeriodData, each extended by refreshPeriodData with the
     * live row; null means not yet loaded.
     */
    private ItemOwlData dayData;
    private ItemOwlData weekData;
    private ItemOwlData monthData;
    /**
     * Open minute bar that appendMinuteBar extends with single ticks; buildMinuteHistory hands
     * over its unfinished bar by pointing this at it.
     */
    private ItemK lastK = new ItemK();
    /**
     * priceSum, tickCount and averagePrice form a plain mean of tick prices used for the traffic
     * light, separate from the value-weighted average in minuteRows.
     */
    private float priceSum;
    private int tickCount;
    private float averagePrice;
    /**
     * Created with the activity, so posted runnables run on that thread; cancelling runnables by
     * reference in scheduleRefresh and onPause relies on the fields below being single instances.
     */
    private Handler handler = new Handler();
    private Dialog loadingDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MonitorUtil.show comes before any socket call, since every connect, subscribe and
        // receive below reports to MonitorUtil.
        MonitorUtil.show(context);

        // Without extras indexName stays null, and onResume reads it to pick the market.
        if (getIntent().getExtras() != null) {
            indexName = getIntent().getExtras().getString("title");
        }

        twseView = new OtcTwseView(this.context);
        setContentView(twseView);

        // Both arrows share tabClickListener, which flips to the other index whichever arrow is
        // tapped.
        ImageView[] imageViews = twseView.titleView.getArrowButtons();
        imageViews[0].setVisibility(View.VISIBLE);
        imageViews[1].setVisibility(View.VISIBLE);
        imageViews[0].setOnClickListener(tabClickListener);
        imageViews[1].setOnClickListener(tabClickListener);

        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // num starts empty, so the price parse in updateUiRunnable fails into its catch until the
        // first quote arrives.
        exchange = new ItemExchange();
        exchange.num = "";
        // A new idle bar lets applyDetailToK start it from the first tick of this session.
        currentK = new ItemK();
        MarboView.OnActivityResume();
        twseView.titleView.setTitle(indexName);
        // "櫃買指數" selects market "101" and symbol "TWC00"; any other title selects "001" and
        // "TWA00".
        marketCode = indexName.equals("櫃買指數") ? "101" : "001";
        symbolCode = indexName.equals("櫃買指數") ? "TWC00" : "TWA00";
        if (twseView.nowView.trendView != null) {
            twseView.nowView.trendView.clear();
        }
        // Topic subscriptions wait for the socket's onOpened callback rather than being made here.
        connectSocket();
        // Showing the focused tab again reloads its data after the reset done in onPause.
        showPeriodView(periodLabels[twseView.tabBar.getFocusIndex()]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending restart first keeps a queued switch from running after the activity
        // pauses.
        handler.removeCallbacks(restartRunnable);
        MonitorUtil.reset(context);
        resetState();
    }

    /**
     * Each tap swaps to the other index name; the actual teardown and reconnect wait for
     * scheduleRefresh's delay.
     */
    private View.OnClickListener tabClickListener = v -> scheduleRefresh(indexName.equals("櫃買指數") ? "加權指數" : "櫃買指數");

    private Runnable restartRunnable = () -> restartActivity();

    /**
     * Runs after each parsed quote; between 8:31 and 8:59 (hhmm 831 to 859) it also closes the
     * loading dialog.
     */
    private Runnable updateUiRunnable = () -> {
        int hhmm = currentHhmm();
        if (hhmm > 830 && hhmm < 900) {
            dismissLoading();
        }
        twseView.detailAdapter.notifyDataSetChanged();
        twseView.nowView.infoText.setText(Html.fromHtml(buildQuoteHtml()));

        // diffPrice stays null until the first quote with data fields, so the price and change
        // texts keep their previous values before that.
        if (exchange.diffPrice != null) {
            twseView.priceText.setText(exchange.num);
            twseView.changeText.setText(exchange.diffPrice + exchange.diffPrice100);

            if ((exchange.diffPrice != null) && !exchange.diffPrice.isEmpty()) {
                // Positive change uses red, negative green and zero white; Float.valueOf accepts
                // the leading "+" that subscribeIndex puts on positive values.
                int color = Float.valueOf(exchange.diffPrice) > 0 ?
                        ContextCompat.getColor(this.context, R.color.red)
                        :
                        ContextCompat.getColor(this.context, R.color.nagetive_green);

                if (Float.valueOf(exchange.diffPrice) == 0) {
                    color = Color.WHITE;
                }

                twseView.priceText.setTextColor(color);
                twseView.changeText.setTextColor(color);
            }
        }

        // The light compares the last price with the plain tick mean: with num 17030 and
        // averagePrice 17005 the difference is 25, giving the red icon; a parse failure leaves the
        // text unchanged.
        try {
            float price = Float.valueOf(exchange.num);
            float deducted = price - averagePrice;
            twseView.amountText.setText(Html.fromHtml(H5.imageTag(trafficLightIcon(deducted)), H5.createImageGetter(context, 0, resizer.scale(4), resizer.scale(32), resizer.scale(14)), null));
        } catch (Exception e) {

        }
    };

    /**
     * Posted after new kline or minute data: redraws the trend view, then merges the live bar and
     * redraws the day, week or month chart.
     */
    private Runnable refreshChartRunnable = () -> {
        refreshChart();
        refreshPeriodData(true);
    };

    /**
     * Posted for messages outside the trading window: shows the previous close in white with the
     * neutral light.
     */
    private Runnable closedRunnable = () -> {
        dismissLoading();
        try {
            twseView.priceText.setText(exchange.previousClose);
            twseView.priceText.setTextColor(Color.WHITE);
            twseView.changeText.setTextColor(Color.WHITE);
            twseView.amountText.setText(Html.fromHtml(H5.imageTag(R.mipmap.ico_page_trafficlight),
                    H5.createImageGetter(context, 0, resizer.scale(4), resizer.scale(32), resizer.scale(14)), null));
        } catch (Exception ignored) {

        }
    };

    private void bindListeners() {
        ArrayList<String> tabTitles = new ArrayList<>(Arrays.asList(periodLabels));
        // Tab taps dispatch on the tab's text, so the labels in periodLabels must match the cases
        // in showPeriodView.
        twseView.tabBar.setItemsWithListener(tabTitles, (view, position, event, extra) -> showPeriodView(view.getText().toString()), 0);
        // Choosing an interval clears the "marboview_bubble" flag and subscribes to that interval,
        // unless its series is already cached in periodData.
        twseView.klineView.tickBar.setItemsWithListener(new ArrayList<>(Arrays.asList(minuteIntervals)),
                (view, position, event, extra) -> {
                    preferences.edit().putBoolean("marboview_bubble", false).apply();
                    subscribeKline(twseView.klineView.tickBar.getFocusIndex());
                }, 0);
        // Focusing a bar on the trend view writes its time, price, average and volume into the
        // header; a null bar leaves the header as it was.
        twseView.nowView.trendView.setOnFocusDataListener((canvas, bars, bar, owlData) -> {
            if (bar == null) {
                return;
            }
            String htmlText = buildTooltipHtml(owlData, bar);
            twseView.nowView.headerText.setText(Html.fromHtml(htmlText));
        });
    }

    private void connectSocket() {
        MonitorUtil.showConnecting(context, MonitorUtil.SocketType.StarWave);
        // Index and kline subscriptions are made only in onOpened, so they exist only after a
        // successful connection; onClosed updates the monitor and nothing else.
        stompClient = new BaseStompClient(context, context.getString(R.string.web_socket_domain), null, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient stompClient) {
                MonitorUtil.showConnected(context, MonitorUtil.SocketType.StarWave);
                subscribeIndex(stompClient);
                subscribeKline(twseView.klineView.tickBar.getFocusIndex());
            }

            @Override
            public void onClosed() {
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.StarWave);
            }
        });
    }

    /**
     * "即時" shows the trend view, "明細" shows the tick list, and every other label shows the K-line
     * view with its indicator bar.
     */
    private void showPeriodView(String title) {
        switch (title) {
            case "即時":
                showLoadingIfNeeded();
                twseView.nowView.setVisibility(View.VISIBLE);
                twseView.detailView.setVisibility(View.GONE);
                twseView.klineView.setVisibility(View.GONE);
                break;
            case "明細":
                twseView.nowView.setVisibility(View.GONE);
                twseView.detailView.setVisibility(View.VISIBLE);
                twseView.klineView.setVisibility(View.GONE);
                break;
            default:
                twseView.nowView.setVisibility(View.GONE);
                twseView.detailView.setVisibility(View.GONE);
                twseView.klineView.setVisibility(View.VISIBLE);
                // The interval bar is hidden first and shown again only for "分", the one tab whose
                // data depends on an interval.
                twseView.klineView.tickBar.setVisibility(View.GONE);
                // setupIndicators stores the title as the K-line view tag, which showPeriod,
                // applyChartData and refreshPeriodData read, so it must run before showPeriod.
                setupIndicators(title);
                if ("分".equals(title)) {
                    twseView.klineView.tickBar.setVisibility(View.VISIBLE);
                    subscribeKline(twseView.klineView.tickBar.getFocusIndex());
                }
                showPeriod(title);
                break;
        }
    }

    /**
     * No dialog once minute bars exist or between 8:31 and 8:59; the null check keeps a second
     * call from opening a second dialog.
     */
    private void showLoadingIfNeeded() {
        if (minuteData != null) return;
        int hhmm = currentHhmm();
        if (hhmm > 830 && hhmm < 900) return;
        ((Activity) context).runOnUiThread(() -> {
            if (loadingDialog == null) {
                loadingDialog = AppUtil.showProgressDialog(context);
            }
        });
    }

    /**
     * Running the two lifecycle steps in order tears down the socket and state for the old index
     * and builds them again for the current indexName.
     */
    private void restartActivity() {
        onPause();
        onResume();
    }

    /**
     * Each tap cancels the pending restart and any queued redraw for the old index, then waits 750
     * ms; two quick taps flip the name back and trigger one restart 750 ms after the second.
     */
    private synchronized void scheduleRefresh(String newIndexName) {
        indexName = newIndexName;
        handler.removeCallbacks(restartRunnable);
        handler.removeCallbacks(updateUiRunnable);
        handler.removeCallbacks(refreshChartRunnable);
        handler.postDelayed(restartRunnable, 750);
    }

    private void resetState() {
        // Clears the K-line chart before the data behind it is dropped.
        AppApplication.kChartView.LoadChartData("", true);
        MarboView.OnActivityResume();
        try {
            // Topic is picked by the same rule subscribeIndex uses, from the indexName at the time
            // of the call.
            String topic;
            if ("櫃買指數".equals(indexName)) {
                topic = "/topic/securitiesIndex.101";
            } else {
                topic = "/topic/securitiesIndex.001";
            }
            final String topicName = topic;
            // The unsubscribe completes on its own; any exception here, such as a null
            // stompClient, is printed and the rest of the reset still runs.
            stompClient
                    .getClient().unsubscribe(topic)
                    .subscribeOn(Schedulers.io())
                    .subscribe(() -> {
                        MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.StarWave, topicName);
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Streams are disposed before the client disconnects, then every reference is set to null
        // so the next resume builds fresh ones.
        if (klineSubscription != null) {
            klineSubscription.dispose();
        }
        if (indexSubscription != null) {
            indexSubscription.dispose();
        }
        if (stompClient != null) {
            stompClient.disconnect();
        }
        klineSubscription = null;
        indexSubscription = null;
        stompClient = null;
        exchange = new ItemExchange();
        exchange.num = "";
        expectedData = null;
        minuteData = null;
        dayData = null;
        monthData = null;
        weekData = null;
        currentK = null;
        priceSum = 0;
        tickCount = 0;
        lastVolume = BigDecimal.valueOf(0);
        volumeSum = BigDecimal.valueOf(0);
        amountSum = BigDecimal.valueOf(0);
        // A new empty cache makes subscribeKline subscribe again after the next resume.
        periodData = new ItemOwlData[5];
        minuteRows.clear();
        resetAverage();
        // Running means run last, after data fields, so the view reset sees no partial state.
        twseView.resetView();
    }

    private void resetAverage() {
        tickCount = 0;
        priceSum = 0;
        averagePrice = 0;
    }

    private void subscribeIndex(StompClient stompClient) {
        String indexTopic;
        // Topic suffix "101" or "001" matches marketCode for the same indexName.
        if ("櫃買指數".equals(indexName)) {
            indexTopic = "/topic/securitiesIndex.101";
        } else {
            indexTopic = "/topic/securitiesIndex.001";
        }
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, indexTopic);
            final String topicName = indexTopic;

            // The stream is stored so resetState can dispose it.
            indexSubscription = stompClient.topic(topicName)
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        // Messages for another destination are ignored.
                        if (!topicMessage.findHeader("destination").equals(topicName)) {
                            return;
                        }
                        MonitorUtil.showReceive(context, topicName);

                        try {
                            // The clock is read once per message, so the window test below uses
                            // one time for the whole message.
                            int hhmm = currentHhmm();
                            String json = topicMessage.getPayload().replaceAll("\"", "\"");

                            // A single object is wrapped as an array so both payload shapes parse
                            // the same way; only the last element's "content" is used.
                            if (!json.contains("[")) {
                                json = "[" + json + "]";
                            }

                            JSONArray jsonArray = new JSONArray(json);
                            String content = jsonArray.getJSONObject(jsonArray.length() - 1).getString("content");
                            JSONObject jsonObject = new JSONObject(content);
                            // A missing key throws JSONException into the outer catch, and the
                            // whole message is dropped.
                            String open = jsonObject.getString("open");
                            //最高
                            String high = jsonObject.getString("high");
                            //最低
                            String low = jsonObject.getString("low");
                            //昨收
                            String previousClose = jsonObject.getString("previousClose");

                            exchange.open = open;
                            exchange.high = high;
                            exchange.low = low;
                            exchange.previousClose = previousClose;

                            // Data is parsed for hhmm 900 to 1329, below 830 and above 1330; 830
                            // to 859 and exactly 1330 go to closedRunnable instead.
                            if ((hhmm > 859 && hhmm < 1330 || hhmm < 830 || hhmm > 1330)) {
                                String data = jsonObject.getString("data");
                                // Fields by position: 0 price, 1 sum, 2 count, 3 cumulative value,
                                // 4 timestamp yyyyMMddHHmmss, 5 reference price; too few fields
                                // throw into the outer catch.
                                String[] items = data.split(",");

                                if (items.length > 0) {
                                    float currentPrice = Float.parseFloat(items[0]);
                                    float referencePrice = Float.parseFloat(items[5]);
                                    // With price 17250.50 and reference 17200 this gives diffPrice
                                    // "+50.50" and diffPrice100 " (0.29%)▲".
                                    float diff = currentPrice - referencePrice;
                                    String plus = diff > 0 ? "+" : "";

                                    exchange.num = items[0];
                                    exchange.sum = items[1];
                                    exchange.count = items[2];
                                    exchange.priceSum = items[3];
                                    exchange.date = items[4];
                                    exchange.previousPrice = items[5];
                                    // Locale.US keeps the dot decimal point that
                                    // updateUiRunnable's Float.valueOf needs; the percent text
                                    // uses the default locale and is only displayed.
                                    exchange.diffPrice = String.format(Locale.US, "%s%.2f", plus, diff);
                                    exchange.diffPrice100 = String.format(Locale.getDefault(), " (%.2f%%)%s", diff * 100 / referencePrice, diff > 0 ? "▲" : "▼");

                                    // A zero change gets the neutral mark instead of the down
                                    // arrow chosen above.
                                    if (diff == 0) {
                                        exchange.diffPrice100 = String.format(Locale.getDefault(), " (%.2f%%)%s", 0f, "－");
                                    }
                                }

                                // The quote is drawn at once, before the ticks below are
                                // processed.
                                handler.post(updateUiRunnable);

                                // "details" holds a base64 gzip JSON array of strings, each a JSON
                                // array of one tick: time, close, an unused field, count,
                                // cumulative value, volume.
                                List messages = null;
                                if (jsonObject.has("details")) {
                                    messages = JSON.parseArray(GZipUtil.decompressBase64(jsonObject.getString("details")), String.class);
                                }
                                List<DetailItem> details = new ArrayList<>();
                                if (messages != null) {
                                    for (Object message : messages) {
                                        // Only JSONException is caught per record; other parse
                                        // errors leave the loop through the outer catch and drop
                                        // the rest of the batch.
                                        try {
                                            String item = message.toString();
                                            jsonArray = new JSONArray(item);

                                            // Seconds are included, so 9:00:05 gives 90005 and
                                            // 14:30:00 gives 143000.
                                            int timeInt = Integer.parseInt(jsonArray.getString(0).substring(8, 14));
                                            if (jsonArray.getString(0).substring(8, 14).equals("090000")) {
                                                //第一筆要過濾
                                                continue;
                                            }

                                            DetailItem detailItem = new DetailItem();
                                            detailItem.time = jsonArray.getString(0);
                                            detailItem.closePrice = jsonArray.getString(1);
                                            detailItem.tradeCount = jsonArray.getString(3);
                                            jsonArray.getString(2);
                                            detailItem.tradeValue = jsonArray.getString(4);
                                            // Delta against the last counted tick: cumulative
                                            // 1,250,000 after 1,200,000 gives totalAmount 50,000.
                                            detailItem.totalAmount = BigDecimal.valueOf(Long.parseLong(detailItem.tradeValue)).subtract(lastVolume);
                                            detailItem.volume = jsonArray.getString(5);
                                            detailItem.referencePrice = exchange.previousClose;
                                            // A record equal to the newest listed tick in both
                                            // cumulative value and price is a repeat and is
                                            // skipped.
                                            if (twseView.detailItems.size() > 0) {
                                                DetailItem firstItem = twseView.detailItems.get(0);

                                                if (firstItem.tradeValue.equals(detailItem.tradeValue)
                                                        && firstItem.closePrice.equals(detailItem.closePrice)) {
                                                    continue;
                                                }
                                            }

                                            // Ticks at 14:30:00 or later are dropped before they
                                            // reach the list.
                                            if (timeInt >= 143000) {
                                                continue;
                                            }
                                            // Newest first, so index 0 is always the item the
                                            // repeat test compares against.
                                            twseView.detailItems.add(0, detailItem);

                                            // A volume of "-1" is listed but neither counted nor
                                            // used to advance lastVolume.
                                            if (detailItem.volume.equals("-1")) {
                                                continue;
                                            }

                                            details.add(detailItem);
                                            lastVolume = BigDecimal.valueOf(Long.parseLong(detailItem.tradeValue));

                                            // Zero-delta ticks from 13:31 on stay listed but leave
                                            // the day bar and average rows unchanged.
                                            if (detailItem.totalAmount.equals(BigDecimal.valueOf(0)) && Integer.parseInt(detailItem.time.substring(8, 12)) > 1330) {
                                                continue;
                                            }
                                            // Day bar first, then running average; both read the
                                            // same totalAmount.
                                            applyDetailToK(detailItem);
                                            accumulateDetail(detailItem);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Only counted ticks reach details, and buildMinuteHistory
                                    // folds them into minute bars on the handler thread.
                                    expectedData = buildMinuteOwl(minuteRows);
                                    // The batch path rebuilds minute bars on the UI thread, where
                                    // the chart reads them. The single-tick path below extends the
                                    // open bar there too, through appendMinuteBar.
                                    buildMinuteHistory(details);
                                } else {
                                    // Without "details", the quote fields themselves form one tick
                                    // and pass the same filters as the batch path.
                                    if (items.length > 0) {
                                        int timeInt = Integer.parseInt(items[4].substring(8, 14));
                                        DetailItem detailItem = new DetailItem();
                                        detailItem.time = items[4];
                                        detailItem.closePrice = items[0];
                                        detailItem.tradeCount = items[2];
                                        String numBefMatch = items[1];
                                        detailItem.tradeValue = items[3];
                                        detailItem.volume = items[5];
                                        detailItem.totalAmount = BigDecimal.valueOf(Long.parseLong(detailItem.tradeValue)).subtract(lastVolume);

                                        detailItem.referencePrice = exchange.previousClose;
                                        if (timeInt >= 143000) {
                                            // A return here leaves the whole callback, so a
                                            // filtered single tick also skips the expectedData
                                            // rebuild and UI post below.
                                            return;
                                        }

                                        if (twseView.detailItems.size() > 0) {
                                            DetailItem firstItem = twseView.detailItems.get(0);
                                            if (firstItem.tradeValue.equals(detailItem.tradeValue)
                                                    && firstItem.closePrice.equals(detailItem.closePrice)) {
                                                return;
                                            }
                                        }
                                        twseView.detailItems.add(0, detailItem);

                                        if (detailItem.volume.equals("-1")) {
                                            return;
                                        }
                                        details.add(detailItem);

                                        lastVolume = BigDecimal.valueOf(Long.parseLong(detailItem.tradeValue));
                                        if (detailItem.totalAmount.equals(BigDecimal.valueOf(0)) && Integer.parseInt(detailItem.time.substring(8, 12)) > 1330) {
                                            return;
                                        }
                                        applyDetailToK(detailItem);
                                        accumulateDetail(detailItem);
                                        // Posted so lastK is only changed on the handler thread,
                                        // as buildMinuteHistory does.
                                        handler.post(() -> appendMinuteBar(detailItem));
                                    }
                                }

                                // Rebuilt after either path so the average series includes this
                                // message's ticks.
                                expectedData = buildMinuteOwl(minuteRows);
                                handler.post(updateUiRunnable);
                            } else {
                                handler.post(closedRunnable);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is drawn until the first minute bar exists; the range is set before the data so it
     * fits the current high and low.
     */
    public void refreshChart() {
        if (minuteData == null) {
            return;
        }
        if (twseView.nowView.trendView != null) {
            updateTrendRange();
            expectedData = buildMinuteOwl(minuteRows);
            twseView.nowView.trendView.setItemOwlData(minuteData);
            twseView.nowView.trendView.setExpectedValueData(expectedData);
            // The first successful draw closes the loading dialog.
            dismissLoading();
        }
    }

    private void updateTrendRange() {
        try {
            if (twseView.nowView != null && twseView.nowView.trendView != null) {
                // While the user is focusing a bar the range is kept, so the chart does not
                // rescale under the finger.
                if (twseView.nowView.trendView.isFocusing()) {
                    return;
                }
                if (exchange == null) {
                    return;
                }
                // Both limits are rounded distances from the previous close that reach the high
                // and low; the larger one gives a range that is symmetric about the previous
                // close.
                float up = upperLimit(Float.valueOf(exchange.previousClose), Float.valueOf(exchange.high));
                float down = lowerLimit(Float.valueOf(exchange.previousClose), Float.valueOf(exchange.low));
                float limit = up > down ? up : down;
                // Example: previous close 17000, high 17100, low 16950 give distances of 195 each,
                // so the range is 16805 to 17195; an empty or null field throws into the catch and
                // keeps the old range.
                float maxPct = limit + Float.valueOf(exchange.previousClose);
                float minPct = Float.valueOf(exchange.previousClose) - limit;
                twseView.nowView.trendView.setRange(Float.valueOf(exchange.previousClose), maxPct, minPct, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupIndicators(String title) {
        // The tag holds the tab label; applyChartData, refreshPeriodData and the kline callback
        // read it to know which series to draw.
        twseView.klineView.setTag(title);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resizer.scale(25));
        layoutParams.setMargins(resizer.scale(10), 0, 0, 0);
        ArrayList<String> indicatorList = new ArrayList<>(Arrays.asList(indicatorLabels));
        twseView.klineView.lineBar.setLayoutParams(layoutParams);
        twseView.klineView.lineBar.setShowType(2);
        // Positions 4, 5 and 6 flip the Bollinger, short and long average flags, whose defaults
        // are false, true and false; any tap reapplies the chart settings.
        twseView.klineView.lineBar.setItemsWithListener(indicatorList, (view, position, event, extra) -> {
            switch (position) {
                case 4:
                    preferences.edit().putBoolean("marboview_boll", !preferences.getBoolean("marboview_boll", false)).apply();
                    break;
                case 5:
                    preferences.edit().putBoolean("marboview_ma_short",
                            !preferences.getBoolean("marboview_ma_short", true)).apply();
                    break;
                case 6:
                    preferences.edit().putBoolean("marboview_ma_long",
                            !preferences.getBoolean("marboview_ma_long", false)).apply();
                    break;
            }
            twseView.klineView.applyChartSettings();
        }, 0);
    }

    private void applyChartData(ItemOwlData data) {
        // The tag selects the toPeriodData type, 0 for day, 1 for week and 2 for month; any other
        // tag loads nothing.
        AppApplication.kChartView.SetDisplayDateFormat(2, 0);
        switch (twseView.klineView.getTag().toString()) {
            case "日":
                String baseData0 = JSON.toJSONString(AppApplication.kChartView.toPeriodData(data, 0));
                AppApplication.kChartView.LoadChartData(baseData0, true);
                break;
            case "週":
                String baseData1 = JSON.toJSONString(AppApplication.kChartView.toPeriodData(data, 1));
                AppApplication.kChartView.LoadChartData(baseData1, true);
                break;
            case "月":
                String baseData2 = JSON.toJSONString(AppApplication.kChartView.toPeriodData(data, 2));
                AppApplication.kChartView.LoadChartData(baseData2, true);
                break;
        }
        MarboView.OnActivityResume();
    }

    @SuppressLint("CheckResult")
    private void subscribeKline(int index) {
        try {
            // A cached interval returns early, so choosing it again reuses the stored series
            // without subscribing.
            if (periodData[index] != null) {
                return;
            }
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.StarWave, minuteIntervals[index] + "." + marketCode);
            // For interval index 1 and market "101" the topic is "/topic/securitiesIndex.mk5.101".
            klineSubscription = stompClient.getClient().topic(String.format("/topic/securitiesIndex.mk%s.%s", minuteIntervals[index], marketCode))
                    .subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, minuteIntervals[index] + "." + marketCode);
                        String destination = topicMessage.findHeader("destination");
                        JSONObject jsonObject = new JSONObject(topicMessage.getPayload());
                        if (destination != null) {
                            // The destination is cut to "interval.market", such as "5.101"; a
                            // mismatch with the requested one clears the chart and drops the
                            // message.
                            String destinationLine = destination.replace("/topic/securitiesIndex.mk", "");
                            String contentLine = destinationLine.substring(0, destinationLine.lastIndexOf("."));
                            if (!destinationLine.equals(minuteIntervals[index] + "." + marketCode)) {
                                AppApplication.kChartView.LoadChartData("", true);
                                return;
                            }
                            // Maps the interval text back to its periodData slot; an unknown
                            // interval stays at slot 0.
                            int i = 0;
                            switch (contentLine) {
                                case "1":
                                    i = 0;
                                    break;
                                case "5":
                                    i = 1;
                                    break;
                                case "15":
                                    i = 2;
                                    break;
                                case "30":
                                    i = 3;
                                    break;
                                case "60":
                                    i = 4;
                                    break;
                            }
                            if (jsonObject.has("content")) {
                                ItemOwlData chartItemOwlData = new ItemOwlData();
                                chartItemOwlData.setTitle(AppApplication.kChartView.titles);
                                JSONArray jsonArray = new JSONArray(jsonObject.getString("content"));
                                // One element is a live update added to the cached series; if that
                                // slot is empty the row is not kept, and the titled but empty
                                // series below is what gets stored.
                                if (jsonArray.length() == 1) {
                                    jsonObject = jsonArray.getJSONObject(0);

                                    String date = jsonObject.getString("date");
                                    String hhmm = jsonObject.getString("hhmm");
                                    String open = jsonObject.getString("open");
                                    String high = jsonObject.getString("high");
                                    String low = jsonObject.getString("low");
                                    String close = jsonObject.getString("close");
                                    String amount = jsonObject.getString("price");

                                    // Bars whose "price" is "0" are skipped.
                                    if (!amount.equals("0")) {
                                        // Same 30-slot layout as appendToPeriod: key date plus
                                        // hhmm, open, high, low and close in 1 to 4, amount in 6,
                                        // the rest null.
                                        String[] chartItem = new String[30];
                                        chartItem[0] = date + hhmm;
                                        chartItem[1] = open;
                                        chartItem[2] = high;
                                        chartItem[3] = low;
                                        chartItem[4] = close;
                                        chartItem[6] = amount;
                                        if (periodData[i] != null) {
                                            chartItemOwlData = periodData[i];
                                            chartItemOwlData.addItem(new ArrayList<>(Arrays.asList(chartItem)));
                                        }
                                    }
                                } else {
                                    // Several elements form a full history loaded into a new
                                    // series.
                                    for (int c = 0; c < jsonArray.length(); c++) {
                                        JSONObject jo = jsonArray.getJSONObject(c);

                                        String date = jo.getString("date");
                                        String hhmm = jo.getString("hhmm");
                                        String open = jo.getString("open");
                                        String high = jo.getString("high");
                                        String low = jo.getString("low");
                                        String close = jo.getString("close");
                                        String amount = jo.getString("price");

                                        if (amount.equals("0")) {
                                            continue;
                                        }

                                        String[] chartItem = new String[30];
                                        chartItem[0] = date + hhmm;
                                        chartItem[1] = open;
                                        chartItem[2] = high;
                                        chartItem[3] = low;
                                        chartItem[4] = close;
                                        chartItem[6] = amount;
                                        chartItemOwlData.addItem(new ArrayList<>(Arrays.asList(chartItem)));
                                    }
                                }
                                // The trend view is redrawn whatever tab is showing.
                                handler.post(refreshChartRunnable);
                                // The series is cached only while "分" is showing, then the focused
                                // interval's series is loaded into the chart.
                                if ("分".equals(twseView.klineView.getTag()) && periodData != null) {
                                    periodData[i] = AppApplication.kChartView.addAllIndicators(chartItemOwlData);
                                    if (twseView.klineView != null && periodData[twseView.klineView.tickBar.getFocusIndex()] != null) {
                                        AppApplication.kChartView.LoadChartData(JSON.toJSONString(periodData[twseView.klineView.tickBar.getFocusIndex()]), true);
                                        MarboView.OnActivityResume();
                                    }
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass the focused interval, so the same slot is decorated and loaded; drawing happens
     * only on tab 2, and an uncached interval clears both the trend view and the chart.
     */
    public void showMinuteData(int index) {
        if (periodData[twseView.klineView.tickBar.getFocusIndex()] != null) {
            if (twseView.klineView != null && twseView.tabBar.getFocusIndex() == 2) {
                AppApplication.kChartView.SetDisplayDateFormat(3, 1);

                if (periodData == null || periodData[index] == null) {
                    AppApplication.kChartView.LoadChartData("", true);
                }
                ItemOwlData chartItemOwlData = periodData[twseView.klineView.tickBar.getFocusIndex()];
                periodData[twseView.klineView.tickBar.getFocusIndex()] = AppApplication.kChartView.addAllIndicators(chartItemOwlData);

                AppApplication.kChartView.LoadChartData(JSON.toJSONString(periodData[index]), true);

                MarboView.OnActivityResume();
            }
        } else {
            if (twseView.nowView.trendView != null) {
                twseView.nowView.trendView.clear();
            }
            AppApplication.kChartView.LoadChartData("", true);
        }
    }

    private void applyDetailToK(DetailItem detailItem) {
        // The first tick starts the bar with its full timestamp as key; buildLiveRow later takes
        // its first 8 characters as the date.
        if (currentK.isIdle()) {
            currentK.start2(detailItem.time, Float.parseFloat(detailItem.closePrice));
        }

        // A "0" price may still start the bar above, but it never changes its values.
        if (detailItem.closePrice.equals("0")) {
            return;
        }
        // Prices more than 1000 away from the bar's open are ignored: with open 17000, a tick of
        // 18100 is dropped.
        if (Math.abs((Float.parseFloat(detailItem.closePrice) - Float.parseFloat(currentK.openText()))) > 1000) {
            return;
        }
        currentK.updateLow(Float.parseFloat(detailItem.closePrice));
        currentK.updateHigh(Float.parseFloat(detailItem.closePrice));
        currentK.addAmount(detailItem.totalAmount);
        currentK.setClose(Float.parseFloat(detailItem.closePrice));
    }

    /**
     * Sorts the passed list in place by integer key, so "0905" (905) comes before "1000"; both
     * this and accumulateDetail are synchronized on the activity, so sorting and row replacement
     * do not overlap.
     */
    public synchronized ItemOwlData buildMinuteOwl(ArrayList<ArrayList<String>> datas) {
        try {
            ItemOwlData minuteData = new ItemOwlData();
            minuteData.addTitle("日期");
            minuteData.addTitle("股票代號");
            minuteData.addTitle("開盤價");
            minuteData.addTitle("最高價");
            minuteData.addTitle("最低價");
            minuteData.addTitle("收盤價");
            minuteData.addTitle("成交量");
            // A non-numeric key throws here and the method returns null.
            Collections.sort(datas, (o1, o2) -> Integer.parseInt(o1.get(0)) - Integer.parseInt(o2.get(0)));
            minuteData.setData(datas);
            return minuteData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the size of the offset, not its sign, snapped by the band of baseValue plus offset:
     * below 10 down to 0.01, 10 to 50 up to 0.05, 50 to 100 down to 0.1, 100 to 500 up to 0.5, 500
     * to 1000 down to 1, and 1000 or more down to 5.
     */
    private float roundTick(float baseValue, float tickValue) {
        float price = baseValue + tickValue;
        tickValue = Math.abs(tickValue);
        if (price < 10) {
            return tickValue - (tickValue % 0.01f);
        }
        if (price >= 10 && price < 50) {
            float tick = tickValue % 0.05f;
            if (tick == 0) {
                return tickValue;
            }
            return tickValue - tick + 0.05f;
        }
        if (price >= 50 && price < 100) {
            return tickValue - (tickValue % 0.1f);
        }
        if (price >= 100 && price < 500) {
            float tick = tickValue % 0.5f;
            if (tick == 0) {
                return tickValue;
            }
            return tickValue - tick + 0.5f;
        }
        if (price >= 500 && price < 1000) {
            return tickValue - (tickValue % 1.0f);
        }
        // Example: base 17000 with offset 195.5 lands in the top band and returns 195.
        if (price >= 1000) {
            return tickValue - (tickValue % 5.0f);
        }
        // Reached only when the price is NaN, since every comparison above is then false.
        return tickValue;
    }

    /**
     * The rate is a percentage of the previous close, starting at 0.15 and growing by 1 until the
     * low is covered or the rate passes 10, so it ends at about 10.15 at most.
     */
    private float lowerLimit(float previousClose, float lowValue) {
        float adjustRate = 0.15F;
        float baseDelta = previousClose * adjustRate;

        // Example: close 17000 and low 16950: 0.15 gives 25.5, too small, so 1.15 gives 195.5,
        // which covers it.
        while (lowValue < previousClose - baseDelta / 100 && adjustRate <= 10) {
            adjustRate += 1;
            baseDelta = previousClose * adjustRate;
        }

        return roundTick(previousClose, -(baseDelta / 100));
    }

    /**
     * Mirror of lowerLimit for the high side, with the same rate steps and the same upper bound on
     * the rate.
     */
    private float upperLimit(float previousClose, float highValue) {
        float adjustRate = 0.15F;
        float baseDelta = previousClose * adjustRate;

        while (highValue > previousClose + baseDelta / 100 && adjustRate <= 10) {
            adjustRate += 1;
            baseDelta = previousClose * adjustRate;
        }

        return roundTick(previousClose, baseDelta / 100);
    }

    /**
     * Folds the batch into one-minute bars on the UI thread. A bar closes when a tick's minute
     * is one past the bar's key minute, after a tick at second 55, or at any tick from 13:30 on.
     * Every tick appends the bar's current state through appendToPeriod.
     */
    private void buildMinuteHistory(List<DetailItem> minuteDetails) {
        // The whole batch is folded on the handler thread with its own bar, so it does not
        // interleave with appendMinuteBar.
        handler.post(() -> {
            ItemK divider = new ItemK();
            for (DetailItem detailItem : minuteDetails) {
                float closePrice = Float.parseFloat(detailItem.closePrice);
                String datePart = detailItem.time.substring(0, 8);
                int hour = Integer.parseInt(detailItem.time.substring(8, 10));
                int minute = Integer.parseInt(detailItem.time.substring(10, 12));
                int second = Integer.parseInt(detailItem.time.substring(12, 14));

                if (detailItem.totalAmount.equals(BigDecimal.valueOf(0))
                        && Integer.parseInt(detailItem.time.substring(8, 12)) > 1330) {
                    continue;
                }

                // A last tick at 13:30 or later starts a fresh bar instead of joining the open
                // one.
                if (hour == 13 && minute >= 30 && minuteDetails.indexOf(detailItem) == minuteDetails.size() - 1) {
                    divider.reset();
                }

                if (!divider.isIdle()) {
                    // A tick one minute past the bar's key minute closes the bar, so 0905 closes
                    // when a 0906 tick arrives.
                    if (minute == Integer.parseInt(divider.key.substring(10, 12)) + 1) {
                        divider.reset();
                    }
                }

                if (divider.isIdle()) {
                    // Bar keys are the date plus hhmm, such as the date followed by "0905".
                    divider.start2(String.format("%s%02d%02d", datePart, hour, minute), closePrice);
                }

                // A "0" price can open a bar but adds nothing to it.
                if (detailItem.closePrice.equals("0")) {
                    continue;
                }

                divider.updateLow(closePrice);
                divider.updateHigh(closePrice);
                divider.addAmount(detailItem.totalAmount);
                divider.addVolume(Float.valueOf(detailItem.tradeCount));
                divider.setClose(closePrice);

                // A row is appended for every tick, each holding the bar's state after that tick.
                appendToPeriod(0, divider);

                if (second == 55 || (hour == 13 && minute >= 30)) {
                    divider.reset();
                } else {
                    // Sharing the object lets appendMinuteBar keep extending the bar this batch
                    // left open.
                    lastK = divider;
                }
            }

            // The average series is rebuilt after all bars, then the chart refresh is posted after
            // them.
            expectedData = buildMinuteOwl(minuteRows);
            handler.post(refreshChartRunnable);
        });
    }

    /**
     * Sums of delta times price and of deltas; their ratio is the value-weighted average written
     * into minuteRows.
     */
    BigDecimal amountSum = BigDecimal.valueOf(0);
    BigDecimal volumeSum = BigDecimal.valueOf(0);

    /**
     * Example: deltas 100 at 17000 and 300 at 17010 give 6,803,000 / 400 = 17007.50, rounded up to
     * 2 decimals.
     */
    private synchronized void accumulateDetail(DetailItem detailItem) {
        addPrice(Float.parseFloat(detailItem.closePrice));
        BigDecimal currentPrice = BigDecimal.valueOf(Float.parseFloat(detailItem.closePrice));
        amountSum = amountSum.add(detailItem.totalAmount.multiply(currentPrice));
        // While volumeSum is zero the division below throws ArithmeticException, which reaches the
        // subscription's outer catch.
        volumeSum = volumeSum.add(detailItem.totalAmount);

        // A 09:00:00 tick adds to the sums but gets no row.
        if (detailItem.time.substring(8, 14).equals("090000")) {
            return;
        }
        Integer hour = Integer.parseInt(detailItem.time.substring(8, 10));
        Integer minute = Integer.parseInt(detailItem.time.substring(10, 12));
        Integer second = Integer.parseInt(detailItem.time.substring(12, 14));

        // Replace the existing row of the same minute
        Iterator<ArrayList<String>> iterator = minuteRows.iterator();
        // Removing every row with this minute keeps one row per minute, holding the latest
        // average.
        while (iterator.hasNext()) {
            if (iterator.next().get(0).equals(detailItem.time.substring(8, 12))) {
                iterator.remove();
            }
        }
        // Columns follow buildMinuteOwl's seven titles: key, empty code, zero open, high and low,
        // the average as close, zero volume.
        ArrayList<String> chartItem = new ArrayList<>();
        chartItem.add(detailItem.time.substring(8, 12));
        chartItem.add("");
        chartItem.add("0");
        chartItem.add("0");
        chartItem.add("0");
        chartItem.add(String.valueOf(amountSum.divide(volumeSum, 2, BigDecimal.ROUND_UP)));
        chartItem.add("0");
        minuteRows.add(chartItem);
    }

    /**
     * Plain mean of tick prices: 17000 then 17010 gives 17005.
     */
    private void addPrice(float price) {
        tickCount++;
        priceSum += price;
        averagePrice = priceSum / tickCount;
    }

    /**
     * Values over 100,000,000 get "億" and over 10,000 get "萬", so 250,000,000 shows "2.50億" and
     * 35,000 shows "3.50萬"; zero or less shows "-".
     */
    private String formatAmount(float value) {
        DecimalFormat formatter = new DecimalFormat(",##0.00");
        if (value > 100000000) {
            return formatter.format(value / 100000000) + "億";
        }
        if (value > 10000) {
            return formatter.format(value / 10000) + "萬";
        }
        if (value > 0) {
            return formatter.format(value);
        }
        return "-";
    }

    /**
     * The live row is merged only when currentK has started; a null currentK makes buildLiveRow
     * return null, so isIdle is never reached.
     */
    private void refreshPeriodData(boolean logActivation) {
        ArrayList<String> liveRow = buildLiveRow();
        if (liveRow != null && !currentK.isIdle()) {
            // A day bar with the same date is merged; a new date is appended.
            if (dayData != null) {
                if (dayData.getCount() != 0
                        && dayData.getDate(dayData.getCount() - 1).equals(liveRow.get(0))) {
                    dayData.mergeLiveKbar2(liveRow);
                } else {
                    dayData.addItem(liveRow);
                }
            }

            // Week: a new bar starts when the last one is empty or from an earlier week. Otherwise,
            // an earlier date is appended and a later date is merged. The same date is merged only
            // into a live "KF" row.
            if (weekData != null) {
                if (weekData.getCount() == 0 || AppUtil.weekOf(weekData.getDate(weekData.getCount() - 1)) < AppUtil.weekOf(liveRow.get(0))) {
                    weekData.addItem(liveRow);
                } else {
                    long weekLast = AppUtil.toDateNumber(weekData.getDate(weekData.getCount() - 1));
                    long liveDate = AppUtil.toDateNumber(liveRow.get(0));
                    if (liveDate < weekLast) {
                        weekData.addItem(liveRow);
                    } else if (liveDate > weekLast) {
                        weekData.mergeLiveKbarIndex(liveRow);
                    } else if ("KF".equals(weekData.getName(weekData.getCount() - 1))) {
                        weekData.mergeLiveKbarIndex(liveRow);
                    }
                }
            }

            if (monthData != null) {
                // The month row gets a yyyyMM key in front, shifting the other fields by one; that
                // key is compared with the last bar's year field.
                ArrayList<String> monthRow = new ArrayList<>(liveRow);
                monthRow.add(0, liveRow.get(0).substring(0, 6));
                // A new month is appended; the same date is merged only into a "KF" row; a later
                // date in the same month is merged.
                if (monthData.getCount() == 0
                        || !monthData.getYear(monthData.getCount() - 1).equals(monthRow.get(0))) {
                    monthData.addItem(monthRow);
                } else if (monthData.getDate(monthData.getCount() - 1).equals(monthRow.get(1))) {
                    if ("KF".equals(monthData.getName(monthData.getCount() - 1))) {
                        monthData.mergeLiveKbarIndex(monthRow);
                    }
                } else {
                    monthData.mergeLiveKbarIndex(monthRow);
                }
            }
        }
        try {
            // Only refreshChartRunnable passes true; loadPeriodData passes false and draws the
            // chart itself.
            if (logActivation) {
                if ("日".equals(twseView.klineView.getTag().toString())) {
                    applyChartData(dayData);
                }
                if ("週".equals(twseView.klineView.getTag())) {
                    applyChartData(weekData);
                }
                if ("月".equals(twseView.klineView.getTag())) {
                    applyChartData(monthData);
                }
            }
        } catch (Exception ignored) {

        }
    }

    private String buildTooltipHtml(ItemOwlData itemOwlData, ArrayList<String> bar) {
        // The bar time is shown as hh:mm, and bars after 13:30 are labelled 13:30.
        String date = itemOwlData.getDate(bar);
        String superDate = String.format("%s:%s", date.substring(8, 10), date.substring(10, 12));
        if (Integer.parseInt(date.substring(8, 12)) > 1330) {
            superDate = "13:30";
        }

        String average = "-";
        try {
            // Looks for the average row with the bar's hhmm; a 1329 bar without its own row shows
            // the 1330 average; any failure leaves "-".
            for (int c = 0; c < expectedData.getCount(); c++) {
                if (date.substring(8, 12).equals(expectedData.getDate(c))) {
                    average = String.format("%.2f", expectedData.getClose(c));
                    break;
                }
                if ("1329".equals(date.substring(8, 12)) && "1330".equals(expectedData.getDate(c))) {
                    average = String.format("%.2f", expectedData.getClose(c));
                }
            }
        } catch (Exception ignored) {

        }

        // Price colour is relative to previousPrice: red above, green below, white equal.
        float deducted = itemOwlData.getClose(bar) - Float.valueOf(exchange.previousPrice);
        String priceColor = deducted > 0 ? "#FF3030" : "#00FF00";
        if (deducted == 0) {
            priceColor = "#FFFFFF";
        }
        String averageColor = "#FF3030";
        try {
            // A "-" average fails to parse and falls back to red.
            if ((Float.parseFloat(average) - Float.valueOf(exchange.previousPrice)) > 0) {
                averageColor = "#FF3030";
            } else {
                averageColor = "#00FF00";
            }
        } catch (Exception e) {
            averageColor = "#FF3030";
        }
        String plus = deducted > 0 ? "+" : "";
        String diffPrice = String.format(Locale.getDefault(), "%s%.2f", plus, deducted);
        // Example: close 17250 against 17200 gives "+50.00" and " (0.29%)▲".
        String diffPrice100 = String.format(Locale.getDefault(), " (%.2f%%)%s", (deducted) * 100 / Float.valueOf(exchange.previousPrice), deducted > 0 ? "▲" : "▼");
        String priceChange = itemOwlData.getClose(bar) + diffPrice + diffPrice100;
        String volume = formatAmount(itemOwlData.getAmount(bar));
        return H5.colorText("#F8C91C", superDate) + H5.getSpaces(2) + H5.colorText("#FFFFFF", "價:") + H5.getNbsp() + H5.colorText(priceColor, priceChange) + H5.getSpaces(2)
                + H5.colorText("#FFFFFF", "均:") + H5.getNbsp() + H5.colorText(averageColor, average) + H5.getSpaces(2)
                + H5.colorText("#FFFFFF", "量:") + H5.getNbsp() + H5.colorText("#F8C91C", volume);
    }

    /**
     * Row layout: date, symbol, "KF", open, high, low, close and amount with no decimals, so
     * "12345.6" becomes "12346"; a null bar or key gives null.
     */
    private ArrayList<String> buildLiveRow() {
        try {
            ArrayList<String> row = new ArrayList<>();
            row.add(currentK.key.substring(0, 8));
            row.add(symbolCode);
            row.add("KF");
            row.add(currentK.openText());
            row.add(currentK.highText());
            row.add(currentK.lowText());
            row.add(currentK.closeText());
            row.add(String.format("%.0f", Float.valueOf(currentK.amountText())));
            return row;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the handler thread for single ticks; ticks after 14:30 are ignored and zero-delta
     * ticks after 13:30 are skipped.
     */
    private void appendMinuteBar(DetailItem detailItem) {
        float closePrice = Float.parseFloat(detailItem.closePrice);
        String datePart = detailItem.time.substring(0, 8);
        int hour = Integer.parseInt(detailItem.time.substring(8, 10));
        int minute = Integer.parseInt(detailItem.time.substring(10, 12));
        int second = Integer.parseInt(detailItem.time.substring(12, 14));

        if (Integer.parseInt(detailItem.time.substring(8, 12)) > 1430) {
            return;
        }

        if (detailItem.totalAmount.equals(BigDecimal.valueOf(0))
                && Integer.parseInt(detailItem.time.substring(8, 12)) > 1330) {
            return;
        }

        if (lastK.isIdle()) {
            // Any tick from 13:30 on starts a bar keyed "1330", so the close lands in one bar.
            if (hour == 13 && minute >= 30) {
                lastK.start2(String.format("%s1330", datePart), closePrice);
            } else {
                lastK.start2(String.format("%s%02d%02d", datePart, hour, minute), closePrice);
            }
        }

        if (detailItem.closePrice.equals("0")) {
            return;
        }

        lastK.updateLow(closePrice);
        lastK.updateHigh(closePrice);
        lastK.addAmount(detailItem.totalAmount);
        lastK.addVolume(Float.parseFloat(detailItem.tradeCount));
        lastK.setClose(closePrice);

        // Every tick appends a row with the bar's current state.
        appendToPeriod(0, lastK);

        // Here a bar closes only after second 55 or from 13:30; there is no minute-change test as
        // in buildMinuteHistory.
        if (second == 55 || (hour == 13 && minute >= 30)) {
            lastK.reset();
        }
        handler.post(refreshChartRunnable);
    }

    /**
     * Only period 0, the minute bars, is handled; other values build the row and drop it.
     */
    private void appendToPeriod(int period, ItemK kbar) {
        String[] symbolItem = new String[30];
        symbolItem[0] = kbar.getKey();
        symbolItem[1] = kbar.openText();
        symbolItem[2] = kbar.highText();
        symbolItem[3] = kbar.lowText();
        symbolItem[4] = kbar.closeText();
        symbolItem[6] = kbar.amountText();

        switch (period) {
            case 0:
                // Created on first use with the chart titles, which ends the loading state in
                // refreshChart and showLoadingIfNeeded.
                if (minuteData == null) {
                    minuteData = new ItemOwlData();
                    minuteData.setTitle(AppApplication.kChartView.titles);
                }
                minuteData.addItem(new ArrayList<>(Arrays.asList(symbolItem)));
                break;
        }
    }

    /**
     * Returns the clock in Taipei time as an integer hhmm. For example, 13:05 gives 1305 and 00:05
     * gives 5.
     */
    private int currentHhmm() {
        Calendar now = Calendar.getInstance();
        // A new formatter each call means no SimpleDateFormat instance is shared between the
        // socket thread and the handler thread.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        // 设置时区为 UTC+8:00
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));

        String formattedTime = timeFormat.format(now.getTime());
        String hours = formattedTime.split(":")[0]; // 获取小时字符串
        String minutes = formattedTime.split(":")[1]; // 获取分钟字符串

        // 拼接小时和分钟，并转换为整数
        int hhmm = Integer.parseInt(hours + minutes);
        return hhmm;
    }

    /**
     * Thresholds are inclusive: 20 or more gives red, -20 or less gives green, so 19.9 gives
     * yellow.
     */
    private int trafficLightIcon(float delta) {
        if (delta >= 20) {
            return R.mipmap.ico_page_trafficlight_r;
        }
        if (delta <= -20) {
            return R.mipmap.ico_page_trafficlight_g;
        }
        return R.mipmap.ico_page_trafficlight_y;
    }

    /**
     * An empty or null previousClose throws here, which buildQuoteHtml catches and replaces with
     * its "--" text.
     */
    private String colorForPrice(float value) {
        if (value == Float.valueOf(exchange.previousClose)) {
            return "#FFFFFF";
        }
        return value > Float.valueOf(exchange.previousClose) ? "#FF3030" : "#00FF00";
    }

    /**
     * The null check runs on the calling thread; the dismiss and clearing happen on the UI thread.
     */
    private void dismissLoading() {
        if (loadingDialog == null) return;
        Activity activity = (Activity) this.context;
        activity.runOnUiThread(() -> {
            loadingDialog.dismiss();
            loadingDialog = null;
        });
    }

    /**
     * priceSum here is the cumulative value from the quote: over 100,000,000 gives "億", over
     * 10,000 gives "萬", and anything lower shows "-".
     */
    private String buildQuoteHtml() {
        try {
            Float priceSum = Float.valueOf(exchange.priceSum);
            DecimalFormat df = new DecimalFormat(",##0.00");
            String amountText = "-";
            if (priceSum > 100000000) {
                amountText = df.format(priceSum / 100000000) + "億";
            } else if (priceSum > 10000) {
                amountText = df.format(priceSum / 10000) + "萬";
            }

            float openFloat = Float.valueOf(exchange.open);
            float highFloat = Float.valueOf(exchange.high);
            float lowFloat = Float.valueOf(exchange.low);
            String openColor = colorForPrice(openFloat);
            String highColor = colorForPrice(highFloat);
            String lowColor = colorForPrice(lowFloat);

            return H5.colorText("#FFFFFF", "開") + H5.getNbsp() + H5.colorText(openColor, exchange.open) + H5.getSpaces(2)
                    + H5.colorText("#FFFFFF", "高") + H5.getNbsp() + H5.colorText(highColor, exchange.high) + H5.getSpaces(2)
                    + H5.colorText("#FFFFFF", "低") + H5.getNbsp() + H5.colorText(lowColor, exchange.low) + H5.getSpaces(2)
                    + H5.colorText("#FFFFFF", "總量") + H5.getNbsp() + H5.colorText("#F8C91C", amountText);
        } catch (Exception e) {
            // Used when any field fails to parse, as before the first message.
            return H5.colorText("#FFFFFF", "開") + H5.getNbsp() + H5.colorText("#FFFFFF", "--") + H5.getSpaces(2)
                    + H5.colorText("#FFFFFF", "高") + H5.getNbsp() + H5.colorText("#FFFFFF", "--") + H5.getSpaces(2)
                    + H5.colorText("#FFFFFF", "低") + H5.getNbsp() + H5.colorText("#FFFFFF", "--") + H5.getSpaces(2)
                    + H5.colorText("#FFFFFF", "總量") + H5.getNbsp() + H5.colorText("#FFFFFF", "--");
        }
    }

    private void loadPeriodData(String owlCode) {
        // Requests run after authorization with Integer.MAX_VALUE as the count; the reply is
        // reversed, then stored by which period code the client model's active tag contains.
        AppApplication.smallOwlAuthLoader.authorize(context, token -> {
            SmallOwlManager manager = new SmallOwlManager(context);

            manager.requestData(token, owlCode, symbolCode, String.valueOf(Integer.MAX_VALUE), (json, clientModel) -> {
                ItemOwlData owlData = JSON.parseObject(json, ItemOwlData.class);
                if (owlData == null) {
                    return;
                }
                owlData.reverse();

                if (clientModel.getActiveTag().contains(context.getString(R.string.owl_app_day_code))) {
                    dayData = owlData;
                    // The live bar is merged before drawing, and the chart is redrawn only if its
                    // tab is still the one showing.
                    refreshPeriodData(false);
                    if ("日".equals(twseView.klineView.getTag())) {
                        applyChartData(owlData);
                    }
                } else if (clientModel.getActiveTag().contains(context.getString(R.string.owl_app_week_code))) {
                    weekData = owlData;
                    refreshPeriodData(false);
                    if ("週".equals(twseView.klineView.getTag())) {
                        applyChartData(owlData);
                    }
                } else if (clientModel.getActiveTag().contains(context.getString(R.string.owl_app_month_code))) {
                    monthData = owlData;
                    refreshPeriodData(false);
                    if ("月".equals(twseView.klineView.getTag())) {
                        applyChartData(owlData);
                    }
                }
            });
        });
    }

    /**
     * "分" and "即時" go to the kline cache; day, week and month draw a loaded series or request it;
     * any other title has no code and does nothing.
     */
    private void showPeriod(String title) {
        String owlCode = "";
        switch (title) {
            case "分":
            case "即時":
                showMinuteData(twseView.klineView.tickBar.getFocusIndex());
                return;
            case "日":
                owlCode = context.getString(R.string.owl_app_day_code);
                if (dayData != null) {
                    applyChartData(dayData);
                    return;
                }
                break;
            case "週":
                owlCode = context.getString(R.string.owl_app_week_code);
                if (weekData != null) {
                    applyChartData(weekData);
                    return;
                }
                break;
            case "月":
                owlCode = context.getString(R.string.owl_app_month_code);
                if (monthData != null) {
                    applyChartData(monthData);
                    return;
                }
                break;
        }

        if (AppUtil.isEmpty(owlCode)) {
            return;
        }

        loadPeriodData(owlCode);
    }

    /**
     * Bar state is idle until start2 sets the key and open, low and high from one price; reset
     * clears the values and marks it idle but keeps the key.
     */
    private class ItemK {
        private String key;
        private float open;
        private float low;
        private float high;
        private float close;
        private BigDecimal amount = BigDecimal.valueOf(0);
        private float volume;
        private boolean idle = true;

        /**
         * low and high are 0 after reset, so start2 must run before these or the bar keeps a 0
         * low.
         */
        public void updateLow(float value) {
            if (value < low) {
                low = value;
            }
        }

        public void updateHigh(float value) {
            if (value > high) {
                high = value;
            }
        }

        public void addVolume(float amt) {
            volume += amt;
        }

        /**
         * Text forms use two decimals in the default locale; buildLiveRow and the kline rows pass
         * these strings on.
         */
        public String openText() {
            return String.format("%.2f", open);
        }

        public String amountText() {
            return amount.toString();
        }

        public boolean isIdle() {
            return idle;
        }

        public void reset() {
            open = 0;
            low = 0;
            high = 0;
            close = 0;
            amount = BigDecimal.valueOf(0);
            volume = 0;
            idle = true;
        }

        /**
         * Close, amount and volume are not set here; they start at 0 only because reset or
         * construction left them so.
         */
        public void start2(String key, float basePrice) {
            this.key = key;
            open = basePrice;
            low = basePrice;
            high = basePrice;
            idle = false;
        }

        public String getKey() {
            return key;
        }

        public String lowText() {
            return String.format("%.2f", low);
        }

        public String highText() {
            return String.format("%.2f", high);
        }

        public void setClose(float value) {
            close = value;
        }

        public void addAmount(BigDecimal delta) {
            amount = amount.add(delta);
        }

        public String closeText() {
            return String.format("%.2f", close);
        }
    }
}
