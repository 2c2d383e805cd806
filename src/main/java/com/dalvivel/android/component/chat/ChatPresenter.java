package com.dalvivel.android.component.chat;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dalvivel.android.base.presenter.BasePresenter;
import com.dalvivel.android.data.api.DalvivelApiService;
import com.dalvivel.android.data.api.dto.Page;
import com.dalvivel.android.data.api.dto.PropertyDto;
import com.dalvivel.android.storage.ChatMessageStore;
import com.dalvivel.android.model.Chat;
import com.dalvivel.android.model.ChatMessage;
import com.dalvivel.android.model.ChatParticipantsUpdateMessage;
import com.dalvivel.android.model.ChatTypingMessage;
import com.dalvivel.android.model.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import e.a.a.k;
import e.a.a.n;
import e.a.a.p;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.mixed.CompletableAndThenPublisher;
import io.reactivex.internal.operators.mixed.SingleFlatMapObservable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompHeader;
import ua.naiksoftware.stomp.dto.StompMessage;
import ua.naiksoftware.stomp.provider.OkHttpConnectionProvider;
import ua.naiksoftware.stomp.provider.WebSocketsConnectionProvider;

/**
 * Manages the underlying chat connection and displays chat messages in the view.
 */
public class ChatPresenter extends BasePresenter<GroupChatView> {

    /**
     * Log tag shared by every message this presenter writes.
     */
    public static final String TAG = "com.dalvivel.android.component.chat.g";
    StompClient stompClient;
    private Disposable chatSubscription;
    private Timer keepAliveTimer;

    /**
     * Messages that were sent but not yet echoed back on the chat topic. They are resent after
     * each topic subscription and removed when their echo arrives.
     */
    ChatMessageStore pendingMessages;

    private Thread connectThread;
    User currentUser;

    public ChatPresenter(DalvivelApiService apiService, ChatMessageStore pendingMessages) {
        super(apiService);
        this.pendingMessages = pendingMessages;
    }

    /**
     * Connecting here matters because connect() does nothing while no view is attached.
     */
    @Override
    public final void attachView(GroupChatView view) {
        super.attachView(view);
        connect();
    }

    /**
     * Loads one history page. With no chat id on the view yet, the group chat is fetched first so
     * its id can be stored and the topic subscribed, then history is loaded for that id. The last
     * argument to loadData is true only when an `after` cursor is given.
     */
    public final void loadMessages(boolean refresh, int groupId, String after) {
        String chatId = getView().getChatId();
        Observable<List<ChatMessage>> obs;
        if (chatId == null) {
            Single<Chat> chatSingle = apiService.getGroupChat(groupId).b(chat -> {
                // The current user is only read when a database is available.
                if (database != null) {
                    io.b.e_2.a_2 query = database.a();
                    query.c = false;
                    currentUser = (User) query.a("user").b().a();
                }
                // The view may detach while the request is in flight, so the chat id and topic
                // subscription are only set up for a live view.
                if (isViewAttached()) {
                    getView().setChatId(chat.getId());
                    subscribeToChatTopic();
                }
            });

            Function<Chat, ObservableSource<Page<ChatMessage>>> history = chat -> apiService.getGroupChatHistory(chat.getId(), after);
            ObjectHelper.requireNonNull(history, "mapper is null");
            // Each page's offset reaches the view before its items are flattened into a single
            // list.
            obs = RxJavaPlugins.onAssembly(new SingleFlatMapObservable<>(chatSingle, history))
                    .doOnNext(new InitialHistoryConsumer(this))
                    .flatMapIterable(Page::getItems)
                    .map(ChatMessage::new)
                    .toList().d();
        } else {
            // The chat id is already known, so history is requested directly.
            obs = apiService.getGroupChatHistory(chatId, after)
                    .doOnNext(new HistoryPageConsumer(this))
                    .flatMapIterable(Page::getItems)
                    .map(ChatMessage::new)
                    .toList().d();
        }
        loadData(obs, refresh, after != null);
    }

