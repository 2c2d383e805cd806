/*
 * Lists the callbacks the chat presenter uses to drive the screen: adding and replacing messages,
 * and setting the chat id, paging cursor, participants, typing users and mute state. It also lets
 * the presenter read the device id and group id. GroupChatFragment implements each one.
 */
package com.dalvivel.android.component.chat;

import com.dalvivel.android.base.view.LoadDataView;
import com.dalvivel.android.model.ChatMessage;
import com.dalvivel.android.model.ChatTypingMessage;
import com.dalvivel.android.model.User;

import java.util.List;

public interface GroupChatView extends LoadDataView<List<ChatMessage>> {
    void addMessage(ChatMessage message);

    void updateMessage(ChatMessage message);

    void setChatId(String chatId);

    String getChatId();

    void setParticipants(List<User> participants);

    void setPageOffset(String pageOffset);

    String getDeviceId();

    void setTypingUser(ChatTypingMessage msg);

    void updateChatStatus();

    void clearTypingUsers();

    int getGroupId();

    void setMuted(boolean muted);
}
