package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrevex.capitalorder.sample.OrderSample;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.Stomp;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.StompHeader;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * A STOMP client that connects on construction with the given headers and 60 s heart-beats. Without
 * a Bearer header it first gets the websocket token (OwlWebSocketLoader) and adds it. While
 * autoReconnect holds, it connects again 3 s after each close; disconnect ends that.
 */
public class BaseStompClient {
    private final Context context;
    private final String url;
    private final List<StompHeader> headers;
    private final ConnectStatusListener statusListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StompClient client;
    private Disposable lifecycle;
    private boolean stopped = false;
    public boolean autoReconnect = false;

    public BaseStompClient(Context context, String url, List<StompHeader> headers, ConnectStatusListener listener) {
        this.context = context;
        this.url = url;
        this.headers = headers != null ? new ArrayList<>(headers) : new ArrayList<>();
        this.statusListener = listener;
        connect();
    }

    public static List<StompHeader> headersOf(StompHeader... headers) {
        return headers != null ? new ArrayList<>(Arrays.asList(headers)) : null;
    }

    private void connect() {
        boolean hasBearer = false;
        for (StompHeader header : headers) hasBearer |= "Bearer".equals(header.getKey());
        if (!hasBearer) {
            OrderSample.owlWebSocketLoader.loadAuth(context, auth -> {
                if (stopped) return;
                headers.add(new StompHeader("Bearer", auth.token));
                connect();
            });
            return;
        }
        if (lifecycle != null) lifecycle.dispose();
        StompClient stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP, url);
        client = stompClient;
        stompClient.withClientHeartbeat(60000).withServerHeartbeat(60000);
        lifecycle = stompClient.lifecycle().subscribe(event -> {
            if (statusListener == null) return;
            switch (event.getType()) {
                case OPENED:
                    statusListener.onConnected(stompClient, url);
                    break;
                case ERROR:
                    statusListener.onError(this, event.getMessage());
                    break;
                case CLOSED:
                    statusListener.onDisconnected(this, url);
                    if (autoReconnect && !stopped && stompClient == client) {
                        handler.postDelayed(() -> {
                            if (autoReconnect && !stopped && stompClient == client) connect();
                        }, 3000);
                    }
                    break;
            }
        });
        stompClient.connect(headers);
    }

    public StompClient getClient() {
        return client;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /** Closes the connection for good: no reconnect follows, and the listener hears nothing of this close. */
    public void disconnect() {
        stopped = true;
        if (lifecycle != null) lifecycle.dispose();
        if (client != null) client.disconnect();
    }

    /**
     * onConnected comes when the socket opens (subscriptions made then are sent once STOMP has
     * connected), onError on a failure or an ERROR frame, onDisconnected when the socket closes.
     */
    public interface ConnectStatusListener {
        void onConnected(StompClient client, String url);

        default void onError(BaseStompClient client, String error) {
        }

        default void onDisconnected(BaseStompClient client, String url) {
        }
    }
}
