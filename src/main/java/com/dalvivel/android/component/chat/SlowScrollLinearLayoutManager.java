/*
 * Vertical LinearLayoutManager whose smoothScrollToPosition uses a scroller with a fixed time per
 * inch. All other layout behaviour is inherited unchanged.
 */
package com.dalvivel.android.component.chat;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 * A vertical list whose smooth scrolls run slower than the default, so new messages glide in.
 */
public class SlowScrollLinearLayoutManager extends LinearLayoutManager {
    /**
     * Time a smooth scroll takes per inch. It is four times LinearSmoothScroller's default of 25.
     */
    private static final float MILLISECONDS_PER_INCH = 100f;

    public SlowScrollLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Time per pixel. On a 480 dpi screen, 100 / 480 ≈ 0.21 ms per pixel, so 1000 px
                // take about 208 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        // A new scroller on each call. Starting it stops any smooth scroll already running.
        startSmoothScroll(scroller);
    }
}
