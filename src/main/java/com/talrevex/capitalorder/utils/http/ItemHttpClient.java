/*
 * Holds one request's URL, params, listener and optional progress dialog so that HttpClientManager
 * can resend it.
 */
package com.talrevex.capitalorder.utils.http;

import android.app.ProgressDialog;
import com.project.util.http.RequestParams;

public class ItemHttpClient {
	public String url;
	public RequestParams params;
	public HttpClientUtil.ResponseListener listener;
	public ProgressDialog progressDialog;
	public boolean showProgress = false;
}
