/*
 * Layout listener on the message list. When the list's bottom edge moves up, it scrolls to the
 * last row so the newest message stays in view.
 */
package com.dalvivel.android.component.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps the newest message in view when the list gets shorter, as when the keyboard opens.
 */
final class GroupChatLayoutListener implements View.OnLayoutChangeListener {
    private final GroupChatFragment fragment;

    GroupChatLayoutListener(GroupChatFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Reads the fragment's adapter directly, so the fragment must set the adapter before the
        // first layout change.
        int itemCount = fragment.adapter.getItemCount();
        // For example, bottom going from 1800 to 1100 means the list shrank by 700 px and triggers
        // the scroll. Growth or no change does nothing, and an empty list is skipped since its
        // last position would be -1.
        if (bottom < oldBottom && itemCount > 0) {
            // Posted so the scroll happens after the current layout pass. The count is taken now,
            // not when the post runs.
            view.post(() -> ((RecyclerView) view).scrollToPosition(itemCount - 1));
        }
    }
}
