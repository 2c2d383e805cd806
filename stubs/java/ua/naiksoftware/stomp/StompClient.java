// Stand-in for StompProtocolAndroid (not served by the registries here), written from its callers.
package ua.naiksoftware.stomp;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import ua.naiksoftware.stomp.dto.LifecycleEvent;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * A STOMP 1.2 client over an OkHttp websocket.
 */
public class StompClient {
    private final String uri;
    private final Map<String, String> connectHttpHeaders;
    private final OkHttpClient okHttpClient;
    private final Subject<LifecycleEvent> lifecycle = PublishSubject.<LifecycleEvent>create().toSerialized();
    private final Subject<StompMessage> messages = PublishSubject.<StompMessage>create().toSerialized();
    /** The stream of each subscribed destination, and the id its SUBSCRIBE frame gave it. */
    private final Map<String, Flowable<StompMessage>> streams = new ConcurrentHashMap<>();
    private final Map<String, String> subscriptionIds = new ConcurrentHashMap<>();
    private int clientHeartbeat;
    private WebSocket webSocket;
    private Disposable heartbeats;
    private volatile boolean connected;

    StompClient(String uri, Map<String, String> connectHttpHeaders, OkHttpClient okHttpClient) {
        this.uri = uri;
        this.connectHttpHeaders = connectHttpHeaders;
        this.okHttpClient = okHttpClient;
    }

    /**
     * How often, in milliseconds, this client sends a heart-beat once connected.
     */
    public StompClient withClientHeartbeat(int ms) {
        clientHeartbeat = ms;
        return this;
    }

    public Observable<LifecycleEvent> lifecycle() {
        return lifecycle;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Opens the websocket and sends CONNECT; does nothing while a socket is open or opening.
     */
    public synchronized void connect() {
        if (webSocket != null) return;
        Request.Builder request = new Request.Builder().url(uri);
        for (Map.Entry<String, String> header : connectHttpHeaders.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        webSocket = okHttpClient.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // Only version 1.2 is offered here; the library's CONNECT offers 1.1 and 1.2.
                socket.send(new StompMessage("CONNECT", Arrays.asList(
                        new StompHeader("accept-version", "1.2"),
                        new StompHeader("heart-beat", clientHeartbeat + ",0")), null).compile());
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                StompMessage message = StompMessage.from(text);
                if (message == null) return;
                if ("CONNECTED".equals(message.getStompCommand())) {
                    connected = true;
                    if (clientHeartbeat > 0) {
                        // The heart-beat header of CONNECTED is never read, so beats go out at the
                        // client's own rate even when the server asks for none. STOMP 1.2
                        // negotiation instead sends nothing when either side gives 0, and
                        // otherwise uses the larger of the two rates.
                        heartbeats = Observable.interval(clientHeartbeat, TimeUnit.MILLISECONDS)
                                .subscribe(tick -> socket.send("\n"));
                    }
                    // OPENED comes only after CONNECTED here; in the library it comes when the
                    // websocket opens, before CONNECT is answered.
                    lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.OPENED, null));
                } else {
                    messages.onNext(message);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                closed(socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.ERROR,
                        t instanceof Exception ? (Exception) t : new Exception(t)));
                closed(socket);
            }
        });
    }

    private synchronized void closed(WebSocket socket) {
        if (webSocket != socket) return;
        webSocket = null;
        connected = false;
        if (heartbeats != null) heartbeats.dispose();
        lifecycle.onNext(new LifecycleEvent(LifecycleEvent.Type.CLOSED, null));
    }

    /**
     * Sends DISCONNECT and closes the socket; CLOSED follows when it is gone.
     */
    public synchronized void disconnect() {
        if (webSocket == null) return;
        if (connected) {
            webSocket.send(new StompMessage("DISCONNECT", Collections.emptyList(), null).compile());
        }
        connected = false;
        webSocket.close(1000, null);
    }

    /**
     * Sends the body to the destination; fails while not connected.
     */
    public Completable send(String destination, String body) {
        return send(new StompMessage("SEND", Collections.singletonList(new StompHeader("destination", destination)), body));
    }

    private Completable send(StompMessage frame) {
        return Completable.fromAction(() -> {
            WebSocket socket = webSocket;
            // This fails at once while not connected, so a topic subscribed before CONNECTED
            // errors; the library's send waits for the connection instead.
            if (!connected || socket == null || !socket.send(frame.compile())) {
                throw new IllegalStateException("Not connected");
            }
        });
    }

    /**
     * The messages sent to the destination. The stream is kept per destination: one SUBSCRIBE
     * frame, with a fresh id, goes out before the first message is delivered, and UNSUBSCRIBE when
     * the subscription to the stream ends.
     */
    public Flowable<StompMessage> topic(String destination) {
        if (destination == null) return Flowable.error(new IllegalArgumentException("Topic path cannot be null"));
        return streams.computeIfAbsent(destination, path -> {
            String id = UUID.randomUUID().toString();
            subscriptionIds.put(path, id);
            Flowable<StompMessage> next = messages
                    .filter(message -> path.equals(message.findHeader("destination")))
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .share();
            return send(new StompMessage("SUBSCRIBE", Arrays.asList(new StompHeader("id", id),
                    new StompHeader("destination", path), new StompHeader("ack", "auto")), null))
                    .andThen(next)
                    .doFinally(() -> unsubscribe(path));
        });
    }

    private void unsubscribe(String destination) {
        streams.remove(destination);
        String id = subscriptionIds.remove(destination);
        if (id != null && connected) {
            send(new StompMessage("UNSUBSCRIBE", Collections.singletonList(new StompHeader("id", id)), null))
                    .onErrorComplete()
                    .subscribe();
        }
    }
}
