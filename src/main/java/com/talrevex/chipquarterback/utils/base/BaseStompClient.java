/*
 * Wraps a STOMP client over OkHttp that connects as soon as it is built, sends a Bearer header and
 * reconnects by itself after a close. connect builds a fresh client and subscribes to its
 * lifecycle. It then uses a caller-supplied Bearer header, a token cached in SharedPreferences, or
 * a newly fetched one before connecting. A CLOSED event clears client and posts reconnectTask on
 * the main looper after reconnectDelay; stop ends that loop.
 */
package com.talrevex.chipquarterback.utils.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;
import com.talrevex.chipquarterback.AppApplication;
import com.talrevex.chipquarterback.domain.ItemOwlAuth;
import com.talrevex.chipquarterback.utils.MonitorUtil;
import com.talrevex.chipquarterback.utils.http.OwlDataUtil;
import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.resolution.SetResolution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.Stomp;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.StompHeader;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

public class BaseStompClient {
    private Context context;
    private StompClient client;
    private String url;
    private List<StompHeader> headers;
    /**
     * While true, every close schedules a reconnect; stop clears it.
     */
    public boolean autoReconnect = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    private int reconnectDelay = 3 * 1000;
    private String TAG = "KF_BaseStompClient";
    private ConnectStatusListener statusListener;
    private StompHeader authHeader;
    /**
     * Set by stop so that a token fetch finishing later does not connect.
     */
    private volatile boolean stopped = false;

    public BaseStompClient(Context context, String url, List<StompHeader> headers, ConnectStatusListener listener) {
        this.context = context;
        this.url = url;
        // The caller's list is copied, so adding and removing the Bearer entry never changes it.
        this.headers = new ArrayList<>();
        if (headers != null) {
            this.headers.addAll(headers);
        }
        this.statusListener = listener;
        connect();
    }

    /**
     * Runs on the main thread 3 s after a close or a failed token fetch. It connects again only if
     * client is still null and tryDisconnect allows reconnecting.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            onReconnectAttempt();
            if (null == client && !tryDisconnect()) {
                MonitorUtil.retry(context);
                connect();
            }
        }
    };

    /**
     * Returns true, after disconnecting any live client, when the context is no longer valid or
     * autoReconnect is off. false means a reconnect may go ahead.
     */
    private boolean tryDisconnect() {
        if (AppUtil.isContextInvalid(context) || !autoReconnect) {
            if (client != null && client.isConnected()) {
                client.disconnect();
            }
            return true;
        } else {
            return false;
        }
    }

    private void connect() {
        client = Stomp.over(Stomp.ConnectionProvider.OKHTTP, url);
        client.withClientHeartbeat(60000);
        client.withServerHeartbeat(60000);
        client.lifecycle().subscribe(event -> {
            switch (event.getType()) {
                case OPENED:
                    if (statusListener != null) {
                        statusListener.onOpened(client);
                    }
                    break;
                case CLOSED:
                    // Cleared first so that reconnectTask finds null and builds a new client.
                    client = null;
                    if (statusListener != null) {
                        statusListener.onClosed();
                    }
                    if (autoReconnect) {
                        handler.postDelayed(reconnectTask, reconnectDelay);
                    }
                    break;
                case ERROR:
                    Log.d(TAG, "[BaseStompClient]  ERROR ...\n" + event.getException() + "\n" + event.getMessage());
                    break;
            }
        });
        // The Bearer entry added by an earlier connect is dropped so the token lookup runs again.
        if (authHeader != null) {
            headers.remove(authHeader);
            authHeader = null;
        }
        boolean hasHead = false;
        // A Bearer entry still present here came from the caller, since the one added earlier was
        // removed above, and it is used as is.
        for (StompHeader s : headers) {
            if (s.getKey().equals("Bearer")) {
                hasHead = true;
            }
        }
        if (!hasHead) {
            //取上次token時間(毫秒)
            long tempTime = context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE)
                    .getLong("websocket_token_time", 0);
            //現在時間(毫秒)
            Calendar now = Calendar.getInstance();
            long nowTime = now.getTimeInMillis();
            //相差時間
            long diffSec = nowTime - tempTime;
            //取上次儲存的token
            String tempToken = context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE)
                    .getString("websocket_token", "");
            // The token is fetched again when the cached one is older than 1000 * 60 * 1000 =
            // 60,000,000 ms (about 16.7 hours) or none is stored. One saved 10 hours ago
            // (36,000,000 ms) is reused.
            if (diffSec > 1000 * 60 * 1000 || "".equals(tempToken)) {
                // The fetch is asynchronous, so connect returns before the client connects. The
                // saved time is when connect began, not when the token arrived.
                AppApplication.owlAuthLoader.authorize(context, top -> {
                    if (!AppUtil.isEmpty(top)) {
                        OwlDataUtil owlDataUtil = new OwlDataUtil(context);
                        owlDataUtil.requestWsTop(top, (jsonString, httpClient) -> {
                            ItemOwlAuth item = new Gson().fromJson(jsonString, ItemOwlAuth.class);
                            //儲存Token
                            context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("websocket_token", item.token)
                                    .putLong("websocket_token_time", now.getTime().getTime())
                                    .apply();
                            authHeader = new StompHeader("Bearer", item.token);
                            headers.add(authHeader);
                            // Skipped if stop ran while the fetch was pending.
                            if (!stopped) {
                                client.connect(headers);
                            }
                            Log.d(TAG, "[BaseStompClient] Owl ReAuth");
                        });
                    } else if (autoReconnect) {
                        // No token means the client was never asked to connect, so the retry is
                        // scheduled here. client is cleared so that reconnectTask goes ahead.
                        client = null;
                        handler.postDelayed(reconnectTask, reconnectDelay);
                    }
                });
            } else {
                String token = context.getSharedPreferences(SetResolution.PREF_NAME, Context.MODE_PRIVATE)
                        .getString("websocket_token", "");
                authHeader = new StompHeader("Bearer", token);
                headers.add(authHeader);
                client.connect(headers);
                Log.d(TAG, "[BaseStompClient] Owl Auth");
            }
        } else {
            client.connect(headers);
            Log.d(TAG, "[BaseStompClient] Has Head");
        }

        // Only the header keys are logged so the token stays out of the log
        List<String> headerKeys = new ArrayList<>();
        for (StompHeader header : headers) {
            headerKeys.add(header.getKey());
        }
        Log.d(TAG, "[BaseStompClient] Header = " + JSON.toJSONString(headerKeys));
    }

    private void onReconnectAttempt() {
    }

    public interface ConnectStatusListener {
        void onOpened(StompClient client);

        void onClosed();
    }

    /**
     * May be null between a close and the next connect, or while a retry is pending.
     */
    public StompClient getClient() {
        return client;
    }

    /**
     * Unlike disconnect, this also turns reconnection off and keeps a pending token fetch from
     * connecting.
     */
    public void stop() {
        autoReconnect = false;
        stopped = true;
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }

    /**
     * Returns a new mutable list, or null for a null array; the constructor treats null as no
     * headers.
     */
    public static List<StompHeader> buildHeaders(StompHeader... headers) {
        return headers != null ? new ArrayList<>(Arrays.asList(headers)) : null;
    }

    /**
     * Leaves autoReconnect as it is, so a CLOSED event that follows still schedules a reconnect.
     */
    public void disconnect() {
        if (client != null && client.isConnected()) {
            client.disconnect();
        }
    }
}
