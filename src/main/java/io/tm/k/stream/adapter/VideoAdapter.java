/*
 * Binds video entries to the rows of a list in multiple-selection mode, filling title,
 * description, thumbnail, duration and checkbox from each VideoItem. Row views are looked up once
 * per holder, and every one except description is null-checked before use, so one class serves
 * several layouts. The row at index is highlighted as the current one with a different background,
 * a red title and a play icon in place of the drag handle. Row clicks go to the listener, while
 * more-button taps and touches on the drag handle go to it cast as a VideoAdapterListener.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.tm.k.stream.R;
import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.VideoItem;

import java.util.ArrayList;

public class VideoAdapter extends ReSelectableAdapter<VideoItem, VideoAdapter.VideoHolder> {
    /**
     * Holds the list given to the constructor; binding, click handling and removeItem all read it.
     */
    private ArrayList<VideoItem> items = new ArrayList<>();
    private Context context;
    /**
     * Position of the highlighted row; -1 means none, since no position equals it.
     */
    private int index = -1;

    public VideoAdapter(Context context, int layoutId, ArrayList<VideoItem> items, VideoAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;

        setSelectMode(ReSelectableAdapter.CHOICE_MULTIPLE);
    }


    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        final VideoItem videoItem = items.get(position);
        String title = videoItem.getTitle();
        // If parseSpacial throws, the raw title is kept and only the error message is logged.
        try {

            title = Util.parseSpacial(title);
        } catch (Exception e){
            LogUtil.log(e.getMessage());
        }
        if(holder.title != null) {
            holder.title.setText(title);
        }

        if(holder.hTitle != null) {
            holder.hTitle.setText(title);
            // Only the highlighted row's hTitle is red; every other row is set back to white,
            // because a recycled holder keeps its earlier colour.
            holder.hTitle.setTextColor(ContextCompat.getColor(context
                    , index == position? R.color.red_a_100 :R.color.white_a100));
        }
        holder.description.setText(videoItem.getDescription());
        // An empty description falls back to the channel title, and the view stays hidden only
        // when both are empty.
        holder.description.setVisibility(TextUtils.isEmpty(videoItem.getDescription())? View.GONE:View.VISIBLE);
        if(holder.description.getVisibility() == View.GONE && !TextUtils.isEmpty(videoItem.getChannelTitle())){
            holder.description.setText(videoItem.getChannelTitle());
            holder.description.setVisibility(View.VISIBLE);
        }

        if(holder.live != null) {
            // A kind of LIVE in any letter case replaces the description text with the kind and
            // shows the live badge; it runs after the channel fallback, so it wins.
            if (!TextUtils.isEmpty(videoItem.getKind()) && videoItem.getKind().equalsIgnoreCase("LIVE")) {
                holder.description.setVisibility(View.VISIBLE);
                holder.description.setText(videoItem.getKind());
                holder.live.setVisibility(View.VISIBLE);
            } else {
                holder.live.setVisibility(View.GONE);
            }
        }

        if(holder.channelTitle != null) {
            holder.channelTitle.setText(videoItem.getChannelTitle());
        }

        // Glide loads the image asynchronously and centre-crops it into the view.
        if(holder.thumbnail != null && !TextUtils.isEmpty(videoItem.getThumbnail())) {
            Glide.with(context).load(videoItem.getThumbnail())
                    .centerCrop()
                    .into(holder.thumbnail);
        }

        if(holder.hThumbnail != null && !TextUtils.isEmpty(videoItem.getThumbnail())) {
            // This variant loads a bitmap so it can be wrapped in a RoundedBitmapDrawable with 10
            // dp corners, converted to pixels for the current screen.
            Glide.with(context).load(videoItem.getThumbnail())
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(holder.hThumbnail) {
                              @Override
                              protected void setResource(Bitmap resource) {
                                  RoundedBitmapDrawable circularBitmapDrawable =
                                          RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                  circularBitmapDrawable.setCornerRadius(Util.convertDpToPixel(10f, context));
                                  holder.hThumbnail.setImageDrawable(circularBitmapDrawable);
                              }
                          });
        }

        // The background is reset first so a recycled holder loses any earlier highlight; it is
        // overridden just below only for the row at index.
        if(holder.root != null){
            holder.root.setBackgroundResource(R.color.white_a100);
        }

        if(holder.root != null && index == position){
            holder.root.setBackgroundResource(R.color.gray2_a100);
        }
        // Play icon and drag handle are exclusive: the highlighted row shows play and the others
        // show move; move is only changed when a play view exists.
        if(holder.play != null){
            holder.play.setVisibility(index == position?View.VISIBLE:View.GONE);
            if(holder.move != null){
                holder.move.setVisibility(index == position?View.GONE:View.VISIBLE);
            }
        }

        if(holder.timeText != null){
            if(!TextUtils.isEmpty(videoItem.getDuration())) {
                holder.timeText.setText(videoItem.getDuration());
            } else {
                // A recycled row must not keep the previous video's duration.
                holder.timeText.setText("");
            }
        }

        if(holder.checkImage != null){
            // The checkbox mirrors the item's own selected flag, which ReSelectableAdapter keeps
            // in step with the selection list.
            holder.checkImage.setImageResource(videoItem.isSelected()?R.drawable.ic_check_box_black_24
                    :R.drawable.ic_check_box_blank_black_24);
        }
    }


    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false, so the parent only supplies layout params and the list attaches
        // the view itself.
        VideoHolder viewHolder = new VideoHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));

        viewHolder.move = viewHolder.fv(R.id.image_move);
        viewHolder.thumbnail = viewHolder.fv(R.id.image_thumbnail);
        viewHolder.hThumbnail = viewHolder.fv(R.id.image_thumbnail_h);
        viewHolder.title = viewHolder.fv(R.id.text_title);
        viewHolder.hTitle = viewHolder.fv(R.id.text_title_h);
        viewHolder.description = viewHolder.fv(R.id.text_description);
        viewHolder.channelTitle = viewHolder.fv(R.id.text_channel_title);
        viewHolder.root = viewHolder.fv(R.id.layout_root);
        viewHolder.play= viewHolder.fv(R.id.image_play);
        viewHolder.date = viewHolder.fv(R.id.text_date);
        viewHolder.live = viewHolder.fv(R.id.text_live);
        viewHolder.timeText= viewHolder.fv(R.id.text_time);
        viewHolder.checkImage = viewHolder.fv(R.id.image_check);
        viewHolder.moreButton = viewHolder.fv(R.id.button_more);

        viewHolder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // The bounds check drops clicks whose position is -1 or no longer inside items,
                // such as a tap on a row that is being removed.
                if(listener != null && position >= 0 && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });
        // This must run after moreButton is assigned above, because the holder attaches its click
        // handler only when moreButton is non-null at that moment.
        viewHolder.setOnMoreButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                if(listener != null && position >= 0 && items.size() > position) {
                    ((VideoAdapterListener)listener).onMoreButtonClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });
        if (viewHolder.move != null)
        {
            // Any touch on the drag handle, including the initial down event, starts a drag;
            // returning false lets the event carry on to other handlers.
            viewHolder.move.setOnTouchListener((view, motionEvent) -> {
                if(listener != null) {
                    ((VideoAdapterListener) listener).onStartDrag(viewHolder);
                }
                return false;
            });
        }

        return viewHolder;
    }

    @Override
    public long getItemId(int i) {
        // Item IDs are the positions themselves, so an item's ID changes when items move or are
        // removed.
        return i;
    }

    /**
     * Every row is redrawn, since both the old and the new highlighted row need rebinding.
     */
    public void setSelectedIndex(int index){
        this.index = index;
        notifyDataSetChanged();
    }

    public class VideoHolder extends ReAbstractViewHolder {
        TextView title;
        TextView hTitle;
        TextView date;
        TextView description;
        TextView channelTitle;
        ImageView thumbnail;
        ImageView hThumbnail;
        ImageView move;
        TextView timeText;
        LinearLayout root;
        ImageView play;
        TextView live;
        ImageButton moreButton;
        ImageView checkImage;

        OnItemViewClickListener moreButtonClickListener;

        public VideoHolder(View itemView) {
            super(itemView);
        }

        public void setOnMoreButtonClickListener(OnItemViewClickListener listener) {
            this.moreButtonClickListener = listener;
            if (moreButtonClickListener != null && moreButton != null)
            {
                // getAdapterPosition is read at click time, so the reported position reflects
                // moves made since binding.
                moreButton.setOnClickListener(v -> moreButtonClickListener.onItemViewClick(getAdapterPosition(), this));
            }
        }
    }


    /**
     * Removes only the first item whose video ID matches, ignoring case, and notifies that one
     * position so the list can animate the removal.
     */
    public void removeItem(String videoId) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            VideoItem item = items.get(i);
            if (item.getVideoId().equalsIgnoreCase(videoId)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }



    /**
     * Adds drag-start and more-button callbacks to the plain item click listener; the adapter
     * casts its listener to this type to reach them.
     */
    public interface VideoAdapterListener extends ReAdapter.ReOnItemClickListener<VideoItem> {
        void onStartDrag(ReAbstractViewHolder holder);
        void onMoreButtonClick(int position, VideoItem item);
    }
}
