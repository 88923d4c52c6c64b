/*
 * Gets the depth socket's credentials in two chained steps. First
 * OrderSample.owlAuthLoader.authorize yields a quote token. Inside that callback a fresh
 * HttpClientManager sends the GET with the token as a Bearer header, and the reply is parsed into
 * ItemOwlAuth. The listener runs only when parsing gives a non-null object. Every failure callback
 * is empty, so on a failure the listener is simply never called and nothing retries here.
 */
package com.talrevex.capitalorder.utils.http;

import android.content.Context;

import com.google.gson.Gson;
import com.talrevex.capitalorder.R;
import com.project.util.http.RequestParams;
import com.talrevex.chipquarterback.domain.ItemOwlAuth;
import com.talrevex.capitalorder.sample.OrderSample;

/**
 * Gets the depth server's websocket address and token: the quote token from OwlAuthLoader, then
 * GET owl_api_ws_server_domain + owl_ws_fifth_top with "Authorization: Bearer &lt;token&gt;", reply
 * ItemOwlAuth{token, websocketServiceUrl}.
 */
public class OwlWebSocketLoader {

    public interface OwlWebSocketListener {
        void onAuth(ItemOwlAuth auth);
    }

    /**
     * Calls the listener at most once per call and only on success; callers must not wait for an
     * answer that may never come.
     */
    public void loadAuth(Context context, OwlWebSocketListener listener) {
        OrderSample.owlAuthLoader.authorize(context, token -> {
            // A new manager for each load, so the Authorization header set below belongs to this
            // request's manager alone.
            HttpClientManager manager = new HttpClientManager();
            manager.setContext(context);
            manager.setHeader("Authorization", "Bearer " + token);
            ItemHttpClient item = new ItemHttpClient();
            item.url = context.getString(R.string.owl_api_ws_server_domain) + context.getString(R.string.owl_ws_fifth_top);
            item.listener = new HttpClientUtil.ResponseListener() {
                @Override
                public void onSuccess(String response) {
                    // Parse errors are printed and swallowed, and Gson returns null for an empty
                    // body, so both cases end here without a callback.
                    ItemOwlAuth auth = null;
                    try {
                        auth = new Gson().fromJson(response, ItemOwlAuth.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (auth != null) listener.onAuth(auth);
                }

                // No network, HTTP errors, exceptions, time-outs and the finish callback are all
                // ignored.
                @Override
                public void onNoNetwork(String url, RequestParams params, HttpClientUtil.ResponseListener l) {
                }

                @Override
                public void onHttpError(String url, RequestParams params, HttpClientUtil.ResponseListener l, int statusCode) {
                }

                @Override
                public void onException(String url, RequestParams params, HttpClientUtil.ResponseListener l, String exception) {
                }

                @Override
                public void onError(String url, RequestParams params, HttpClientUtil.ResponseListener l) {
                }

                @Override
                public void onFinish() {
                }
            };
            manager.sendGet(item);
        });
    }
}
