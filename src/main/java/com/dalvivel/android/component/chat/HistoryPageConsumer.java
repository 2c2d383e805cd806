package com.dalvivel.android.component.chat;

import com.dalvivel.android.data.api.dto.Page;
import com.dalvivel.android.model.ChatMessage;

import io.reactivex.functions.Consumer;

// Passes the offset of each loaded history page to the view.
/* package */ final class HistoryPageConsumer implements Consumer<Page<ChatMessage>> {
    private final ChatPresenter presenter;

    @Override
    public final void accept(Page<ChatMessage> page) {
        if (presenter.isViewAttached()) {
            presenter.getView().setPageOffset(page.getOffset());
        }
    }

    HistoryPageConsumer(ChatPresenter presenter) {
        this.presenter = presenter;
    }
}
