/*
 * Shows a list of VideoItem rows where each row is either a normal video cell or, when its channel
 * id equals "id_channel_detail_ads" ignoring case, an ad cell. onCreateViewHolder looks up the row
 * views once and sets up two click paths. A cell click reports the item to the listener and then
 * removes an ad item from the list. The ad close button removes the item and reports its position.
 * onBindViewHolder fills text and images for the row at a position and switches which of the two
 * layouts is visible.
 */
package io.tm.k.stream.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.tm.k.stream.R;
import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.VideoItem;

import java.util.ArrayList;

public class ChannelVideoAdapter extends ReSelectableAdapter<VideoItem, ChannelVideoAdapter.ChannelVideosHolder> {
    private Context context;
    private ArrayList<VideoItem> items = new ArrayList<>();
    private int index = -1;
    private int checkedIndex = -1;

    /**
     * Adds an ad close callback to the plain item click callback; the close handler casts the
     * listener to this type, so the listener passed in must implement it.
     */
    public interface ChannelVideoAdapterListener extends ReOnItemClickListener<VideoItem> {
        void onAdsCloseButtonClick(final int position);
    }

    public ChannelVideoAdapter(Context context, int layoutId, ArrayList<VideoItem> items, ChannelVideoAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        // Keeps the same list object the caller passed, so removals made by the click handlers
        // also change the caller's list.
        this.items = items;
        this.listener = listener;
        setSelectMode(ReSelectableAdapter.CHOICE_SINGLE);
    }

    public class ChannelVideosHolder extends ReAbstractViewHolder {
        ImageView thumbnail;
        TextView title;
        TextView description;
        View firstView;
        View lastView;

        LinearLayout root;

        LinearLayout adsRoot;
        ImageView adsThumbnail;
        TextView adsTitle;
        TextView adsMessage;
        ImageButton adsCloseButton;

        OnItemViewClickListener adsCloseButtonClickListener;

        public ChannelVideosHolder(View itemView) {
            super(itemView);
        }

        public void setOnAdsCloseButtonClickListener(final OnItemViewClickListener listener) {
            adsCloseButtonClickListener = listener;
            if (adsCloseButtonClickListener != null && adsCloseButton != null) {
                // The position is read when the click happens, not when the listener is set, so a
                // recycled holder reports the row it currently shows.
                adsCloseButton.setOnClickListener(v -> adsCloseButtonClickListener.onItemViewClick(getAdapterPosition(), this));
            }
        }
    }

    @Override
    public ChannelVideosHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelVideosHolder holder = new ChannelVideosHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.title = holder.fv(R.id.text_title);
        holder.description = holder.fv(R.id.text_description);

        holder.firstView = holder.fv(R.id.view_first);
        holder.lastView = holder.fv(R.id.view_last);

        holder.root = holder.fv(R.id.layout_root);

        holder.adsRoot = holder.fv(R.id.layout_root_ads);
        holder.adsThumbnail = holder.fv(R.id.image_thumbnail_ads);
        holder.adsTitle = holder.fv(R.id.text_ads_title);
        holder.adsMessage = holder.fv(R.id.text_ads_message);
        holder.adsCloseButton = holder.fv(R.id.button_ads_close);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // Drops clicks whose position is negative or past the end of the list, such as a
                // row that is no longer bound.
                if (listener != null && position >= 0 && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                    // The listener sees the item first; only then is an ad row taken out and
                    // announced with notifyItemRemoved. For example, clicking an ad at position 2
                    // of 5 leaves 4 items, and the rows after it move up by one.
                    if (!TextUtils.isEmpty(items.get(position).getChannelId()) && items.get(position).getChannelId().equalsIgnoreCase("id_channel_detail_ads")) {
                        items.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });

        holder.setOnAdsCloseButtonClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                if (listener != null && position >= 0 && items.size() > position) {
                    // Removes the row from the list first, then passes its former position to
                    // onAdsCloseButtonClick.
                    items.remove(position);
                    ((ChannelVideoAdapterListener) listener).onAdsCloseButtonClick(position);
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
    public void onBindViewHolder(final ChannelVideosHolder holder, int position) {
        VideoItem item = items.get(position);
        String title = item.getTitle();

        // If Util.parseSpacial throws, the error message is logged and the unparsed title is shown
        // instead.
        try {
            title = Util.parseSpacial(title);
        } catch (Exception e) {
            LogUtil.log(e.getMessage());
        }

        holder.title.setText(title);
        // The description view is optional in the layout. An empty description is hidden with GONE
        // so that it takes no space.
        if (holder.description != null) {
            holder.description.setText(item.getDescription());
            holder.description.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.GONE : View.VISIBLE);
        }

        // Both branches set an image, so a recycled holder never keeps the previous row's
        // thumbnail.
        if (!TextUtils.isEmpty(item.getThumbnail())) {
            Glide.with(context).load(item.getThumbnail()).centerCrop().into(holder.thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.ic_empty_video_gray_164_94);
        }

        // firstView and lastView show only at the ends of the list. With 3 items, position 0 shows
        // firstView, position 2 shows lastView, and position 1 shows neither.
        final boolean first = position == 0;
        final boolean last = position == items.size() - 1;

        if (holder.firstView != null) holder.firstView.setVisibility(first ? View.VISIBLE : View.GONE);
        if (holder.lastView != null) holder.lastView.setVisibility(last ? View.VISIBLE : View.GONE);

        // root is used without a null check here, so any layout that has the ad root must also
        // have layout_root.
        if (holder.adsRoot != null) {
            final boolean isDetailAds = !TextUtils.isEmpty(item.getChannelId()) && item.getChannelId().equalsIgnoreCase("id_channel_detail_ads");
            holder.root.setVisibility(isDetailAds ? View.GONE : View.VISIBLE);
            holder.adsRoot.setVisibility(isDetailAds ? View.VISIBLE : View.GONE);

            // Ad views are filled only for ad rows. For normal rows they can keep an earlier row's
            // content, but they stay hidden.
            if (isDetailAds) {
                holder.adsTitle.setText(item.getTitle());
                holder.adsMessage.setText(item.getDescription());
                Glide.with(context).load(item.getThumbnail()).centerCrop().into(holder.adsThumbnail);
            }
        }
    }

    /**
     * Ids are just positions, so an item's id changes when an item before it is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
