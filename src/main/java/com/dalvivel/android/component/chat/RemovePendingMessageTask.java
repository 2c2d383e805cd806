/*
 * Settles an echoed text message on the UI scheduler. If an equal message, as ChatMessage.equals
 * defines it, is still pending, it is removed, the store is saved and the view updates the shown
 * copy; otherwise the view adds the message as new.
 */
package com.dalvivel.android.component.chat;

import com.dalvivel.android.storage.ChatMessageStore;
import com.dalvivel.android.model.ChatMessage;

/* package */ final class RemovePendingMessageTask implements Runnable {
    private final ChatPresenter presenter;
    private final ChatMessage message;

    RemovePendingMessageTask(ChatPresenter presenter, ChatMessage message) {
        this.presenter = presenter;
        this.message = message;
    }

    @Override
    public final void run() {
        if (presenter.isViewAttached()) {
            ChatMessageStore store = presenter.pendingMessages;
            boolean found = store.getMessages().remove(message);
            if (found) {
                store.save();
            }
            if (found) {
                presenter.getView().updateMessage(message);
            } else {
                presenter.getView().addMessage(message);
            }
        }
    }
}
