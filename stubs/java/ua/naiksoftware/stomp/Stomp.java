// Stand-in for StompProtocolAndroid (not served by the registries here), written from its callers.
package ua.naiksoftware.stomp;

import java.util.Map;

import okhttp3.OkHttpClient;

public final class Stomp {
    private Stomp() {
    }

    public enum ConnectionProvider {
        OKHTTP
    }

    /**
     * A STOMP client over an OkHttp websocket to the uri, whose handshake carries the headers.
     */
    public static StompClient over(ConnectionProvider provider, String uri, Map<String, String> connectHttpHeaders,
                                   OkHttpClient okHttpClient) {
        // The provider argument is ignored here, while the library picks its websocket
        // implementation by it.
        return new StompClient(uri, connectHttpHeaders, okHttpClient);
    }
}
