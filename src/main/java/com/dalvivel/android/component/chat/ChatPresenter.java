/*
 * Keeps a STOMP-over-WebSocket connection for one group chat open while a view is attached, and
 * routes what arrives on it to that view. Attaching a view calls connect, which builds the client
 * and watches its lifecycle. Each time the socket opens, the presenter fetches the mute property
 * and subscribes the chat topic again. loadMessages fetches history through the REST service, and
 * when the view has no chat id yet it first resolves the id from the group id and subscribes the
 * topic. Every topic subscription also resends the messages still held in the pending store.
 */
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

import io.reactivex.BackpressureStrategy;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;
import ua.naiksoftware.stomp.dto.StompMessage;

/**
 * Manages the underlying chat connection and displays chat messages in the view.
 */
public class ChatPresenter extends BasePresenter<GroupChatView> {

    public static final String TAG = ChatPresenter.class.getName();
    /**
     * Package-private so ChatSendMapper can send through the current client; null until connect
     * runs and again after disconnect.
     */
    StompClient stompClient;
    /**
     * Subscription to the current chat topic; each subscribeToChatTopic call disposes and replaces
     * it.
     */
    private Disposable chatSubscription;
    private Disposable lifecycleSubscription;
    private Timer keepAliveTimer;

    /**
     * Sent messages not yet echoed back by the server; RemovePendingMessageTask reads this store,
     * and each topic subscription resends its contents.
     */
    ChatMessageStore pendingMessages;

    private Thread connectThread;
    /**
     * Set from the inherited database under the "user" key when loadMessages resolves the chat
     * from the group.
     */
    User currentUser;

    public ChatPresenter(DalvivelApiService apiService, ChatMessageStore pendingMessages) {
        super(apiService);
        this.pendingMessages = pendingMessages;
    }

    /**
     * super.attachView must run first, because connect returns early without an attached view and
     * reads the device id from it.
     */
    @Override
    public final void attachView(GroupChatView view) {
        super.attachView(view);
        connect();
    }

    /**
     * Builds a stream that emits one history page as a single list and hands it to loadData, along
     * with whether an after cursor was given.
     */
    public final void loadMessages(boolean refresh, int groupId, String after) {
        String chatId = getView().getChatId();
        Observable<List<ChatMessage>> obs;
        // Without a chat id, the group chat is looked up first. Its id is stored on the view and
        // the topic is subscribed before the history request runs, so later calls take the shorter
        // branch.
        if (chatId == null) {
            Single<Chat> chatSingle = apiService.getGroupChat(groupId).doOnSuccess(chat -> {
                if (database != null) {
                    currentUser = (User) database.get("user");
                }
                if (isViewAttached()) {
                    getView().setChatId(chat.getId());
                    subscribeToChatTopic();
                }
            });

            Function<Chat, ObservableSource<Page<ChatMessage>>> history = chat -> apiService.getGroupChatHistory(chat.getId(), after);
            // Each page's offset reaches the view before the page is flattened into ChatMessage
            // items and collected again, so a page of 20 items reaches loadData as one list of 20
            // messages.
            obs = chatSingle.flatMapObservable(history)
                    .doOnNext(new InitialHistoryConsumer(this))
                    .flatMapIterable(Page::getItems)
                    .map(ChatMessage::new)
                    .toList().toObservable();
        } else {
            obs = apiService.getGroupChatHistory(chatId, after)
                    .doOnNext(new HistoryPageConsumer(this))
                    .flatMapIterable(Page::getItems)
                    .map(ChatMessage::new)
                    .toList().toObservable();
        }
        loadData(obs, refresh, after != null);
    }

    /**
     * A retained instance keeps its socket open across the detach; only a non-retained detach
     * disconnects.
     */
    @Override
    public final void detachView(boolean retainInstance) {
        super.detachView(retainInstance);
        if (!retainInstance) {
            disconnect();
        }
    }

    /**
     * Static helpers used as method references for the resend stream's completion Action and error
     * Consumer, which is why they declare throws Exception.
     */
    static void logMessageSent() throws Exception {
        Log.d(TAG, "Chat message sent");
    }

