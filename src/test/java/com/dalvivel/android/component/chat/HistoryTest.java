package com.dalvivel.android.component.chat;

import android.graphics.Color;

import com.dalvivel.android.model.Group;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.naiksoftware.stomp.StompClient;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Rule
    public final ChatScreenRule screen = new ChatScreenRule();

    @Test
    public void showsTheNewestPageOfTheGroupChat() {
        screen.server.signIn("ann", "Ann Lee");
        StompClient ann = screen.client("ann");
        String chatId = screen.server.chatId(3);
        for (int i = 1; i <= 3; i++) {
            ann.send("/chat/" + chatId, "{\"type\":\"text\",\"body\":\"m" + i + "\",\"deliveryId\":\"ann:" + i + "\"}").blockingAwait();
        }
        screen.open(new Group(3, "Crew", null, Color.BLUE, Color.WHITE));
        screen.waitFor("history", () -> screen.rows().size() == 3);
        System.out.println(screen.rows());
    }
}
