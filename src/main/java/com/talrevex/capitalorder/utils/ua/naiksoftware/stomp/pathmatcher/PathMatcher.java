package com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.pathmatcher;

import com.talrevex.capitalorder.utils.ua.naiksoftware.stomp.client.StompMessage;

public interface PathMatcher {
    /**
     * Determines if the destination of the message is matched by the subscription path.
     */
    boolean matches(String subscribePath, StompMessage stompMessage);
}
