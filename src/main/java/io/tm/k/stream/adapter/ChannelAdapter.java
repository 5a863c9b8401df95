/*
 * Lists channels in a RecyclerView and sends four kinds of input to one ChannelAdapterListener: a
 * row tap, the add button, the delete button and a touch on the move handle. One adapter serves
 * several row layouts, so every optional view may be null and is wired and filled only when
 * present. The deleteMode flag, changed through setDeleteMode, decides at each bind whether the
 * delete button and handle are shown. The stored listener is cast to ChannelAdapterListener for
 * the three extra callbacks.
 */
package io.tm.k.stream.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.tm.k.stream.R;
import io.tm.k.stream.data.ChannelItem;

import java.util.ArrayList;

/**
 * Adapter for channels: a round avatar, the title and, where the layout has them, subscribers,
 * description, an add button showing whether the channel is saved, and a delete button and drag
 * handle shown in delete mode.
 */
public class ChannelAdapter extends ReSelectableAdapter<ChannelItem, ChannelAdapter.ChannelHolder> {
    private Context context;
    private ArrayList<ChannelItem> items = new ArrayList<>();
    /**
     * Read only in onBindViewHolder, so a change shows once rows are bound again.
     */
    private boolean deleteMode = false;

    public interface ChannelAdapterListener extends ReOnItemClickListener<ChannelItem> {
        void onDeleteButtonClick(final int position, final ChannelItem item);

        void onAddButtonClick(final int position, final ChannelItem item);

        void onStartDrag(final ReAbstractViewHolder holder);
    }

    public ChannelAdapter(Context context, int layoutId, ArrayList<ChannelItem> items, ChannelAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
        setSelectMode(ReSelectableAdapter.CHOICE_SINGLE);
    }

    public class ChannelHolder extends ReAbstractViewHolder {
        ImageView thumbnail;
        ImageView move;
        TextView title;
        TextView subscribers;
        TextView description;
        ImageButton addButton;
        ImageButton deleteButton;

        public ChannelHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelHolder holder = new ChannelHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.move = holder.fv(R.id.image_move);
        holder.title = holder.fv(R.id.text_title);
        holder.subscribers = holder.fv(R.id.text_subscribers);
        holder.description = holder.fv(R.id.text_description);
        holder.addButton = holder.fv(R.id.button_add);
        holder.deleteButton = holder.fv(R.id.button_delete);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // A stale or removed row fails these bounds checks and never reaches items.get.
                if (listener != null && position >= 0 && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });
        // fv returns null when the inflated layout lacks the view, so each optional view is wired
        // only if it exists.
        if (holder.addButton != null) {
            holder.addButton.setOnClickListener(v -> {
                // Taken at click time rather than captured at creation, because the holder is
                // reused for other items. It is -1 while the row has no adapter position, hence
                // the check below.
                int position = holder.getAdapterPosition();
                if (listener != null && position >= 0 && items.size() > position) {
                    ((ChannelAdapterListener) listener).onAddButtonClick(position, items.get(position));
                }
            });
        }
        if (holder.deleteButton != null) {
            holder.deleteButton.setOnClickListener(v -> {
                int position = holder.getAdapterPosition();
                if (listener != null && position >= 0 && items.size() > position) {
                    ((ChannelAdapterListener) listener).onDeleteButtonClick(position, items.get(position));
                }
            });
        }
        if (holder.move != null) {
            // The touch listener runs for each touch event on the handle, so onStartDrag may be
            // called more than once per gesture. Returning false leaves the event to other
            // handlers.
            holder.move.setOnTouchListener((view, event) -> {
                if (listener != null) {
                    ((ChannelAdapterListener) listener).onStartDrag(holder);
                }
                return false;
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ChannelHolder holder, int position) {
        ChannelItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Subscribers and description exist only in some layouts, so each is set only when found.
        if (holder.subscribers != null) holder.subscribers.setText(item.getSubscribers());
        if (holder.description != null) holder.description.setText(item.getDescription());

        // An empty thumbnail address gets the profile icon without any Glide request.
        if (TextUtils.isEmpty(item.getThumbnail())) {
            holder.thumbnail.setImageResource(R.drawable.ic_empty_profile_gray_72);
        } else {
            // asBitmap makes Glide hand a Bitmap to setResource, which wraps it in a drawable set
            // to circular, so the avatar is drawn round. The placeholder shows while loading.
            Glide.with(context)
                    .load(item.getThumbnail()).asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.ic_empty_profile_gray_72)
                    .into(new BitmapImageViewTarget(holder.thumbnail) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            holder.thumbnail.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }

        // A saved channel shows the checked icon and a disabled button.
        if (holder.addButton != null) {
            holder.addButton.setImageResource(item.isAdded() ? R.drawable.ic_channel_add_check_24 : R.drawable.ic_channel_add_24);
            holder.addButton.setEnabled(!item.isAdded());
        }
        // Visibility is set both ways on every bind because holders are recycled. Otherwise a row
        // bound in delete mode would keep its buttons after the mode is turned off.
        if (holder.deleteButton != null) holder.deleteButton.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        if (holder.move != null) holder.move.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws every row, so the list shows its current items with or without delete buttons.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the row at index 2 has id 2 whatever item it holds.
        return position;
    }
}
