/*
 * Chat message read three ways: by Gson, from the chat topic's JSON through Builder(JsonObject),
 * or through the fluent Builder. Every Builder ends in the copy constructor, which fills in the
 * date and time strings from the timestamp and replaces a null sourceId and null properties, so
 * built messages always have these set. Equality and hash use deliveryId alone, so list lookups
 * such as ItemListAdapter.appendMessages treat two copies of one delivery as the same message.
 */
package com.dalvivel.android.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chat message. Two messages are equal when their deliveryIds are.
 */
public class ChatMessage {
    /**
     * No setters: fields change only through the Builder or Gson's reflection.
     */
    private String id;
    private String body;
    private String conversation;
    private String deliveryId;
    private String dateStr;
    private String timeStr;
    private long timestamp;
    private String sourceId;
    private String sourceName;
    private List<String> properties;
    /**
     * Copied between instances but read by no getter here.
     */
    private boolean update;

    /**
     * Used by the Builder. Gson can also create instances through a no-argument constructor even
     * when it is private.
     */
    private ChatMessage() {
    }

    /**
     * Copies a message as the server sends it, filling in the date and time strings and the
     * properties it may lack.
     */
    public ChatMessage(ChatMessage other) {
        id = other.id;
        body = other.body;
        conversation = other.conversation;
        deliveryId = other.deliveryId;
        timestamp = other.timestamp;
        // A null sourceId becomes "", so callers can compare it without a null check. The topic
        // builder leaves it null when the key is absent, and this turns it into "".
        sourceId = other.sourceId != null ? other.sourceId : "";
        sourceName = other.sourceName;
        update = other.update;
        Date date = new Date(timestamp);
        // Only missing strings are made, and given ones are kept. They are formatted in the
        // device's default locale and time zone; for example, timestamp 0 gives the epoch's short
        // date in the local zone.
        dateStr = other.dateStr != null ? other.dateStr : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
        timeStr = other.timeStr != null ? other.timeStr : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        // The list is shared with the other message, not copied.
        properties = other.properties != null ? other.properties : new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public String getBody() {
        return body;
    }

    public String getConversation() {
        return conversation;
    }

    public String getDeliveryId() {
        return deliveryId;
    }

    public String getDateStr() {
        return dateStr;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public List<String> getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        // A message with a null deliveryId equals no message, not even itself, yet hashes to 0.
        return o instanceof ChatMessage && deliveryId != null && deliveryId.equals(((ChatMessage) o).deliveryId);
    }

    @Override
    public int hashCode() {
        return deliveryId != null ? deliveryId.hashCode() : 0;
    }

    /**
     * Returns a primitive member as text; for example, the number 1700 comes back as "1700". A
     * missing key, JSON null, object or array throws JSONException.
     */
    static String getString(JsonObject json, String name) throws JSONException {
        JsonElement element = json.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            throw new JSONException("No value for " + name);
        }
        return element.getAsString();
    }

    public static class Builder {
        /**
         * The one instance the setters fill. build copies it, so the builder can be reused, and
         * later setter calls affect only later builds.
         */
        private final ChatMessage message = new ChatMessage();

        public Builder() {
        }

        /**
         * Reads a message as the chat topic sends it; conversation, deliveryId and timestamp are
         * required.
         */
        public Builder(JsonObject json) throws JSONException {
            message.conversation = getString(json, "conversation");
            message.deliveryId = getString(json, "deliveryId");
            // A timestamp that is not a whole number throws NumberFormatException, not
            // JSONException.
            message.timestamp = Long.parseLong(getString(json, "timestamp"));
            // has is also true for a key holding JSON null, which then throws in getString.
            message.id = json.has("id") ? getString(json, "id") : null;
            // Absent body and sourceName default to "". An absent id stays null, and an absent
            // sourceId stays null here until build turns it into "".
            message.body = json.has("body") ? getString(json, "body") : "";
            message.sourceId = json.has("sourceId") ? getString(json, "sourceId") : null;
            message.sourceName = json.has("sourceName") ? getString(json, "sourceName") : "";
            // Each element is read as a string. A value that is not an array throws from
            // getAsJsonArray.
            if (json.has("properties")) {
                message.properties = new ArrayList<>();
                for (JsonElement property : json.getAsJsonArray("properties")) {
                    message.properties.add(property.getAsString());
                }
            }
        }

        public Builder body(String body) {
            message.body = body;
            return this;
        }

        public Builder conversation(String conversation) {
            message.conversation = conversation;
            return this;
        }

        public Builder deliveryId(String deliveryId) {
            message.deliveryId = deliveryId;
            return this;
        }

        public Builder dateStr(String dateStr) {
            message.dateStr = dateStr;
            return this;
        }

        public Builder timeStr(String timeStr) {
            message.timeStr = timeStr;
            return this;
        }

        public Builder timestamp(long timestamp) {
            message.timestamp = timestamp;
            return this;
        }

        public Builder sourceId(String sourceId) {
            message.sourceId = sourceId;
            return this;
        }

        public Builder sourceName(String sourceName) {
            message.sourceName = sourceName;
            return this;
        }

        public Builder update(boolean update) {
            message.update = update;
            return this;
        }

        public ChatMessage build() {
            return new ChatMessage(message);
        }
    }
}
