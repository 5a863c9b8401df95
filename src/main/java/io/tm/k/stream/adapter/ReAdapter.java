/*
 * Base adapter that keeps the row layout id, the backing list, a context and an item-click
 * listener for subclasses, which inflate the rows and set the listener themselves.
 */
package io.tm.k.stream.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Adapter over a list that its owner fills; the rows are inflated from layoutId.
 */
public abstract class ReAdapter<T, VH extends ReAbstractViewHolder> extends RecyclerView.Adapter<VH> {

    public interface ReOnItemClickListener<T> {
        void OnItemClick(int position, T item);

        void OnItemLongClick(int position, T item);
    }

    protected int layoutId;
    protected List<T> items;
    protected Context context;
    protected ReOnItemClickListener<T> listener;

    public ReAdapter(int layoutId, List<T> items, Context context) {
        this.layoutId = layoutId;
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows instead of an exception.
        return items == null ? 0 : items.size();
    }
}
