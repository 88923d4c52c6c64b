/*
 * Matches a subscription path to a message's destination header by exact string equality; a
 * message with no destination header never matches.
 */
package com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.pathmatcher;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompMessage;

public class SimplePathMatcher implements PathMatcher {

    @Override
    public boolean matches(String subscribePath, StompMessage stompMessage) {
        String destinationPath = stompMessage.findHeader("destination");
        if (destinationPath == null) return false;
        return subscribePath.equals(destinationPath);
    }
}
