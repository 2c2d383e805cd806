/*
 * Marks the sender as typing on the UI scheduler, then refreshes the chat status; does nothing if
 * the view has been detached by the time it runs.
 */
package com.dalvivel.android.component.chat;

import com.dalvivel.android.model.ChatTypingMessage;

/* package */ final class ShowTypingTask implements Runnable {
    private final ChatPresenter presenter;
    private final ChatTypingMessage message;

    ShowTypingTask(ChatPresenter presenter, ChatTypingMessage message) {
        this.presenter = presenter;
        this.message = message;
    }

    @Override
    public final void run() {
        if (presenter.isViewAttached()) {
            presenter.getView().setTypingUser(message);
            presenter.getView().updateChatStatus();
        }
    }
}
