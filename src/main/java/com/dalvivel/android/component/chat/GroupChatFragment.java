/*
 * Runs the group chat screen: a message list with sticky date headers, an input box, and status
 * widgets that live in the hosting activity's toolbar. A ChatPresenter is built with the API
 * service, a local pending-message store and the current user. It loads pages and reports results
 * back through the GroupChatView methods implemented here. Fields marked @State survive state
 * saving, and the mute flag is also kept in shared preferences. onResume reloads the messages when
 * the connection is down or the list is empty and cancels any pending disconnect, while onStop
 * schedules a disconnect one minute later.
 */
package com.dalvivel.android.component.chat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.OnClick;

import com.dalvivel.android.DalvivelApplication;
import com.dalvivel.android.base.fragment.BaseMvpFragment;
import com.dalvivel.android.broadcasting.ChatNotificationDismissReceiver;
import com.dalvivel.android.bundler.GroupStateSerializer;
import com.dalvivel.android.bundler.args.GroupBundler;
import com.dalvivel.android.data.api.DalvivelApiService;
import com.dalvivel.android.model.ChatMessage;
import com.dalvivel.android.model.ChatTypingMessage;
import com.dalvivel.android.model.Group;
import com.dalvivel.android.model.User;
import com.dalvivel.android.storage.ChatMessageStore;
import com.dalvivel.android.transform.CircleTransform;
import com.dalvivel.android.util.Analytics;
import com.dalvivel.android.util.DeviceUtils;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;
import com.mesiagroup.mgmobile.R;
import com.squareup.picasso.Picasso;

import ca.barrenechea.widget.recyclerview.decoration.StickyHeaderDecoration;

