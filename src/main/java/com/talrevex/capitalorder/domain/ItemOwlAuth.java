package com.talrevex.capitalorder.domain;

/**
 * Websocket authorization of the depth (five-level book) server.
 */
public class ItemOwlAuth {
    public String token; //授權訊息
    public String websocketServiceUrl; //報價網址
    public String topicPattern; //訂閱
}
