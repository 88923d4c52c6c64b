/*
 * Factory for StompClient. Each call builds a new OkHttpClient, and the provider argument is not
 * read.
 */
package com.talrevex.capitalorder.utils.ua.naiksoftware.stomp;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompClient;

import okhttp3.OkHttpClient;

/**
 * Makes STOMP clients over a websocket transport.
 */
public class Stomp {
    public enum ConnectionProvider {
        OKHTTP
    }

    public static StompClient over(ConnectionProvider provider, String uri) {
        return new StompClient(uri, new OkHttpClient());
    }
}
