package io.tm.k.stream.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder that looks its views up by id and reports taps on the whole row.
 */
public abstract class ReAbstractViewHolder extends RecyclerView.ViewHolder {

    public interface OnItemViewClickListener {
        void onItemViewClick(int position, ReAbstractViewHolder holder);

        boolean onItemViewLongClick(int position, ReAbstractViewHolder holder);
    }

    public ReAbstractViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Returns null when the row's layout has no view with this id.
     */
    public <T extends View> T fv(int id) {
        return itemView.findViewById(id);
    }

    public void setOnCellClickListener(final OnItemViewClickListener listener) {
        itemView.setOnClickListener(v -> listener.onItemViewClick(getAdapterPosition(), this));
        itemView.setOnLongClickListener(v -> listener.onItemViewLongClick(getAdapterPosition(), this));
    }
}
