/*
 * Turns an Observable from the API service into view calls. loadData subscribes on the io
 * scheduler, delivers on the main thread, and reports the loading or refreshing state before and
 * after through the same LoadDataView. Each emission goes to either the history callback or the
 * new-data callback. The view is checked on every call because it may have detached in the
 * meantime.
 */
package com.dalvivel.android.base.presenter;

import android.util.Log;

import com.dalvivel.android.base.view.LoadDataView;
import com.dalvivel.android.data.api.DalvivelApiService;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

/**
 * Presenter that loads data from the API on the io scheduler and hands it to its LoadDataView on
 * the main thread.
 */
public abstract class BasePresenter<V extends LoadDataView<?>> extends MvpBasePresenter<V> {
    private static final String TAG = "BasePresenter";

    protected final DalvivelApiService apiService;

    /**
     * The local database, read by key; nothing sets it yet.
     */
    protected Map<String, Object> database;

    /**
     * The scheduler pair loadData uses: io() for the subscription, ui() for delivery.
     */
    protected final AppSchedulers schedulers = new AppSchedulers();

    protected BasePresenter(DalvivelApiService apiService) {
        this.apiService = apiService;
    }

    /**
     * Loads data and shows it: as history (above the shown data) or as new data. A refresh reports
     * the refresh state, any other load the loading state.
     */
    @SuppressWarnings("unchecked")
    protected <M> void loadData(Observable<M> data, boolean refresh, boolean history) {
        // Reported before subscribing, so the indicator shows even if the data arrives at once.
        setLoading(refresh, true);
        // The returned Disposable is not kept. The load runs to its end even after the view
        // detaches, and results are then dropped.
        data.subscribeOn(schedulers.io())
                .observeOn(schedulers.ui())
                .subscribe(result -> {
                    if (isViewAttached()) {
                        LoadDataView<M> view = (LoadDataView<M>) getView();
                        // history true goes to onHistoryLoaded, for older data; any other load
                        // goes to onNewMessagesLoaded. An Observable that emits several times
                        // calls the same callback each time.
                        if (history) {
                            view.onHistoryLoaded(result);
                        } else {
                            view.onNewMessagesLoaded(result);
                        }
                    }
                }, error -> {
                    // Errors are only logged. The view gets its loading flag cleared but no error
                    // call.
                    Log.e(TAG, "Loading failed", error);
                    setLoading(refresh, false);
                }, () -> setLoading(refresh, false));
    }

    /**
     * refresh picks which callback carries the flag. For example, loadData(x, true, false) calls
     * onRefreshStateChanged(true), then onRefreshStateChanged(false) on completion or error.
     */
    private void setLoading(boolean refresh, boolean loading) {
        if (!isViewAttached()) return;
        if (refresh) {
            getView().onRefreshStateChanged(loading);
        } else {
            getView().onLoadingStateChanged(loading);
        }
    }

    public static final class AppSchedulers {
        public Scheduler io() {
            return Schedulers.io();
        }

        public Scheduler ui() {
            return AndroidSchedulers.mainThread();
        }
    }
}
