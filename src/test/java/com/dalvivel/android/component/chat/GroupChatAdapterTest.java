/*
 * Tests GroupChatAdapter's view types: 1 marks a row that continues the previous message's row,
 * and 0 marks a row that starts anew with its own sender.
 */
package com.dalvivel.android.component.chat;

import com.dalvivel.android.model.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GroupChatAdapterTest {
    private static ChatMessage message(String sourceId, String date, long timestamp) {
        // Each message gets its own deliveryId, taken from its timestamp.
        return new ChatMessage.Builder().sourceId(sourceId).dateStr(date).timestamp(timestamp)
                .deliveryId(String.valueOf(timestamp)).build();
    }

    @Test
    public void continuesARowOnlyForTheSameSenderAndDateWithinTenMinutes() {
        GroupChatAdapter adapter = new GroupChatAdapter(RuntimeEnvironment.getApplication());
        long start = 1_000_000;
        adapter.getItems().add(message("user:1", "1/2/26", start));
        // This one comes 599 999 ms after the first, one ms under ten minutes, from the same
        // sender on the same date, so it continues the row.
        adapter.getItems().add(message("user:1", "1/2/26", start + 599_999));
        // This one comes a further 600 000 ms on, exactly ten minutes, so it starts a new row.
        adapter.getItems().add(message("user:1", "1/2/26", start + 599_999 + 600_000));
        // A different sender starts a new row.
        adapter.getItems().add(message("user:2", "1/2/26", start + 1_200_000));
        // Same sender and only 1 ms later, but the date string differs, so it starts a new row.
        adapter.getItems().add(message("user:2", "1/3/26", start + 1_200_001));

        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(0, adapter.getItemViewType(2));
        assertEquals(0, adapter.getItemViewType(3));
        assertEquals(0, adapter.getItemViewType(4));
    }
}
