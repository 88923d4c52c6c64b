/*
 * Each call to post builds a fresh ItemHttpClient with the URL, params, progress flag and a
 * progress dialog, and hands it to one HttpClientManager that this object owns. A reply body
 * reaches responseListener, with this object, through the item's onSuccess. Each failure kind
 * opens a retry dialog unless delegateError is set. onFinish closes the progress dialog.
 * activeRequest is replaced on every call, and it is all that buildRequest gives back.
 */
package com.talrevex.capitalorder.utils.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.talrevex.capitalorder.R;
import com.project.util.http.RequestParams;

/**
 * Posts one form request through HttpClientManager and hands the body of a successful reply, with
 * this client, to the response listener. buildRequest returns the request last sent.
 */
public class HttpApiUtil {

    /**
     * Always an Activity, because the constructor takes one; post and onFinish cast it back to
     * check isFinishing.
     */
    private final Context context;
    /**
     * One manager serves every post made through this object.
     */
    private final HttpClientManager manager = new HttpClientManager();
    /**
     * After two posts this holds the second item, so buildRequest returns only the newest request.
     */
    private ItemHttpClient activeRequest;
    /**
     * onSuccess reads this field when the reply arrives, not when post is called, so a listener
     * set later also receives replies to requests already in flight; when it is null the body is
     * dropped.
     */
    private OnResponseListener responseListener;

    public HttpApiUtil(Activity activity) {
        this.context = activity;
        manager.setContext(activity);
    }

    public interface OnResponseListener {
        void onResponse(String response, HttpApiUtil client);
    }

    public void setOnResponseListener(OnResponseListener listener) {
        this.responseListener = listener;
    }

    /** The arguments are not used: this returns the request last sent. */
    public ItemHttpClient buildRequest(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
        return activeRequest;
    }

    /**
     * showProgress shows the progress dialog until the reply; delegateError leaves failures to
     * the caller (no retry dialog).
     */
    public void post(String url, RequestParams params, boolean showProgress, boolean delegateError) {
        ItemHttpClient item = new ItemHttpClient();
        item.url = url;
        item.params = params;
        item.showProgress = showProgress;
        // Made even when showProgress is false, so onFinish can call isShowing without a null
        // check.
        item.progressDialog = new ProgressDialog(context, R.style.dialogBgStyle);
        item.progressDialog.setCancelable(false);
        item.listener = new HttpClientUtil.ResponseListener() {
            @Override
            public void onSuccess(String response) {
                manager.unregister(url);
                if (responseListener != null) responseListener.onResponse(response, HttpApiUtil.this);
            }

            @Override
            public void onNoNetwork(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                // With delegateError true the four failure callbacks do nothing, and
                // responseListener hears only successes, so the caller gets no failure callback
                // from this class.
                if (!delegateError) manager.showRetryError(item, "重試", "請確認網路狀態！");
            }

            @Override
            public void onHttpError(String url, RequestParams params, HttpClientUtil.ResponseListener listener, int statusCode) {
                if (!delegateError) manager.showRetryError(item, "重試", "網路連線失敗！");
            }

            @Override
            public void onException(String url, RequestParams params, HttpClientUtil.ResponseListener listener, String exception) {
                if (!delegateError) manager.showRetryError(item, "重試", "網路連線錯誤！");
            }

            @Override
            public void onError(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                if (!delegateError) manager.showRetryError(item, "重試", "網路連線逾時！");
            }

            @Override
            public void onFinish() {
                // Dismisses only a visible dialog whose activity is still alive, so it never
                // touches the window of an activity that is going away.
                if (item.progressDialog.isShowing() && !((Activity) context).isFinishing()) item.progressDialog.dismiss();
            }
        };
        // Set before sending, so buildRequest called while the request is out already returns this
        // item.
        activeRequest = item;
        if (showProgress && !((Activity) context).isFinishing()) {
            item.progressDialog.show();
            // Called after show, so the app's layout replaces the content the dialog builds when
            // it is first shown.
            item.progressDialog.setContentView(R.layout.view_progress);
        }
        manager.sendPost(item);
    }
}
