/*
 * Shows a group chat's messages in a RecyclerView with two row kinds: a full row with sender name,
 * avatar, time and a mobile marker, and a compact follow-up row that holds only the body.
 * getItemViewType picks the kind by comparing each message with the one before it.
 * createViewHolder and getItemLayoutId map that same number to the matching holder and layout. New
 * messages are added at the end by appendMessage and older history at the start by
 * prependMessages, and updateMessage replaces a message that has the same delivery id.
 */
package com.dalvivel.android.component.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dalvivel.android.base.adapter.ItemListAdapter;
import com.dalvivel.android.data.api.AvatarUrlFactory;
import com.dalvivel.android.listener.OnLoadMoreListener;
import com.dalvivel.android.model.ChatMessage;
import com.dalvivel.android.util.ViewUtils;
import com.mesiagroup.mgmobile.R;
import com.squareup.picasso.Picasso;

import java.util.Collection;

public final class GroupChatAdapter extends ItemListAdapter<ChatMessage, RecyclerView.ViewHolder> {

    /**
     * onBindViewHolder calls this when row 9 binds; when it is null, no further pages are
     * requested.
     */
    OnLoadMoreListener loadMoreListener;

    private final Context context;

    public GroupChatAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(View itemView, int viewType) {
        if (viewType == 1) {
            return new ChatMessageAdditionViewHolder(itemView);
        }

        return new ChatMessageViewHolder(itemView);
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 always gets a full row because it has no predecessor. Example: if the previous
        // message is at 12:00:00 and this one at 12:06:00, the gap is 360000 ms, under the 600000
        // ms limit, so with the same sender and date string the row is compact. At 12:11:00 the
        // gap is 660000 ms and the row is full.
        if (position > 0) {
            ChatMessage actualMessage = items.get(position);
            ChatMessage prevMessage = items.get(position - 1);

            // Less than 10 minutes after the previous message, from the same sender and on the same date
            if (actualMessage.getTimestamp() - prevMessage.getTimestamp() < 10 * 60 * 1000
                    && actualMessage.getSourceId().equals(prevMessage.getSourceId())
                    && actualMessage.getDateStr().equals(prevMessage.getDateStr())) {
                return 1;
            }
        }

        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding position 9 means the user has scrolled near the oldest loaded messages, so the
        // listener is asked for more history. It fires again every time that row is bound.
        if (loadMoreListener != null && position == 9) {
            loadMoreListener.onLoadMore();
        }

        ChatMessage message = items.get(position);
        if (holder.getItemViewType() == 1) {
            ViewUtils.setText(((ChatMessageAdditionViewHolder) holder).mMessage, message.getBody());
        } else {
            ChatMessageViewHolder viewHolder = (ChatMessageViewHolder) holder;

            ViewUtils.setText(viewHolder.mMessage, message.getBody());
            viewHolder.mSourceName.setText(message.getSourceName());
            // A null id shows the sending label instead of the time; the fragment builds its
            // locally composed messages without an id.
            if(message.getId() != null) {
                viewHolder.mTime.setText(message.getTimeStr());
            } else {
                viewHolder.mTime.setText(R.string.sending);
            }

            try {
                // The user id is the last colon-separated part of the source id, so "user:42" and
                // "42" both give 42. A non-numeric or empty part, or a null source id, lands in
                // the catch and loads the default avatar.
                String[] idParts = message.getSourceId().split(":");
                int userId = Integer.parseInt(idParts[idParts.length - 1]);

                Picasso.with(context)
                        .load(AvatarUrlFactory.getUserAvatarUrl(userId))
                        .fit()
                        .into(viewHolder.mSourceAvatar, null);
            } catch (NumberFormatException | NullPointerException | IndexOutOfBoundsException ex) {
                Picasso.with(context)
                        .load(R.drawable.ic_user_default_avatar)
                        .into(viewHolder.mSourceAvatar, null);
            }

            // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
            // shift between mobile and other messages.
            viewHolder.mPhoneIndicator.setVisibility(message.getProperties().contains("mobile") ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        if (viewType == 1) {
            return R.layout.list_item_chat_message_addition;
        }

        return R.layout.list_item_chat_message;
    }

    @Override
    public void prependMessages(Collection<ChatMessage> messages) {
        // Inserting at index 0 shifts every existing item down by messages.size(), and the range
        // notification reports exactly that shift.
        items.addAll(0, messages);
        notifyItemRangeInserted(0, messages.size());
    }

    public void appendMessage(ChatMessage message) {
        items.add(message);
        notifyItemInserted(getItemCount() - 1);
    }

    public void updateMessage(ChatMessage message) {
        for(int i = 0 ; i < items.size() ; i++) {
            // Only the first item with an equal delivery id is replaced; if none matches, the list
            // stays unchanged.
            if(items.get(i).getDeliveryId().equals(message.getDeliveryId())) {
                items.set(i, message);
                notifyItemChanged(i);
                break;
            }
        }
    }

    static class ChatMessageViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.source_name)
        TextView mSourceName;

        @BindView(R.id.source_avatar)
        ImageView mSourceAvatar;

        @BindView(android.support.design.R.id.message)
        TextView mMessage;

        @BindView(android.support.design.R.id.time)
        TextView mTime;

        @BindView(R.id.phone_indicator)
        ImageView mPhoneIndicator;

        ChatMessageViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    static class ChatMessageAdditionViewHolder extends RecyclerView.ViewHolder {

        @BindView(android.support.design.R.id.message)
        TextView mMessage;

        ChatMessageAdditionViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
