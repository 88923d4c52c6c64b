/*
 * Uses one websocket per connect call. open marks a socket in use, and connected marks that its
 * CONNECTED frame has arrived. On CONNECTED the recorded subscriptions are sent, pending sends are
 * released through the connection processor and heart-beats are negotiated. MESSAGE frames flow
 * into one shared processor that every topic stream filters by destination. Subscription state
 * lives in three maps keyed by destination that closing does not clear, so a later connect on the
 * same client subscribes again.
 */
package com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client;

import android.util.Log;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.LifecycleEvent;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.StompHeader;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.pathmatcher.PathMatcher;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.pathmatcher.SimplePathMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.processors.BehaviorProcessor;
import io.reactivex.processors.PublishProcessor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A STOMP 1.2 client over an OkHttp websocket. connect sends CONNECT with the given headers and
 * the heart-beat intervals; topic subscribes while the returned Flowable has subscribers (sent on
 * CONNECTED when not connected yet), unsubscribe drops a destination, send waits for the
 * connection. lifecycle reports the socket's OPENED, CLOSED and ERROR.
 */
public class StompClient {
    private static final String TAG = "StompClient";

    private final String uri;
    private final OkHttpClient okHttpClient;
    private final PathMatcher pathMatcher = new SimplePathMatcher();
    /**
     * A PublishProcessor, so events emitted before anyone subscribes are lost; subscribe before
     * calling connect.
     */
    private final PublishProcessor<LifecycleEvent> lifecycle = PublishProcessor.create();
    /**
     * Every MESSAGE frame goes here; with no topic stream subscribed it is dropped.
     */
    private final PublishProcessor<StompMessage> messages = PublishProcessor.create();
    /**
     * Starts false; send waits for its first true, and a late subscriber sees the current state at
     * once.
     */
    private final BehaviorProcessor<Boolean> connection = BehaviorProcessor.createDefault(false);
    /**
     * A destination counts as subscribed from the moment it is recorded here, even before
     * SUBSCRIBE has been sent.
     */
    private final Map<String, String> subscriptionIds = new ConcurrentHashMap<>();
    private final Map<String, List<StompHeader>> subscriptionHeaders = new ConcurrentHashMap<>();
    /**
     * One shared Flowable per destination, so several subscribers use a single STOMP subscription.
     */
    private final Map<String, Flowable<StompMessage>> streams = new ConcurrentHashMap<>();
    private int clientHeartbeat = 0, serverHeartbeat = 0;
    /**
     * Volatile because the heartbeat thread reads these while OkHttp threads and callers write
     * them.
     */
    private volatile long lastSent, lastReceived;
    private WebSocket webSocket;
    private ScheduledExecutorService heartbeat;
    /**
     * open runs from connect until closed; connected holds only between CONNECTED and that close.
     */
    private volatile boolean connected = false, open = false;

    public StompClient(String uri, OkHttpClient okHttpClient) {
        this.uri = uri;
        this.okHttpClient = okHttpClient;
    }

    /** Interval in ms at which this client promises a frame (0: none). */
    public StompClient withClientHeartbeat(int ms) {
        clientHeartbeat = ms;
        return this;
    }

    /** Interval in ms at which the server is asked for frames (0: none). */
    public StompClient withServerHeartbeat(int ms) {
        serverHeartbeat = ms;
        return this;
    }

