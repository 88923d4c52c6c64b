/*
 * Immutable value sent through StompClient.lifecycle. The exception and message may be null
 * depending on the event's source.
 */
package com.talrevex.capitalorder.utils.ua.naiksoftware.stomp;

/**
 * A change of the connection: the socket opened, closed or failed.
 */
public class LifecycleEvent {
    public enum Type {
        /**
         * ERROR covers both socket failures and STOMP ERROR frames; CLOSED comes once per socket.
         */
        OPENED, CLOSED, ERROR
    }

    private final Type type;
    /**
     * Set only for socket failures; for an ERROR frame it is null and the frame body is in
     * message.
     */
    private final Exception exception;
    private final String message;

    public LifecycleEvent(Type type, Exception exception, String message) {
        this.type = type;
        this.exception = exception;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        return message;
    }
}
