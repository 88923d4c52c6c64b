package com.talrevex.capitalorder.utils.base;

import android.content.Context;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

/**
 * A receiver of STOMP topics: SubscribeHelperUtil subscribes it and hands each message, parsed
 * (ItemPriceContent, ItemPriceDepth, ItemPriceMatch or the body text), to onMessage.
 */
public interface BaseSubscribeHelper {
    void onMessage(StompClient client, String topic, Object data);

    default BaseSubscribeHelper subscribe(StompClient client, String... topics) {
        return SubscribeHelperUtil.subscribe(this, client, topics);
    }

    default void bindClient(Context context, String key, StompClient client) {
        SubscribeHelperUtil.bindClient(this, context, key, client);
    }

    default void attach(Context context, String key, StompClient client) {
        SubscribeHelperUtil.bindClient(this, context, key, client);
    }

    default boolean isSubscribed(StompClient client, String topic) {
        return SubscribeHelperUtil.isSubscribed(this, client, topic);
    }

    default boolean unsubscribe(StompClient client, String topic) {
        return SubscribeHelperUtil.unsubscribe(this, client, topic);
    }
}
