/*
 * Loads the list of futures from the remote API into a shared static list and answers whether a
 * stock code appears in it. loadFutures first gets a token from the application's auth loader.
 * sendApiRequest then sends a request to the server domain plus the API code, with that token as a
 * Bearer header. The finish callback parses the reply into Future objects and appends them to
 * futures. containsStock reads the same list, so it only finds codes once a load has finished.
 */
package com.talrevex.chipquarterback.utils;

import android.content.Context;

import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.R;
import com.talrevex.chipquarterback.domain.Future;
import com.talrevex.chipquarterback.utils.http.HttpApiUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutureUtil {
    /**
     * A copy-on-write list lets containsStock iterate a snapshot while the network callback is
     * still appending to it.
     */
    public static List<Future> futures = new CopyOnWriteArrayList<>();


    public static void loadFutures(Context ctx) {
        String apiCode = ctx.getString(R.string.owl_api_future_code);

        AppApplication.owlAuthLoader.authorize(ctx, token -> {
            sendApiRequest(ctx, token, apiCode, (body, client) -> {
                try {
                    JSONObject jsonObject = new JSONObject(body);

                    JSONArray dataObj = jsonObject.getJSONArray("Data");
                    for (int i = 0; i < dataObj.length(); i++) {
                        JSONArray insideObj = dataObj.getJSONArray(i);

                        Future future = new Future();
                        future.type = insideObj.getString(0);
                        future.stockNo = insideObj.getString(19);
                        future.stockName = insideObj.getString(20);

                        futures.add(future);
                    }
                } catch (JSONException e) {
                    // A JSONException on any row ends the loop, but the rows already added stay in
                    // the list.
                    e.printStackTrace();
                }
            });
        });


    }

    public static boolean containsStock(String stockNo) {
        // Returns false at once when AppUtil.isEmpty reports the code empty, before touching the
        // list.
        if (AppUtil.isEmpty(stockNo)) {
            return false;
        }

        for (Future item : futures) {
            if (item.stockNo.equals(stockNo)) {
                return true;
            }
        }

        return false;
    }


    private static void sendApiRequest(Context ctx, String owlTxId, String apiCode, HttpApiUtil.OnHttpApiFinishListener listener) {
        HttpApiUtil httpPost = new HttpApiUtil(ctx);
        httpPost.setHeader("Authorization", "Bearer " + owlTxId);
        httpPost.setFinishListener(listener);

        httpPost.sendSimpleRequest(ctx.getString(R.string.owl_api_server_domain) + apiCode, true, false);
    }

}
