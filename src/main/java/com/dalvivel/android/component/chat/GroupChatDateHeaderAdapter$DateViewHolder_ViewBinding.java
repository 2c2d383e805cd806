/*
 * Fills a DateViewHolder's date text field from the header view and nulls it again on unbind.
 * unbind works once: it clears the holder reference before the field, so a second call throws
 * IllegalStateException.
 */
package com.dalvivel.android.component.chat;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mesiagroup.mgmobile.R;

public final class GroupChatDateHeaderAdapter$DateViewHolder_ViewBinding implements Unbinder {
    private GroupChatDateHeaderAdapter.DateViewHolder target;

    public GroupChatDateHeaderAdapter$DateViewHolder_ViewBinding(GroupChatDateHeaderAdapter.DateViewHolder target, View source) {
        this.target = target;

        target.mDate = (TextView) source.findViewById(R.id.date);
    }

    @Override
    public final void unbind() {
        GroupChatDateHeaderAdapter.DateViewHolder target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mDate = null;
    }
}
