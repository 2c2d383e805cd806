/*
 * Callback for loading older items. The implementer decides how to load them.
 */
package com.dalvivel.android.listener;

/**
 * Asked for more (older) items when the list nears its end.
 */
public interface OnLoadMoreListener {
    void onLoadMore();
}
