/*
 * Base RecyclerView adapter that owns the shown items and inflates each row from the layout a
 * subclass picks per view type. The subclass then wraps that view in its holder, and also decides
 * where prepended items go.
 */
package com.dalvivel.android.base.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter over a list of items, each view type inflated from its own layout.
 */
public abstract class ItemListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Shared with subclasses and callers through getItems, so changes made to it outside the
     * adapter need their own notify calls.
     */
    protected final List<T> items = new ArrayList<>();

    public List<T> getItems() {
        return items;
    }

    /**
     * Adds the items at the end, leaving out those already shown.
     */
    public void appendMessages(Collection<T> messages) {
        // Index of the first new row. For example, with 5 items shown and 3 given, of which 1 is
        // already shown, 2 are added and rows 5 and 6 are announced.
        int start = items.size();
        for (T item : messages) {
            // Uses equals, so a ChatMessage with a deliveryId already in the list is dropped, as
            // are repeats within the given collection. Each check scans the whole list.
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        // When nothing was new, the count is 0.
        notifyItemRangeInserted(start, items.size() - start);
    }

    public abstract void prependMessages(Collection<T> messages);

    protected abstract VH createViewHolder(View itemView, int viewType);

    protected abstract int getItemLayoutId(int viewType);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(getItemLayoutId(viewType), parent, false);
        return createViewHolder(itemView, viewType);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