    static void logSendError(Throwable error) throws Exception {
        Log.e(TAG, "Failed to send chat message", error);
    }

    @SuppressLint("CheckResult")
    public final void connect() {
        // A view is needed for the device id, and an already connected client is left as it is, so
        // repeated calls do not open a second socket.
        if (!isViewAttached()) return;
        if (isConnected()) return;

        // Releases the old client, its lifecycle subscription, keep-alive timer and connect
        // thread before a new client replaces them.
        disconnect();
        if (lifecycleSubscription != null) {
            lifecycleSubscription.dispose();
        }

        Map<String, String> headers = new HashMap<>();
        // The device id is sent as a bearer token with the connection request.
        headers.put("Authorization", "Bearer " + getView().getDeviceId());

        // The system property "dalvivel.websocket.url" points the connection at another server.
        stompClient = Stomp.over(Stomp.ConnectionProvider.OKHTTP,
                System.getProperty("dalvivel.websocket.url", "wss://api-p1.dalvivel.com/websocket"), headers, new OkHttpClient());

        // Client heart-beat interval in milliseconds, that is, 40 seconds.
        stompClient.withClientHeartbeat(40000);

        // Lifecycle events are buffered and handled on the main thread, so the view calls below
        // run on the UI thread.
        lifecycleSubscription = stompClient.lifecycle()
                .toFlowable(BackpressureStrategy.BUFFER)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lifecycleEvent -> {
                    switch (lifecycleEvent.getType()) {
                        case OPENED:
                            Log.d(TAG, "Stomp connection opened");
                            if (keepAliveTimer == null) {
                                keepAliveTimer = new Timer();
                                keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                    }
                                }, 5000, 30000);
                            }
                            // On every open, this clears stale typing indicators, reads the chat's
                            // mute property and subscribes the topic again on the new socket.
                            if (isViewAttached()) {
                                getView().clearTypingUsers();
                                getView().updateChatStatus();
                                // For group 42 the name is push.disable_chat.42, the same name
                                // that setChatPushDisabled writes.
                                String pushDisabledName = "push.disable_chat." + getView().getGroupId();

                                // The property list is flattened, and the first entry with that
                                // name goes to ChatPushDisabledConsumer; if no entry matches,
                                // firstOrError signals an error and the view's mute state is left
                                // as it was.
                                apiService.getProperties()
                                        .subscribeOn(schedulers.io())
                                        .flatMapIterable(prop -> prop)
                                        .filter(prop -> pushDisabledName.equals(prop.getName()))
                                        .firstOrError().observeOn(schedulers.ui())
                                        .subscribe(new ChatPushDisabledConsumer(this));
                                subscribeToChatTopic();
                            }
                            break;
                        case ERROR:
                            Log.e(TAG, "Error", lifecycleEvent.getException());
                            break;
                        case CLOSED:
                            Log.d(TAG, "Stomp connection closed");
                            // Clearing the timer here lets the next OPENED event start a fresh
                            // one, since OPENED only creates a timer while the field is null.
                            stopKeepAlive();
                            if (isViewAttached()) {
                                getView().clearTypingUsers();
                                getView().updateChatStatus();
                            }
                            break;
                        default:
                            break;
                    }
                }, throwable -> Log.e(TAG, "STOMP lifecycle error", throwable));

        // Open the connection and route incoming frames through the client
        stompClient.connect();
    }

    @SuppressLint("CheckResult")
    private void subscribeToChatTopic() {
        // Without a chat id there is no topic to join; loadMessages calls this again once the id
        // is known.
        String chatId = getView().getChatId();
        if (chatId == null) return;
        if (stompClient != null) {
            // This method runs on every open and again after the chat id is resolved, so the
            // earlier listener is disposed to keep only one active.
            if (chatSubscription != null) {
                chatSubscription.dispose();
            }

            // Subscribe to the chat topic, reusing the client's stream if one exists for the path
            Flowable<StompMessage> topic = stompClient.topic("/topic/chat/" + chatId);

            chatSubscription = topic
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(topicMessage -> {
                        // Dispatch depends on the "dalvivel-type" header. Unknown types are
                        // ignored, and messages without the header are logged and dropped.
                        String type = topicMessage.findHeader("dalvivel-type");
                        if (type != null) {
                            switch (type) {
                                case "chat-message":
                                    // The payload is a JSON object whose type field selects the
                                    // case below; frames for any conversation other than the
                                    // view's current chat are dropped.
                                    JsonObject update = JsonParser.parseString(topicMessage.getPayload()).getAsJsonObject();
                                    try {
                                        String updateType = update.get("type").getAsString();
                                        switch (updateType) {
                                            case "text":
                                                if (isViewAttached()) {
                                                    ChatMessage chatMessage = new ChatMessage.Builder(update).build();
                                                    if (chatMessage.getConversation().equals(getView().getChatId())) {
                                                        // A text echo goes to RemovePendingMessageTask,
                                                        // which either settles a matching pending message or
                                                        // adds the message as new.
                                                        schedulers.ui().scheduleDirect(new RemovePendingMessageTask(this, chatMessage));
                                                    }
                                                }
                                                break;
                                            case "type":
                                                if (isViewAttached()) {
                                                    ChatTypingMessage chatTypingMessage = new ChatTypingMessage.Builder(update).build();
                                                    if (chatTypingMessage.getChatId().equals(getView().getChatId())) {
                                                        schedulers.ui().scheduleDirect(new ShowTypingTask(this, chatTypingMessage));
                                                    }
                                                }
                                                break;
                                            case "update":
                                                if (isViewAttached()) {
                                                    // Edits are built with the update flag and passed to
                                                    // ShowMessageTask, which calls updateMessage rather
                                                    // than addMessage.
                                                    ChatMessage chatMessage = new ChatMessage.Builder(update).update(true).build();
                                                    if (chatMessage.getConversation().equals(getView().getChatId())) {
                                                        schedulers.ui().scheduleDirect(new ShowMessageTask(this, chatMessage));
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
                                    // chat-online carries a JSON array of online users, which
                                    // replaces the view's participant list for the current chat.
                                    com.google.gson.JsonArray onlineUsers = JsonParser.parseString(topicMessage.getPayload()).getAsJsonArray();
                                    try {
                                        if (isViewAttached()) {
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
                        // Runs for each message in the snapshot copied above, after the one-second
                        // delay. The copy keeps removals made by RemovePendingMessageTask from
                        // changing this iteration, and the map becomes the JSON frame that
                        // ChatSendMapper sends.
                        Map<String, String> data = new HashMap<>();
                        data.put("body", message.getBody());
                        data.put("type", "text");
                        data.put("conversation", chatId);
                        data.put("deliveryId", message.getDeliveryId());
                        return data;
                    })
                    .flatMapCompletable(new ChatSendMapper(this, chatId))
                    .subscribeOn(Schedulers.io())
                    .subscribe(ChatPresenter::logMessageSent, ChatPresenter::logSendError);
        }
    }

    public final boolean isConnected() {
        return stompClient != null && stompClient.isConnected();
    }

    public final void disconnect() {
        stopKeepAlive();
        if (stompClient != null) {
            stompClient.disconnect();
            // Clearing the field makes isConnected return false, so the next connect builds a new
            // client.
            stompClient = null;
        }
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }
    }

    final void stopKeepAlive() {
        // purge drops the timer's cancelled tasks and cancel stops its thread; nulling the field
        // lets OPENED create a new timer.
        if (keepAliveTimer != null) {
            keepAliveTimer.purge();
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    public final void setChatPushDisabled(int groupId, boolean disabled) {
        // The view shows the new mute state at once, before the server call completes.
        getView().setMuted(disabled);
        String pushDisabledName = "push.disable_chat." + groupId;
        // The flag is stored as the string true or false, which ChatPushDisabledConsumer reads
        // back with Boolean.parseBoolean; muting group 42 writes push.disable_chat.42 with the
        // value true.
        PropertyDto property = new PropertyDto(pushDisabledName, String.valueOf(disabled));
        apiService.setProperty(property)
                .subscribeOn(schedulers.io())
                .observeOn(schedulers.ui())
                .subscribe(new CompletableObserver() {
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
