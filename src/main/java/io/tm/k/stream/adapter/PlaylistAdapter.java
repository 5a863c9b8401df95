/*
 * Lists playlists with a title, an optional video count, a thumbnail and a check box that marks at
 * most one row. selectedIndex holds the checked row, or -1 for none. setSelectedIndex and
 * setSelectedItem change it and rebind every row, and onBindViewHolder compares each position
 * against it. Four built-in playlist ids get bundled images, other playlists load their thumbnail
 * URL, and a cell click reports the item to the listener.
 */
package io.tm.k.stream.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.tm.k.stream.R;
import io.tm.k.stream.data.PlaylistItem;

import java.util.ArrayList;

public class PlaylistAdapter extends ReSelectableAdapter<PlaylistItem, PlaylistAdapter.PlaylistHolder> {
    private Context context;
    private ArrayList<PlaylistItem> items = new ArrayList<>();
    /**
     * -1 means no row is checked. The value is a plain position and does not follow its item when
     * the list changes.
     */
    private int selectedIndex = -1;

    public interface PlaylistAdapterListener extends ReOnItemClickListener<PlaylistItem> {
    }

    public PlaylistAdapter(Context context, int layoutId, ArrayList<PlaylistItem> items, PlaylistAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
        setSelectMode(ReSelectableAdapter.CHOICE_SINGLE);
    }

    public class PlaylistHolder extends ReAbstractViewHolder {
        ImageView check;
        ImageView thumbnail;
        TextView title;
        View firstView;
        View lastView;
        TextView videoCount;

        public PlaylistHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public PlaylistHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PlaylistHolder holder = new PlaylistHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.check = holder.fv(R.id.image_check);
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.title = holder.fv(R.id.text_title);
        holder.firstView = holder.fv(R.id.view_first);
        holder.lastView = holder.fv(R.id.view_last);
        holder.videoCount = holder.fv(R.id.text_count);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // Ignores clicks whose position is negative or outside the list.
                if (listener != null && position >= 0 && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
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
    public void onBindViewHolder(PlaylistHolder holder, int position) {
        PlaylistItem item = items.get(position);

        String title = item.getTitle();

        holder.title.setText(title);
        // The video count is inserted into the format_videos string resource; rows without a count
        // view skip this.
        if (holder.videoCount != null) holder.videoCount.setText(String.format(context.getString(R.string.format_videos), item.getVideoCount()));
        if (holder.thumbnail != null) {
            // getPlaylistId must not be null here, because equalsIgnoreCase is called on it.
            // Matching ignores case, so "ID_KPOP" also gets the kpop image.
            if (item.getPlaylistId().equalsIgnoreCase("id_kpop")) {
                holder.thumbnail.setImageResource(R.drawable.ic_pl_kpop_rec_252_144);
            } else if (item.getPlaylistId().equalsIgnoreCase("id_kfood")) {
                holder.thumbnail.setImageResource(R.drawable.ic_pl_kfood_rec_252_144);
            } else if (item.getPlaylistId().equalsIgnoreCase("id_kdrama")) {
                holder.thumbnail.setImageResource(R.drawable.ic_pl_kdrama_rec_252_144);
            } else if (item.getPlaylistId().equalsIgnoreCase("id_kbeauty")) {
                holder.thumbnail.setImageResource(R.drawable.ic_pl_kbeauty_rec_252_144);
            } else {
                // Playlists without a built-in id load their thumbnail URL as a centre-cropped
                // bitmap, or fall back to a flat gray color when the URL is empty.
                if (!TextUtils.isEmpty(item.getThumbnail())) {
                    Glide.with(context).load(item.getThumbnail()).asBitmap().centerCrop().into(holder.thumbnail);
                } else {
                    holder.thumbnail.setImageResource(R.color.gray3_a100);
                }
            }
        }

        final boolean first = position == 0;
        final boolean last = position == items.size() - 1;

        if (holder.firstView != null) holder.firstView.setVisibility(first ? View.VISIBLE : View.GONE);
        if (holder.lastView != null) holder.lastView.setVisibility(last ? View.VISIBLE : View.GONE);

        // Only the row at selectedIndex gets the filled box; with selectedIndex at -1, every row
        // shows the blank box.
        if (holder.check != null) {
            holder.check.setImageResource(position == selectedIndex ? R.drawable.ic_check_box_black_24 : R.drawable.ic_check_box_blank_black_24);
        }
    }

    /**
     * Stores any int without a range check. notifyDataSetChanged rebinds all rows, so both the old
     * and the new check marks update.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
        notifyDataSetChanged();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Picks the first row whose playlist id matches ignoring case. For ids a, B, c, calling this
     * with "b" gives index 1. No match, or a null id, leaves the index at -1.
     */
    public void setSelectedItem(String id) {
        selectedIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getPlaylistId().equalsIgnoreCase(id)) {
                selectedIndex = i;
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
