/*
 * Supplies sticky date headers for the chat list by reading the GroupChatAdapter's own items, so
 * header positions match message positions. Messages with equal date strings get the same header
 * id, which is how consecutive messages from the same day end up under one header. Each header
 * view is inflated from its layout and shows that message's date string.
 */
package com.dalvivel.android.component.chat;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalvivel.android.model.ChatMessage;
import com.mesiagroup.mgmobile.R;

public final class GroupChatDateHeaderAdapter implements StickyHeaderAdapter<RecyclerView.ViewHolder> {

    private GroupChatAdapter chatAdapter;

    public GroupChatDateHeaderAdapter(GroupChatAdapter adapter) {
        this.chatAdapter = adapter;
    }

    @Override
    public long getHeaderId(int position) {
        // Example: two messages with the same short-date string hash alike and share one header. A
        // message from the next day gives a different string, a different id, and starts a new
        // header.
        return chatAdapter.getItems().get(position).getDateStr().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_header_chat_message_date, parent, false);

        return new DateViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DateViewHolder dateViewHolder = (DateViewHolder) viewHolder;
        ChatMessage message = chatAdapter.getItems().get(position);
        dateViewHolder.mDate.setText(message.getDateStr());
    }

    static final class DateViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.date)
        TextView mDate;

        DateViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
