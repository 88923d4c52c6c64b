/*
 * Uploads each item group in AppApplication.itemGroupPools to the favourite-commit endpoint, one
 * request per group, and sends "finish" to the listener once the number of responses equals the
 * pool size. The constructor starts the work itself when a member token is present.
 * commitFavorites builds a checksummed payload for each group, and sendRequest encrypts it using
 * the API path. Each response goes through countFinished, so the pool must keep its size while
 * requests are in flight or the finish check never matches.
 */
package com.talrevex.chipquarterback.object;

import android.content.Context;

import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.ItemGroupPool;
import com.talrevex.chipquarterback.domain.result.ItemResultGroup;
import com.talrevex.chipquarterback.utils.http.AnalyzeJson;
import com.talrevex.chipquarterback.utils.http.ApiHttpClient;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.talrevex.chipquarterback.utils.kf.SecurityUtil;
import com.project.util.Utils;
import com.project.util.http.RequestParams;

import java.util.HashMap;

public class CommitFavoriteList {

    public Context                                   context;
    public HttpApiUtil.OnHttpApiFinishListener       listener;

    /**
     * Count of commit responses received so far; it starts at 0 and is never reset, so one
     * instance handles one batch.
     */
    public int                                       finishedCount         = 0;

    /**
     * Synchronized so that concurrent callers increment the count one at a time.
     */
    public synchronized void countFinished() {
        finishedCount++;
    }

    public CommitFavoriteList(Context context, HttpApiUtil.OnHttpApiFinishListener listener) {
        new HashMap<>();
        this.context = context;
        this.listener = listener;

        // An empty token skips the upload and the listener is never called; any other value, null
        // included, goes on to commitFavorites, which checks again with AppUtil.isEmpty.
        String memberToken = AppUtil.getMemberToken(context);
        if (!"".equals(memberToken)) {
            this.commitFavorites(memberToken);
        }
    }

    private void commitFavorites(String memberToken) {
        // A missing token or a null pool returns silently, but an empty pool still reports
        // "finish" with a null client so a waiting caller is released.
        if (AppUtil.isEmpty(memberToken) || (AppApplication.itemGroupPools == null)) {
            return;
        }
        if (AppApplication.itemGroupPools.size() == 0) {
            if (this.listener != null) {
                this.listener.onResponse("finish", null);
            }
            return;
        }
        for (ItemGroupPool pool : AppApplication.itemGroupPools) {
            String apiPath = this.context.getString(R.string.api_favourite_commit);
            // A fresh SecurityUtil per group means each checksum covers only this iteration's
            // appends, in this order: device token, device UUID, the fixed "A", member token,
            // group id, group name, then the API path hashed last; reordering or adding an append
            // changes the checksum.
            SecurityUtil securityUtil = new SecurityUtil();
            ItemResultGroup productsTemp = new ItemResultGroup();
            productsTemp.deviceToken = securityUtil.append(AppUtil.getFcmToken());
            productsTemp.deviceUUID = securityUtil.append(Utils.getDeviceUuid(context));
            securityUtil.append("A");
            productsTemp.memberToken = securityUtil.append(memberToken);
            productsTemp.groupId = securityUtil.append(pool.groupId);
            productsTemp.groupName = securityUtil.append(pool.groupName);
            // stocks is assigned without passing through securityUtil, so it does not feed the
            // checksum.
            productsTemp.stocks = pool.stocks;
            productsTemp.checksum = securityUtil.appendAndHash(apiPath);
            this.postRequest(context, apiPath, new Gson().toJson(productsTemp), new HttpApiUtil.OnHttpApiFinishListener() {

                @Override
                public void onResponse(String response, ApiHttpClient httpClient) {
                    new AnalyzeJson(context, httpClient).parseCheckMember(response, CommitFavoriteList.this.context.getString(R.string.api_favourite_commit));
                    CommitFavoriteList.this.countFinished();
                    // Example: with three pools, the first two responses only count, and the third
                    // brings finishedCount to 3 and sends "finish" with that response's client.
                    if (CommitFavoriteList.this.finishedCount == AppApplication.itemGroupPools.size()) {
                        if (CommitFavoriteList.this.listener != null) {
                            CommitFavoriteList.this.listener.onResponse("finish", httpClient);
                        }
                    }
                }
            });
        }
    }

    private void postRequest(Context context, String subUrl, String json, HttpApiUtil.OnHttpApiFinishListener listener) {
        this.sendRequest(context, subUrl, json, listener, true);
    }

    /**
     * subUrl is both sent in clear as "txid" and passed to SecurityUtil.encrypt with the JSON for
     * "data"; postRequest always asks for the progress indicator.
     */
    private void sendRequest(Context context, String subUrl, String json, HttpApiUtil.OnHttpApiFinishListener listener, boolean isProgress) {
        String serverDomain = context.getString(R.string.server_domain);
        HttpApiUtil apiUtil = new HttpApiUtil(context);

        RequestParams params = new RequestParams();
        params.add("data", SecurityUtil.encrypt(json, subUrl));
        params.add("txid", subUrl);

        apiUtil.setFinishListener(listener);
        apiUtil.sendRequestWithCallbacks(serverDomain, params, isProgress, false, true);
    }
}
