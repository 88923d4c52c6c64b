/*
 * Holds one request's URL tag, parameters, response listener and progress dialog, shared by the
 * client, the manager and the retry map.
 */
package com.talrevex.chipquarterback.utils.http;

import android.app.ProgressDialog;

import com.project.util.http.HttpClientUtil;
import com.project.util.http.RequestParams;

public class ItemHttpClient {
    public String tag;
    public ProgressDialog progressDialog;
    public HttpClientUtil.ResponseListener listener;
    public RequestParams params;
}
