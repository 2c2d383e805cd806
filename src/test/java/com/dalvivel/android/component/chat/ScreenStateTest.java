/*
 * Tests of state around the chat screen: the mute menu item with its local preference and server
 * property, clearing the group's notifications when the chat shows, letting the connection go
 * after stopping or on low memory, and keeping state across recreation. Every test uses group 5,
 * so the mute key is push.disable_chat.5 and the group's notification id is 5. openConnected waits
 * for the presenter's connection and the chat id. menuTitle rebuilds the options menu before
 * reading it.
 */
package com.dalvivel.android.component.chat;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.dalvivel.android.broadcasting.ChatNotificationDismissReceiver;
import com.dalvivel.android.model.Group;
import com.mesiagroup.mgmobile.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Muting, notifications, letting go of the connection, recreation.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateTest {
    @Rule
    public final ChatScreenRule screen = new ChatScreenRule();
    private final Application app = RuntimeEnvironment.getApplication();

    private GroupChatFragment openConnected() {
        screen.open(new Group(5, "Crew", null, Color.BLUE, Color.WHITE));
        GroupChatFragment fragment = screen.fragment();
        screen.waitFor("connected", () -> fragment.getPresenter().isConnected() && fragment.mChatId != null);
        return fragment;
    }

    private String menuTitle() {
        screen.controller.get().invalidateOptionsMenu();
        shadowOf(screen.controller.get().getMainLooper()).idle();
        // The menu is invalidated and the looper idled first, so the title reflects the current
        // mute state rather than the state the menu was built with.
        return shadowOf(screen.controller.get()).getOptionsMenu().findItem(R.id.mute_group_chat).getTitle().toString();
    }

    private String serverProperty() {
        // The server's value for this device under the same key as the local preference.
        return screen.server.properties(screen.deviceId()).get("push.disable_chat.5");
    }

    @Test
    public void mutesAndUnmutesFromTheMenu() {
        openConnected();
        assertEquals("Mute chat", menuTitle());

        shadowOf(screen.controller.get()).clickMenuItem(R.id.mute_group_chat);
        assertEquals("Unmute chat", menuTitle());
        // The local preference is set at once; the server property follows asynchronously, hence
        // the wait.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("push.disable_chat.5", false));
        screen.waitFor("muted on the server", () -> "true".equals(serverProperty()));

        shadowOf(screen.controller.get()).clickMenuItem(R.id.mute_group_chat);
        assertEquals("Mute chat", menuTitle());
        // Unmuting removes the local key rather than storing false, while the server receives
        // "false".
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("push.disable_chat.5"));
        screen.waitFor("unmuted on the server", () -> "false".equals(serverProperty()));
    }

    @Test
    public void readsTheMutedStateBackFromTheServerOnConnect() {
        // Set on the server before opening, so the menu can only show "Unmute chat" if the screen
        // reads the value back when it connects.
        screen.server.properties(screen.deviceId()).put("push.disable_chat.5", "true");
        openConnected();
        screen.waitFor("muted", () -> menuTitle().equals("Unmute chat"));
    }

    @Test
    public void showingTheChatClearsTheGroupsNotifications() {
        GroupChatFragment fragment = openConnected();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.star_on).build();
        // Posts two notifications for group 5: one under the dismiss receiver's tag and one
        // without a tag.
        Runnable post = () -> {
            notifications.notify(ChatNotificationDismissReceiver.NOTIFICATION_TAG, 5, notification);
            notifications.notify(5, notification);
        };
        // Group 6's notification has the same tag but another id, so it must survive: three
        // notifications before the resume, one after.
        notifications.notify(ChatNotificationDismissReceiver.NOTIFICATION_TAG, 6, notification);
        post.run();
        screen.controller.pause().resume();
        assertEquals(1, shadowOf(notifications).size());

        post.run();
        // Hiding and showing the fragment clears group 5's notifications the same way.
        screen.controller.get().getSupportFragmentManager().beginTransaction().hide(fragment).commitNow();
        screen.controller.get().getSupportFragmentManager().beginTransaction().show(fragment).commitNow();
        assertEquals(1, shadowOf(notifications).size());

        app.sendBroadcast(new Intent(app, ChatNotificationDismissReceiver.class)
                .putExtra(ChatNotificationDismissReceiver.EXTRA_GROUP_ID, 6));
        shadowOf(app.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void letsGoOfTheConnectionAMinuteAfterStoppingOrAtOnceOnLowMemory() {
        // One message exists before opening, so the adapter must still hold exactly one row after
        // the reconnect.
        screen.say(screen.client("ann"), 5, "{\"type\":\"text\",\"body\":\"hi\",\"deliveryId\":\"a1\"}");
        GroupChatFragment fragment = openConnected();
        TestScheduler clock = new TestScheduler();
        // The computation scheduler is swapped for a TestScheduler, so the one-minute delay only
        // advances when the test moves the clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            screen.controller.pause().stop();
            clock.advanceTimeBy(59, TimeUnit.SECONDS);
            // Coming back after 59 s must cancel the pending release; a further minute then passes
            // and the connection is kept.
            screen.controller.restart().resume();
            clock.advanceTimeBy(1, TimeUnit.MINUTES);
            shadowOf(app.getMainLooper()).idle();
            assertTrue(fragment.getPresenter().isConnected());

            screen.controller.pause().stop();
            // Stopped for a full minute, so the connection is released.
            clock.advanceTimeBy(1, TimeUnit.MINUTES);
        } finally {
            // Reset in finally, so the swapped scheduler cannot leak into later tests when an
            // assertion fails.
            RxJavaPlugins.reset();
        }
        // The main looper is idled before the check, so main-thread work queued by the timer has
        // run.
        shadowOf(app.getMainLooper()).idle();
        assertFalse(fragment.getPresenter().isConnected());

        screen.controller.restart().resume();
        screen.waitFor("reconnected", () -> fragment.getPresenter().isConnected());
        assertEquals(1, fragment.adapter.getItemCount());

        screen.controller.get().onLowMemory();
        // Low memory lets the connection go at once, with no one-minute wait.
        assertFalse(fragment.getPresenter().isConnected());
    }

    @Test
    public void keepsTheChatStateWhenRecreated() {
        String chatId = openConnected().mChatId;
        // Muted before recreating, so the mute state must survive too.
        shadowOf(screen.controller.get()).clickMenuItem(R.id.mute_group_chat);

        screen.controller.recreate();
        GroupChatFragment fragment = screen.fragment();
        screen.waitFor("connected", () -> fragment.getPresenter().isConnected());
        assertEquals("Crew", screen.text(R.id.group_name));
        assertEquals(chatId, fragment.mChatId);
        assertEquals("Unmute chat", menuTitle());
        // Only one /chats/group/ request was made, so the recreated screen kept its chat id
        // instead of asking the server again.
        assertEquals(1, screen.server.requests.stream().filter(path -> path.startsWith("/chats/group/")).count());
    }
}
