/*
 * Wraps ApiHttpClient with ready-made response listeners, so callers supply only a URL, a few
 * options and one OnHttpApiFinishListener for successful responses. The three send methods differ
 * in whether a GET or a POST is made and in how the progress dialog is closed. On success, each
 * removes the request from the retry map and then posts the response to the finish listener on the
 * handler. Unless delegateError is set, network problems open a retry dialog built from the most
 * recent request of the shared ApiHttpClient. The finish listener is read when a response arrives,
 * so it should be set before sending.
 */
package com.talrevex.chipquarterback.utils.http;

import android.content.Context;
import android.os.Handler;

import com.project.util.http.HttpClientUtil;
import com.project.util.http.RequestParams;

public class HttpApiUtil {

    /**
     * Delivers responses on the looper of the thread that created this object.
     */
    private Handler handler = new Handler();
    private ApiHttpClient apiClient;
    /**
     * Only successful responses reach it; the failure handlers never call it.
     */
    private OnHttpApiFinishListener finishListener;

    /**
     * Zero means no wait, but onResponse still runs in a later message rather than inside the
     * network callback.
     */
    private int delayMillis = 0;

    public HttpApiUtil(Context context) {
        apiClient = new ApiHttpClient(context);
    }

    public void setHeader(String key, String value) {
        apiClient.setHeader(key, value);
    }

    public void cancelAll() {
        apiClient.cancelAll();
    }

    public void setFinishListener(OnHttpApiFinishListener listener) {
        this.finishListener = listener;
    }

    /**
     * Variant where the caller decides, through dismissProgress, whether onFinish closes the
     * progress dialog, for example to keep it up across chained calls. The failure handlers here
     * close it regardless.
     */
    public void sendRequestWithCallbacks(final String url, RequestParams params, boolean showProgress, final boolean delegateError, final boolean dismissProgress) {
        apiClient.sendRequest(url, params, showProgress, new HttpClientUtil.ResponseListener() {
            @Override
            public void onSuccess(final String response) {
                // Removed before the response is delivered, so a later retry does not re-send a
                // request that already succeeded.
                apiClient.removeActiveClient();
                if(HttpApiUtil.this.finishListener != null) {
                    // The listener is checked again at run time because it may be replaced or
                    // cleared while the message is queued.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(finishListener != null)
                                finishListener.onResponse(response, apiClient);
                        }
                    }, delayMillis);
                }
            }

            @Override
            public void onNetworkUnavailable(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                // With delegateError false this opens the retry dialog with the network-check
                // message. This handler does not close the progress dialog itself.
                if(!delegateError)
                    apiClient.showCheckStatus(apiClient.getClient(url, params, listener));
            }

            @Override
            public void onFinish() {
                if(dismissProgress)
                    apiClient.dismissProgress();
            }

            @Override
            public void onFailure(String url, RequestParams params, HttpClientUtil.ResponseListener listener, int statusCode) {
                // getClient ignores its arguments and returns the latest request of apiClient,
                // which is the request a retry will re-send.
                if(!delegateError)
                    apiClient.showConnectFailed(apiClient.getClient(url, params, listener));
                apiClient.dismissProgress();
            }

            @Override
            public void onError(String url, RequestParams params, HttpClientUtil.ResponseListener listener, String response) {
                if(!delegateError)
                    apiClient.showConnectError(apiClient.getClient(url, params, listener));
                apiClient.dismissProgress();
            }

            @Override
            public void onIoError(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                if(!delegateError)
                    apiClient.showTimeout(apiClient.getClient(url, params, listener));
                apiClient.dismissProgress();
            }
        });
    }

    /**
     * Standard POST variant: onFinish always closes the progress dialog, so the failure handlers
     * only decide whether a retry dialog appears.
     */
    public void sendRequest(String url, RequestParams params, boolean showProgress, final boolean delegateError) {
        apiClient.sendRequest(url, params, showProgress, new HttpClientUtil.ResponseListener() {
            @Override
            public void onSuccess(final String response) {
                apiClient.removeActiveClient();
                if(HttpApiUtil.this.finishListener != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(finishListener != null)
                                finishListener.onResponse(response, apiClient);
                        }
                    }, delayMillis);
                }
            }

            @Override
            public void onNetworkUnavailable(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                if(!delegateError)
                    apiClient.showCheckStatus(apiClient.getClient(url, params, listener));
            }

            @Override
            public void onFinish() {
                apiClient.dismissProgress();
            }

            @Override
            public void onFailure(String url, RequestParams params, HttpClientUtil.ResponseListener listener, int statusCode) {
                if(!delegateError)
                    apiClient.showConnectFailed(apiClient.getClient(url, params, listener));
            }

            @Override
            public void onError(String url, RequestParams params, HttpClientUtil.ResponseListener listener, String response) {
                if(!delegateError)
                    apiClient.showConnectError(apiClient.getClient(url, params, listener));
            }

            @Override
            public void onIoError(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                if(!delegateError)
                    apiClient.showTimeout(apiClient.getClient(url, params, listener));
            }
        });
    }

    /**
     * GET variant built on sendSimpleRequest. The URL doubles as the request tag and the retry
     * key; handling otherwise matches sendRequest.
     */
    public void sendSimpleRequest(String url, boolean showProgress, final boolean delegateError) {
        apiClient.sendSimpleRequest(url, showProgress, new HttpClientUtil.ResponseListener() {
            @Override
            public void onSuccess(final String response) {
                apiClient.removeActiveClient();
                if(HttpApiUtil.this.finishListener != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(finishListener != null)
                                finishListener.onResponse(response, apiClient);
                        }
                    }, delayMillis);
                }
            }

            @Override
            public void onNetworkUnavailable(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                if(!delegateError)
                    apiClient.showCheckStatus(apiClient.getClient(url, params, listener));
            }

            @Override
            public void onFinish() {
                apiClient.dismissProgress();
            }

            @Override
            public void onFailure(String url, RequestParams params, HttpClientUtil.ResponseListener listener, int statusCode) {
                if(!delegateError)
                    apiClient.showConnectFailed(apiClient.getClient(url, params, listener));
            }

            @Override
            public void onError(String url, RequestParams params, HttpClientUtil.ResponseListener listener, String response) {
                if(!delegateError)
                    apiClient.showConnectError(apiClient.getClient(url, params, listener));
            }

            @Override
            public void onIoError(String url, RequestParams params, HttpClientUtil.ResponseListener listener) {
                if(!delegateError)
                    apiClient.showTimeout(apiClient.getClient(url, params, listener));
            }
        });
    }

    /**
     * Receives the raw response body together with the ApiHttpClient that made the call.
     */
    public interface OnHttpApiFinishListener {
        void onResponse(String response, ApiHttpClient client);
    }
}
