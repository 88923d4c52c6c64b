/*
 * Connects one stock's chart views to live STOMP topics and turns each message into view updates.
 * The constructor opens five topic subscriptions on the RxJava io scheduler. The ball-line handler
 * opens three more, for accumulated price-amount maps, whenever the caller's matching map is still
 * empty. Major and retail messages become running totals whose bounds sit in shared fields;
 * refreshCharts draws them through toOwlData and buildKbar. Handlers write into the shared
 * ClassVariable and the caller's maps from background threads, and reset() disposes every
 * subscription and clears the chart data.
 */
package com.talrevex.chipquarterback.object.stock;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemLargeLoose;
import com.talrevex.chipquarterback.domain.ItemPriceKbar;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.graphview.ItemBallData;
import com.talrevex.graphview.ItemOwlData;
import com.talrevex.graphview.beef.GraphBase;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class TopicPower {

    /**
     * Running-total bounds for the two charts. The large-loose handler rewrites them on an io
     * thread for each message, refreshCharts copies them, and reset() zeroes them.
     */
    private int maxMajor = 0, maxRetail = 0, minMajor = 0, minRetail = 0;

    private Context context;
    private StockInfoView.ClassVariable classVariable;
    /**
     * Chart tables built from the latest large-loose message. A null value makes refreshCharts
     * clear the matching chart.
     */
    private ItemOwlData majorOwlData, retailOwlData;
    /**
     * One handle per topic, so reset() can dispose each one. The three amount handles are also
     * disposed and replaced whenever their loader runs again.
     */
    private Disposable bubbleSubscription, largeLooseSubscription,
            amountSubscription, fiveDaySubscription, threeDaySubscription,
            rsiSubscription, kdSubscription,
            ballLineSubscription;

    /**
     * Subscriptions start at once, so context must already be an Activity (refreshCharts casts it)
     * and classVariable.stockCode must be set. The three maps are filled in place by the amount
     * loaders: map_0d from the three-day topic, map_m1d from the five-day topic and map_m2d from
     * the ten-day topic.
     */
    public TopicPower(StompClient stomp, Context context, StockInfoView.ClassVariable classVariable,
                      Map<Float, Integer> map_0d, Map<Float, Integer> map_m1d, Map<Float, Integer> map_m2d) {

        this.context = context;
        this.classVariable = classVariable;

        //大戶散戶籌碼
        try {
            // Each topic path is a string resource formatted with the stock code. MonitorUtil is
            // told of the subscription before it opens and of each message as it arrives.
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "大戶散戶-" + classVariable.stockCode);
            largeLooseSubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_large_loose_value), classVariable.stockCode))
                    .subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "大戶散戶-" + classVariable.stockCode);

                        try {
                            // The payload is a bare JSON array, so it is wrapped as the dataList
                            // field to let fastjson bind it to ItemLargeLoose.
                            ItemLargeLoose tempLargPoint = JSON.parseObject("{\"dataList\":" + topicMessage.getPayload() + "}", ItemLargeLoose.class);
                            List<ItemPriceKbar> largeList = new ArrayList<>();
                            List<ItemPriceKbar> looseList = new ArrayList<>();


                            // Bounds restart at the extremes on every message, so the chart range
                            // comes from this message alone. With an empty dataList they go back
                            // to 0 before refreshCharts reads them.
                            this.minMajor = this.minRetail = Integer.MAX_VALUE;
                            this.maxMajor = this.maxRetail = Integer.MIN_VALUE;

                            // Times are compared as strings, which orders fixed-width HHMM values
                            // correctly; the running totals below depend on this order.
                            Collections.sort(tempLargPoint.dataList, (o1, o2) -> {
                                return o1.time.compareTo(o2.time);
                            });

                            // Only hour and minute are set later, so the calendar keeps today's
                            // date, and only its HHmm text is used.
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm", Locale.getDefault());

                            int retail = 0, major = 0;
                            Iterator iterator = tempLargPoint.dataList.iterator();
                            while (iterator.hasNext()) {
                                ItemLargeLoose.ItemData itemData = (ItemLargeLoose.ItemData) iterator.next();
                                // retail and major are running sums, not per-item values: items 5,
                                // -3, 4 give 5, 2, 6, so maxRetail ends at 6 and minRetail at 2.
                                retail = retail + itemData.retail;
                                major = major + itemData.major;

                                if (retail > maxRetail)
                                    maxRetail = retail;
                                if (retail < minRetail)
                                    minRetail = retail;

                                if (major > maxMajor)
                                    maxMajor = major;
                                if (major < minMajor)
                                    minMajor = major;

                                // time is read as HHMM: "0930" gives hour 9, minute 30, and after
                                // the one-minute shift it formats as "0929".
                                calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(itemData.time) / 100);
                                calendar.set(Calendar.MINUTE, Integer.valueOf(itemData.time) % 100);
                                calendar.add(Calendar.MINUTE, -1);
                                // The total times 100 is stored as the close so that toOwlData's
                                // divide by 100 gives it back: 37 becomes "3700", then 37.0. Open,
                                // high and low are fixed at "0", and volume at 0.
                                largeList.add(buildKbar(classVariable.stockCode, simpleDateFormat.format(calendar.getTime()), "0", "0", "0", String.valueOf(retail * 100), 0));
                                looseList.add(buildKbar(classVariable.stockCode, simpleDateFormat.format(calendar.getTime()), "0", "0", "0", String.valueOf(major * 100), 0));
                            }
                            if (tempLargPoint.dataList.isEmpty())
                                this.minMajor = this.minRetail = this.maxMajor = this.maxRetail = 0;
                            // looseList holds the major totals, so it feeds majorOwlData for the
                            // top chart, and largeList's retail totals feed retailOwlData for the
                            // bottom chart.
                            majorOwlData = toOwlData(looseList);
                            retailOwlData = toOwlData(largeList);

                            refreshCharts();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //籌碼泡泡
        classVariable.newBubbles.clear();
        // newBubbles is cleared only here, and each message appends to it, so every update sends
        // trendView the whole list gathered since construction.
        MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "籌碼泡泡-" + classVariable.stockCode);
        bubbleSubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_bubble), classVariable.stockCode))
                .subscribeOn(Schedulers.io()).subscribe(topicMessage -> {

                    MonitorUtil.showReceive(context, "籌碼泡泡-" + classVariable.stockCode);
                    // Like the other topics, parsing here is wrapped in try, so a malformed
                    // message is skipped.
                    try {
                        // Each array element is bound to BubbleData by its field names.
                        JSONArray dataArr = new JSONArray(topicMessage.getPayload());
                        for (int j = 0; j < dataArr.length(); j++)
                            classVariable.newBubbles.add(JSON.parseObject(dataArr.getJSONObject(j).toString(), BubbleData.class));
                        // Nothing is sent while the list is empty or trendView is missing; the
                        // stored bubbles go out with the next message.
                        if (classVariable.newBubbles.size() > 0 && classVariable.trendView != null)
                            classVariable.trendView.setRealTimeBubble(JSON.toJSONString(classVariable.newBubbles).toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                });

        //rsi
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "RSIV-" + classVariable.stockCode);
            rsiSubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_rsi), classVariable.stockCode))
                    .subscribeOn(Schedulers.io()).subscribe(topicMessage -> {

                        MonitorUtil.showReceive(context, "RSIV-" + classVariable.stockCode);
                        try {
                            // The payload is one number. It is divided by 2.5 before display, so
                            // 50 shows as 20, and the update is posted to the view's own queue. A
                            // value that won't parse is dropped silently.
                            float rsi = Float.valueOf(topicMessage.getPayload().trim());
                            classVariable.viewHolderList.atkView1.post(() -> classVariable.viewHolderList.atkView1.setValue(rsi / 2.5F));
                        } catch (Exception e) { }

                    });
        }catch (Exception ex){ }

        //kd
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "KDV2-" + classVariable.stockCode);
            kdSubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_kd), classVariable.stockCode))
                    .subscribeOn(Schedulers.io()).subscribe(topicMessage ->{

                        MonitorUtil.showReceive(context, "KDV2-" + classVariable.stockCode);
                        try{
                            float kd = Float.valueOf(topicMessage.getPayload().trim());
                            // Same scaling as the RSI value: a KD of 80 shows as 32.
                            classVariable.viewHolderList.atkView2.post(() -> classVariable.viewHolderList.atkView2.setValue(kd / 2.5F));
                        }catch (Exception ex){ }

                    });
        }catch (Exception ex){ }

        //球線
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "球線-" + classVariable.stockCode);
            ballLineSubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_ballLine), classVariable.stockCode))
                    .subscribeOn(Schedulers.io()).subscribe(topicMessage ->{

                        MonitorUtil.showReceive(context, "球線-" + classVariable.stockCode);

                        // A loader runs only while its map is empty. So until a topic fills its
                        // map, each ball-line message disposes and reopens that topic's
                        // subscription.
                        if (map_0d.size() <= 0) loadPre2DayAmount(stomp, map_0d);
                        if (map_m1d.size() <= 0) load5DayAmount(stomp, map_m1d);
                        if (map_m2d.size() <= 0) load10DayAmount(stomp, map_m2d);

                        try {
                            JSONArray jsonArray = new JSONArray(topicMessage.getPayload());
                            List<ItemBallData> itemBallDataList = new ArrayList<>();
                            // The scale bounds are set to an empty range before the new list goes
                            // out: top at 0 and bottom at the largest float.
                            classVariable.scaleTop = 0.0F;
                            classVariable.scaleBottom = Float.MAX_VALUE;
                            for(int i = 0; i < jsonArray.length(); ++i) {
                                itemBallDataList.add(JSON.parseObject(jsonArray.getJSONObject(i).toString(), ItemBallData.class));
                            }

                            // Any failure while parsing or handing over the list is swallowed, and
                            // that message is dropped.
                            classVariable.trendView.setBallLineList(itemBallDataList);

                        } catch (Exception ex){ }

                    });
        }catch (Exception ex){ }

    }

    /**
     * Fills map with the accumulated amount per price from the three-day topic. It merges with
     * putAll, so keys from earlier messages stay and repeated prices are overwritten.
     */
    private void loadPre2DayAmount(StompClient stomp, Map<Float, Integer> map) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "累三日-" + classVariable.stockCode);
            // Disposing first keeps at most one live subscription per loader when the ball-line
            // handler calls it again.
            if (threeDaySubscription != null) threeDaySubscription.dispose();
            threeDaySubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_price_amount_pre2day), classVariable.stockCode)).subscribeOn(Schedulers.io()).subscribe(topicMessage_3 -> {
                MonitorUtil.showReceive(context, "累三日-" + classVariable.stockCode);
                try {
                    // Removing every bracket turns a one-object array such as [{"10.5":1234.7}]
                    // into a bare object that Gson reads as a map. Keys become Float prices and
                    // values are truncated to int, giving {10.5=1234}.
                    String s2 = topicMessage_3.getPayload().replace("[", "").replace("]", "");
                    Type type = (new TypeToken<Map<String, Double>>() {
                    }).getType();
                    Map<String, Double> fromJson = (new Gson()).fromJson(s2, type);
                    Map<Float, Integer> result = new HashMap<Float, Integer>();
                    Iterator iterator = fromJson.keySet().iterator();
                    while (iterator.hasNext()) {
                        String str = (String) iterator.next();
                        result.put(Float.valueOf(str), (fromJson.get(str)).intValue());
                    }
                    map.putAll(result);
                } catch (Exception e) { e.printStackTrace(); }
                // This call sits after the catch, so the trend view is refreshed even when the
                // message failed to parse.
                classVariable.refreshTrend();
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same flow as loadPre2DayAmount, but against the ten-day topic and with its own subscription
     * handle.
     */
    private void load10DayAmount(StompClient stomp, Map<Float, Integer> map) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "累十日-" + classVariable.stockCode);
            if (amountSubscription != null) amountSubscription.dispose();
            amountSubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_price_amount_10day), classVariable.stockCode)).subscribeOn(Schedulers.io()).subscribe(topicMessage_2 -> {
                MonitorUtil.showReceive(context, "累十日-" + classVariable.stockCode);
                try {
                    String s1 = topicMessage_2.getPayload().replace("[", "").replace("]", "");
                    Type type = (new TypeToken<Map<String, Double>>() {
                    }).getType();
                    Map<String, Double> fromJson = (new Gson()).fromJson(s1, type);
                    Map<Float, Integer> result = new HashMap<Float, Integer>();
                    for (String str : fromJson.keySet()) {
                        result.put(Float.valueOf(str), (fromJson.get(str)).intValue());
                    }
                    map.putAll(result);
                } catch (Exception e) { e.printStackTrace(); }
                classVariable.refreshTrend();
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    private void load5DayAmount(StompClient stomp, Map<Float, Integer> map) {
        try {
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "累五日-" + classVariable.stockCode);
            // This keeps its own subscription, separate from load10DayAmount's, and reset()
            // disposes both.
            if (fiveDaySubscription != null) fiveDaySubscription.dispose();
            fiveDaySubscription = stomp.topic(String.format(context.getString(R.string.ws_api_get_price_amount_5day), classVariable.stockCode)).subscribeOn(Schedulers.io()).subscribe(topicMessage_1 -> {
                MonitorUtil.showReceive(context, "累五日-" + classVariable.stockCode);
                try {
                    String s = topicMessage_1.getPayload().replace("[", "").replace("]", "");
                    Type type = (new TypeToken<Map<String, Double>>() {
                    }).getType();
                    Map<String, Double> fromJson = (new Gson()).fromJson(s, type);
                    Map<Float, Integer> result = new HashMap<Float, Integer>();
                    for (String str : fromJson.keySet()) {
                        // Taking intValue of the Double truncates the same way as the other
                        // loaders, so 99.9 becomes 99.
                        result.put(Float.valueOf(str), Double.valueOf(fromJson.get(str)).intValue());
                    }
                    map.putAll(result);
                } catch (Exception e) { e.printStackTrace(); }
                classVariable.refreshTrend();
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    //更新籌碼圖
    private void refreshCharts() {
        // The fields are copied before posting because the io thread may overwrite them with the
        // next message before the UI runnable runs.
        final int maxMajor = this.maxMajor, minMajor = this.minMajor, maxRetail = this.maxRetail, minRetail = this.minRetail;
        final ItemOwlData majorOwlData = this.majorOwlData, retailOwlData = this.retailOwlData;
        ((Activity) this.context).runOnUiThread(() -> {
            if (classVariable.beefChartTop != null) {
                classVariable.beefChartTop.setKCount(270.0F);
                GraphBase graph = classVariable.beefChartTop;
                // The midpoint uses int division, which truncates toward zero: a max of 5 and a
                // min of -2 give 1.
                int mid = (maxMajor + minMajor) / 2;
                graph.setPriceRange(mid, maxMajor, minMajor, true);
                // A null table means toOwlData failed or reset() ran, so the chart is emptied
                // instead of drawn.
                if (majorOwlData == null)
                    classVariable.beefChartTop.clearItemData();
                else
                    classVariable.beefChartTop.setItemOwlData(majorOwlData);
            }
            if (classVariable.beefChartBottom != null) {
                classVariable.beefChartBottom.setKCount(270.0F);
                GraphBase divisionFactor = classVariable.beefChartBottom;
                int mid = (maxRetail + minRetail) / 2;
                divisionFactor.setPriceRange(mid, maxRetail, minRetail, true);
                if (retailOwlData == null)
                    classVariable.beefChartBottom.clearItemData();
                else
                    classVariable.beefChartBottom.setItemOwlData(retailOwlData);
            }
        });
    }


    /**
     * Builds a seven-column table, titles first, from kbar strings split on "^": date, symbol,
     * four prices divided by 100, then volume unchanged. Null items are skipped. Any parse error,
     * such as a kbar with fewer than six parts, returns null instead of a partial table.
     */
    private ItemOwlData toOwlData(List<ItemPriceKbar> dataList) {
        try {
            ItemOwlData data = new ItemOwlData();
            data.addTitle("日期");
            data.addTitle("股票代號");
            data.addTitle("開盤價");
            data.addTitle("最高價");
            data.addTitle("最低價");
            data.addTitle("收盤價");
            data.addTitle("成交量");

            ArrayList<ArrayList<String>> arrayLists = new ArrayList<>();

            for (int i = 0; i < dataList.size(); ++i) {
                ItemPriceKbar kbar = dataList.get(i);
                if (kbar != null && kbar.kbar != null) {
                    String[] parts = kbar.kbar.split("\\^");

                    ArrayList<String> arrayList = new ArrayList<>();
                    arrayList.add(parts[0]);
                    arrayList.add(kbar.symbol);
                    arrayList.add(String.valueOf(Float.valueOf(parts[1]).floatValue() / 100.0F));
                    arrayList.add(String.valueOf(Float.valueOf(parts[2]).floatValue() / 100.0F));
                    arrayList.add(String.valueOf(Float.valueOf(parts[3]).floatValue() / 100.0F));
                    arrayList.add(String.valueOf(Float.valueOf(parts[4]).floatValue() / 100.0F));
                    arrayList.add(parts[5]);
                    arrayLists.add(arrayList);
                }
            }
            data.setData(arrayLists);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    // Packs the values into a "^"-separated kbar string: date^open^high^low^close^volume
    private ItemPriceKbar buildKbar(String symbol, String date, String open, String high, String low, String close, int volume) {
        ItemPriceKbar data = new ItemPriceKbar();
        data.symbol = symbol;
        data.kbar = date + "^" + open + "^" + high + "^" + low + "^" + close + "^" + volume;
        return data;
    }

    /**
     * Disposes all eight subscriptions and zeroes the chart data and bounds. It leaves
     * classVariable.newBubbles, the caller's amount maps and the drawn charts as they are, and
     * keeps the disposed handles in their fields.
     */
    public void reset() {
        if (largeLooseSubscription != null)
            largeLooseSubscription.dispose();
        if (threeDaySubscription != null)
            threeDaySubscription.dispose();
        if (amountSubscription != null)
            amountSubscription.dispose();
        if (fiveDaySubscription != null)
            fiveDaySubscription.dispose();

        if (rsiSubscription != null)
            rsiSubscription.dispose();
        if (kdSubscription != null)
            kdSubscription.dispose();
        if (ballLineSubscription != null)
            ballLineSubscription.dispose();

        if (bubbleSubscription != null)
            bubbleSubscription.dispose();

        majorOwlData = null;
        retailOwlData = null;
        maxMajor = 0;
        maxRetail = 0;
        minMajor = 0;
        minRetail = 0;

    }
}
