/*
 * Typing notice from the chat topic: which chat, who is typing, and whether they started or
 * stopped. It is built once from JSON and then only read.
 */
package com.dalvivel.android.model;

import com.google.gson.JsonObject;

import org.json.JSONException;

/**
 * Tells that a user started or stopped typing in a chat.
 */
public class ChatTypingMessage {
    private String chatId;
    private String sourceName;
    private boolean typing;

    public String getChatId() {
        return chatId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public boolean isTyping() {
        return typing;
    }

    public static class Builder {
        private final ChatTypingMessage message = new ChatTypingMessage();

        /**
         * Reads the chat topic's JSON; conversation and sourceName are required, "typing" false
         * means the user stopped.
         */
        public Builder(JsonObject json) throws JSONException {
            message.chatId = ChatMessage.getString(json, "conversation");
            message.sourceName = ChatMessage.getString(json, "sourceName");
            // A missing "typing" counts as true, so only an explicit false means stopped. For
            // example, {"typing":false} gives false, and JSON with no such key gives true.
            message.typing = !json.has("typing") || json.get("typing").getAsBoolean();
        }

        public ChatTypingMessage build() {
            // Returns the same instance on every call, not a copy.
            return message;
        }
    }
}
