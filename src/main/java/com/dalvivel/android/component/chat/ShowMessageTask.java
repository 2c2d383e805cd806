/*
 * Applies an edited message to the view on the UI scheduler through updateMessage rather than
 * addMessage, and does nothing if the view has been detached.
 */
package com.dalvivel.android.component.chat;

import com.dalvivel.android.model.ChatMessage;

/* package */ final class ShowMessageTask implements Runnable {
    private final ChatPresenter presenter;
    private final ChatMessage message;

    ShowMessageTask(ChatPresenter presenter, ChatMessage message) {
        this.presenter = presenter;
        this.message = message;
    }

    @Override
    public final void run() {
        if (presenter.isViewAttached()) {
            presenter.getView().updateMessage(message);
        }
    }
}
