/*
 * Builds and sends the member's favourite-group requests: delete or create a group, commit the
 * stocks of one or many groups, list groups together with their stocks, and list perspectives.
 * Each request fills an item field by field through one SecurityUtil, ends with
 * appendAndHash(txid) as the checksum, is serialised with Gson, and goes to sendFavoriteRequest,
 * which encrypts it with the txid and posts it to server_domain. fetchFavoriteGroups chains
 * requests: the list response queues one addStockToGroup per group through SimpleManager and
 * publishes AppApplication.itemGroupPools once every group has answered. Every public request
 * returns silently, without calling its listener, when the stored member token is empty.
 */
package com.talrevex.chipquarterback.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.ItemStockData;
import com.talrevex.chipquarterback.domain.result.ItemResultGroup;
import com.talrevex.chipquarterback.domain.result.ItemResultMember;
import com.talrevex.chipquarterback.domain.result.ItemResultSandPool;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.talrevex.chipquarterback.utils.kf.SimpleManager;
import com.project.util.Utils;
import com.project.util.http.RequestParams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FavoriteUtil {

    Context context;
    /**
     * Incremented by each commit callback of commitGroupPools and compared against that call's
     * list size. It starts at 0 and is not reset anywhere in this class.
     */
    public int finishedCount = 0;
    static public boolean enabled = false;

    public FavoriteUtil(Context context) {
        this.context = context;
    }

    public void deleteFavoriteGroup(String groupID, final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        if ("".equals(AppUtil.getMemberToken(context))) return;
        String userToken = AppUtil.getMemberToken(context);

        String txid = context.getString(R.string.api_favourite_group_del);
        SecurityUtil security = new SecurityUtil();
        ItemResultGroup clientData = new ItemResultGroup();
        // Each request appends in the same sequence before the checksum: device token, device
        // UUID, the constant "A" (which is stored in no field), member token, and then the
        // request's own fields.
        clientData.deviceToken = security.append(AppUtil.getFcmToken());
        clientData.deviceUUID = security.append(Utils.getDeviceUuid(context));
        security.append("A");
        clientData.memberToken = security.append(userToken);
        clientData.groupId = security.append(groupID);
        clientData.checksum = security.appendAndHash(txid);

        String jsonData = new Gson().toJson(clientData);
        sendFavoriteRequest(context, txid, jsonData, finishListener, true);
    }


    public void addFavoriteGroup(String groupName, final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        if ("".equals(AppUtil.getMemberToken(context))) return;
        // A null or empty name returns without sending anything and without a callback.
        if (groupName == null || "".equals(groupName)) return;
        String userToken = AppUtil.getMemberToken(context);

        String txid = context.getString(R.string.api_favourite_commit);
        SecurityUtil security = new SecurityUtil();
        ItemResultGroup clientData = new ItemResultGroup();
        clientData.deviceToken = security.append(AppUtil.getFcmToken());
        clientData.deviceUUID = security.append(Utils.getDeviceUuid(context));
        security.append("A");
        clientData.memberToken = security.append(userToken);
        // Creating a group uses the commit txid with an empty group id, while commitGroupPool
        // sends an existing id under the same txid.
        clientData.groupId = security.append("");
        clientData.groupName = security.append(groupName);
        clientData.checksum = security.appendAndHash(txid);

        String jsonData = new Gson().toJson(clientData);
        sendFavoriteRequest(context, txid, jsonData, finishListener, true);
    }


    public void commitGroupPool(ItemGroupPool itemGroupPool, final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        if ("".equals(AppUtil.getMemberToken(context))) return;
        if (itemGroupPool == null) return;
        String userToken = AppUtil.getMemberToken(context);

        String txid = context.getString(R.string.api_favourite_commit);
        SecurityUtil security = new SecurityUtil();
        ItemResultGroup clientData = new ItemResultGroup();
        clientData.deviceToken = security.append(AppUtil.getFcmToken());
        clientData.deviceUUID = security.append(Utils.getDeviceUuid(context));
        security.append("A");
        clientData.memberToken = security.append(userToken);
        clientData.groupId = security.append(itemGroupPool.groupId);
        clientData.groupName = security.append(itemGroupPool.groupName);
        // Stocks are set directly and are never appended, so they are not part of the checksum
        // input.
        clientData.stocks =  itemGroupPool.stocks;
        clientData.checksum = security.appendAndHash(txid);

        String jsonData = new Gson().toJson(clientData);
        // This wrapper runs parseCheckMember on the raw response and then passes "finish" as the
        // result code, not the server's code, to the caller.
        sendFavoriteRequest(context, txid, jsonData, (resultCode, obj) -> {
            AnalyzeJson analyze = new AnalyzeJson(context, obj);
            analyze.parseCheckMember(resultCode, context.getString(R.string.api_favourite_commit));
            if (finishListener != null)
                finishListener.onResponse("finish", obj);
        });
    }


    public void commitGroupPools(List<ItemGroupPool> itemGroupPools, final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        if ("".equals(AppUtil.getMemberToken(context))) return;
        if (itemGroupPools == null) return;
        // An empty list calls back at once with "finish" and a null object, while a null list
        // returns with no callback.
        if (itemGroupPools.size() == 0) {
            if (finishListener != null)
                finishListener.onResponse("finish", null);
            return;
        }

        for (ItemGroupPool itemGroupPool : itemGroupPools) {
            // Each group is committed as its own request, and the result code seen here is already
            // "finish" from commitGroupPool's wrapper.
            commitGroupPool(itemGroupPool, (resultCode, obj) -> {
                AnalyzeJson analyzeJson = new AnalyzeJson(context, obj);
                analyzeJson.parseCheckMember(resultCode, context.getString(R.string.api_favourite_commit));
                incrementFinishedCount();
                // When the count reaches the list size, for example on the third of three
                // responses, the caller gets "finish" with that last response's object.
                if (finishedCount == itemGroupPools.size()) {
                    if (finishListener != null)
                        finishListener.onResponse("finish", obj);
                }
            });
        }
    }


    public void fetchFavoriteGroups(final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        if ("".equals(AppUtil.getMemberToken(context))) return;
        String userToken = AppUtil.getMemberToken(context);

        String txid = context.getString(R.string.api_favourite_list);
        SecurityUtil security = new SecurityUtil();
        ItemResultMember clientData = new ItemResultMember();
        clientData.deviceToken = security.append(AppUtil.getFcmToken());
        clientData.deviceUUID = security.append(Utils.getDeviceUuid(context));
        security.append("A");
        clientData.memberToken = security.append(userToken);
        clientData.checksum = security.appendAndHash(txid);

        String jsonData = new Gson().toJson(clientData);
        // The list request runs without a wait dialog, because the last argument is false.
        sendFavoriteRequest(context, txid, jsonData, (resultCode, obj) -> {
            AnalyzeJson analyze = new AnalyzeJson(context, obj);
            final ItemResultSandPool result = analyze.parseJson(resultCode, ItemResultSandPool.class);
            // An empty result or empty pool replaces the shared list with an empty one before
            // calling back, so stale groups do not remain.
            if (AppUtil.isEmpty(result) || AppUtil.isEmpty(result.pool)) {
                AppApplication.itemGroupPools = new CopyOnWriteArrayList<>();
                if (finishListener != null)
                    finishListener.onResponse("finish", obj);
                return;

            } else {
                // onLoadEvent fetches one group's stocks and stores the parsed group under its id.
                // completeNext is called after every response, including the one that triggers the
                // final callback.
                SimpleManager<String, ItemGroupPool> manager = new SimpleManager<String, ItemGroupPool>(context) {
                    @Override
                    public void onLoadEvent(int position, String groupID) {
                        addStockToGroup(FavoriteUtil.this.context, userToken, groupID, (resultCode, obj) -> {
                            AnalyzeJson analyze = new AnalyzeJson(FavoriteUtil.this.context, obj);
                            ItemGroupPool itemGroupPool = analyze.parseJson(resultCode, ItemGroupPool.class);
                            // 這裡存到 manager 的內 key value 資料
                            putValue(groupID, itemGroupPool);
                            // Completion is detected by the number of stored groups matching the
                            // size of the pool the server returned.
                            if (getValues().size() == result.pool.size()) {
                                // 所有群組資料都取得後，依原順序整理並回呼
                                List<ItemGroupPool> itemGroupPools = new CopyOnWriteArrayList<>();
                                // Rebuilds the list in the server's pool order rather than arrival
                                // order, and skips groups whose stored detail is empty.
                                for (ItemGroupPool itemGroupPoolFavorite : result.pool) {
                                    ItemGroupPool itemGroupPoolInner = getValues().get(itemGroupPoolFavorite.groupId);
                                    if (AppUtil.isEmpty(itemGroupPoolInner)) continue;
                                    for (ItemStockData itemStockDataInner : itemGroupPoolInner.stocks) {
                                        // Each stock takes secondId and secondTitle from
                                        // AppApplication.itemStockDataMap by stockNo, and stocks
                                        // not found there keep their own values.
                                        ItemStockData itemStockData = AppApplication.itemStockDataMap.get(itemStockDataInner.stockNo);
                                        if (itemStockData != null) {
                                            itemStockDataInner.secondId = itemStockData.secondId;
                                            itemStockDataInner.secondTitle = itemStockData.secondTitle;
                                        }
                                    }
                                    itemGroupPools.add(itemGroupPoolInner);
                                }
                                // The shared list is swapped in with one assignment only after it
                                // has been fully built.
                                AppApplication.itemGroupPools = itemGroupPools;
                                if (finishListener != null)
                                    finishListener.onResponse("finish", obj);
                            }
                            completeNext();
                        });
                    }
                };

                for (ItemGroupPool itemGroupPool : result.pool) {
                    // Queues one load per group in pool order, and onLoadEvent above uses the id
                    // it receives to request that group's stocks.
                    manager.queueLoad(null, 0, itemGroupPool.groupId);
                }
            }
        }, false);
    }


    public void fetchPerspectiveList(boolean showWaitDialog, final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        if ("".equals(AppUtil.getMemberToken(context))) return;
        String userToken = AppUtil.getMemberToken(context);

        String txid = context.getString(R.string.api_favourite_perspective_list);
        SecurityUtil security = new SecurityUtil();
        ItemResultMember itemPspectiveList = new ItemResultMember();
        itemPspectiveList.deviceToken = security.append(AppUtil.getFcmToken());
        itemPspectiveList.deviceUUID = security.append(Utils.getDeviceUuid(context));
        security.append("A");
        itemPspectiveList.memberToken = security.append(userToken);
        itemPspectiveList.checksum = security.appendAndHash(txid);

        String jsonData = new Gson().toJson(itemPspectiveList);
        sendFavoriteRequest(context, txid, jsonData, finishListener, showWaitDialog);
    }


    /**
     * Requests one group's stock list without a wait dialog and without checking the token,
     * because the caller passes the token in.
     */
    final void addStockToGroup(Context context, String userToken, String groupID, final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        String txid = context.getString(R.string.api_favourite_stock);
        SecurityUtil security = new SecurityUtil();
        ItemResultGroup clientData = new ItemResultGroup();
        clientData.deviceToken = security.append(AppUtil.getFcmToken());
        clientData.deviceUUID = security.append(Utils.getDeviceUuid(context));
        security.append("A");
        clientData.memberToken = security.append(userToken);
        clientData.groupId = security.append(groupID);
        clientData.checksum = security.appendAndHash(txid);

        String jsonData = new Gson().toJson(clientData);
        // 這邊的 finishListener 不用通知到外層物件，
        // 因為透過內部收集資料之後才回呼
        sendFavoriteRequest(context, txid, jsonData, finishListener, false);
    }


    private void sendFavoriteRequest(Context context, String txid,
                                     String jsonData, final HttpApiUtil.OnHttpApiFinishListener finishListener) {
        // Shorthand for the overload below that always shows the wait dialog.
        sendFavoriteRequest(context, txid, jsonData, finishListener, true);
    }


    private void sendFavoriteRequest(Context context, String txid, String jsonData,
                                     final HttpApiUtil.OnHttpApiFinishListener finishListener, boolean showWaitDialog) {
        HttpApiUtil httpApiUtil= new HttpApiUtil(context);
        RequestParams params = new RequestParams();
        // The txid serves both as the encryption argument for the JSON and as its own plain
        // parameter.
        params.add("data", SecurityUtil.encrypt(jsonData, txid));
        params.add("txid", txid);

        // A new HttpApiUtil is created for each request, so each listener is bound only to its own
        // request.
        httpApiUtil.setFinishListener(finishListener);
        httpApiUtil.sendRequestWithCallbacks(context.getString(R.string.server_domain), params,
                showWaitDialog, false, true);
    }



    /**
     * Synchronized on this instance so that concurrent commit callbacks do not lose increments.
     */
    private synchronized void incrementFinishedCount() { finishedCount++; }
}
