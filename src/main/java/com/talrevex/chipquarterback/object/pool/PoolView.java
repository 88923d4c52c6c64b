/*
 * Shows two live stock pools pushed over STOMP topics, narrows them by a bitmask of criteria and a
 * price band, and draws them as two grid sections or as one combined list. initListLayout opens
 * the outer client, whose open builds poolSocket; markListsVisible then subscribes the two pool
 * topics and a warning topic. Each pool message goes through parsePoolList, which refills the
 * active list, sorts it, registers it with poolSocket, may call startFilter, and redraws.
 * startFilter opens a second client for one-shot criteria topics; socketReady and filterReady gate
 * restartFilterIfReady, and countdownTask retries a stalled round. showAll and defaultMode choose
 * the topic names and which backing lists pendingStocks, watchedStocks and favoriteStocks point
 * at. Redraws use adapters built by initAdapters and run on the UI thread through runOnUiThread,
 * post or AsyncTask, so initAdapters must run before pool data arrives and context must be an
 * Activity.
 */
package com.talrevex.chipquarterback.object.pool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.activity.ActivityIndustryList;
import com.talrevex.chipquarterback.domain.ItemSocket;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.ItemStockPool;
import com.talrevex.chipquarterback.object.OneKeyDialog;
import com.talrevex.chipquarterback.object.Socket.PoolSocketSQL;
import com.talrevex.chipquarterback.object.delayListener.DelayClickListener;
import com.talrevex.chipquarterback.object.filter.HistoryView;
import com.talrevex.chipquarterback.utils.FavoriteUtil;
import com.talrevex.chipquarterback.utils.FridgeUtil;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.base.BaseRecyclerView;
import com.talrevex.chipquarterback.utils.base.BaseStompClient;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.AlertDialog;
import com.talrevex.capitalorder.utils.JsonUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

/**
 * showAll selects between two parallel sets of data (topic names, backing lists, criteria sets and
 * warning maps); the setters below switch the view from one set to the other rather than showing
 * both.
 */
public class PoolView extends LayoutPoolView {
    /**
     * Outer connection: its open builds poolSocket through connectPoolSocket, and its close closes
     * and nulls poolSocket.
     */
    private BaseStompClient starWaveClient;
    /**
     * Null before the outer connection opens and again after it closes; setListenerActive and
     * loadHistory return early on null, while other callers rely on a caught exception.
     */
    private PoolSocketSQL poolSocket;
    /**
     * Short-lived connection for one filter round; startFilter replaces it, and stopFilterClient
     * stops and nulls it once the round completes or gives up.
     */
    private BaseStompClient filterClient;
    /**
     * The up and down criteria disposables double as pending flags: each handler nulls its own
     * field after the first message, and checkFilterReady treats null as answered.
     */
    private Disposable pool1Sub, pool2Sub, upComboSub, historySub, upMarketPriceSub, warningSub, shortWarningSub, downMarketPriceSub, downComboSub, upMajorSellSub, downMajorBuySub;
    /**
     * pool1Adapter shows allStocks, pool2Adapter shows selectedStocks, and industryAdapter shows
     * whichever of the two allowAll selects.
     */
    private AdapterPool pool1Adapter, pool2Adapter, industryAdapter;
    /**
     * Bound to the looper of the thread that builds the view; runs periodicRefresh and
     * countdownTask.
     */
    private Handler uiHandler = new Handler();
    /**
     * Codes read from the stopStoreStockList preference, stored with the key equal to the value;
     * criterion bit 32 excludes them.
     */
    private Map<String, String> stopStoreCodes = new HashMap<>();
    /**
     * Each refreshHandler message multiplies the value by five and caps it: 300 becomes 1500, then
     * 3000, and it stays at 3000.
     */
    private int pool1Delay = 300, pool2Delay = 300;
    /**
     * 0 means no price limit; 1 to 4 select the bands in matchesPriceRange, taken from a price
     * button's tag (its index modulo 5).
     */
    private int priceRangeType = 0;
    /**
     * socketReady is false while a one-shot criteria topic has not answered, and filterReady is
     * false while poolSocket's filter fetch has not called back; only when both are true does
     * restartFilterIfReady redraw.
     */
    private boolean socketReady = true, filterReady = true;
    /**
     * Copy-on-write, so resubscribeTopics can iterate while asynchronous unsubscribe callbacks
     * remove entries; its contents also keep subscribeWarning from subscribing twice.
     */
    private List<String> subscribedTopics = new CopyOnWriteArrayList<>();
    /**
     * elapsedMillis counts countdownTask ticks in milliseconds; retryCount counts startFilter
     * rounds since the last reset, and the fourth round gives up.
     */
    private int elapsedMillis = 0, retryCount = 0;

