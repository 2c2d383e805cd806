// Stand-in for StompProtocolAndroid (not served by the registries here), written from its callers.
package ua.naiksoftware.stomp.dto;

/**
 * OPENED once the server has answered CONNECT, CLOSED when the socket is gone, ERROR on a failure.
 */
public class LifecycleEvent {
    public enum Type {
        /**
         * The library's enum also has FAILED_SERVER_HEARTBEAT, which this stub lacks.
         */
        OPENED, CLOSED, ERROR
    }

    private final Type type;
    private final Exception exception;

    public LifecycleEvent(Type type, Exception exception) {
        this.type = type;
        this.exception = exception;
    }

    public Type getType() {
        return type;
    }

    public Exception getException() {
        return exception;
    }
}
