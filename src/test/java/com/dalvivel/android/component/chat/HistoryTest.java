/*
 * Robolectric tests of the chat screen as it opens: the toolbar built from the Group, a logo
 * loaded from a file, the first history page and paging in older messages. Each test seeds
 * messages through the rule's STOMP clients before opening the screen, so the screen receives them
 * as history. Each test then polls views or adapter counts with waitFor.
 */
package com.dalvivel.android.component.chat;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivel.android.model.Group;
import com.mesiagroup.mgmobile.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ua.naiksoftware.stomp.StompClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Opening a group's chat, its newest history page, and older pages.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Rule
    public final ChatScreenRule screen = new ChatScreenRule();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sends a text message whose body and deliveryId are both the given id; extra is spliced in as
     * raw JSON after the deliveryId, so it must start with a comma: ",\"properties\":[\"mobile\"]"
     * gives ...,"deliveryId":"m2","properties":["mobile"]}.
     */
    private void say(StompClient client, int groupId, String deliveryId, String extra) {
        screen.say(client, groupId, "{\"type\":\"text\",\"body\":\"" + deliveryId + "\",\"deliveryId\":\""
                + deliveryId + "\"" + extra + "}");
    }

    @Test
    public void opensWithTheGroupsNameAndLetterWhileConnecting() {
        // Set after the rule's before(), so it overrides the server's URL; the screen is expected
        // to be still reading "Connecting…" when checked.
        System.setProperty("dalvivel.websocket.url", "ws://127.0.0.1:9/websocket");
        // The last two arguments are read below as the image tint (BLUE) and the letter colour
        // (YELLOW).
        screen.open(new Group(7, "Harbour Crew", null, Color.BLUE, Color.YELLOW));
        // With no logo, the label shows the name's first letter.
        screen.waitFor("the toolbar", () -> screen.text(R.id.group_label).equals("H"));

        ImageView image = screen.controller.get().findViewById(R.id.group_image);
        assertEquals("Harbour Crew", screen.text(R.id.group_name));
        assertEquals(Color.YELLOW, ((TextView) screen.controller.get().findViewById(R.id.group_label)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((PorterDuffColorFilter) image.getColorFilter()).getColor());
        assertEquals("Connecting…", screen.text(R.id.chat_status));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheGroupsLogoCutToACircle() throws Exception {
        File logo = folder.newFile("logo.png");
        // A 40×40 opaque red square; cut to a circle, its corner (0,0) must be fully transparent
        // while the centre (20,20) stays red.
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            square.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The logo is given as a file: URI and loads asynchronously, hence the wait for a
        // BitmapDrawable.
        screen.open(new Group(7, "Harbour Crew", logo.toURI().toString(), Color.BLUE, Color.WHITE));
        ImageView image = screen.controller.get().findViewById(R.id.group_image);
        screen.waitFor("the logo", () -> image.getDrawable() instanceof BitmapDrawable);

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals("", screen.text(R.id.group_label));
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    @Test
    public void showsTheNewestPageWithGroupedRowsUnderADateHeader() throws Exception {
        // Only ann is signed in with a name; the expected rows show bob as User2.
        screen.server.signIn("ann", "Ann Lee");
        say(screen.client("bob"), 3, "m1", "");
        Thread.sleep(300);
        StompClient ann = screen.client("ann");
        // The mobile property makes ann's row show the phone indicator, as the assertions below
        // check.
        say(ann, 3, "m2", ",\"properties\":[\"mobile\"]");
        say(ann, 3, "m3", "");
        screen.open(new Group(3, "Crew", null, Color.BLUE, Color.WHITE));
        // Three rows are expected: m3 continues ann's row, so it shows neither sender nor time.
        screen.waitFor("history", () -> screen.rows().size() == 3);

        RecyclerView list = screen.controller.get().findViewById(R.id.recyclerView);
        // The time is read off the screen rather than computed, so the expected string does not
        // depend on the clock or time zone.
        String time = screen.rows().get(0).split("\\|")[2];
        assertEquals("[User2|m1|" + time + ", Ann Lee|m2|" + time + ", |m3|]", screen.rows().toString());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.phone_indicator).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.phone_indicator).getVisibility());
        // A positive top on the first row means the date header takes space above it; the second
        // row starts right where the first ends, so no header sits between them.
        assertTrue("date header above the first row", list.getChildAt(0).getTop() > 0);
        assertEquals(list.getChildAt(0).getBottom(), list.getChildAt(1).getTop());
        // Each of the two senders' avatars must be requested from the server.
        screen.waitFor("avatars", () -> screen.server.requests.contains("/users/1/avatar")
                && screen.server.requests.contains("/users/2/avatar"));
    }

    @Test
    public void pagesInOlderMessagesWhenRowNineIsBound() {
        StompClient ann = screen.client("ann");
        // 25 messages, from m1 (oldest) to m25 (newest).
        for (int i = 1; i <= 25; i++) say(ann, 3, "m" + i, "");
        screen.open(new Group(3, "Crew", null, Color.BLUE, Color.WHITE));
        GroupChatFragment fragment = screen.fragment();
        // The first page holds the newest 20, m6 to m25.
        screen.waitFor("newest page", () -> fragment.adapter.getItemCount() == 20);
        assertEquals("m6", fragment.adapter.getItems().get(0).getBody());

        // Binding row 9 loads the older page; the 5 remaining messages go in front, which moves m6
        // to index 5.
        fragment.mRecyclerView.scrollToPosition(9);
        screen.waitFor("older page", () -> fragment.adapter.getItemCount() == 25);
        assertEquals("m1", fragment.adapter.getItems().get(0).getBody());
        assertEquals("m6", fragment.adapter.getItems().get(5).getBody());

        fragment.mRecyclerView.scrollToPosition(24);
        screen.waitFor("layout", () -> !fragment.mRecyclerView.isLayoutRequested());
        fragment.mRecyclerView.scrollToPosition(9);
        screen.waitFor("layout", () -> !fragment.mRecyclerView.isLayoutRequested());
        // Binding row 9 again after the scrolls must not ask for history again: two requests in
        // all, the first page and the older one.
        assertEquals(2, screen.server.requests.stream().filter(path -> path.contains("/history")).count());
    }
}
