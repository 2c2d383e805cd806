/*
 * Binds a continuation row holder's message TextView from its item view and clears that field
 * again on unbind, refusing a second unbind.
 */
package com.dalvivel.android.component.chat;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

/**
 * Sets the continuation holder's message view by id and clears it again on unbind.
 */
public class GroupChatAdapter$ChatMessageAdditionViewHolder_ViewBinding implements Unbinder {
    private GroupChatAdapter.ChatMessageAdditionViewHolder target;

    public GroupChatAdapter$ChatMessageAdditionViewHolder_ViewBinding(GroupChatAdapter.ChatMessageAdditionViewHolder target, View source) {
        this.target = target;

        // findViewById gives null when the row has no view with this id, which leaves mMessage
        // null.
        target.mMessage = (TextView) source.findViewById(android.support.design.R.id.message);
    }

    @Override
    public void unbind() {
        GroupChatAdapter.ChatMessageAdditionViewHolder target = this.target;
        if (target == null) {
            // A second unbind fails loudly instead of doing nothing.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mMessage = null;
    }
}