    /**
     * Reruns the criteria pass off the UI thread: message 0 filters pendingStocks into allStocks
     * for the first section, and message 1 filters watchedStocks into selectedStocks for the
     * second. refreshSection sends these once the GMT+8 clock passes 1330.
     */
    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                pool1Delay = pool1Delay * 5;
                if (pool1Delay > 3000) {
                    pool1Delay = 3000;
                }
                // FilterTask writes into the same list object the adapter already holds, so the
                // adapter needs no new list.
                new FilterTask(0, pendingStocks, allStocks, pool1Adapter).execute();
            } else if (msg.what == 1) {
                pool2Delay = pool2Delay * 5;
                if (pool2Delay > 3000) {
                    pool2Delay = 3000;
                }
                new FilterTask(1, watchedStocks, selectedStocks, pool2Adapter).execute();

            }
        }
    };

    /**
     * Ignores clicks until loaded is set by the favorite-groups callback in initSections; the
     * icon's position in addIcons picks the pool that showPoolDialogAt uses.
     */
    DelayClickListener itemClickListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View view) {
            if (loaded) {
                int index = addIcons.indexOf(view);
                if (index > -1) {
                    showPoolDialogAt(index);
                }
            }
        }
    };

    /**
     * Each row's add button carries its ItemStockPool as the view tag. The dialog opens for that
     * single stock only if it still passes the current criteria and price band; otherwise an error
     * alert appears.
     */
    DelayClickListener addTouchdownListener = new DelayClickListener(1500) {
        @Override
        public void onDelayedClick(View view) {
            // Records the click through FridgeUtil before the dialog is attempted.
            new FridgeUtil(context)
                    .sendEvent("click", "TouchdownAddTouchdown", "加入達陣區標的", "");
            try {
                List<ItemStockPool> stocks = new ArrayList<>();
                // A tag of another type throws ClassCastException, which is caught and printed, so
                // nothing opens.
                stocks.add((ItemStockPool) view.getTag());
                showPoolDialog(stocks);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Constructed with 0, unlike the 1500 used by the other listeners.
     */
    DelayClickListener priceRangeClickListener = new DelayClickListener(0) {
        @Override
        public void onDelayedClick(View view) {
            try {
                priceRangeType = (Integer) view.getTag();
                // Buttons come in groups of five that share tags 0 to 4, so every group shows the
                // same selection: with ten buttons, tag 2 selects buttons 2 and 7.
                for (int i = 0; i < priceButtons.size(); i++) {
                    if (i % 5 == priceRangeType) {
                        priceButtons.get(i).setSelected(true);
                    } else {
                        priceButtons.get(i).setSelected(false);
                    }
                }
                // The band is read by matchesPriceRange during the next redraw; this listener
                // itself only triggers reloadPool.
                reloadPool();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Receives the list that parseHistoryList returns, which is favoriteStocks after the update.
     */
    public interface HistoryListener {
        void onHistoryLoaded(List<ItemStockPool> list);
    }

    /**
     * Resets all three empty messages to the not-open text, then switches them to the no-match
     * text by GMT+8 HHmm time. Up to 900, all stay not-open. From 901 to 1129, the first section
     * switches, and the list switches only when allowAll is set. From 1130 to 1324, the list and
     * the first section switch. From 1325 on, all three switch. At 1000 with allowAll false, the
     * list and the second section stay not-open.
     */
    private void updateEmptyMessages() {
        int nowTime = getNowTime();
        listView.setEmptyMessage("時段尚未開啟");
        recyclerViews.get(0).setEmptyMessage("時段尚未開啟");
        recyclerViews.get(1).setEmptyMessage("時段尚未開啟");
        if (nowTime < 1130) {
            if (nowTime > 900) {
                if (allowAll == true) {
                    listView.setEmptyMessage("沒有符合的個股");
                }

                recyclerViews.get(0).setEmptyMessage("沒有符合的個股");

            }
        } else if (nowTime >= 1130 && nowTime < 1325) {
            listView.setEmptyMessage("沒有符合的個股");
            recyclerViews.get(0).setEmptyMessage("沒有符合的個股");
        } else {
            listView.setEmptyMessage("沒有符合的個股");
            recyclerViews.get(0).setEmptyMessage("沒有符合的個股");
            recyclerViews.get(1).setEmptyMessage("沒有符合的個股");
        }
        // The invalidation is posted after the text changes, so all three views redraw with the
        // new messages on the UI thread.
        listView.post(() -> {
            listView.postInvalidate();
            recyclerViews.get(0).postInvalidate();
            recyclerViews.get(1).postInvalidate();
        });
    }

    /**
     * Tears down the current pool and warning subscriptions so that markListsVisible can subscribe
     * afresh under the current showAll and defaultMode; it dereferences poolSocket, which
     * reloadPool checks first.
     */
    @SuppressLint("CheckResult")
    private void resubscribeTopics() {
        for (String topic : subscribedTopics) {
            // The warning topic of the current mode is skipped here and dropped from
            // subscribedTopics after the disposal below.
            if ((true == showAll && "/topic/warning".equals(topic)) || (true != showAll && "/topic/shortWarning".equals(topic))) {
                continue;
            }
            // Each server-side unsubscribe completes on an io thread, and only then is the topic
            // reported and removed from subscribedTopics, so entries can remain for a while after
            // this method returns.
            poolSocket.getStompClient().unsubscribe(topic).subscribeOn(Schedulers.io())
                    .subscribe(() -> {
                        MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, topic);
                        subscribedTopics.remove(topic);
                    });
        }
        // poolSocket.unsubscribeAll is passed gridSpan == 1, as in applyViewMode.
        poolSocket.unsubscribeAll(gridSpan == 1);
        // Disposing the local streams stops the old mode's handlers from writing into the lists
        // after a switch.
        disposeSubscriptions();
        // Removing the current warning topic clears subscribeWarning's duplicate check, so the
        // next markListsVisible subscribes it again.
        subscribedTopics.remove(true == showAll ? "/topic/warning" : "/topic/shortWarning");
    }


    /**
     * 目前時間
     */
    private int getNowTime() {
        // The clock is pinned to GMT+8 whatever the device zone is: 09:05 becomes "0905" and
        // then 905, 13:30 becomes 1330, and 00:05 becomes 5.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Calendar date = Calendar.getInstance();
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String stringTime = dateFormat.format(date.getTime());
        String hour = stringTime.split(":")[0];
        String minute = stringTime.split(":")[1];
        return Integer.valueOf(hour.toString() + minute.toString());
    }

    /**
     * Builds the stem shared by the pool and history topic names: showAll uses the plain names and
     * the other side uses the short ones, chosen by defaultMode 1 to 3. With showAll false and
     * defaultMode 2, subscribePoolTopics uses /topic/shortCharge.1 and .2, and loadHistory uses
     * /topic/shortChargeHistory.
     */
    private String getSubscribeTopic() {
        if (true == showAll) {
            if (defaultMode == 1) {
                return "pool";
            } else if (defaultMode == 2) {
                return "charge";
            } else if (defaultMode == 3) {
                return "lineStart";
            }
        } else {
            if (defaultMode == 1) {
                return "shortPool";
            } else if (defaultMode == 2) {
                return "shortCharge";
            } else if (defaultMode == 3) {
                return "shortLineStart";
            }
        }
        return "";
    }


    /**
     * gridSpan 1 shows the combined list and hides the sections; any other value shows the two
     * sections. The chosen layout is redrawn at once from the current lists.
     */
    private void setViewFilterType(int type) {
        gridSpan = type;
        if (gridSpan == 1) {
            sectionContainer.setVisibility(GONE);
            listContainer.setVisibility(VISIBLE);
            refreshPoolLists();
        } else {
            sectionContainer.setVisibility(VISIBLE);
            listContainer.setVisibility(GONE);
            refreshSection(0);
            refreshSection(1);
        }
    }


    /**
     * 重讀書單
     */
    private void reloadPool() {
        // Without a socket, the whole connection chain is opened and its open handler subscribes.
        // With a socket, the old subscriptions are dropped, the current mode's topics are
        // subscribed, and the list client is turned on only for the combined list layout.
        if (poolSocket == null) {
            initListLayout();
        } else {
            resubscribeTopics();
            markListsVisible();
            setListenerActive(gridSpan == 1);
        }
    }


    /**
     * Returns the deduplicated "code name" labels of the stocks in both active pools that pass the
     * current criteria and price band.
     */
    public List<String> getFilterPool() {
        List<ItemStockPool> allPool = new ArrayList<>();
        allPool.addAll(pendingStocks);
        allPool.addAll(watchedStocks);
        List<String> stockNos = filterStockNos(allPool);
        if (stockNos != null && stockNos.size() > 0) {
        }
        return stockNos;
    }

    /**
     * 取得過濾條件
     */
    public int getFiltersType() {
        // The bitmask of selected criterion bits; 0 when none is selected.
        return currentTab;
    }

    public boolean getMultiMode() {
        return showAll;
    }


    /**
     * 取得歷史書單
     */
    public List<ItemStockPool> getPoolHistory() {
        return favoriteStocks;
    }

    /**
     * 更新過濾條件
     */
    public void setAllFiltersType(int currentTab) {
        // Replaces the whole bitmask, unlike setFiltersType, which only adds bits.
        this.currentTab = currentTab;
    }

    /**
     * 更新過濾條件
     */
    public void setFiltersType(int currentTab) {
        // 0 clears the mask; any other value is added only when it shares no bit with the mask.
        // From 8, adding 16 gives 24, and adding 16 again changes nothing. Adding 24 to 8 also
        // changes nothing, because bit 8 overlaps.
        if (currentTab == 0) {
            this.currentTab = 0;
        } else if ((this.currentTab & currentTab) == 0) {
            this.currentTab = this.currentTab + currentTab;
        }
    }

    /**
     * 切換書單顯示
     */
    public void setViewType(int gridSpan) {
        // Stores and applies the layout; this has the same effect as setViewFilterType with the
        // same value.
        this.gridSpan = gridSpan;
        setViewFilterType(this.gridSpan);
    }


    /**
     * Called by each criteria-topic handler after it nulls its own disposable. It returns while
     * any of the current mode's three disposables is still set, so socketReady turns true only on
     * the last answer. With mask 24 under showAll, two topics are subscribed: the first answer
     * returns here, and the second sets socketReady.
     */
    private void checkFilterReady() {
        if (true == showAll && (upMarketPriceSub != null || upComboSub != null || upMajorSellSub != null)) {
            return;
        }
        if (true != showAll && (downMarketPriceSub != null || downComboSub != null || downMajorBuySub != null)) {
            return;
        }
        socketReady = true;
        restartFilterIfReady();
    }

    /**
     * 更新重算架構
     */
    private void restartFilterIfReady() {
        // Once both readiness flags hold, the countdown and retry counter are reset, the filter
        // client is stopped, and the visible layout is redrawn, so matchesAllFilters sees the sets
        // and socket data that just arrived.
        if (socketReady && filterReady) {
            uiHandler.removeCallbacks(countdownTask);
            retryCount = 0;
            stopFilterClient();
            if (gridSpan == 1) {
                refreshPoolLists();
            } else {
                refreshSection(0);
                refreshSection(1);
            }
        }
    }


    private void disposeSubscriptions() {
        // Called from release and resubscribeTopics; null fields are skipped, so it can run before
        // any subscription exists.
        if (upMarketPriceSub != null) {
            upMarketPriceSub.dispose();
        }
        if (downMarketPriceSub != null) {
            downMarketPriceSub.dispose();
        }
        if (pool1Sub != null) {
            pool1Sub.dispose();
        }
        if (pool2Sub != null) {
            pool2Sub.dispose();
        }
        if (upComboSub != null) {
            upComboSub.dispose();
        }
        if (downComboSub != null) {
            downComboSub.dispose();
        }
        if (historySub != null) {
            historySub.dispose();
        }
        if (downMajorBuySub != null) {
            downMajorBuySub.dispose();
        }
        if (upMajorSellSub != null) {
            upMajorSellSub.dispose();
        }
        if (warningSub != null) {
            warningSub.dispose();
        }
        if (shortWarningSub != null) {
            shortWarningSub.dispose();
        }
    }


    /**
     * 刷新列表
     */
    private void refreshPoolLists() {
        ((Activity) context).runOnUiThread(() -> {
            // Needs industryAdapter from initAdapters and an Activity context. The warning maps
            // given to the adapter are parseWarning's non-fallback maps for each side.
            industryAdapter.setSectorMapAlt(codeDetailsA);
            industryAdapter.setSectorMap(tagDetailsBackup);

            List<ItemStockPool> filtered = new CopyOnWriteArrayList<>();
            // allowAll chooses which active pool feeds the combined list, and the result lands in
            // the display list tied to that pool.
            List<ItemStockPool> source = allowAll ? pendingStocks : watchedStocks;

            // Locks the source list object while it is read.
            synchronized (source) {
                for (ItemStockPool item : source) {
                    boolean passFilters = matchesAllFilters(item);
                    boolean passPrice = matchesPriceRange(item);
                    if (passFilters && passPrice) {
                        filtered.add(item);
                    }
                }
            }

            // The contents are replaced in place, so the adapters that already hold allStocks or
            // selectedStocks see the new rows.
            if (allowAll) {
                allStocks.clear();
                allStocks.addAll(filtered);
            } else {
                selectedStocks.clear();
                selectedStocks.addAll(filtered);
            }

            // setPools points the list adapter at the list matching allowAll, which may have
            // changed since initAdapters ran.
            industryAdapter.setPools(allowAll ? allStocks : selectedStocks);
            industryAdapter.notifyDataSetChanged();
        });
    }

    /**
     * Called after showAll or defaultMode has already changed, so reloadPool resubscribes under
     * the new topic names. The active lists and warning maps are then cleared and repointed to the
     * new mode's backing objects. When an active reference shares its object with the old mode's
     * backing list, that backing list is emptied too.
     */
    private void switchDataSource() {
        AppUtil.showTimedProgressDialog(context, 1000);
        reloadPool();

        if (pendingStocks != null) pendingStocks.clear();
        if (watchedStocks != null) watchedStocks.clear();
        if (favoriteStocks != null) favoriteStocks.clear();
        if (tagDetails != null) tagDetails.clear();
        if (fallbackTagDetails != null) fallbackTagDetails.clear();

        // Under showAll, the active references take grouped, recent, groupStockPools and the A and
        // B warning maps; otherwise they take sorted, filtered, allStockPools and the backup and
        // extra maps. These pairs match where parsePoolList, parseHistoryList and parseWarning
        // store each side's data.
        if (true == showAll) {
            pendingStocks = groupedStocks;
            watchedStocks = recentStocks;
            favoriteStocks = groupStockPools;
            tagDetails = codeDetailsA;
            fallbackTagDetails = codeDetailsB;
        } else if (!showAll) {
            pendingStocks = sortedStocks;
            watchedStocks = filteredStocks;
            favoriteStocks = allStockPools;
            tagDetails = tagDetailsBackup;
            fallbackTagDetails = tagDetailsExtra;
        }
    }

    /**
     * Reposts itself every 5000 ms, so the empty messages follow the clock; initSections starts it
     * after 2000 ms, and resetState removes it.
     */
    private Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            updateEmptyMessages();
            uiHandler.postDelayed(this, 5000);
        }
    };
    /**
     * Posted by the filter client's open handler with elapsedMillis at 0, and runs once per
     * second. When both flags hold, it stops and resets. Otherwise it reposts itself until the
     * eighth tick, where startFilter begins a new round instead. That round's open handler reposts
     * it from zero, and startFilter gives up on the fourth round.
     */
    private final Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            elapsedMillis += 1000;
            if (elapsedMillis == 8000 && (!filterReady || !socketReady)) {
                startFilter();
            } else if (filterReady && socketReady) {
                uiHandler.removeCallbacks(countdownTask);
                elapsedMillis = 0;
            } else {
                uiHandler.postDelayed(this, 1000);
            }
        }
    };

    private void stopFilterClient() {
        // Nulling the field makes later calls do nothing.
        if (null != filterClient) {
            filterClient.stop();
            filterClient = null;
        }
    }


    /**
     * Builds the three adapters over the shared display lists. poolSocket may still be null here;
     * connectPoolSocket's open handler hands each adapter the socket later. Row clicks record
     * which list they came from in pageMode before forwarding to stockClickListener.
     */
    public void initAdapters() {
        pool1Adapter = new AdapterPool(context, allStocks, poolSocket, 2);
        pool1Adapter.noop(1);
        pool1Adapter.setAddClickListener(addTouchdownListener);
        pool1Adapter.setRowClickListener(v -> {
            pageMode = 0;
            stockClickListener.onDelayedClick(v);
        });
        pool1Adapter.setWarnClickListener(tagClickListener);
        recyclerViews.get(0).setAdapter(pool1Adapter);
        recyclerViews.get(0).setLayoutManager(gridManagers.get(0));

        pool2Adapter = new AdapterPool(context, selectedStocks, poolSocket, 2);
        pool2Adapter.noop(2);
        pool2Adapter.setAddClickListener(addTouchdownListener);
        pool2Adapter.setRowClickListener(v -> {
            pageMode = 1;
            stockClickListener.onDelayedClick(v);
        });
        pool2Adapter.setWarnClickListener(tagClickListener);
        recyclerViews.get(1).setAdapter(pool2Adapter);
        recyclerViews.get(1).setLayoutManager(gridManagers.get(1));

        // The combined adapter starts on the list that allowAll picks now; refreshPoolLists
        // repoints it later with setPools.
        industryAdapter = new AdapterPool(context,
                allowAll ? allStocks : selectedStocks, poolSocket, 1);
        industryAdapter.noop(3);
        industryAdapter.setAddClickListener(addTouchdownListener);
        industryAdapter.setRowClickListener(v -> {
            pageMode = 2;
            stockClickListener.onDelayedClick(v);
        });
        industryAdapter.setIndustryListener(position -> {
            // The position indexes the combined list's current rows. When the application-wide
            // data map has the stock, the industry list activity opens with that stock's second
            // title and id; when the map or the entry is missing, nothing happens.
            String stockNo = (allowAll ?
                    allStocks : selectedStocks).get(position).stockNo;
            if (AppApplication.itemStockDataMap != null) {
                ItemStockData item = AppApplication.itemStockDataMap.get(stockNo);
                if (item != null) {
                    Intent intent = new Intent(context, ActivityIndustryList.class);
                    intent.putExtra("industryStr", item.secondTitle);
                    intent.putExtra("industryId", item.secondId);
                    context.startActivity(intent);
                }
            }
        });
        industryAdapter.setWarnClickListener(tagClickListener);
        listView.setAdapter(industryAdapter);
        listView.setLayoutManager(linearManagers.get(0));
    }


    public void release() {
        // Stops both connections and every stream; clearing subscribedTopics lets subscribeWarning
        // subscribe again after a later reconnect.
        disposeSubscriptions();
        subscribedTopics.clear();
        if (starWaveClient != null) {
            starWaveClient.stop();
        }
        if (poolSocket != null) {
            poolSocket.close();
        }
        stopFilterClient();
    }


    public void refresh() {
        // Reopens the outer connection, which stops the old client first and rebuilds poolSocket
        // when the new one opens.
        initListLayout();
    }

    /**
     * 套用過濾條件
     */
    public void reapplyViewFilter() {
        // Redraws the current layout with the current bitmask and price band.
        setViewFilterType(gridSpan);
    }

    public void setHistoryView(HistoryView historyView) {
    }

    public void resetState() {
        // Only stops the periodic empty-message refresh; subscriptions and connections stay open.
        uiHandler.removeCallbacks(periodicRefresh);
    }

    /**
     * 開啟過濾狀態並開始計時
     */
    public void startFilter() {
        // A mask of 0, or exactly 256, ends any running round and returns without opening a
        // connection; bit 256 is judged in matchesFilter from per-stock data that poolSocket
        // already holds.
        if (currentTab == 0 || currentTab == 256) {
            uiHandler.removeCallbacks(countdownTask);
            retryCount = 0;
            stopFilterClient();
            return;
        }
        // Each call counts as a round until restartFilterIfReady or one of the exits here resets
        // the counter, so the fourth consecutive round gives up.
        retryCount++;
        filterReady = true;
        if (retryCount > 3) {
            uiHandler.removeCallbacks(countdownTask);
            retryCount = 0;
            stopFilterClient();
            return;
        }
        // These bits are judged from poolSocket's per-stock data, so the round also waits for the
        // filter listener below; bits 1 and 32 need no wait.
        if ((currentTab & 64) == 64 || (currentTab & 128) == 128 || (currentTab & 512) == 512 || (currentTab & 2048) == 2048 || (currentTab & 1024) == 1024) {
            filterReady = false;
        }
        try {
            // If poolSocket is null this throws, the catch prints the exception, and no client
            // opens. Otherwise the listener is set before the fetch starts, so a fast reply still
            // marks filterReady.
            poolSocket.setFilterListener(() -> {
                filterReady = true;
                restartFilterIfReady();
            });

            // Any client from an earlier round is stopped before the new one is built.
            stopFilterClient();
            MonitorUtil.showConnecting(context, MonitorUtil.SocketType.Filter);
            // On open, the one-shot criteria topics are subscribed, which clears socketReady for
            // bits 16, 8 and 4096. poolSocket then receives the mask and both active pools, is
            // asked to fetch all filters, and the countdown starts from zero.
            this.filterClient = new BaseStompClient(context, context.getString(com.talrevex.chipquarterback.R.string.web_claud_domain), null, new BaseStompClient.ConnectStatusListener() {
                @Override
                public void onOpened(StompClient compatClient) {
                    MonitorUtil.showConnected(context, MonitorUtil.SocketType.Filter);
                    subscribeFilterTopics(compatClient);
                    poolSocket.setFilterMask(currentTab);
                    poolSocket.clearStockNos();
                    poolSocket.addStockPools(pendingStocks);
                    poolSocket.addStockPools(watchedStocks);
                    poolSocket.fetchAllFilters(compatClient);

                    elapsedMillis = 0;
                    uiHandler.post(countdownTask);
                }

                @Override
                public void onClosed() {
                    MonitorUtil.showClosed(context, MonitorUtil.SocketType.Filter);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 重新訂閱列表
     */
    public void markListsVisible() {
        // Subscribes the two pool topics and the current warning topic on poolSocket's client,
        // then lets all three list views show their empty messages. With no socket, the subscribe
        // throws and is printed, and the flags stay as they were.
        try {
            subscribePoolTopics(poolSocket.getStompClient());
            subscribeWarning(poolSocket.getStompClient());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((Activity) context).runOnUiThread(() -> {
            if (null != poolSocket) {
                synchronized (poolSocket) {
                    if (null != listView) {
                        listView.showEmpty = true;
                    }
                    if (null != recyclerViews && recyclerViews.size() >= 2) {
                        for (BaseRecyclerView rv : recyclerViews) {
                            if (null != rv) {
                                rv.showEmpty = true;
                            }
                        }
                    }
                }
            }
        });
    }


    public void applyViewMode() {
        // Passes gridSpan == 1 to poolSocket.unsubscribeAll when a socket exists.
        if (poolSocket != null) {
            poolSocket.unsubscribeAll(gridSpan == 1);
        }
    }


    /**
     * 設置列表箭頭點擊
     */
    public void initSections() {
        // Runs from both constructors. The add icons respond only after loaded is set, which
        // happens in the favorite-groups callback; that callback is requested only when the member
        // token is not the empty string.
        oneKeyDialog = new OneKeyDialog(context, com.talrevex.chipquarterback.R.style.dialogStyle);
        oneKeyDialog.initViews();
        for (ImageView add : addIcons) {
            add.setOnClickListener(itemClickListener);
        }
        // The first empty-message refresh runs 2000 ms after construction and then every 5000 ms.
        uiHandler.postDelayed(periodicRefresh, 2000);
        if (!"".equals(AppUtil.getMemberToken(context))) {
            new FavoriteUtil(context).fetchFavoriteGroups((token, json) -> loaded = true);
        }

        try {
            // Expects an object whose Data array holds arrays with the stock code first; a
            // JSONException is printed, and the codes read before it are kept.
            JSONObject stopStoreJson = new JSONObject(preferences.getString("stopStoreStockList", ""));
            JSONArray items = stopStoreJson.getJSONArray("Data");
            for (int i = 0; i < items.length(); i++) {
                JSONArray item = new JSONArray(items.get(i).toString());
                stopStoreCodes.put(item.getString(0), item.getString(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Tags each button with its index modulo 5 and selects the first button of every group,
        // matching the start value 0 of priceRangeType.
        for (int i = 0; i < priceButtons.size(); i++) {
            priceButtons.get(i).setOnClickListener(priceRangeClickListener);
            priceButtons.get(i).setTag(i % 5);
            if (i % 5 == 0) {
                priceButtons.get(i).setSelected(true);
            }
        }
    }


    /**
     * Position 0 uses the first active pool, 1 the second, and any other value both. The dialog
     * opens only when some stock passes the criteria and price band; otherwise an error alert is
     * shown.
     */
    public void showPoolDialogAt(int position) {
        List<ItemStockPool> stocks;
        switch (position) {
            case 0:
                stocks = pendingStocks;
                break;
            case 1:
                stocks = watchedStocks;
                break;
            default:
                // A new list is built, so the active pools are not modified.
                stocks = new ArrayList<>();
                stocks.addAll(pendingStocks);
                stocks.addAll(watchedStocks);
                break;
        }
        if (stocks != null) {
            List<String> stockNos = filterStockNos(stocks);
            if (stockNos != null && stockNos.size() > 0) {
                oneKeyDialog.bindStockTags(stockNos);
                oneKeyDialog.show();
                return;
            }
        }
        AlertDialog dialog = new AlertDialog();
        dialog.showErrorAlertWithIcon(context, context.getString(com.talrevex.chipquarterback.R.string.alert_button_ok), null, null, null,
                "沒有符合的標的");
    }

    /**
     * Builds "code name" labels for the stocks that pass both checks, keeping one copy of each
     * label: two rows of 2330 with the same name yield one label.
     */
    private List<String> filterStockNos(List<ItemStockPool> stocks) {
        List<String> validIds = new ArrayList<>();
        for (ItemStockPool stock : stocks) {
            boolean matchesFilter = matchesAllFilters(stock);
            boolean matchesPrice = matchesPriceRange(stock);
            if (matchesFilter && matchesPrice) {
                String label = stock.stockNo + " " + stock.stockName;
                if (!validIds.contains(label)) {
                    validIds.add(label);
                }
            }
        }
        return validIds;
    }

    /**
     * Redraws one grid section on the listView's queue. Index 0 filters pendingStocks into
     * allStocks, index 1 filters watchedStocks into selectedStocks, and any other index does
     * nothing.
     */
    private void refreshSection(int index) {
        if (index == 2 || index == 3) return;
        listView.post(() -> {
            switch (index) {
                case 0:
                    pool1Adapter.setSectorMapAlt(codeDetailsA);
                    pool1Adapter.setSectorMap(tagDetailsBackup);
                    List<ItemStockPool> filtered1 = new CopyOnWriteArrayList<>();

                    synchronized (pendingStocks) {
                        for (ItemStockPool item : pendingStocks) {
                            boolean passFilters = matchesAllFilters(item);
                            boolean passPrice = matchesPriceRange(item);
                            if (passFilters && passPrice) {
                                filtered1.add(item);
                            }
                        }
                    }

                    allStocks.clear();
                    allStocks.addAll(filtered1);
                    pool1Adapter.notifyDataSetChanged();
                    // The title shows the adapter's row count after the refill.
                    titleViews.get(index).setText(Html.fromHtml("共<font color='#CDCD00'>" + pool1Adapter.getItemCount() + "</font>檔"));
                    // After 1330 on the GMT+8 clock, a second filter pass is queued through
                    // refreshHandler.
                    if (getNowTime() > 1330) refreshHandler.sendEmptyMessage(0);
                    break;
                case 1:
                    pool2Adapter.setSectorMapAlt(codeDetailsA);
                    pool2Adapter.setSectorMap(tagDetailsBackup);
                    List<ItemStockPool> filtered2 = new CopyOnWriteArrayList<>();
                    synchronized (watchedStocks) {
                        for (ItemStockPool item : watchedStocks) {
                            boolean passFilters = matchesAllFilters(item);
                            boolean passPrice = matchesPriceRange(item);
                            if (passFilters && passPrice) {
                                filtered2.add(item);
                            }
                        }
                    }

                    selectedStocks.clear();
                    selectedStocks.addAll(filtered2);
                    pool2Adapter.notifyDataSetChanged();
                    titleViews.get(index).setText(Html.fromHtml("共<font color='#CDCD00'>" + pool2Adapter.getItemCount() + "</font>檔"));
                    if (getNowTime() > 1330) refreshHandler.sendEmptyMessage(1);
                    break;
            }
        });
    }

    private boolean notMatchesType(ItemStockPool stock, int filterType) {
        // Masks the bit with currentTab, so a criterion that is not selected reaches matchesFilter
        // as 0 and passes. With currentTab 24, bits 8 and 16 are checked, and bit 1 passes
        // untested.
        return !matchesFilter(stock, filterType & currentTab);
    }

    /**
     * Subscribes only the current side's warning topic, and only when subscribedTopics does not
     * already hold it. The handler passes true for the long topic and false for the short one,
     * always with the fallback flag off, so parseWarning fills codeDetailsA or tagDetailsBackup.
     */
    private void subscribeWarning(StompClient compatClient) {
        if (true == showAll) {
            if (subscribedTopics.contains("/topic/warning")) {
                return;
            }
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "/topic/warning");
            warningSub = compatClient.topic("/topic/warning").subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "warning");
                        parseWarning(topicMessage.getPayload(), true, false);
                    });
            subscribedTopics.add("/topic/warning");
        } else {
            if (subscribedTopics.contains("/topic/shortWarning")) {
                return;
            }
            MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "/topic/shortWarning");
            shortWarningSub = compatClient.topic("/topic/shortWarning").subscribeOn(Schedulers.io())
                    .subscribe(topicMessage -> {
                        MonitorUtil.showReceive(context, "shortWarning");
                        parseWarning(topicMessage.getPayload(), false, false);
                    });
            subscribedTopics.add("/topic/shortWarning");
        }
    }

    public void setUseFirstList(Boolean firstList) {
        // Does nothing when the flag is unchanged; otherwise it resubscribes and redraws the
        // combined list from the other active pool.
        if (allowAll == firstList) {
            return;
        }
        allowAll = firstList;
        reloadPool();
        refreshPoolLists();
    }


    public void showPoolDialog(List<ItemStockPool> stocks) {
        // Runs the same check and dialog as showPoolDialogAt, for a list supplied by the caller.
        if (stocks != null) {
            List<String> stockNos = filterStockNos(stocks);
            if (stockNos != null && stockNos.size() > 0) {
                oneKeyDialog.bindStockTags(stockNos);
                oneKeyDialog.show();
                return;
            }
        }
        AlertDialog dialog = new AlertDialog();
        dialog.showErrorAlertWithIcon(context, context.getString(com.talrevex.chipquarterback.R.string.alert_button_ok), null, null, null,
                "沒有符合的標的");
    }


    /**
     * socket連接
     */
    public void initListLayout() {
        // Replaces any outer client. On open, poolSocket is built on the UI thread. On close, an
        // existing poolSocket is closed and dropped, and the views stop showing empty messages; a
        // close with no socket does nothing.
        try {
            MonitorUtil.showConnecting(context, MonitorUtil.SocketType.StarWave);
            if (starWaveClient != null) {
                starWaveClient.stop();
            }
            starWaveClient = new BaseStompClient(context, context.getString(com.talrevex.chipquarterback.R.string.web_socket_domain), null, new BaseStompClient.ConnectStatusListener() {
                @Override
                public void onOpened(StompClient compatClient) {
                    MonitorUtil.showConnected(context, MonitorUtil.SocketType.StarWave);
                    ((Activity) context).runOnUiThread(() -> connectPoolSocket(compatClient));
                }

                @Override
                public void onClosed() {
                    if (poolSocket != null) {
                        MonitorUtil.showClosed(context, MonitorUtil.SocketType.StarWave);
                        poolSocket.close();
                        poolSocket = null;
                        if (null != listView) {
                            listView.showEmpty = false;
                        }
                        if (null != recyclerViews && recyclerViews.size() >= 2) {
                            for (BaseRecyclerView rv : recyclerViews) {
                                if (null != rv) {
                                    rv.showEmpty = false;
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public PoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // initSections sets listeners and timers from the constructor; connections start only
        // through initListLayout, refresh or reloadPool.
        initSections();
    }

    public PoolView(Context context) {
        super(context);
        initSections();
    }


    /**
     * 訂閱設定的類型
     */
    private void subscribeFilterTopics(StompClient compatClient) {
        // For each of bits 16, 8 and 4096, subscribes the current side's topic. The first message
        // fills the stock-number set that matchesFilter reads for that bit; the handler then
        // disposes and nulls its own stream and calls checkFilterReady. socketReady is cleared
        // before each subscription, so a redraw waits for every answer.
        if (true == showAll) {
            if ((currentTab & 16) == 16) {
                socketReady = false;
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "股價站上盤中均價");
                this.upMarketPriceSub =
                        compatClient.topic(context.getString(com.talrevex.chipquarterback.R.string.ws_pool_marketprice_1)).subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                            MonitorUtil.showReceive(context, "股價站上盤中均價");
                            sectionTitles = parseStockNos(topicMessage.getPayload());
                            if (upMarketPriceSub != null) {
                                upMarketPriceSub.dispose();
                            }
                            upMarketPriceSub = null;
                            checkFilterReady();
                        });
            }
            if ((currentTab & 8) == 8) {
                socketReady = false;
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "多筆外盤成交");
                this.upComboSub = compatClient.topic(context.getString(com.talrevex.chipquarterback.R.string.ws_pool_combo5_1)).subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "多筆外盤成交");
                    rangeLabels = parseStockNos(topicMessage.getPayload());
                    if (upComboSub != null) {
                        upComboSub.dispose();
                    }
                    upComboSub = null;
                    checkFilterReady();
                });
            }
            if ((currentTab & 4096) == 4096) {
                socketReady = false;
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "大戶賣轉買");
                this.upMajorSellSub = compatClient.topic(context.getString(com.talrevex.chipquarterback.R.string.ws_pool_majorSell)).subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "大戶賣轉買");
                    labelNames = parseStockNos(topicMessage.getPayload());
                    if (upMajorSellSub != null) {
                        upMajorSellSub.dispose();
                    }
                    upMajorSellSub = null;
                    checkFilterReady();
                });
            }
        } else {
            if ((currentTab & 16) == 16) {
                socketReady = false;
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "股價跌落盤中均價");
                this.downMarketPriceSub =
                        compatClient.topic(context.getString(com.talrevex.chipquarterback.R.string.ws_pool_marketprice_2)).subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                            MonitorUtil.showReceive(context, "股價跌落盤中均價");
                            priceTitles = parseStockNos(topicMessage.getPayload());
                            if (downMarketPriceSub != null) {
                                downMarketPriceSub.dispose();
                            }
                            downMarketPriceSub = null;
                            checkFilterReady();
                        });
            }
            if ((currentTab & 8) == 8) {
                socketReady = false;
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "多筆內盤成交");
                this.downComboSub =
                        compatClient.topic(context.getString(com.talrevex.chipquarterback.R.string.ws_pool_combo5_2)).subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                            MonitorUtil.showReceive(context, "多筆內盤成交");
                            tagNames = parseStockNos(topicMessage.getPayload());
                            if (downComboSub != null) {
                                downComboSub.dispose();
                            }
                            downComboSub = null;
                            checkFilterReady();
                        });
            }
            if ((currentTab & 4096) == 4096) {
                socketReady = false;
                MonitorUtil.subscribe(context, MonitorUtil.SocketType.Filter, "大戶買轉賣");
                this.downMajorBuySub = compatClient.topic(context.getString(com.talrevex.chipquarterback.R.string.ws_pool_majorBuy)).subscribeOn(Schedulers.io()).subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "大戶買轉賣");
                    codeLists = parseStockNos(topicMessage.getPayload());
                    if (downMajorBuySub != null) {
                        downMajorBuySub.dispose();
                    }
                    downMajorBuySub = null;
                    checkFilterReady();
                });
            }
        }
    }

    /**
     * 切換書單頁
     */
    public void setPoolCategory(int flag) {
        // Does nothing when the mode is unchanged; otherwise switchDataSource resubscribes under
        // the new topic stem and repoints the active lists.
        if (this.defaultMode == flag) {
            return;
        }
        this.defaultMode = flag;
        switchDataSource();
    }

    /**
     * Tests one criterion bit: 0 passes, and values that are not a single known bit, such as 24,
     * fail. Each branch uses the showAll side or the other side of its data. Any exception, such
     * as a null set or an unparsable number, counts as a failure.
     */
    public boolean matchesFilter(ItemStockPool stock, int filterType) {
        if (filterType == 0) {
            return true;
        }
        switch (filterType) {
            case 1:
                try {
                    // Percent signs are removed from the rate before it is parsed: "3.5%" passes,
                    // while "3%" fails because the test is strictly greater than 3.
                    if (showAll && "1".equals(stock.spreadType) && Float.valueOf(stock.pxSpreadRate.replaceAll("%", "")) > 3) {
                        return true;
                    } else if (!showAll && "0".equals(stock.spreadType) && Float.valueOf(stock.pxSpreadRate.replaceAll("%", "")) > 3) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 8:
                try {
                    // The sets for bits 8, 16 and 4096 come from the one-shot answers that
                    // subscribeFilterTopics receives for the current side.
                    if (showAll && rangeLabels.contains(stock.stockNo)) {
                        return true;
                    } else if (!showAll && tagNames.contains(stock.stockNo)) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 16:
                try {
                    if (showAll && sectionTitles.contains(stock.stockNo)) {
                        return true;
                    } else if (!showAll && priceTitles.contains(stock.stockNo)) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 32:
                try {
                    // containsValue works here because each key and its value are the same code.
                    return !stopStoreCodes.containsValue(stock.stockNo);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 64:
                try {
                    // Bits 64 through 2048 use poolSocket's per-stock data, and a stock for which
                    // findSocket returns null fails.
                    ItemSocket detail = findSocket(stock.stockNo);
                    if (detail == null) {
                        return false;
                    } else if (showAll && detail.totalMajor > 0 && detail.totalRetail > 0) {
                        return true;
                    } else if (!showAll && detail.totalMajor < 0 && detail.totalRetail < 0) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 128:
                try {
                    ItemSocket quote = findSocket(stock.stockNo);
                    if (quote == null) {
                        return false;
                    } else if (showAll && quote.match3dayHigh < 2) {
                        return true;
                    } else if (!showAll && quote.match3dayHigh > -2) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 256:
                try {
                    ItemSocket order = findSocket(stock.stockNo);
                    if (order == null) {
                        return false;
                    } else if (showAll && order.stockScore >= 13) {
                        return true;
                    } else if (!showAll && order.stockScore <= 7) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 512:
                try {
                    ItemSocket stats = findSocket(stock.stockNo);
                    if (stats == null) {
                        // Needs a foreign or trust count of at least 3, together with majorbuy of
                        // the matching sign.
                        return false;
                    } else if (showAll && ((stats.foreignBuy >= 3 && stats.majorbuy > 0) ||
                            (stats.trustBuy >= 3 && stats.majorbuy > 0))) {
                        return true;
                    } else if (!showAll && ((stats.foreignSell >= 3 && stats.majorbuy < 0) ||
                            (stats.trustSell >= 3 && stats.majorbuy < 0))) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 1024:
                try {
                    ItemSocket quote = findSocket(stock.stockNo);
                    if (quote == null) {
                        return false;
                    } else if (showAll && Float.valueOf(quote.stockPrice) >= quote.stockAVG && Float.valueOf(quote.stockPrice) < quote.stockAVG + quote.stockAVG * 1.0F / 100.0F) {
                        return true;
                    } else if (!showAll && Float.valueOf(quote.stockPrice) <= quote.stockAVG && Float.valueOf(quote.stockPrice) > quote.stockAVG - quote.stockAVG * 1.0F / 100.0F) {

                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 2048:
                try {
                    ItemSocket quote = findSocket(stock.stockNo);
                    if (quote == null) {
                        return false;
                    } else if (showAll && quote.hotScale > 20) {
                        return true;
                    } else if (!showAll && quote.hotScale > 20) {
                        return true;
                    }
                    return false;

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            case 4096:
                try {
                    if (showAll && labelNames.contains(stock.stockNo)) {
                        return true;
                    } else if (!showAll && codeLists.contains(stock.stockNo)) {
                        return true;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
        }
        return false;
    }

    /**
     * Subscribes /topic/<stem>.1 and .2. The handlers refill whichever objects pendingStocks and
     * watchedStocks reference when a message arrives, and pass the showAll value of that moment.
     */
    private void subscribePoolTopics(StompClient compatClient) {
        String subscribeTopic = getSubscribeTopic();
        String topic1 = "/topic/" + subscribeTopic + ".1";
        MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, topic1);
        this.pool1Sub =
                compatClient.topic(topic1).subscribeOn(Schedulers.io()).subscribe(message -> {
                    MonitorUtil.showReceive(context, "pool1");
                    parsePoolList(message.getPayload(), pendingStocks, 0, showAll);
                });
        subscribedTopics.add(topic1);

        String topic2 = "/topic/" + subscribeTopic + ".2";
        MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, topic2);
        this.pool2Sub =
                compatClient.topic(topic2).subscribeOn(Schedulers.io()).subscribe(message -> {
                    MonitorUtil.showReceive(context, "pool2");
                    parsePoolList(message.getPayload(), watchedStocks, 1, showAll);
                });
        subscribedTopics.add(topic2);
    }

    /**
     * Reads stocks[].stockNo from a payload such as {"stocks":[{"stockNo":"2330"}]}, skipping null
     * or empty codes. A missing array gives an empty list, and a parse failure returns the codes
     * collected before it.
     */
    private List<String> parseStockNos(String json) {
        List<String> stockNos = new ArrayList<>();
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject root = new JSONObject(json);
            JSONArray stocks = jsonUtil.getJSONArray(root, "stocks");
            if (stocks != null) {
                for (int i = 0; i < stocks.length(); i++) {
                    JSONObject item = stocks.getJSONObject(i);
                    String stockNo = jsonUtil.getString(item, "stockNo");
                    if (stockNo != null && !"".equals(stockNo)) {
                        stockNos.add(stockNo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stockNos;
    }

    /**
     * Sorts a copy and refills the given list in place, so adapters and fields that share the list
     * object keep seeing the sorted rows.
     */
    private synchronized void sortPools(List<ItemStockPool> pools) {
        List<ItemStockPool> copy = new ArrayList<>(pools);
        Collections.sort(copy, (a, b) -> {
            try {
                // Rows with an equal time, a missing time counting as empty, sort by numeric
                // stock number, ascending. "00878" parses to 878 and comes before "2330".
                // Non-numeric codes count as Integer.MAX_VALUE and go last.
                String timeA = a.time == null ? "" : a.time;
                String timeB = b.time == null ? "" : b.time;
                if (timeA.equals(timeB)) {
                    Integer codeA = Integer.MAX_VALUE;
                    Integer codeB = Integer.MAX_VALUE;
                    if (AppUtil.isInteger(a.stockNo)) {
                        codeA = Integer.valueOf(a.stockNo);
                    }
                    if (AppUtil.isInteger(b.stockNo)) {
                        codeB = Integer.valueOf(b.stockNo);
                    }
                    return codeA.compareTo(codeB);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Otherwise the time string sorts descending, so the newest row comes first and
                // rows without a time go last. Any exception makes the pair compare equal.
                return (b.time == null ? "" : b.time).compareTo(a.time == null ? "" : a.time);
            } catch (Exception e) {
                return 0;
            }
        });
        pools.clear();
        pools.addAll(copy);
    }


    /**
     * A stock passes when every selected criterion bit accepts it; unselected bits pass, and
     * evaluation stops at the first failure.
     */
    private boolean matchesAllFilters(ItemStockPool stock) {
        return !notMatchesType(stock, 1) &&
                !notMatchesType(stock, 8) &&
                !notMatchesType(stock, 16) &&
                !notMatchesType(stock, 32) &&
                !notMatchesType(stock, 64) &&
                !notMatchesType(stock, 128) &&
                !notMatchesType(stock, 256) &&
                !notMatchesType(stock, 512) &&
                !notMatchesType(stock, 1024) &&
                !notMatchesType(stock, 2048) &&
                !notMatchesType(stock, 4096);
    }


    /**
     * Unsubscribes through poolSocket with the flag, then either connects the list client with a
     * listener that redraws the combined list on the UI thread, or disconnects the list client;
     * reloadPool passes gridSpan == 1.
     */
    public void setListenerActive(boolean listenerActive) {
        if (poolSocket == null) {
            return;
        }
        poolSocket.unsubscribeAll(listenerActive);
        if (listenerActive) {
            poolSocket.connectListClient();
            poolSocket.setListInfoListener(() -> {
                ((Activity) context).runOnUiThread(() -> {
                    industryAdapter.notifyDataSetChanged();
                });
            });
        } else {
            poolSocket.disconnectListClient();
        }
    }

    public void setMultiMode(Boolean flag) {
        // Does nothing when the flag is unchanged; otherwise switchDataSource moves the
        // subscriptions and active lists to the other side.
        if (showAll == flag) {
            return;
        }
        showAll = flag;
        switchDataSource();
    }


    //連接
    private void connectPoolSocket(StompClient compatClient) {
        // Any previous socket loses its callbacks and is closed before a new one is built on the
        // outer client.
        if (poolSocket != null) {
            poolSocket.clearCallbacks();
            poolSocket.close();
            poolSocket = null;
        }
        this.poolSocket = new PoolSocketSQL(context, compatClient, new BaseStompClient.ConnectStatusListener() {
            @Override
            public void onOpened(StompClient compatClient) {
                // The null check covers the case where the StarWave close handler has already
                // dropped the socket. It runs on the UI thread, after this method has stored the
                // socket: a connection can open before the constructor returns.
                ((Activity) context).runOnUiThread(() -> {
                    if (null != poolSocket) {
                        pool1Adapter.setSocketSql(poolSocket);
                        pool2Adapter.setSocketSql(poolSocket);
                        industryAdapter.setSocketSql(poolSocket);
                        MonitorUtil.showConnected(context, MonitorUtil.SocketType.AppWave);
                        markListsVisible();
                    }
                });
            }

            @Override
            public void onClosed() {
                // When this socket closes, the outer client is disconnected as well.
                MonitorUtil.showClosed(context, MonitorUtil.SocketType.AppWave);
                if (starWaveClient != null) {
                    starWaveClient.disconnect();
                }
            }
        });
    }

    /**
     * Subscribes /topic/<stem>History for one message: it is parsed into favoriteStocks and handed
     * to the listener, then the topic is unsubscribed and the stream is disposed and nulled. With
     * no socket, the method returns without calling the listener.
     */
    @SuppressLint("CheckResult")
    public void loadHistory(HistoryListener listener) {
        if (poolSocket == null) {
            return;
        }
        String subscribeTopic = getSubscribeTopic();
        MonitorUtil.subscribe(context, MonitorUtil.SocketType.AppWave, "poolHistory");
        this.historySub = poolSocket.getStompClient().topic("/topic/" + subscribeTopic + "History").subscribeOn(Schedulers.io())
                .subscribe(topicMessage -> {
                    MonitorUtil.showReceive(context, "poolHistory");
                    if (listener != null) {
                        listener.onHistoryLoaded(parseHistoryList(topicMessage.getPayload(),
                                favoriteStocks, showAll));
                    }
                    try {
                        // The socket can be dropped while the message is awaited, so it is checked
                        // again before unsubscribing.
                        if (poolSocket == null) {
                            return;
                        }
                        poolSocket.getStompClient().unsubscribe(String.format("/topic/%sHistory", subscribeTopic))
                                .subscribeOn(Schedulers.io())
                                .subscribe(() -> {
                                    if (historySub != null) {
                                        historySub.dispose();
                                        historySub = null;
                                    }
                                    MonitorUtil.unsubscribe(context, MonitorUtil.SocketType.AppWave, "poolHistory");
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    /**
     * Reads the pool1 and pool2 arrays, whose items hold a stockNo and a data array, and maps each
     * code to its data entries. An empty data array removes an earlier entry for that code from
     * this message, and a later item for the same code replaces an earlier one. The map replaces
     * one of four maps chosen by fallback and firstPage. When firstPage equals showAll, it also
     * becomes the active map and the two grid adapters redraw.
     */
    private synchronized void parseWarning(String message, boolean firstPage, boolean fallback) {
        try {
            Map<String, List<String>> details = new HashMap<>();
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject root = new JSONObject(message);
            for (int i = 1; i < 3; i++) {
                String adapterName = "pool" + i;
                JSONArray warnings = jsonUtil.getJSONArray(root, adapterName);
                if (warnings != null) {
                    for (int j = 0; j < warnings.length(); j++) {
                        try {
                            JSONObject item = warnings.getJSONObject(j);
                            JSONArray labels = jsonUtil.getJSONArray(item, "data");
                            String stockNo = jsonUtil.getString(item, "stockNo");
                            if (labels == null || stockNo == null || "".equals(stockNo)) {
                                continue;
                            }
                            if (labels.length() > 0) {
                                // Gson parsing into a raw ArrayList keeps JSON strings as strings
                                // and turns JSON numbers into Double.
                                details.put(stockNo, new Gson().fromJson(labels.toString(), ArrayList.class));
                            } else {
                                details.remove(stockNo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (fallback) {
                if (true == firstPage) {
                    codeDetailsB = details;
                } else if (!firstPage) {
                    tagDetailsExtra = details;
                }
            } else {
                if (true == firstPage) {
                    codeDetailsA = details;
                } else if (!firstPage) {
                    tagDetailsBackup = details;
                }
            }
            if (showAll == firstPage) {
                if (fallback) {
                    fallbackTagDetails = details;
                } else {
                    tagDetails = details;
                }
                // The grid adapters always receive codeDetailsA and tagDetailsBackup, whichever
                // side is active.
                contentLayout.post(() -> {
                    if (pool1Adapter != null) {
                        pool1Adapter.setSectorMapAlt(codeDetailsA);
                        pool1Adapter.setSectorMap(tagDetailsBackup);
                        pool1Adapter.notifyDataSetChanged();
                    }
                    if (pool2Adapter != null) {
                        pool2Adapter.setSectorMapAlt(codeDetailsA);
                        pool2Adapter.setSectorMap(tagDetailsBackup);
                        pool2Adapter.notifyDataSetChanged();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bands by price: 1 is up to 50, 2 is above 50 up to 100, 3 is above 100 up to 250, and 4 is
     * above 250. A price of 50 falls in band 1 and 50.5 in band 2. A price that cannot be parsed
     * throws NumberFormatException out of this method.
     */
    private boolean matchesPriceRange(ItemStockPool stock) {
        if (priceRangeType == 0) {
            return true;
        }
        return (priceRangeType == 1
                && Float.valueOf(stock.price) <= 50) ||
                (priceRangeType == 2
                        && Float.valueOf(stock.price) > 50 &&
                        Float.valueOf(stock.price) <= 100) ||
                (priceRangeType == 3
                        && Float.valueOf(stock.price) > 100 &&
                        Float.valueOf(stock.price) <= 250) ||
                (priceRangeType == 4
                        && Float.valueOf(stock.price) > 250);
    }

    /**
     * Returns null when the lookup throws, for example when poolSocket is null; the socket-based
     * criteria then fail.
     */
    private ItemSocket findSocket(String stockNo) {
        ItemSocket socket = null;
        try {
            socket = poolSocket.getSocket(stockNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return socket;
    }


    /**
     * Handles one pool message. When a stocks array is present, the list passed in (the active
     * pool object) is cleared, refilled, sorted and stored for the side given by page, and the
     * other side's list for the same index is cleared. pageIndex 0 is the first pool and 1 the
     * second. A message without the array changes nothing.
     */
    private synchronized void parsePoolList(String message, List<ItemStockPool> pools, int pageIndex, Boolean page) {
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject data = new JSONObject(message);
            JSONArray dataArray = jsonUtil.getJSONArray(data, "stocks");
            if (dataArray != null) {
                if (pools != null) {
                    pools.clear();
                } else {
                    pools = new ArrayList<>();
                }
                for (int i = 0; i < dataArray.length(); i++) {
                    ItemStockPool pool = new Gson().fromJson(dataArray.getJSONObject(i).toString(), ItemStockPool.class);
                    pools.add(pool);
                }
                sortPools(pools);
                // isChange is true only when the side's field referenced another object before, so
                // the stocks go to poolSocket once per new list object rather than on every
                // message.
                boolean isChange = false;
                switch (pageIndex) {
                    case 0:
                        if (true == page) {
                            isChange = groupedStocks != pools;
                            groupedStocks = pools;
                            sortedStocks.clear();
                        } else if (!page) {
                            isChange = sortedStocks != pools;
                            sortedStocks = pools;
                            groupedStocks.clear();
                        }
                        try {
                            if (pools.size() > 0 && isChange) {
                                poolSocket.addStockPools(pools);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The active reference moves only when the message's side matches the
                        // current showAll.
                        if (showAll == page) {
                            pendingStocks = pools;
                        }
                        break;
                    case 1:
                        if (true == page) {
                            isChange = recentStocks != pools;
                            recentStocks = pools;
                            filteredStocks.clear();
                        } else if (!page) {
                            isChange = filteredStocks != pools;
                            filteredStocks = pools;
                            recentStocks.clear();
                        }
                        try {
                            if (pools.size() > 0 && isChange) {
                                poolSocket.addStockPools(pools);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (showAll == page) {
                            watchedStocks = pools;
                        }
                        break;
                }
                // Any selected criterion starts a filter round for the fresh rows; for a mask of
                // exactly 256, startFilter returns at once.
                if (currentTab != 0) {
                    startFilter();
                }
                // Only the side on display is redrawn: the combined list, or the section for this
                // pageIndex.
                if (showAll == page) {
                    if (gridSpan == 1) {
                        refreshPoolLists();
                    } else {
                        refreshSection(pageIndex);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the given list's contents with the message's stocks, sorts them newest first, and
     * numbers repeated codes. A missing stocks array returns favoriteStocks unchanged. The return
     * value is always favoriteStocks, which is the new list only when page equals showAll.
     */
    private List<ItemStockPool> parseHistoryList(String message, List<ItemStockPool> pools, Boolean page) {
        try {
            JsonUtil jsonUtil = new JsonUtil();
            JSONObject warningData = new JSONObject(message);
            JSONArray dataArray = jsonUtil.getJSONArray(warningData, "stocks");
            if (dataArray == null) {
                return favoriteStocks;
            }
            if (pools != null) {
                pools.clear();
            } else {
                pools = new ArrayList<>();
            }
            for (int i = 0; i < dataArray.length(); i++) {
                ItemStockPool poolData = new Gson().fromJson(dataArray.getJSONObject(i).toString(), ItemStockPool.class);
                pools.add(poolData);
            }
            sortPools(pools);
            //統計此股票代號出現次數
            List<String> collections = new ArrayList<>();
            // Walking from the oldest row, tag counts how often the code has appeared so far, so
            // the newest row of a code carries its total. For 2330 at 10:05, 2317 at 10:00 and
            // 2330 at 09:30, the tags are 2, 1 and 1.
            for (int i = pools.size() - 1; i >= 0; i--) {
                ItemStockPool cell = pools.get(i);
                collections.add(cell.stockNo);
                cell.tag = Collections.frequency(collections, cell.stockNo);
            }
            if (true == page) {
                groupStockPools = pools;
            } else if (!page) {
                allStockPools = pools;
            }
            if (showAll == page) {
                favoriteStocks = pools;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return favoriteStocks;
    }


    /**
     * Applies the criteria and price band to source on a background thread. Back on the UI thread,
     * it refills target, redraws the adapter and updates the count title at index.
     */
    @SuppressLint("StaticFieldLeak")
    private class FilterTask extends AsyncTask<Void, Void, List<ItemStockPool>> {
        int index;
        AdapterPool adapter;
        List<ItemStockPool> source, target;

        FilterTask(int index, List<ItemStockPool> source,
                   List<ItemStockPool> target, AdapterPool adapter) {
            this.index = index;
            this.source = source;
            this.target = target;
            this.adapter = adapter;
        }

        @Override
        protected List<ItemStockPool> doInBackground(Void... voids) {
            List<ItemStockPool> filtered = new CopyOnWriteArrayList<>();
            for (ItemStockPool item : source) {
                boolean passFilters = matchesAllFilters(item);
                boolean passPrice = matchesPriceRange(item);
                if (passFilters && passPrice) {
                    filtered.add(item);
                }
            }
            return filtered;
        }

        @Override
        protected void onPostExecute(List<ItemStockPool> result) {
            // target is the list the adapter already holds, so refilling it in place is enough for
            // notifyDataSetChanged.
            target.clear();
            target.addAll(result);
            adapter.notifyDataSetChanged();
            titleViews.get(index).setText(Html.fromHtml("共<font color='#CDCD00'>" + adapter.getItemCount() + "</font>檔"));
        }
    }
}