import icepick.State;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@FragmentWithArgs
public class GroupChatFragment extends BaseMvpFragment<GroupChatView, ChatPresenter>
        implements GroupChatView {
    public static final String TAG = GroupChatFragment.class.getName();

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @BindView(android.support.design.R.id.message)
    EditText mMessage;

    @Arg(bundler = GroupBundler.class)
    @State(GroupStateSerializer.class)
    Group mGroup;

    /**
     * Starts at 1 until setParticipants supplies the real count; updateChatStatus uses it to pick
     * the participant plural.
     */
    @State
    int mChatParticipantCount = 1;

    @BindString(R.string.chat_status_connecting)
    String mChatStatusConnecting;

    @State
    boolean mChatMuted;

    @State
    String mChatId;

    /**
     * Cursor for the next page of older history. While it is null, the load-more callback requests
     * nothing, and reloadMessages resets it to null.
     */
    @State
    String mPageOffset;

    /**
     * Holds the first names of users who are currently typing. Because it is a set, a repeated
     * typing event for the same name adds no second entry.
     */
    Set<String> typingUsers = new HashSet<>();

    GroupChatAdapter adapter;

    View toolbarContent;

    ImageView groupImage;

    TextView chatStatus;

    TextView groupName;

    TextView groupLabel;

    /**
     * The pending one-minute disconnect timer started in onStop, or null when none is scheduled.
     */
    private Disposable disposable;
    private View.OnLayoutChangeListener layoutChangeListener;

    @Override
    public ChatPresenter createPresenter() {
        DalvivelApiService apiService = DalvivelApplication.getRetrofit(getContext())
                .create(DalvivelApiService.class);

        ChatPresenter presenter = new ChatPresenter(apiService,
                new ChatMessageStore(getContext().getApplicationContext()));
        // onSendMessageClicked reads this later to fill in the outgoing message's sender id and
        // name.
        presenter.currentUser = DalvivelApplication.getCurrentUser(getContext());

        return presenter;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_group_chat;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        Activity activity = getActivity();

        if (activity != null) {
            toolbarContent = activity.findViewById(R.id.group_chat_toolbar_content);
            groupImage = (ImageView) activity.findViewById(R.id.group_image);
            groupName = (TextView) activity.findViewById(R.id.group_name);
            groupLabel = (TextView) activity.findViewById(R.id.group_label);
            chatStatus = (TextView) activity.findViewById(R.id.chat_status);
        }

        adapter = new GroupChatAdapter(getContext());
        // The adapter calls this when row 9 binds. Without a page offset there is no older page to
        // ask for, so it does nothing.
        adapter.loadMoreListener = () -> {
            if (mPageOffset != null) {
                presenter.loadMessages(true, mGroup.getId(), mPageOffset);
            }
        };

        mRecyclerView.setAdapter(adapter);

        SlowScrollLinearLayoutManager layoutManager = new SlowScrollLinearLayoutManager(getContext());

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new StickyHeaderDecoration(
                new GroupChatDateHeaderAdapter(adapter)
        ));

        layoutChangeListener = new GroupChatLayoutListener(this);
        mRecyclerView.addOnLayoutChangeListener(layoutChangeListener);

        refreshToolbar();

        if(mGroup != null) {
            // This is the same key that setMuted writes; when the key is absent the chat counts as
            // not muted.
            mChatMuted = PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getBoolean("push.disable_chat." + mGroup.getId(), false);
        }

        updateChatStatus();
    }

    @Override
    public void onLoadingStateChanged(boolean isLoading) {
    }

    @Override
    public void onRefreshStateChanged(boolean isRefreshing) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        refreshToolbar();

        if(mGroup != null && !hidden) {
            ChatNotificationDismissReceiver.dismissNotifications(getContext(), mGroup.getId());
            NotificationManagerCompat.from(getContext())
                    .cancel(mGroup.getId());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(mGroup != null && item.getItemId() == R.id.mute_group_chat) {
            // Asks the presenter for the opposite of the current flag. The menu title changes once
            // setMuted updates mChatMuted and onPrepareOptionsMenu runs again.
            presenter.setChatPushDisabled(mGroup.getId(), !mChatMuted);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.mute_group_chat);
        if(item != null) {
            item.setTitle(mChatMuted
                    ? R.string.action_unmute_chat
                    : R.string.action_mute_chat);
        }
    }

    @Override
    public void setMuted(boolean muted) {
        this.mChatMuted = muted;

        if(mGroup != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Unmuting removes the key instead of writing false, and onViewCreated then reads it
            // back as false through its default.
            if(muted) {
                preferences.edit()
                        .putBoolean("push.disable_chat." + mGroup.getId(), true)
                        .apply();
            } else {
                preferences.edit()
                        .remove("push.disable_chat." + mGroup.getId())
                        .apply();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is removed before the base teardown runs, while the recycler view reference
        // is still set.
        if(mRecyclerView != null && layoutChangeListener != null) {
            mRecyclerView.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }

        super.onDestroyView();

        // The toolbar views belong to the activity and outlive this fragment's view, so they are
        // hidden and the references dropped.
        if (toolbarContent != null)
            toolbarContent.setVisibility(View.GONE);

        toolbarContent = null;
        groupImage = null;
        groupName = null;
        chatStatus = null;
    }

    private void refreshToolbar() {
        // Null when no activity was attached in onViewCreated, and also after onDestroyView.
        if (toolbarContent == null) return;

        if (isHidden()) {
            toolbarContent.setVisibility(View.GONE);
        } else {
            toolbarContent.setVisibility(View.VISIBLE);
        }

        groupName.setText(mGroup.getFriendlyName());

        // The image height is known only after layout, so the work waits for the next global
        // layout and then unregisters itself; it runs once per refresh.
        groupImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                groupImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // make the image view square
                groupImage.getLayoutParams().width = groupImage.getHeight();

                // With a logo, the label and the tint left by the fallback branch are cleared
                // first. Without one, the name's first character is shown over a rounded rectangle
                // tinted with the group's header color.
                if (mGroup.getLogoUrl() != null) {
                    groupLabel.setText(null);
                    groupImage.clearColorFilter();

                    Picasso.with(getContext())
                            .load(mGroup.getLogoUrl())
                            .transform(new CircleTransform(5))
                            .into(groupImage, null);
                } else {
                    groupLabel.setText(mGroup.getFriendlyName().toCharArray(), 0, 1);
                    groupLabel.setTextColor(mGroup.getTextColor());

                    groupImage.setImageResource(R.drawable.bg_rounded_rect);
                    groupImage.setColorFilter(mGroup.getHeaderColor());
                }
            }
        });
    }

    @Override
    public void onNewMessagesLoaded(List<ChatMessage> data) {
        // For the first page, the messages are appended, the list jumps to the newest row, and
        // then the live connection is opened.
        adapter.appendMessages(data);
        mRecyclerView.scrollToPosition(adapter.getItemCount() - 1);

        presenter.connect();
    }

    @Override
    public void onHistoryLoaded(List<ChatMessage> data) {
        // Older history goes above the rows already shown.
        adapter.prependMessages(data);
    }

    @Override
    public void addMessage(ChatMessage message) {
        adapter.appendMessage(message);

        int itemCount = adapter.getItemCount();
        // The list follows new messages only when the user is near the bottom. Example: with 50
        // items and last visible position 47 the difference is 3, under 4, so it scrolls to 49.
        // With last visible position 40 the difference is 10 and the list stays where it is.
        if(itemCount > 0) {
            RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
            if(layoutManager instanceof LinearLayoutManager
                    && Math.abs(itemCount - ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition()) < 4) {
                mRecyclerView.smoothScrollToPosition(itemCount - 1);
            }
        }
    }

    @Override
    public void setChatId(String chatId) {
        this.mChatId = chatId;
    }

    @Override
    public String getChatId() {
        return mChatId;
    }

    @Override
    public void setParticipants(List<User> participants) {
        mChatParticipantCount = participants.size();
    }

    @Override
    public void setPageOffset(String pageOffset) {
        this.mPageOffset = pageOffset;
    }

    @Override
    public void reloadMessages(boolean isLoading) {
        // Clearing the offset and passing null asks for the newest page again.
        mPageOffset = null;
        presenter.loadMessages(isLoading, mGroup.getId(), null);
    }

    @Override
    public void setTypingUser(ChatTypingMessage msg) {
        if(msg.isTyping()) {
            // Entries are keyed by the first word of the sender name, so "First Last" is stored
            // and removed as "First". Two typists who share a first name count as one.
            typingUsers.add(msg.getSourceName().split(" ")[0]);
        } else {
            typingUsers.remove(msg.getSourceName().split(" ")[0]);
        }
    }

    @Override
    public void clearTypingUsers() {
        typingUsers.clear();
    }

    @Override
    public void updateChatStatus() {
        // While disconnected, the connecting text replaces both the typing and the participant
        // information.
        if(!presenter.isConnected()) {
            chatStatus.setText(mChatStatusConnecting);
            return;
        }

        if(!typingUsers.isEmpty()) {
            // Shows one name, two names, or a generic text for three or more typists. HashSet
            // order is unspecified, so the two names can appear in either order.
            Object[] usersArray = typingUsers.toArray();
            if(usersArray.length == 1) {
                String statusText = getString(R.string.text_chat_typing_single, usersArray[0]);
                chatStatus.setText(statusText);
            } else if(usersArray.length == 2) {
                String statusText = getString(R.string.text_chat_typing_two, usersArray[0], usersArray[1]);
                chatStatus.setText(statusText);
            } else if (usersArray.length > 2) {
                chatStatus.setText(R.string.text_chat_typing_many);
            }
        } else {
            // When nobody is typing, the participant count is shown and also selects the plural
            // form.
            String statusText = getResources().getQuantityString(R.plurals.chat_participants,
                    mChatParticipantCount, mChatParticipantCount);

            chatStatus.setText(statusText);
        }
    }

    @OnClick(R.id.send_message)
    void onSendMessageClicked() {
        // Empty input sends nothing.
        if(mMessage.getText().length() > 0) {
            String body = mMessage.getText().toString();
            String chatId = presenter.getView().getChatId();
            // adapter.updateMessage matches on this random delivery id when a later copy of the
            // message arrives.
            String deliveryId = "android:" + UUID.randomUUID().toString();
            Date now = new Date();
            // No id is set here, so the adapter shows the sending label for this row.
            ChatMessage message = new ChatMessage.Builder()
                    .body(body)
                    .conversation(chatId)
                    .deliveryId(deliveryId)
                    .dateStr(DateFormat.getDateInstance(DateFormat.SHORT).format(now))
                    .timeStr(DateFormat.getTimeInstance(DateFormat.SHORT).format(now))
                    .timestamp(now.getTime())
                    .sourceId(presenter.currentUser != null ? String.valueOf(presenter.currentUser.getId()) : "")
                    .sourceName(presenter.currentUser != null ? presenter.currentUser.getName() : "")
                    .update(false)
                    .build();

            // store the pending message locally
            ChatMessageStore messageStore = presenter.pendingMessages;
            // The pending store is saved before any network send is attempted.
            messageStore.getMessages().add(message);
            messageStore.save();

            if (presenter.isViewAttached()) {
                presenter.getView().addMessage(message);
            }

            // The message is sent over STOMP only when the view is attached, the chat id is known
            // and the client is connected. Otherwise the presenter is only asked to connect, and
            // the message remains in the pending store.
            if (presenter.isViewAttached() && presenter.getView().getChatId() != null
                    && presenter.stompClient != null && presenter.stompClient.isConnected()) {
                Map<String, String> payload = new HashMap<>();
                payload.put("body", body);
                payload.put("type", "text");
                payload.put("conversation", chatId);
                payload.put("deliveryId", deliveryId);
                presenter.stompClient.send("/chat/" + chatId, new com.google.gson.Gson().toJson(payload))
                        .subscribeOn(Schedulers.io())
                        .subscribe(ChatPresenter::logMessageSent, ChatPresenter::logSendError);
            } else {
                presenter.connect();
            }

            mMessage.setText("");

            Analytics.logEvent(getContext(), mChatId, "chat_message_posted");
        }
    }

    @Override
    public List<ChatMessage> getMessages() {
        return adapter.getItems();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning within a minute of onStop cancels the pending disconnect, so the connection is
        // kept.
        cancelDisconnectTimer();

        // The connection may open before the first resume, so an empty list loads too.
        if (!presenter.isConnected() || adapter.getItemCount() == 0) {
            reloadMessages(true);
        }

        if(mGroup != null) {
            ChatNotificationDismissReceiver.dismissNotifications(getContext(), mGroup.getId());
            NotificationManagerCompat.from(getContext())
                    .cancel(mGroup.getId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The earlier timer is disposed first, so at most one disconnect timer is pending.
        cancelDisconnectTimer();

        // The timer runs on the computation scheduler and disconnects on the main thread. If the
        // timer fails, it still disconnects.
        disposable = Completable.timer(1, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> presenter.disconnect(),
                        throwable -> {
                            Log.e(TAG, "Chat disconnect timer finished with error", throwable);
                            presenter.disconnect();
                        }
                );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending timer from disconnecting after the fragment is destroyed.
        cancelDisconnectTimer();
    }

    private void cancelDisconnectTimer() {
        if(disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // This disconnects at once, so the pending timer is no longer needed.
        presenter.disconnect();
        cancelDisconnectTimer();
    }

    @Override
    public String getDeviceId() {
        return DeviceUtils.getDeviceId(getContext());
    }

    @Override
    public int getGroupId() {
        // Returns 0 when no group argument is present.
        if(mGroup != null) {
            return mGroup.getId();
        }

        return 0;
    }

    @Override
    public void updateMessage(ChatMessage message) {
        adapter.updateMessage(message);
    }
}
