/*
 * Tests of the screen once its socket is up: the participant count, messages and edits arriving on
 * the chat topic, typing notices, and sending through the local store until the server echoes the
 * message. openConnected opens group 4 and waits for the presenter's connection, a chat id and the
 * one-participant status. Other users join as extra STOMP clients signed in on the server, and
 * every check polls the status line or the adapter through waitFor.
 */
package com.dalvivel.android.component.chat;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;

import com.dalvivel.android.model.Group;
import com.dalvivel.android.storage.ChatMessageStore;
import com.dalvivel.android.util.Analytics;
import com.mesiagroup.mgmobile.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ua.naiksoftware.stomp.StompClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The live connection, what arrives on the chat topic, and sending.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    @Rule
    public final ChatScreenRule screen = new ChatScreenRule();
    /**
     * Set by openConnected; null in a test until that has run.
     */
    private GroupChatFragment fragment;

    private void openConnected() {
        screen.open(new Group(4, "Crew", null, Color.BLUE, Color.WHITE));
        fragment = screen.fragment();
        // The connection and the chat id alone are not enough; the status must also have reached
        // its first count, so later status checks start from "1 participant".
        screen.waitFor("connected", () -> fragment.getPresenter().isConnected() && fragment.mChatId != null
                && screen.text(R.id.chat_status).equals("1 participant"));
    }

    private StompClient user(String deviceId, String name) {
        // Signing in first gives the device id a display name on the server before it connects.
        screen.server.signIn(deviceId, name);
        return screen.client(deviceId);
    }

    private void say(StompClient client, String json) {
        screen.say(client, 4, json);
    }

    private void status(String expected) {
        screen.waitFor("status " + expected, () -> screen.text(R.id.chat_status).equals(expected));
    }

    @Test
    public void connectsAsThisDeviceAndCountsTheParticipants() {
        // Gives this device's id the name Sam Reed on the server.
        screen.server.signIn(screen.deviceId(), "Sam Reed");
        openConnected();
        List<String> online = new CopyOnWriteArrayList<>();
        // Records every payload ann receives on the chat topic; the first one must carry this
        // device's name.
        user("ann", "Ann Lee").topic("/topic/chat/" + fragment.mChatId).subscribe(frame -> online.add(frame.getPayload()));
        screen.client("bob").topic("/topic/chat/" + fragment.mChatId).subscribe();

        // Ann and bob subscribing to the topic raises the count from 1 to 3.
        status("3 participants");
        assertTrue(online.toString(), online.get(0).contains("Sam Reed"));
    }

    @Test
    public void showsNewAndEditedMessagesFromOthersAndScrollsToThem() {
        StompClient ann = user("ann", "Ann Lee");
        // Twelve earlier messages arrive as history, so the next one lands at index 12.
        for (int i = 0; i < 12; i++) say(ann, "{\"type\":\"text\",\"body\":\"old\",\"deliveryId\":\"old" + i + "\"}");
        openConnected();
        screen.waitFor("history", () -> fragment.adapter.getItemCount() == 12);

        say(ann, "{\"type\":\"text\",\"body\":\"hi\",\"deliveryId\":\"a1\"}");
        LinearLayoutManager layout = (LinearLayoutManager) fragment.mRecyclerView.getLayoutManager();
        // The list must scroll until index 12, the new message, is fully visible.
        screen.waitFor("new message in view", () -> layout.findLastCompletelyVisibleItemPosition() == 12);
        // An empty sender and an empty time around "hi" is the continuation form, since ann also
        // sent the message before it.
        assertTrue(screen.rows().get(screen.rows().size() - 1).matches("\\|hi\\|"));

        // An update with the same deliveryId replaces the body in place; the count staying at 13
        // shows that no row was added.
        say(ann, "{\"type\":\"update\",\"body\":\"hi all\",\"deliveryId\":\"a1\"}");
        screen.waitFor("edit", () -> "hi all".equals(fragment.adapter.getItems().get(12).getBody()));
        assertEquals(13, fragment.adapter.getItemCount());
    }

    @Test
    public void showsWhoIsTyping() {
        openConnected();
        StompClient ann = user("ann", "Ann Lee");
        StompClient bob = user("bob", "Bob Stone");
        StompClient cid = user("cid", "Cid Moss");
        String typing = "{\"type\":\"type\",\"typing\":true}";
        String stopped = "{\"type\":\"type\",\"typing\":false}";

        say(ann, typing);
        status("Ann is typing…");
        say(bob, typing);
        // Either order of the two names is accepted.
        screen.waitFor("two typing", () -> screen.text(R.id.chat_status).matches("(Ann and Bob|Bob and Ann) are typing…"));
        say(cid, typing);
        // Three people typing at once give the generic text.
        status("Several people are typing…");
        say(bob, stopped);
        say(cid, stopped);
        // Bob and cid stopping leave only ann typing.
        status("Ann is typing…");
        say(ann, stopped);
        // With nobody typing, the status goes back to the participant count.
        status("1 participant");
    }

    @Test
    public void sendsAMessageThatShowsAsSendingUntilItsEcho() {
        openConnected();
        // Empty text adds nothing to the adapter.
        screen.send("");
        assertEquals(0, fragment.adapter.getItemCount());

        screen.send("hello");
        // Until the server echoes it, the new row has no id and the message is kept in
        // ChatMessageStore.
        assertNull(fragment.adapter.getItems().get(0).getId());
        assertEquals(1, new ChatMessageStore(RuntimeEnvironment.getApplication()).getMessages().size());
        assertEquals("", fragment.mMessage.getText().toString());
        assertTrue(ShadowLog.getLogsForTag(Analytics.TAG).get(0).msg.startsWith("chat_message_posted"));

        // The echo gives the row an id, the row shows sender User1 and a time starting with a
        // digit, and the message leaves the store.
        screen.waitFor("echo", () -> fragment.adapter.getItems().get(0).getId() != null);
        assertTrue(screen.rows().get(0).matches("User1\\|hello\\|\\d.+"));
        assertEquals(0, new ChatMessageStore(RuntimeEnvironment.getApplication()).getMessages().size());
    }

    @Test
    public void keepsMessagesSentWhileTheConnectionIsDownAndResendsThemOnReconnect() {
        openConnected();
        StompClient ann = user("ann", "Ann Lee");
        say(ann, "{\"type\":\"type\",\"typing\":true}");
        status("Ann is typing…");

        // Dropping every connection puts the status back to "Connecting…".
        screen.server.dropConnections();
        status("Connecting…");
        screen.send("while away");
        // A message sent while the connection is down stays in the store.
        assertEquals(1, new ChatMessageStore(RuntimeEnvironment.getApplication()).getMessages().size());

        // After the reconnect the message is resent and echoed once: still one row, the store is
        // empty, and ann's typing notice no longer shows.
        screen.waitFor("resent and echoed", () -> fragment.adapter.getItems().get(0).getId() != null);
        assertEquals(1, fragment.adapter.getItemCount());
        assertEquals("1 participant", screen.text(R.id.chat_status));
        assertEquals(0, new ChatMessageStore(RuntimeEnvironment.getApplication()).getMessages().size());
    }
}
