/*
 * Polls the order plugin for trade replies every five seconds and shows a red or green toast for
 * each fill not yet announced. The polling runs on a Handler bound to the thread that built the
 * poller. Each pass walks the replies in reverse of the order they arrive. It stops at the first
 * trade number already recorded, or at the first trade older than forty seconds. Every announced
 * trade number goes into a static list shared by all instances. create keeps one shared poller by
 * stopping the previous one, and polling only begins once scheduleNext is called.
 */
package com.talrevex.capitalorder.object.order.plugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.talrevex.capitalorder.domain.ItemCapitalData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PollingOrder {
    /**
     * Static, so trade numbers announced by an earlier poller still suppress toasts after create
     * replaces the instance; entries are only ever added.
     */
    private static List<String> processedCloseNos = new ArrayList<>();
    private CapitalOrderPlugin plugin;

    private Context context;
    /**
     * Cleared by stop and checked only in scheduleNext, so a poll already queued still runs once
     * but then does not queue another.
     */
    private boolean running = true;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the poller.
     */
    private Handler handler = new Handler();
    private static PollingOrder sharedInstance;

    /**
     * Each run fetches once and then queues the next run, so the chain ends only when running
     * becomes false.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            fetchReplies();
            scheduleNext();
        }
    };

    public PollingOrder(CapitalOrderPlugin plugin, Context context) {
        this.plugin = plugin;
        this.context = context;
    }

    private void fetchReplies()
    {
        // The stored context is cast to Activity here, so the poller must be constructed with an
        // Activity or this throws ClassCastException.
        plugin.queryOrderReplies((Activity)context,
                "TS",
                "D",
                "1",
                null,
                null,
                "1",
                new CapitalOrderPlugin.ReplyListener() {
                    @Override
                    public void callback(ItemCapitalData item, List<ItemCapitalData.ReplyData> replies) {

                        if (replies != null) {
                            Collections.reverse(replies);

                            for (ItemCapitalData.ReplyData e : replies) {
                                if (e != null) {
                                    // 遇到已通知過的成交編號即停止
                                    if( PollingOrder.processedCloseNos.contains(e.closeNo))
                                    {
                                        // Returning instead of continuing ends the whole pass, so
                                        // every reply after the first already-announced one is
                                        // skipped for this poll.
                                        return;
                                    }

                                    try {
                                        // closeDate and closeTime are joined, so the pattern
                                        // expects an eight-digit date directly followed by a
                                        // six-digit time.
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

                                        Calendar currentTime = Calendar.getInstance();

                                        Calendar orderTime = Calendar.getInstance();
                                        orderTime.setTime(sdf.parse(e.closeDate+e.closeTime));

                                        // Moves now back forty seconds; a trade before that cutoff
                                        // makes compareTo positive and ends the pass, e.g. now
                                        // 10:00:50 gives cutoff 10:00:10, so a trade at 10:00:05
                                        // stops the loop while one at 10:00:20 is announced.
                                        currentTime.add(Calendar.SECOND,-40);
                                        Log.d ("PollingOrder","currentTime:"+sdf.format(currentTime.getTime()) +"  orderTime:"+sdf.format(orderTime.getTime()));

                                        Log.d ("PollingOrder","currentTime.compareTo(orderTime)="+currentTime.compareTo(orderTime));

                                        // 成交時間早於 40 秒前即停止
                                        if( currentTime.compareTo(orderTime)>0){
                                            return;
                                        }
                                    } catch (ParseException parseException) {
                                        // A parse failure skips only the age check, so a reply
                                        // whose time cannot be read is still announced.
                                        parseException.printStackTrace();
                                    }

                                    // The price is shown with two decimals, e.g. "12.5" becomes
                                    // "12.50", and the quantity goes through the plugin's
                                    // formatAmount.
                                    String message = e.productName.trim() + " " + String.format("%.2f", Float.valueOf(e.price)) + " 已成交 " + plugin.formatAmount(e.txQty) + "股";

                                    Log.d("PollingOrder", message);

                                    // Recorded before the toast, so the next poll stops when it
                                    // reaches this trade.
                                    processedCloseNos.add( e.closeNo); // 記錄已成交編號

                                    // Only a bs value of "B" gets red; every other value,
                                    // including null, gets green.
                                    if ("B".equals(e.bs))
                                        plugin.showToast(Color.RED, message);
                                    else
                                        plugin.showToast(Color.GREEN, message);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Stops any previous poller so only the newest keeps rescheduling; the returned poller does
     * nothing until scheduleNext is called on it.
     */
    public static PollingOrder create(CapitalOrderPlugin plugin,Context context)
    {
        if (sharedInstance != null) sharedInstance.stop();
        sharedInstance = new PollingOrder(plugin,context);
        return sharedInstance;
    }

    public void stop() {
        running = false;
    }

    public void scheduleNext()
    {
        if (running) {
            // Removing the pending run first keeps at most one queued poll, so repeated calls do
            // not start parallel polling loops.
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(pollRunnable, 5000); // 每 5 秒輪詢一次
        }
    }
}
