/*
 * A JUnit rule that gives each test its own ChatServer and opens GroupChatActivity under
 * Robolectric. before() starts the server and publishes its URLs as system properties, so the
 * activity created later in the test connects to it; after() undoes everything the test set up.
 * Tests call open or create first, because controller is what fragment, text, rows and send read
 * from. waitFor then pumps the main looper until network results show in the views. Extra
 * StompClient connections made through client act as other chat users, and say sends their
 * messages.
 */
package com.dalvivel.android.component.chat;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalvivel.android.model.Group;
import com.dalvivel.android.util.DeviceUtils;
import com.mesiagroup.mgmobile.R;
import com.squareup.picasso.Picasso;

import chatserver.ChatServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.StompClient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the chat-server stand-in on a free port, points the app at it, and opens the chat screen
 * the way the app does.
 */
public class ChatScreenRule extends ExternalResource {
    /**
     * Public so tests can reach the server directly: sign users in, read the request paths it
     * logged, set per-device properties or drop connections.
     */
    public final ChatServer server = new ChatServer();
    /**
     * Replaced by every create call, so it always holds the newest activity; it stays null until a
     * test creates one.
     */
    public ActivityController<GroupChatActivity> controller;
    /**
     * Every extra client opened through client(), kept so after() can disconnect each one.
     */
    private final List<StompClient> clients = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        server.start();
        // Set after the server is up and before the test body runs; a test may overwrite one of
        // these in its body, as long as it does so before opening the screen.
        System.setProperty("dalvivel.api.url", server.apiUrl());
        System.setProperty("dalvivel.websocket.url", server.websocketUrl());
    }

    @Override
    protected void after() {
        // Clients are disconnected before the server shuts down below.
        clients.forEach(StompClient::disconnect);
        // One try covers every teardown step, so the first step that throws ends teardown at that
        // point and its exception is dropped.
        try {
            // Takes the activity down through pause, stop and destroy; skipped when the test never
            // created one.
            if (controller != null) controller.pause().stop().destroy();
            // Picasso keeps one instance for the process; the next test has a new application.
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            // The target is null because the field is static.
            picasso.set(null, null);
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the activity for the group, as the launcher does.
     */
    public ActivityController<GroupChatActivity> create(Group group) {
        // Group goes in as an intent extra, so it must be a type an Intent can carry, such as
        // Parcelable or Serializable.
        Intent intent = new Intent().putExtra(GroupChatActivity.EXTRA_GROUP, group);
        // Only onCreate has run when this returns, so a test can drive the remaining lifecycle
        // steps itself; the controller is stored before it is returned.
        return controller = Robolectric.buildActivity(GroupChatActivity.class, intent).create();
    }

    public GroupChatActivity open(Group group) {
        // Takes the activity through the rest of a launch, up to being visible, so its views are
        // attached to a window when this returns.
        return create(group).start().postCreate(null).resume().visible().get();
    }

    public String deviceId() {
        // Tests sign this id in on the server to give the app's own user a name.
        return DeviceUtils.getDeviceId(RuntimeEnvironment.getApplication());
    }

    public GroupChatFragment fragment() {
        // Looks the fragment up by its tag; the result is null if the activity has not added the
        // fragment.
        return (GroupChatFragment) controller.get().getSupportFragmentManager().findFragmentByTag(GroupChatFragment.TAG);
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public void waitFor(String what, BooleanSupplier condition) {
        // Deadline on the wall clock, 10 000 ms from now.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Each pass advances the paused main looper by 16 ms so that posted and delayed UI
            // work runs, and only then reads the condition on the test thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) return;
            try {
                // A short real sleep lets the server and socket threads deliver in real time,
                // because idling the looper only runs work that is already queued.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Reached only when the condition never held; the message names what was awaited.
        fail("Timed out waiting for " + what);
    }

    /**
     * Types the text into the message box and presses the send button.
     */
    public void send(String text) {
        fragment().mMessage.setText(text);
        // The send button ignores a second tap until the main looper has run once.
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.send_message).performClick();
    }

    public String text(int id) {
        // Throws ClassCastException when the view is not a TextView and NullPointerException when
        // no view has that id.
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * The message rows shown: sender (empty on a continuation row) | body | time or "sending".
     */
    public List<String> rows() {
        RecyclerView list = controller.get().findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Reads only the rows the RecyclerView currently has as child views, in screen order, not
        // every adapter item; a missing list gives an empty result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(rowText(row, R.id.source_name) + "|" + rowText(row, android.support.design.R.id.message)
                    + "|" + rowText(row, android.support.design.R.id.time));
        }
        return rows;
    }

    private static String rowText(View row, int id) {
        TextView view = row.findViewById(id);
        // A view missing from the row counts as empty text, so a continuation row reads as "|m3|"
        // with no sender and no time.
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Sends the JSON to the group's chat as the client, and waits until it has gone out.
     */
    public void say(StompClient client, int groupId, String json) {
        // The destination is /chat/ followed by the server's chat id for the group; blockingAwait
        // holds the test thread until the send completes or throws.
        client.send("/chat/" + server.chatId(groupId), json).blockingAwait();
    }

    /**
     * A second client of the chat server, connected under another device id.
     */
    public StompClient client(String deviceId) {
        // The device id is sent as a bearer token, so the server treats this client as that
        // device.
        StompClient client = Stomp.over(Stomp.ConnectionProvider.OKHTTP, server.websocketUrl(),
                Collections.singletonMap("Authorization", "Bearer " + deviceId), new OkHttpClient());
        // Added before connecting, so after() still disconnects the client if the wait below times
        // out.
        clients.add(client);
        client.connect();
        // connect() only starts connecting; the wait fails the test if the client is not connected
        // within ten seconds.
        waitFor("client " + deviceId + " connected", client::isConnected);
        return client;
    }
}
