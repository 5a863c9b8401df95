/*
 * Lists channels with a title, a round or square thumbnail, a recommend button and a drag handle,
 * and each of these views is optional in the layout. onCreateViewHolder looks up the views and
 * sends cell, delete and recommend clicks, each with its position and item, to the listener.
 * Touching the move handle asks the listener to start a drag for that holder. onBindViewHolder
 * fills a row from the ChannelItem at its position; a recommended item gets a different icon and a
 * disabled button. The adapter itself does not edit the list it was given.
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

public class MyIDolChannelAdapter extends ReSelectableAdapter<ChannelItem, MyIDolChannelAdapter.MyIDolChannelHolder> {
    private Context context;
    private ArrayList<ChannelItem> items = new ArrayList<>();

    private boolean deleteMode = false;

    /**
     * Callbacks beyond the item click. The delete, recommend and drag handlers all cast the
     * listener to this type, so the constructor requires it.
     */
    public interface MyIDolChannelAdapterListener extends ReOnItemClickListener<ChannelItem> {
        void onDeleteButtonClick(final int position, final ChannelItem item);

        void onRecommendButtonClick(final int position, final ChannelItem item);

        void onStartDrag(final ReAbstractViewHolder holder);
    }

    public MyIDolChannelAdapter(Context context, int layoutId, ArrayList<ChannelItem> items, MyIDolChannelAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
        setSelectMode(ReSelectableAdapter.CHOICE_SINGLE);
    }

    public class MyIDolChannelHolder extends ReAbstractViewHolder {
        ImageView move;
        ImageView thumbnail;
        ImageView sThumbnail;
        TextView title;

        View firstView;
        View lastView;

        ImageButton deleteButton;
        ImageButton recommendButton;

        OnItemViewClickListener deleteButtonClickListener;
        OnItemViewClickListener recommendButtonClickListener;

        public MyIDolChannelHolder(View itemView) {
            super(itemView);
        }

        /**
         * Each button reads getAdapterPosition at click time, so recycled holders report their
         * current row; a missing button view leaves that click unwired.
         */
        public void setOnDeleteButtonClickListener(final OnItemViewClickListener listener) {
            deleteButtonClickListener = listener;
            if (deleteButtonClickListener != null && deleteButton != null) {
                deleteButton.setOnClickListener(v -> deleteButtonClickListener.onItemViewClick(getAdapterPosition(), this));
            }
        }

        public void setOnRecommendButtonClickListener(final OnItemViewClickListener listener) {
            recommendButtonClickListener = listener;
            if (recommendButtonClickListener != null && recommendButton != null) {
                recommendButton.setOnClickListener(v -> recommendButtonClickListener.onItemViewClick(getAdapterPosition(), this));
            }
        }
    }

    @Override
    public MyIDolChannelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyIDolChannelHolder holder = new MyIDolChannelHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.move = holder.fv(R.id.image_move);
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.sThumbnail = holder.fv(R.id.image_thumbnail_square);
        holder.title = holder.fv(R.id.text_title);
        holder.firstView = holder.fv(R.id.view_first);
        holder.lastView = holder.fv(R.id.view_last);
        holder.deleteButton = holder.fv(R.id.button_delete);
        holder.recommendButton = holder.fv(R.id.button_recommend);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // Clicks with a negative position or one past the list end are dropped; the same
                // check guards the delete and recommend handlers below.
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
                if (listener != null && position >= 0 && items.size() > position) {
                    ((MyIDolChannelAdapterListener) listener).onDeleteButtonClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });

        holder.setOnRecommendButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                if (listener != null && position >= 0 && items.size() > position) {
                    ((MyIDolChannelAdapterListener) listener).onRecommendButtonClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });

        // The handle is optional. Every touch event on it, not only the first press, calls
        // onStartDrag. Returning false leaves the event unconsumed, so the view's own touch
        // handling still runs.
        if (holder.move != null) {
            holder.move.setOnTouchListener((view, event) -> {
                if (listener != null) {
                    ((MyIDolChannelAdapterListener) listener).onStartDrag(holder);
                }
                return false;
            });
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final MyIDolChannelHolder holder, int position) {
        ChannelItem item = items.get(position);
        holder.title.setText(item.getTitle());

        // An empty or null thumbnail URL uses bundled placeholders: a profile icon for the round
        // view and a video icon for the square view.
        if (TextUtils.isEmpty(item.getThumbnail())) {
            if (holder.thumbnail != null) {
                holder.thumbnail.setImageResource(R.drawable.ic_empty_profile_gray_72);
            }
            if (holder.sThumbnail != null) {
                holder.sThumbnail.setImageResource(R.drawable.ic_empty_video_gray_96);
            }
        } else {
            if (holder.thumbnail != null) {
                // Loads the image as a bitmap and wraps it in a RoundedBitmapDrawable set to
                // circular, so the round view shows the centre-cropped picture as a circle. The
                // profile placeholder shows until the bitmap arrives.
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
            if (holder.sThumbnail != null) {
                // The square view gets the same URL without rounding, with the video placeholder
                // shown while it loads.
                Glide.with(context).load(item.getThumbnail()).placeholder(R.drawable.ic_empty_video_gray_96).into(holder.sThumbnail);
            }
        }

        // A recommended item shows the colored thumb icon and a disabled button, so it can't be
        // recommended again from this row. Other items show the violet icon and keep the button
        // enabled.
        if (holder.recommendButton != null) {
            holder.recommendButton.setImageResource(item.isRecommended() ? R.drawable.ic_thumb_up_color_36 : R.drawable.ic_thumb_up_violet_36);
            holder.recommendButton.setEnabled(!item.isRecommended());
        }

        // End spacers: with a single item, position 0 shows both firstView and lastView.
        if (holder.firstView != null) holder.firstView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        if (holder.lastView != null) holder.lastView.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
