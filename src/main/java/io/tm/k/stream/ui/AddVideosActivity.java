/*
 * Lets the user pick from videos whose history time falls on today and appends them to the
 * playlist passed in the "intent_playlist_item" extra. Tapping a row toggles its selection, and
 * the done button shows only while at least one row is selected. Done saves each selected video
 * into the playlist with the next index, then closes. The search button opens SearchActivity in
 * video-search mode.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.adapter.VideoAdapter;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.TodayVideoItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

import java.util.ArrayList;
import java.util.UUID;

public class AddVideosActivity extends BaseActivity {
    PlaylistItem playlistItem;
    ImageButton backButton;
    ImageButton doneButton;
    Button searchVideoButton;
    LinearLayout emptyLayout;
    RecyclerView lv;
    ArrayList<VideoItem> list;
    VideoAdapter adapter;
    LinearLayoutManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_video);

        Intent data = getIntent();
        if(data == null){
            finish();
        }else{
            playlistItem = data.getParcelableExtra("intent_playlist_item");
            if(playlistItem == null){
                finish();
            }
        }
        initView();
        refreshList();
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> finish());
        doneButton = fv(R.id.button_done);

        // Hidden until the first selection, so done cannot be pressed with nothing chosen.
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(v -> {
            // Starts from the stored item count so new videos are numbered after existing ones.
            // For example, a playlist with 3 items and 2 selected videos gives indexes 4 and 5,
            // and a final video count of 5.
            int item_count = db.getPlaylistItemCount(playlistItem.getPlaylistId());
            for(VideoItem v_item : list){

                if(v_item.isSelected()){
                    // An empty playlist, or one without a thumbnail, takes the first selected
                    // video's thumbnail; later videos keep it because the count is then nonzero.
                    if(item_count == 0 || TextUtils.isEmpty(playlistItem.getThumbnail())){
                        playlistItem.setThumbnail(v_item.getThumbnail());
                    }
                    item_count++;
                    playlistItem.setVideoCount(item_count);
                    // The playlist row is rewritten once per selected video so its count tracks
                    // each insert.
                    db.insertOrUpdatePlaylistItem(playlistItem);

                    // A random UUID with dashes stripped and uppercased gives each added copy its
                    // own 32-character ID.
                    v_item.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    v_item.setPId(playlistItem.getPId());
                    v_item.setPlaylistId(playlistItem.getPlaylistId());
                    // Set after the possible thumbnail change above, so the video carries the
                    // playlist's current thumbnail.
                    v_item.setPlaylistThumbnail(playlistItem.getThumbnail());
                    v_item.setPlaylistTitle(playlistItem.getTitle());
                    v_item.setIndex(item_count);
                    db.insertOrUpdateVideoItem(v_item);

                    // Shown once per added video, not once per press.
                    Util.showToast(this, r.s(R.string.message_playlist_added), false);

                }
            }
            finish();
        });

        searchVideoButton = fv(R.id.button_search_video);
        searchVideoButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("intent_search_type", MainSearchFragment.TYPE_SEARCH_VIDEO);
            startActivity(intent);
        });

        emptyLayout = fv(R.id.layout_empty);
        lv = fv(R.id.lv);
        list = new ArrayList<>();
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        adapter = new VideoAdapter(this, R.layout.item_video_today, list, new VideoAdapter.VideoAdapterListener() {
            @Override
            public void OnItemClick(int position, VideoItem item) {
                // After the toggle, the list is scanned until the first selected row, to decide
                // whether done stays visible.
                item.setSelected(!item.isSelected());
                adapter.notifyItemChanged(position);
                boolean isEmpty = true;
                for(VideoItem v : list){
                    if(v.isSelected())
                    {
                        isEmpty = false;
                        break;
                    }
                }
                doneButton.setVisibility(isEmpty? View.GONE : View.VISIBLE);
            }

            @Override
            public void OnItemLongClick(int position, VideoItem item) {

            }

            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {

            }

            @Override
            public void onMoreButtonClick(int position, VideoItem item) {

            }
        });
        lv.setAdapter(adapter);
    }

    private void refreshList() {

        list.clear();
        // Copies the stored today-video rows into a new list before filtering them.
        ArrayList<TodayVideoItem> todayList = new ArrayList<>(db.getTodayVideoItems());
        // Both dates go through Util.getDay2 and are compared as strings, case-insensitively. Only
        // rows whose history timestamp formats to the same day as now are kept.
        String day = Util.getDay2(System.currentTimeMillis());

        for(TodayVideoItem v_item : todayList){
            String day2 = Util.getDay2(v_item.getHistoryAt());
            if(day.equalsIgnoreCase(day2)){
                // Each match is wrapped in a new VideoItem, so selection state from an earlier
                // refresh is not carried over.
                list.add(new VideoItem(v_item));
            }
        }

        adapter.notifyDataSetChanged();

        // The empty layout and the list are shown in opposite states based on the row count.
        boolean isEmpty = list.size() > 0? false : true;
        emptyLayout.setVisibility(isEmpty? View.VISIBLE : View.GONE);
        lv.setVisibility(list.size() > 0? View.VISIBLE : View.GONE);
    }
}
