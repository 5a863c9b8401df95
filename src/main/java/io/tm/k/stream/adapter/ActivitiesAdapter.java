/*
 * Shows activity entries in a RecyclerView. Each row gets a thumbnail, a line made from two
 * string-array labels, the title and a formatted time. Rows are inflated from the layout id passed
 * to the constructor. A tap on a row hands its position and item to the listener; long presses are
 * left unhandled.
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
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;

import java.util.ArrayList;

/**
 * Adapter for the activity history: what was done (action) to what (type), its title and when.
 */
public class ActivitiesAdapter extends ReSelectableAdapter<ActivitiesItem, ActivitiesAdapter.ActivitiesHolder> {
    private Context context;
    private ArrayList<ActivitiesItem> items = new ArrayList<>();

    public interface ActivitiesAdapterListener extends ReOnItemClickListener<ActivitiesItem> {
    }

    public ActivitiesAdapter(Context context, int layoutId, ArrayList<ActivitiesItem> items, ActivitiesAdapterListener listener) {
        super(layoutId, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    public class ActivitiesHolder extends ReAbstractViewHolder {
        ImageView thumbnail;
        TextView action;
        TextView title;
        TextView date;

        public ActivitiesHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public ActivitiesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ActivitiesHolder holder = new ActivitiesHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        holder.thumbnail = holder.fv(R.id.image_thumbnail);
        holder.action = holder.fv(R.id.text_action);
        holder.title = holder.fv(R.id.text_title);
        holder.date = holder.fv(R.id.text_date);
        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // The position is read when the tap happens. It is -1 while the row has no adapter
                // position, and the size check stops a tap on a just-removed row from reaching
                // items.get.
                if (listener != null && position >= 0 && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                // Returning false leaves the long press unconsumed, and the listener's
                // OnItemLongClick is never called from this adapter.
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ActivitiesHolder holder, int position) {
        ActivitiesItem item = items.get(position);
        // The stored action and type numbers are indexes into these two arrays, so each must be
        // below its array's length. For action 1 and type 0 the line reads actions[1] · types[0].
        String[] actions = context.getResources().getStringArray(R.array.activities_actions);
        String[] types = context.getResources().getStringArray(R.array.activities_types);
        holder.action.setText(actions[item.getAction()] + " · " + types[item.getType()]);
        holder.title.setText(item.getTitle());
        holder.date.setText(Util.getFullDateString(item.getAt()));
        // With no thumbnail address the empty-video icon is set directly; otherwise Glide shows
        // the same icon while the image loads.
        if (TextUtils.isEmpty(item.getThumbnail())) {
            holder.thumbnail.setImageResource(R.drawable.ic_empty_video_gray_96);
        } else {
            Glide.with(context).load(item.getThumbnail()).placeholder(R.drawable.ic_empty_video_gray_96).into(holder.thumbnail);
        }
    }
}
