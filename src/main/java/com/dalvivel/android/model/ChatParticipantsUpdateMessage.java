/*
 * Parses the chat topic's participant list into User objects, in array order with repeats kept.
 * The first bad entry fails the whole parse.
 */
package com.dalvivel.android.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The users now online in a chat, as the chat topic sends them: an array of {id, name}.
 */
public class ChatParticipantsUpdateMessage {
    private final List<User> participants = new ArrayList<>();

    public ChatParticipantsUpdateMessage(String chatId, JsonArray users) throws JSONException {
        for (JsonElement element : users) {
            if (!element.isJsonObject()) {
                throw new JSONException("Participant is not an object: " + element);
            }
            JsonObject user = element.getAsJsonObject();
            // id may be a JSON number or string, since getString returns text; for example, "7"
            // becomes 7. A non-integer id throws NumberFormatException.
            participants.add(new User(Integer.parseInt(ChatMessage.getString(user, "id")),
                    ChatMessage.getString(user, "name")));
        }
    }

    public List<User> getParticipants() {
        return participants;
    }
}
