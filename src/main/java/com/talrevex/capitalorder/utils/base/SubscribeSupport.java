package com.talrevex.capitalorder.utils.base;

import android.content.Context;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

/**
 * SubscribeHelperUtil under the order dialog's names; attach is bindClient.
 */
public class SubscribeSupport extends SubscribeHelperUtil {
    public static void attach(BaseSubscribeHelper helper, Context context, String key, StompClient client) {
        bindClient(helper, context, key, client);
    }
}
