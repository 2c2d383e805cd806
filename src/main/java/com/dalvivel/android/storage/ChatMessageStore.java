/*
 * Keeps the pending messages in memory and, as one JSON array, in a private preferences file. The
 * constructor loads that array, and save writes the whole list back.
 */
package com.dalvivel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvivel.android.model.ChatMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages sent but not yet confirmed, kept in preferences so they outlive the app.
 */
public class ChatMessageStore {
    private static final String KEY = "pending_messages";

    private final SharedPreferences preferences;
    /**
     * Copy-on-write, so it can be iterated while another thread changes it. Callers change it
     * through getMessages and must call save for a change to outlast the process.
     */
    private final List<ChatMessage> messages = new CopyOnWriteArrayList<>();

    public ChatMessageStore(Context context) {
        preferences = context.getSharedPreferences("chat_message_store", Context.MODE_PRIVATE);
        String json = preferences.getString(KEY, null);
        if (json != null) {
            // Gson fills ChatMessage fields directly and skips the copy constructor, so stored
            // date and time strings come back exactly as saved.
            List<ChatMessage> stored = new Gson().fromJson(json, new TypeToken<List<ChatMessage>>() { }.getType());
            messages.addAll(stored);
        }
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void save() {
        // apply writes asynchronously, while the in-memory list is already current.
        preferences.edit().putString(KEY, new Gson().toJson(messages)).apply();
    }
}
