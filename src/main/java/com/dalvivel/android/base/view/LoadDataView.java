/*
 * Callbacks a BasePresenter drives. M is whatever one load emits, such as a page of messages, and
 * the loading and refresh flags come in true/false pairs.
 */
package com.dalvivel.android.base.view;

import com.hannesdorfmann.mosby3.mvp.MvpView;

/**
 * A view that shows data loaded by a BasePresenter: new data, older history, and the loading
 * states.
 */
public interface LoadDataView<M> extends MvpView {
    void onLoadingStateChanged(boolean isLoading);

    void onRefreshStateChanged(boolean isRefreshing);

    void onNewMessagesLoaded(M data);

    void onHistoryLoaded(M data);

    void reloadMessages(boolean isLoading);

    M getMessages();
}
