/*
 * Lifecycle base for MVP fragments. Arguments are injected and saved state restored in onCreate,
 * the subclass layout is inflated in onCreateView, and views are bound in onViewCreated before
 * Mosby's own setup there. The presenter therefore attaches to a view whose bound fields are
 * already set, and those bindings are dropped when the view goes.
 */
package com.dalvivel.android.base.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.hannesdorfmann.fragmentargs.FragmentArgs;
import com.hannesdorfmann.mosby3.mvp.MvpFragment;
import com.hannesdorfmann.mosby3.mvp.MvpPresenter;
import com.hannesdorfmann.mosby3.mvp.MvpView;

import icepick.Icepick;

/**
 * Fragment that inflates its layout, binds its views, injects its arguments and keeps its
 * {@code @State} fields across recreation.
 */
public abstract class BaseMvpFragment<V extends MvpView, P extends MvpPresenter<V>> extends MvpFragment<V, P> {

    private Unbinder unbinder;

    protected abstract int getLayoutResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both injection and restore run before onCreateView, so subclasses can read their
        // argument and state fields while building the view.
        FragmentArgs.inject(this);
        // On first creation the bundle is null and the fields keep their initial values.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Binding before super means the view fields are set when Mosby attaches the presenter.
        unbinder = ButterKnife.bind(this, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs on every view teardown and needs onViewCreated to have run first. The fragment
        // itself can outlive its view and bind again on the next onViewCreated.
        unbinder.unbind();
    }
}
