/*
 * Turns one pending-message map into a STOMP send to /chat/ followed by the conversation id, with
 * the map serialized by Gson as a JSON object; the client is read from the presenter each time a
 * message is sent.
 */
package com.dalvivel.android.component.chat;

import com.google.gson.Gson;

import io.reactivex.Completable;
import io.reactivex.functions.Function;

import java.util.Map;

/* package */ final class ChatSendMapper implements Function<Map<String, String>, Completable> {
    private final ChatPresenter presenter;
    private final String conversationId;

    @Override
    public final Completable apply(Map<String, String> message) {
        return presenter.stompClient.send(
                "/chat/" + conversationId, new Gson().toJson(message));
    }

    ChatSendMapper(ChatPresenter presenter, String conversationId) {
        this.presenter = presenter;
        this.conversationId = conversationId;
    }
}
