/*
 * Tracks, per helper, per client and per topic path, the Disposable that ends each subscription,
 * all in one static map guarded by the class lock. subscribe adds entries and starts the streams,
 * and each payload passes through parse before onMessage is posted. bindClient, unsubscribe and
 * isSubscribed read and prune the same map. Entries stay until unsubscribe or bindClient removes
 * them, so the map keeps every helper and client in it reachable.
 */
package com.talrevex.capitalorder.utils.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemPriceDepth;
import com.talrevex.capitalorder.domain.ItemPriceMatch;
import com.talrevex.capitalorder.utils.AppUtil;
import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Keeps each helper's subscriptions (client, topic) and turns the messages into the order page's
 * data: /topic/stock0.* quotes (ItemPriceContent), /topic/stock1.* five-level books
 * (ItemPriceDepth), /user/queue/match recent matches (ItemPriceMatch). A JSON body that carries a
 * "content" text is read from that text. onMessage runs on the main thread.
 */
public class SubscribeHelperUtil {
    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    private static final Map<BaseSubscribeHelper, Map<StompClient, Map<String, Disposable>>> subscriptions = new HashMap<>();

    /**
     * Returns the helper's topic map for this client, creating either level if it is missing. The
     * lock keeps two callers from making two maps for one helper.
     */
    private static synchronized Map<String, Disposable> topics(BaseSubscribeHelper helper, StompClient client) {
        Map<StompClient, Map<String, Disposable>> clients = subscriptions.get(helper);
        if (clients == null) subscriptions.put(helper, clients = new HashMap<>());
        Map<String, Disposable> topics = clients.get(client);
        if (topics == null) clients.put(client, topics = new HashMap<>());
        return topics;
    }

    public static BaseSubscribeHelper subscribe(BaseSubscribeHelper helper, StompClient client, String... topicPaths) {
        // A null client or a null topic list subscribes nothing and still returns the helper.
        if (client == null || topicPaths == null) return helper;
        for (String topic : topicPaths) {
            Map<String, Disposable> topics = topics(helper, client);
            synchronized (SubscribeHelperUtil.class) {
                // A topic that is already held is skipped, so subscribing twice still gives one
                // onMessage per message.
                if (topics.containsKey(topic)) continue;
                // An error is printed and ends the stream but leaves its entry in the map.
                // isSubscribed then stays true, and a new subscribe of that topic is skipped until
                // unsubscribe is called.
                topics.put(topic, client.topic(topic)
                        .subscribeOn(Schedulers.io())
                        .subscribe(message -> {
                            // Parsing runs on the thread that delivers the message, so only the
                            // finished data is posted to the main thread.
                            Object data = parse(topic, message.getPayload());
                            mainThread.post(() -> helper.onMessage(client, topic, data));
                        }, Throwable::printStackTrace));
            }
        }
        return helper;
    }

    /**
     * Binds the helper to this client for the stock key: its subscriptions on other clients end, but
     * for this stock's topics on a client still connected (the page's depth socket beside its quote
     * socket), and on this client its stock topics of other stocks are dropped.
     */
    public static synchronized void bindClient(BaseSubscribeHelper helper, Context context, String key, StompClient client) {
        Map<StompClient, Map<String, Disposable>> clients = subscriptions.get(helper);
        if (clients == null) return;
        for (Iterator<Map.Entry<StompClient, Map<String, Disposable>>> it = clients.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<StompClient, Map<String, Disposable>> entry = it.next();
            if (entry.getKey() != client) {
                for (Iterator<Map.Entry<String, Disposable>> t = entry.getValue().entrySet().iterator(); t.hasNext(); ) {
                    Map.Entry<String, Disposable> topic = t.next();
                    // With key 123, another client that is still connected keeps /topic/stock1.123
                    // but loses /topic/stock0.1123 and /user/queue/match; the dot stops 1123 from
                    // matching 123. A closed client loses every topic.
                    if (entry.getKey().isConnected() && topic.getKey().startsWith("/topic/stock") && topic.getKey().endsWith("." + key)) continue;
                    topic.getValue().dispose();
                    // Removal goes through the iterator to avoid a
                    // ConcurrentModificationException.
                    t.remove();
                }
                // Client maps left empty are dropped.
                if (entry.getValue().isEmpty()) it.remove();
            }
        }
        Map<String, Disposable> topics = clients.get(client);
        if (topics == null) return;
        // Keys are copied first because unsubscribe removes entries from this same map. Topics
        // that are not stock topics stay.
        for (String topic : topics.keySet().toArray(new String[0])) {
            if (topic.startsWith("/topic/stock") && !topic.endsWith("." + key)) unsubscribe(helper, client, topic);
        }
    }

    public static synchronized boolean isSubscribed(BaseSubscribeHelper helper, StompClient client, String topic) {
        Map<StompClient, Map<String, Disposable>> clients = subscriptions.get(helper);
        return clients != null && clients.get(client) != null && clients.get(client).containsKey(topic);
    }

    /** Ends the subscription; false when there was none. */
    public static synchronized boolean unsubscribe(BaseSubscribeHelper helper, StompClient client, String topic) {
        Map<StompClient, Map<String, Disposable>> clients = subscriptions.get(helper);
        // remove returns null when the topic was not held; the null check also covers an unknown
        // helper or client.
        Disposable disposable = clients == null || clients.get(client) == null ? null : clients.get(client).remove(topic);
        if (disposable == null) return false;
        disposable.dispose();
        return true;
    }

    static Object parse(String topic, String body) {
        if (body == null) return null;
        try {
            String json = body;
            // A body that is not JSON, or that does not fit the target class, throws and lands in
            // the catch, which returns the raw body.
            JsonElement root = JsonParser.parseString(body);
            if (root.isJsonObject()) {
                JsonObject object = root.getAsJsonObject();
                // A body like {"content":"..."} is read from the inner text; a content value that
                // is an object or array leaves the whole body in use.
                if (object.has("content") && object.get("content").isJsonPrimitive()) json = object.get("content").getAsString();
            }
            Gson gson = new Gson();
            if (topic.contains("/topic/stock0.")) {
                ItemPriceContent content = gson.fromJson(json, ItemPriceContent.class);
                // When AppUtil.parsePriceContent returns false, the helper receives null, not the
                // body.
                return AppUtil.parsePriceContent(content) ? content : null;
            } else if (topic.contains("/topic/stock1.")) {
                ItemPriceDepth depth = gson.fromJson(json, ItemPriceDepth.class);
                AppUtil.parseDepth(depth);
                return depth;
            } else if (topic.contains("/user/queue/match")) {
                return gson.fromJson(json, ItemPriceMatch.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Other topics and failed parses yield the body text unchanged.
        return body;
    }
}
