/*
 * Holds an auth token, a websocket quote URL and a subscription topic pattern.
 */
package com.talrevex.chipquarterback.domain;

public class ItemOwlAuth {
    public String token; //授權訊息
    public String websocketServiceUrl; //報價網址
    public String topicPattern; //訂閱
}