    public Flowable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connect(null);
    }

    public synchronized void connect(List<StompHeader> headers) {
        // A second connect while a socket is in use is ignored; once closed has reset open,
        // connect works again.
        if (open) return;
        open = true;
        List<StompHeader> connectHeaders = new ArrayList<>();
        connectHeaders.add(new StompHeader("accept-version", "1.1,1.2"));
        // With 60000 for both, this sends "heart-beat:60000,60000"; caller headers come after the
        // default ones, so a caller header with the same key appears twice.
        connectHeaders.add(new StompHeader("heart-beat", clientHeartbeat + "," + serverHeartbeat));
        if (headers != null) connectHeaders.addAll(headers);
        webSocket = okHttpClient.newWebSocket(new Request.Builder().url(uri).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // OPENED fires before CONNECT is written, so topics requested in this callback are
                // only recorded and go out on CONNECTED.
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED, null, null));
                write(socket, new StompMessage("CONNECT", connectHeaders, null));
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                // Every text frame counts as server activity for the heartbeat check, before it is
                // parsed.
                lastReceived = System.currentTimeMillis();
                StompMessage message = StompMessage.from(text);
                if ("CONNECTED".equals(message.getStompCommand())) {
                    // An absent heart-beat header gives null; the split in onConnected then
                    // throws, the error is caught and no timer starts.
                    onConnected(socket, message.findHeader("heart-beat"));
                } else if ("MESSAGE".equals(message.getStompCommand())) {
                    messages.onNext(message);
                } else if ("ERROR".equals(message.getStompCommand())) {
                    // An ERROR frame is only reported; the socket stays open until the server or a
                    // caller closes it.
                    lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR, null, message.getPayload()));
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                // Answers the server's close with the normal code 1000; onClosed follows.
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                closed(socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                        t instanceof Exception ? (Exception) t : new Exception(t), String.valueOf(t.getMessage())));
                // A failure also ends the socket, so listeners see ERROR and then CLOSED.
                closed(socket);
            }
        });
    }

    private synchronized void onConnected(WebSocket socket, String heartBeat) {
        // Ignores CONNECTED from a socket that has been replaced or already closed.
        if (socket != webSocket || !open) return;
        connected = true;
        // SUBSCRIBE frames go out before connection turns true, so they precede any send that was
        // waiting.
        for (String destination : subscriptionIds.keySet()) {
            sendSubscribe(destination);
        }
        connection.onNext(true);
        long send = 0, receive = 0;
        try {
            // Each side takes the larger of the two offers, or none when either is 0; with client
            // 60000,60000 and server "0,10000", send becomes max(60000, 10000) = 60000.
            String[] server = heartBeat.split(",");
            // heart-beat of the server: cx = what it sends, cy = what it wants from the client
            if (clientHeartbeat > 0 && Long.parseLong(server[1].trim()) > 0) send = Math.max(clientHeartbeat, Long.parseLong(server[1].trim()));
            // In the same example server[0] is 0, so receive stays 0 and only outgoing beats run.
            if (serverHeartbeat > 0 && Long.parseLong(server[0].trim()) > 0) receive = Math.max(serverHeartbeat, Long.parseLong(server[0].trim()));
        } catch (Exception ignored) {
        }
        if (send > 0 || receive > 0) startHeartbeat(socket, send, receive);
    }

    private void startHeartbeat(WebSocket socket, long send, long receive) {
        // A single thread both sends beats and checks silence.
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
        heartbeat = timer;
        // Half the shorter active interval, at least 50 ms; for send 60000 and receive 0 the tick
        // is min(60000, Long.MAX_VALUE) / 2 = 30000.
        long tick = Math.max(50, Math.min(send > 0 ? send : Long.MAX_VALUE, receive > 0 ? receive : Long.MAX_VALUE) / 2);
        timer.scheduleAtFixedRate(() -> {
            long now = System.currentTimeMillis();
            // Since write updates lastSent, regular frames postpone the beat and only an idle link
            // gets newlines.
            if (send > 0 && now - lastSent >= send) {
                lastSent = now;
                socket.send("\n");
            }
            // Allows three intervals of silence, so receive 60000 cancels after 180 s; OkHttp then
            // reports a failure, which emits ERROR and CLOSED.
            if (receive > 0 && now - lastReceived > receive * 3) {
                Log.d(TAG, "server heart-beat missed");
                socket.cancel();
            }
        }, tick, tick, TimeUnit.MILLISECONDS);
    }

    private synchronized void closed(WebSocket socket) {
        // Runs once per socket: after disconnect has already called it, the later onClosed finds
        // open false and CLOSED is not emitted twice.
        if (socket != webSocket || !open) return;
        open = false;
        connected = false;
        if (heartbeat != null) heartbeat.shutdownNow();
        heartbeat = null;
        // Pending sends keep waiting for the next true.
        connection.onNext(false);
        lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED, null, null));
    }

    public synchronized void disconnect() {
        WebSocket socket = webSocket;
        if (socket == null || !open) return;
        // DISCONNECT is sent only after CONNECTED; before that the socket is just closed.
        if (connected) write(socket, new StompMessage("DISCONNECT", new ArrayList<>(), null));
        socket.close(1000, null);
        // Resets the state at once instead of waiting for OkHttp's onClosed.
        closed(socket);
    }

    /** Messages of the destination; the subscription lasts while the Flowable has subscribers. */
    public Flowable<StompMessage> topic(String destination) {
        return topic(destination, null);
    }

    public synchronized Flowable<StompMessage> topic(String destination, List<StompHeader> headers) {
        // Cached per destination, so headers passed on later calls for the same destination are
        // ignored.
        Flowable<StompMessage> stream = streams.get(destination);
        if (stream == null) {
            // SUBSCRIBE goes out once the stream takes the messages, so a server's first answer is not missed.
            stream = Flowable.<StompMessage>create(emitter -> {
                Disposable received = messages.filter(message -> pathMatcher.matches(destination, message)).subscribe(emitter::onNext);
                // Runs when the shared stream loses its last subscriber; unsubscribe also removes
                // the cached stream, so the next topic call builds a new one.
                emitter.setCancellable(() -> {
                    received.dispose();
                    // Subscribing runs the Completable's action at once.
                    unsubscribe(destination).subscribe();
                });
                subscribe(destination, headers);
            }, BackpressureStrategy.BUFFER).share();
            streams.put(destination, stream);
        }
        return stream;
    }

    public boolean isSubscribed(String destination) {
        return subscriptionIds.containsKey(destination);
    }

    private synchronized void subscribe(String destination, List<StompHeader> headers) {
        // One random id per destination; repeated calls keep the first.
        if (subscriptionIds.containsKey(destination)) return;
        subscriptionIds.put(destination, UUID.randomUUID().toString());
        subscriptionHeaders.put(destination, headers != null ? headers : new ArrayList<>());
        // When not yet connected, onConnected sends it later.
        if (connected) sendSubscribe(destination);
    }

    private void sendSubscribe(String destination) {
        List<StompHeader> headers = new ArrayList<>();
        headers.add(new StompHeader("id", subscriptionIds.get(destination)));
        headers.add(new StompHeader("destination", destination));
        headers.add(new StompHeader("ack", "auto"));
        List<StompHeader> extra = subscriptionHeaders.get(destination);
        if (extra != null) headers.addAll(extra);
        // Writes to the current webSocket field, not to the socket that delivered CONNECTED.
        write(webSocket, new StompMessage("SUBSCRIBE", headers, null));
    }

    /** Drops the subscription of the destination; completes at once when there is none. */
    public Completable unsubscribe(String destination) {
        // Deferred: nothing is removed until the Completable is subscribed.
        return Completable.fromAction(() -> {
            streams.remove(destination);
            subscriptionHeaders.remove(destination);
            String id = subscriptionIds.remove(destination);
            // Without a connection the state is simply dropped, so the next CONNECTED will not
            // subscribe it again.
            if (id != null && connected) {
                List<StompHeader> headers = new ArrayList<>();
                headers.add(new StompHeader("id", id));
                write(webSocket, new StompMessage("UNSUBSCRIBE", headers, null));
            }
        });
    }

    /** Sends data to the destination once connected. */
    public Completable send(String destination, String data) {
        List<StompHeader> headers = new ArrayList<>();
        headers.add(new StompHeader("destination", destination));
        return send(new StompMessage("SEND", headers, data));
    }

    public Completable send(StompMessage message) {
        // Waits for connection's first true, which is immediate when already connected, then
        // writes on the thread that delivered it; if the client never connects it never completes.
        return connection.filter(isConnected -> isConnected).firstElement().ignoreElement()
                .andThen(Completable.fromAction(() -> write(webSocket, message)));
    }

    private void write(WebSocket socket, StompMessage message) {
        // Every frame written counts as a sent heart-beat.
        lastSent = System.currentTimeMillis();
        socket.send(message.compile(false));
    }

    @Override
    public String toString() {
        return "StompClient{" + uri + (connected ? ", connected}" : "}");
    }
}