    /**
     * A retained instance keeps the connection open. Only a final detach tears it down.
     */
    @Override
    public final void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        if (!retainInstance) {
            disconnect();
        }
    }

    private static void logMessageSent() throws Exception {
        Log.d(TAG, "Chat message sent");
    }

    private static void logSendError(Throwable error) throws Exception {
        Log.e(TAG, "Failed to send chat message", error);
    }

    /**
     * Does nothing without a view or while already connected. Otherwise any previous client is
     * torn down first, so only one client and one lifecycle subscription exist at a time.
     */
    @SuppressLint("CheckResult")
    public final void connect() {
        if (!isViewAttached()) return;
        if (isConnected()) return;

        // Releases the old client, keep-alive timer and connect thread before a new client
        // replaces them.
        disconnect();

        Map<String, String> headers = new HashMap<>();
        // The device id goes in the Authorization header of the websocket handshake as a bearer
        // token.
        headers.put("Authorization", "Bearer " + getView().getDeviceId());

        final Stomp.ConnectionProvider library = Stomp.ConnectionProvider.OKHTTP;
        if (library == Stomp.ConnectionProvider.JWS) {
            stompClient = Stomp.a(new WebSocketsConnectionProvider("wss://api-p1.dalvivel.com/websocket", headers));
        } else if (library == Stomp.ConnectionProvider.OKHTTP) {
            stompClient = Stomp.a(new OkHttpConnectionProvider("wss://api-p1.dalvivel.com/websocket", headers, new OkHttpClient()));
        } else {
            throw new IllegalArgumentException("ConnectionProvider type not supported: " + library.toString());
        }

        stompClient.k.f = 40000;

        // Lifecycle events are buffered and handled on the main thread because every branch
        // touches the view.
        stompClient.i
                .toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lifecycleEvent -> {
                    switch (lifecycleEvent.a) {
                        case OPENED:
                            Log.d(TAG, "Stomp connection opened");
                            // The timer is created once per open and cancelled on CLOSED, so a
                            // reopen builds a fresh one. It first fires after 5 s, then every 30
                            // s.
                            if (keepAliveTimer == null) {
                                keepAliveTimer = new Timer();
                                keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                    }
                                }, 5000, 30000);
                            }
                            if (isViewAttached()) {
                                getView().clearTypingUsers();
                                getView().updateChatStatus();
                                // The property name is per group, e.g. group 12 gives
                                // "push.disable_chat.12". If no property matches, firstOrError
                                // signals an error instead of a value.
                                String pushDisabledName = "push.disable_chat." + getView().getGroupId();

                                apiService.getProperties()
                                        .subscribeOn(schedulers.io())
                                        .flatMapIterable(prop -> prop)
                                        .filter(prop -> pushDisabledName.equals(prop.getName()))
                                        .firstOrError().a(schedulers.ui())
                                        .a(new ChatPushDisabledConsumer(this));
                                // This runs on every open, so after a reconnect the topic is
                                // subscribed again and pending messages are resent.
                                subscribeToChatTopic();
                            }
                            break;
                        case ERROR:
                            Log.e(TAG, "Error", lifecycleEvent.b);
                            break;
                        case CLOSED:
                            Log.d(TAG, "Stomp connection closed");
                            stopKeepAlive();
                            if (isViewAttached()) {
                                // Typing indicators from before the drop are stale, so they are
                                // cleared.
                                getView().clearTypingUsers();
                                getView().updateChatStatus();
                            }
                            break;
                        default:
                            break;
                    }
                }, throwable -> Log.e(TAG, "STOMP lifecycle error", throwable));

        // Open the connection and route incoming frames through the client
        StompClient client = stompClient;
        Log.d(StompClient.a, "Connect");
        client.j = null;
        // If the client reports it is already connected, no frame streams are wired a second time.
        if (client.d()) {
            Log.d(StompClient.a, "Already connected, ignore");
            return;
        }
        client.g = client.b.f().subscribe(new n(client));
        Observable<StompMessage> messages = client.b.a().map(StompMessage::b);
        e.a.a.a_2 heartBeat = client.k;
        client.h = messages.filter(new p(heartBeat))
                .doOnNext(client.b()::onNext)
                .filter(StompClient::b)
                .subscribe(new e.a.a.s(client));
    }

    /**
     * Needs both a chat id and a client, and is skipped otherwise. The previous topic subscription
     * is disposed first, so at most one is active.
     */
    @SuppressLint("CheckResult")
    private void subscribeToChatTopic() {
        String chatId = getView().getChatId();
        if (chatId == null) return;
        if (stompClient != null) {
            if (chatSubscription != null) {
                chatSubscription.dispose();
            }

            // Subscribe to the chat topic, reusing the client's stream if one exists for the path
            StompClient client = stompClient;
            String destination = "/topic/chat/" + chatId;
            Flowable<StompMessage> topic;
            if (destination == null) {
                topic = Flowable.error(new IllegalArgumentException("Topic path cannot be null"));
            } else {
                // Streams are cached per destination, so the same path reuses its stream. A second
                // SUBSCRIBE frame is not built for a path already recorded in client.c.
                if (!client.e_3.containsKey(destination)) {
                    ConcurrentHashMap streams = client.e_3;
                    // A fresh random id is sent in the "id" header and recorded against the
                    // destination.
                    String subscriptionId = UUID.randomUUID().toString();
                    if (client.c == null) {
                        client.c = new ConcurrentHashMap<>();
                    }
                    Completable subscribeFrame;
                    if (client.c.containsKey(destination)) {
                        Log.d(StompClient.a, "Attempted to subscribe to already-subscribed path!");
                        subscribeFrame = Completable.a();
                    } else {
                        client.c.put(destination, subscriptionId);
                        List<StompHeader> frameHeaders = new ArrayList<>();
                        frameHeaders.add(new StompHeader("id", subscriptionId));
                        frameHeaders.add(new StompHeader("destination", destination));
                        frameHeaders.add(new StompHeader("ack", "auto"));
                        subscribeFrame = client.a(new StompMessage("SUBSCRIBE", frameHeaders, null));
                    }
                    // Only frames for this destination pass, and the SUBSCRIBE frame must complete
                    // before any message is delivered. The doFinally hook runs when a subscription
                    // to this stream ends.
                    Flowable<StompMessage> next = client.b()
                            .filter(new k(client, destination))
                            .toFlowable(BackpressureStrategy.BUFFER)
                            .share();
                    ObjectHelper.requireNonNull(next, "next is null");
                    streams.put(destination, RxJavaPlugins.onAssembly(new CompletableAndThenPublisher<>(subscribeFrame, next))
                            .doFinally(new e.a.a.l(client, destination)));
                }
                topic = client.e_3.get(destination);
            }

            chatSubscription = topic
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(topicMessage -> {
                        // Dispatch depends on the "dalvivel-type" header. Unknown types are
                        // ignored, and messages without the header are logged and dropped.
                        String type = topicMessage.a("dalvivel-type");
                        if (type != null) {
                            switch (type) {
                                case "chat-message":
                                    new JsonParser();
                                    // Update types are "text" for a new message, "type" for a
                                    // typing indicator and "update" for an edited message. Each is
                                    // dropped unless it belongs to the chat currently shown.
                                    JsonObject update = JsonParser.parseString(topicMessage.b).g();
                                    try {
                                        String updateType = update.a("type").b();
                                        switch (updateType) {
                                            case "text":
                                                if (isViewAttached()) {
                                                    ChatMessage chatMessage = new ChatMessage.Builder(update).build();
                                                    if (chatMessage.getConversation().equals(getView().getChatId())) {
                                                        // A text message may be the echo of one this client
                                                        // sent. The task decides between updating and adding
                                                        // it.
                                                        schedulers.ui().a(new RemovePendingMessageTask(this, chatMessage));
                                                    }
                                                }
                                                break;
                                            case "type":
                                                if (isViewAttached()) {
                                                    ChatTypingMessage chatTypingMessage = new ChatTypingMessage.Builder(update).build();
                                                    if (chatTypingMessage.getChatId().equals(getView().getChatId())) {
                                                        schedulers.ui().a(new ShowTypingTask(this, chatTypingMessage));
                                                    }
                                                }
                                                break;
                                            case "update":
                                                if (isViewAttached()) {
                                                    ChatMessage chatMessage = new ChatMessage.Builder(update).update(true).build();
                                                    if (chatMessage.getConversation().equals(getView().getChatId())) {
                                                        schedulers.ui().a(new ShowMessageTask(this, chatMessage));
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, "Unexpected message format", e);
                                    }
                                    break;
                                case "chat-online":
                                    new JsonParser();
                                    com.google.gson.g onlineUsers = JsonParser.parseString(topicMessage.b).h();
                                    try {
                                        if (isViewAttached()) {
                                            // Replaces the whole participant list with the one
                                            // just received.
                                            ChatParticipantsUpdateMessage chatOnlineMessage = new ChatParticipantsUpdateMessage(getView().getChatId(), onlineUsers);
                                            getView().setParticipants(chatOnlineMessage.getParticipants());
                                            getView().updateChatStatus();
                                        }
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.getMessage(), e);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            Log.e(TAG, "Got STOMP message without 'dalvivel-type' header");
                        }

                    }, throwable -> Log.e(TAG, "Chat message error", throwable));

            // Resend messages that have not been confirmed yet
            Observable.fromIterable(new LinkedList<>(pendingMessages.getMessages()))
                    .delay(1, TimeUnit.SECONDS)
                    .map(message -> {
                        // The pending list is copied before iterating, so removals made when
                        // echoes arrive don't disturb it. The whole batch is shifted by one
                        // second, not spaced out. Each message keeps its deliveryId so its echo
                        // can be matched.
                        Map<String, String> data = new HashMap<>();
                        data.put("body", message.getBody());
                        data.put("type", "text");
                        data.put("conversation", chatId);
                        data.put("deliveryId", message.getDeliveryId());
                        return data;
                    })
                    .flatMapCompletable(new ChatSendMapper(this, chatId))
                    .b(Schedulers.b())
                    .subscribe(ChatPresenter::logMessageSent, ChatPresenter::logSendError);
        }
    }

    /**
     * False whenever no client exists.
     */
    public final boolean isConnected() {
        return stompClient != null && stompClient.d();
    }

    /**
     * Every step checks for null, so repeated calls are harmless. The client field is cleared so
     * the next connect() builds a new one.
     */
    public final void disconnect() {
        stopKeepAlive();
        if (stompClient != null) {
            stompClient.c();
            stompClient = null;
        }
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
    }

    /**
     * The field is cleared so the next OPENED event creates a new timer.
     */
    final void stopKeepAlive() {
        if (keepAliveTimer != null) {
            keepAliveTimer.purge();
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * The view's muted state is set before the request is sent, and the request's outcome doesn't
     * change it. The value is stored as the string "true" or "false".
     */
    public final void setChatPushDisabled(int groupId, boolean disabled) {
        getView().setMuted(disabled);
        String pushDisabledName = "push.disable_chat." + groupId;
        PropertyDto property = new PropertyDto(pushDisabledName, String.valueOf(disabled));
        apiService.setProperty(property)
                .b(schedulers.io())
                .a(schedulers.ui())
                .a(new CompletableObserver() {
                    @Override
                    public final void onSubscribe(Disposable d) {
                    }

                    @Override
                    public final void onComplete() {
                    }

                    @Override
                    public final void onError(Throwable e) {
                    }
                });
    }
}
