/*
 * Attaches the fragment's recycler view and message input from its root view, and sends taps on
 * the send button to onSendMessageClicked through ButterKnife's debouncing click listener. It also
 * loads the connecting status text from resources. unbind works once: it clears the target
 * reference first, then the two view fields and the button's listener, so a second call throws
 * IllegalStateException.
 */
package com.dalvivel.android.component.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.mesiagroup.mgmobile.R;

public class GroupChatFragment_ViewBinding implements Unbinder {
    private GroupChatFragment target;

    private View sendButton;

    public GroupChatFragment_ViewBinding(final GroupChatFragment target, View source) {
        this.target = target;

        target.mRecyclerView = (RecyclerView) source.findViewById(R.id.recyclerView);
        target.mMessage = (EditText) source.findViewById(android.support.design.R.id.message);

        sendButton = source.findViewById(R.id.send_message);
        sendButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onSendMessageClicked();
            }
        });

        // The string is copied once here, and unbind leaves it in place.
        target.mChatStatusConnecting = source.getContext().getResources().getString(R.string.chat_status_connecting);
    }

    @Override
    public void unbind() {
        GroupChatFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mRecyclerView = null;
        target.mMessage = null;

        sendButton.setOnClickListener(null);
        sendButton = null;
    }
}
