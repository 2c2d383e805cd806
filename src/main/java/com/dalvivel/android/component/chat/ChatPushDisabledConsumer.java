/*
 * Applies the mute property fetched when the socket opens: a value of true mutes the view, any
 * other value (null included) unmutes it, and nothing happens if the view has been detached.
 */
package com.dalvivel.android.component.chat;

import com.dalvivel.android.data.api.dto.PropertyDto;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

/* package */ final class ChatPushDisabledConsumer implements SingleObserver<PropertyDto> {
    final ChatPresenter presenter;

    ChatPushDisabledConsumer(ChatPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onSuccess(PropertyDto propertyDto) {
        if (presenter.isViewAttached()) {
            boolean muted = Boolean.parseBoolean(propertyDto.getValue());
            presenter.getView().setMuted(muted);
        }
    }

    @Override
    public final void onError(Throwable e) {

    }

    @Override
    public final void onSubscribe(Disposable d) {

    }
}
