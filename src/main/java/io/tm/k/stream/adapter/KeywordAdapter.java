/*
 * Lists saved keyword entries, each showing its keyword text and a full date string made from its
 * timestamp. onCreateViewHolder looks up the row views and sends two kinds of clicks to the
 * listener. A cell click reports the item. The delete button reports the position and item through
 * onDeleteButtonClick. The adapter does not change the list itself; it keeps a reference to the
 * list given to its constructor.
 */
package io.tm.k.stream.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.tm.k.stream.R;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.KeywordItem;

import java.util.ArrayList;

public class KeywordAdapter extends ReSelectableAdapter<KeywordItem, KeywordAdapter.KeywordHolder> {
    private Context context;
    private ArrayList<KeywordItem> items = new ArrayList<>();

    public interface KeywordAdapterListener extends ReOnItemClickListener<KeywordItem> {
        void onDeleteButtonClick(final int position, final KeywordItem item);
    }

    /**
     * Pass a KeywordAdapterListener here whenever rows have a delete button, because the delete
     * handler casts the listener to that type.
     */
    public KeywordAdapter(Context context, int layoutId, ArrayList<KeywordItem> items, ReOnItemClickListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
        setSelectMode(ReSelectableAdapter.CHOICE_SINGLE);
    }

    public class KeywordHolder extends ReAbstractViewHolder {
        TextView keyword;
        TextView date;
        ImageButton deleteButton;

        OnItemViewClickListener deleteButtonClickListener;

        public KeywordHolder(View itemView) {
            super(itemView);
        }

        public void setOnDeleteButtonClickListener(final OnItemViewClickListener listener) {
            deleteButtonClickListener = listener;
            if (deleteButtonClickListener != null && deleteButton != null) {
                // getAdapterPosition is read at click time, so a recycled holder reports the row
                // it shows now.
                deleteButton.setOnClickListener(v -> deleteButtonClickListener.onItemViewClick(getAdapterPosition(), this));
            }
        }
    }

    @Override
    public KeywordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        KeywordHolder holder = new KeywordHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.keyword = holder.fv(R.id.text_keyword);
        holder.date = holder.fv(R.id.text_date);
        holder.deleteButton = holder.fv(R.id.button_delete);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // Clicks whose position is negative or no longer inside the list are ignored.
                if (listener != null && position >= 0 && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });
        holder.setOnDeleteButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // The same range check guards delete clicks; the position and item are reported
                // while the item is still in the list.
                if (listener != null && position >= 0 && items.size() > position) {
                    ((KeywordAdapterListener) listener).onDeleteButtonClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final KeywordHolder holder, int position) {
        KeywordItem item = items.get(position);
        holder.keyword.setText(item.getKeywordKey());
        // Util.getFullDateString turns the stored keyword time into the date text shown next to
        // the keyword.
        holder.date.setText(Util.getFullDateString(item.getKeywordAt()));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
