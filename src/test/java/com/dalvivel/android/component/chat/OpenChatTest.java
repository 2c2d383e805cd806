package com.dalvivel.android.component.chat;

import android.graphics.Color;

import com.dalvivel.android.model.Group;
import com.mesiagroup.mgmobile.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OpenChatTest {
    @Rule
    public final ChatScreenRule screen = new ChatScreenRule();

    @Test
    public void opensTheChatOfTheGroupItWasStartedWith() {
        System.setProperty("dalvivel.websocket.url", "ws://127.0.0.1:9/websocket");
        screen.open(new Group(7, "Harbour Crew", null, Color.BLUE, Color.WHITE));

        assertEquals("Harbour Crew", screen.text(R.id.group_name));
        assertEquals("Connecting…", screen.text(R.id.chat_status));
    }
}
