package com.talrevex.capitalorder.utils.http;

import android.content.Context;

import com.talrevex.capitalorder.utils.AppUtil;

/**
 * Opens the broker gateway's replies: the body is AES text under the request's txid
 * (AppUtil.decryptAes); null when it does not open.
 */
public class AnalyzeJson {
    private final Context context;
    private final HttpApiUtil client;

    public AnalyzeJson(Context context, HttpApiUtil client) {
        this.context = context;
        this.client = client;
    }

    public String decode(String body, String txid) {
        try {
            return AppUtil.decryptAes(body.trim(), txid);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
