/*
 * Sends requests to the Owl API through HttpApiUtil. Each call carries an "Authorization: Bearer
 * <token>" header, and the URL is built from a server domain string resource plus the given path.
 * The caller's listener receives the response.
 */
package com.talrevex.chipquarterback.utils.http;

import android.content.Context;

import com.talrevex.chipquarterback.R;

public class OwlDataUtil {
    private Context context;
    public OwlDataUtil(Context context) {
        super();

        this.context = context;
    }

    /**
     * Builds domain + path + "/" + data1 + "/" + data2 with no encoding. Path "/q", data1 "a" and
     * data2 "b" give domain/q/a/b, and a null part is concatenated as "null".
     */
    public void requestData(String authToken, String path, String data1,
                            String data2, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        httpApiUtil.setHeader("Authorization", "Bearer " + authToken);
        httpApiUtil.setFinishListener(onHttpApiFinishListener);

        httpApiUtil.sendSimpleRequest(context.getString(R.string.owl_api_server_domain) + path
                + "/" + data1 + "/" + data2, true, false);
    }

    public void requestPath(String authToken, String path, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        httpApiUtil.setHeader("Authorization", "Bearer " + authToken);
        httpApiUtil.setFinishListener(onHttpApiFinishListener);

        httpApiUtil.sendSimpleRequest(context.getString(R.string.owl_api_server_domain) + path, true, false);
    }

    /**
     * Same as requestPath, except the URL is built on the separate ws server domain resource.
     */
    public void requestWsPath(String authToken, String path, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        HttpApiUtil httpApiUtil = new HttpApiUtil(context);
        httpApiUtil.setHeader("Authorization", "Bearer " + authToken);
        httpApiUtil.setFinishListener(onHttpApiFinishListener);

        httpApiUtil.sendSimpleRequest(context.getString(R.string.owl_api_ws_server_domain) + path, true, false);
    }

    /**
     * Requests the path stored in the owl_ws_fifth_top resource on the ws server domain.
     */
    public void requestWsTop(String authToken, HttpApiUtil.OnHttpApiFinishListener onHttpApiFinishListener) {
        requestWsPath(authToken, context.getString(R.string.owl_ws_fifth_top), onHttpApiFinishListener);
    }
}
