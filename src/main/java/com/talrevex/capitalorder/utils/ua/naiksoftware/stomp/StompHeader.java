/*
 * Immutable key-value pair used for CONNECT, SUBSCRIBE, UNSUBSCRIBE and SEND headers. toString
 * gives "key:value" with no space, such as "id:abc".
 */
package com.talrevex.capitalorder.utils.ua.naiksoftware.stomp;

/**
 * One STOMP frame header: a key and its value.
 */
public class StompHeader {
    private final String key;
    private final String value;

    public StompHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The leading String operand makes ':' append as a character rather than add as a number.
        return key + ':' + value;
    }
}
