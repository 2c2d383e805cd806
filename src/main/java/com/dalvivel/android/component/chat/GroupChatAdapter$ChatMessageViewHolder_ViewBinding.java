/*
 * Connects a ChatMessageViewHolder to the five views of one chat message row by looking up each id
 * in the row view and storing the result in the holder's fields, and later clears them. unbind
 * runs once: it drops the holder reference before nulling the fields, so a second call finds it
 * null and throws IllegalStateException.
 */
package com.dalvivel.android.component.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mesiagroup.mgmobile.R;

public class GroupChatAdapter$ChatMessageViewHolder_ViewBinding implements Unbinder {
    private GroupChatAdapter.ChatMessageViewHolder target;

    public GroupChatAdapter$ChatMessageViewHolder_ViewBinding(GroupChatAdapter.ChatMessageViewHolder target, View source) {
        this.target = target;

        target.mSourceName = (TextView) source.findViewById(R.id.source_name);
        target.mSourceAvatar = (ImageView) source.findViewById(R.id.source_avatar);
        // The message and time lookups use ids from the design support library's R class, which
        // are the same ids the holder's @BindView annotations name.
        target.mMessage = (TextView) source.findViewById(android.support.design.R.id.message);
        target.mTime = (TextView) source.findViewById(android.support.design.R.id.time);
        target.mPhoneIndicator = (ImageView) source.findViewById(R.id.phone_indicator);
    }

    @Override
    public void unbind() {
        GroupChatAdapter.ChatMessageViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mSourceName = null;
        target.mSourceAvatar = null;
        target.mMessage = null;
        target.mTime = null;
        target.mPhoneIndicator = null;
    }
}
