/*
 * Plays a list of videos handed over in the launching intent through a PlayerFragment. It keeps
 * four pieces of state in step: the displayed list, the play order in playIds, the playing
 * position in currIndex and the playing id in currPlayId. onCreate fills list and playIds from the
 * intent, applies the stored shuffle and repeat settings, then starts playback after a delay.
 * playVideo(int) is the one path that starts a video: it sets the title, the highlighted row and
 * the channel header, and runs GetChannelData in the background when channel details are missing.
 * next and prev walk playIds from currPlayId, so shuffling changes what plays next without
 * reordering the visible rows. Rows can be dragged or swiped away, and a collapsible panel saves
 * the playing video into a local playlist through db.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.PlaylistAdapter;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.adapter.VideoAdapter;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.BaseDialogFragment;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.TodayVideoItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.network.JNetworkMonitor;
import io.tm.k.stream.ui.dialog.PlaylistDialog;
import io.tm.k.stream.ui.fragment.PlayerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * As a network status listener, onNetworkChanged warns about leaving wifi, and only when the
 * wifi-only play setting is on.
 */
public class VPlayerActivity extends BaseActivity implements JNetworkMonitor.OnChangeNetworkStatusListener {

    TextView titleText;
    ImageButton videoAddButton;
    LinearLayout channelLayout;
    ImageView channelLogoImage;
    TextView channelNameText;
    LinearLayout channelInfoLayout;
    TextView channelInfoText;
    ImageButton channelAddButton;
    PlayerFragment playerFragment;
    LinearLayout controlLayout;
    SeekBar controlSeekBar;
    TextView currText;
    TextView durationText;
    ImageButton prevButton;
    ImageButton playButton;
    ImageButton nextButton;
    ImageButton zoomButton;
    ImageButton shuffleButton;
    ImageButton repeatButton;
    /**
     * lv shows list through adapter.
     */
    RecyclerView lv;
    LinearLayoutManager manager;
    VideoAdapter adapter;
    /**
     * list is the adapter's backing list in display order; it is created once in initView and
     * afterwards only changed in place, so the adapter always sees the same object.
     */
    ArrayList<VideoItem> list;

    /**
     * Handles row dragging and swipe-to-delete; long-press drag is off, so drags start only
     * through the adapter's onStartDrag callback.
     */
    ItemTouchHelper helper;
    /**
     * One Paint is reused for every swipe frame; its colour, alignment and text size are set again
     * on each draw, because the background and the label need different colours.
     */
    Paint p = new Paint();

    View dimPlaylistAddClose;
    ExpandLayout playlistAddExpand;
    LinearLayout newPlaylistLayout;
    LinearLayout doneAddPlaylistLayout;
    ImageView doneAddPlaylistImage;
    TextView doneAddPlaylistText;
    LinearLayout cancelAddPlaylistLayout;
    RecyclerView playlistLv;
    LinearLayoutManager playlistManager;
    PlaylistAdapter playlistAdapter;
    ArrayList<PlaylistItem> playlistItems;
    /**
     * Video ids in play order. They follow list order unless shuffle mode is on; then they are a
     * shuffled copy with the playing id moved to the front.
     */
    ArrayList<String> playIds;
    /**
     * The VideoItem last started by playVideo; the channel header, the add-channel button and both
     * save-to-playlist paths read and change it.
     */
    VideoItem playItem;
    /**
     * An empty value means no video is chosen; the delayed start in onCreate then plays index 0.
     */
    String currPlayId = "";

    /**
     * Position of the playing video in list, not in playIds; after moves and deletes it is found
     * again by searching list for currPlayId.
     */
    int currIndex;

    /**
     * Flipped by taps on the player area and set by the zoom button.
     */
    boolean fullScreenMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_v);

        // initView must run first: it creates list, adapter and playIds, which the intent data is
        // put into below.
        initView();

        Intent intent = getIntent();
        if(intent != null){
            // Adding into the existing list keeps the adapter bound to it, so notifyDataSetChanged
            // is enough to show the rows.
            list.addAll(intent.getParcelableArrayListExtra("intent_data_play_items"));
            currIndex = intent.getIntExtra("intent_data_play_index", 0);
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }

            // playIds starts in list order; setShuffleMode below may reshuffle it.
            if(playIds == null){
                playIds = new ArrayList<>();
            }else{
                playIds.clear();
            }

            for(VideoItem item: list){
                playIds.add(item.getVId());
            }

            // An index past the end leaves currPlayId empty, so the delayed start falls back to
            // the first video; for example 5 items with index 7 gives "" and then playVideo(0).
            if(currIndex < list.size()) {
                currPlayId = playIds.get(currIndex);
            }else{
                currPlayId = "";
            }
        }

        // Both read stored preferences. setShuffleMode runs after currPlayId is set so that, when
        // shuffle is on, the chosen video is moved to the front of the play order.
        setShuffleMode();
        setRepeatMode();

        // Playback starts one second later on the UI thread, by id when one was chosen so its row
        // is found in list, and not at all when the list is empty.
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(list != null && list.size() > 0) {
                    if (TextUtils.isEmpty(currPlayId)) {
                        playVideo(0);
                    }else{
                        playVideo(currPlayId);

                    }
                }
            }
        }, 1000L);
    }

    @Override
    public void onBackPressed() {
        // The fragment sees the back press first; only when isBackPressed returns true does the
        // activity act on it, otherwise nothing else happens.
        if(playerFragment.isBackPressed()){
            // An open save-to-playlist panel is closed first and the activity stays open.
            if(dimPlaylistAddClose != null && dimPlaylistAddClose.getVisibility() == View.VISIBLE){
                if(playlistAddExpand != null) {
                    playlistAddExpand.collapse(true);
                }
                dimPlaylistAddClose.setVisibility(View.GONE);
                return;
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the foreground pauses playback; onResume does not restart it, so the user
        // resumes with the play button.
        if(playerFragment != null && playerFragment.isPlaying()){
            playerFragment.pauseVideo();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The fragment's player is released before the activity goes away.
        if(playerFragment != null){
            playerFragment.playRelease();
        }

        super.onDestroy();
    }

    /**
     * Finds the views, wires every listener, creates list, adapter and playIds, and loads the
     * local playlists from db. It is called once from onCreate before the intent data is read.
     */
    private void initView(){
        titleText = fv(R.id.text_title);
        videoAddButton = fv(R.id.button_add_video);
        videoAddButton.setOnClickListener(v -> {

            // Opens the save panel under a dim overlay; tapping the overlay, cancel or a completed
            // save reverses both steps.
            dimPlaylistAddClose.setVisibility(View.VISIBLE);
            playlistAddExpand.expand(true);
        });

        channelLayout = fv(R.id.layout_channel);
        // The channel header stays hidden until setChannelData has a channel id to show.
        channelLayout.setVisibility(View.GONE);

        channelLogoImage = fv(R.id.image_channel_logo);
        channelNameText = fv(R.id.text_channel_name);
        channelInfoLayout = fv(R.id.layout_channel_info);
        channelInfoText = fv(R.id.text_channel_info);

        channelAddButton = fv(R.id.button_add_channel);
        channelAddButton.setOnClickListener(v -> {
            // Both prefixes are stripped, so "/channel/ABC" and "/user/ABC" become "ABC";
            // setChannelData strips the same way when it checks whether the channel is added.
            String cId = playItem.getCId().replace("/user/", "").replace("/channel/", "");
            ChannelItem cItem = db.getChannelItemByCId(cId);
            // A channel not yet in db gets a new record whose id is a random UUID with its dashes
            // removed and upper-cased, a 32-character hex string, and which is marked local.
            if(cItem == null){
                cItem = new ChannelItem();
                cItem.setChannelId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                cItem.setCId(cId);
                cItem.setTitle(playItem.getChannelTitle());
                cItem.setThumbnail(playItem.getChannelThumbnail());
                cItem.setApp("app_local");
            }

            // New or existing, the channel is marked added, timestamped and placed after the
            // highest local channel index, e.g. a highest index of 4 puts it at 5.
            cItem.setAdded(true);
            cItem.setAddedAt(System.currentTimeMillis());

            cItem.setIndex(db.getLocalChannelMaxIndex() + 1);

            db.insertOrUpdateChannelItem(cItem);

            // The check icon and the disabled state match what setChannelData shows for a channel
            // that is already added.
            channelAddButton.setImageResource(R.drawable.ic_channel_add_check_24);
            channelAddButton.setEnabled(false);

            // 채널 활동내역 업데이트
            ActivitiesItem actItem = new ActivitiesItem(cItem);
            actItem.setType(ActivitiesItem.TYPE_CHANNEL);
            actItem.setAction(ActivitiesItem.ACTION_ADD);

            db.insertOrUpdateActivitiesItem(actItem);

            Util.showToast(this, r.s(R.string.message_channel_added), false);

        });

        // The listener is set before the fragment is committed, so its callbacks reach
        // playerFragmentListener from the start.
        playerFragment = new PlayerFragment();
        playerFragment.setListener(playerFragmentListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_player, playerFragment).commit();

        // Each tap on the player area toggles full screen through setFullScreenMode.
        fv(R.id.layout_player).setOnClickListener(v -> {
            setFullScreenMode(!fullScreenMode);
        });

        controlSeekBar = fv(R.id.seekBar_control);
        // User drags are sent to the fragment; progress shown on the bar comes from setVideoTime.
        controlSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        currText = fv(R.id.text_curr);
        durationText = fv(R.id.text_duration);
        prevButton = fv(R.id.button_prev);
        // All six control buttons share one listener that switches on the view id.
        prevButton.setOnClickListener(playerControlClickListener);
        playButton = fv(R.id.button_play);
        playButton.setOnClickListener(playerControlClickListener);
        nextButton = fv(R.id.button_next);
        nextButton.setOnClickListener(playerControlClickListener);
        zoomButton = fv(R.id.button_zoom);
        zoomButton.setOnClickListener(playerControlClickListener);

        shuffleButton = fv(R.id.button_shuffle);
        shuffleButton.setOnClickListener(playerControlClickListener);

        repeatButton = fv(R.id.button_repeat);
        repeatButton.setOnClickListener(playerControlClickListener);

        lv = fv(R.id.lv);
        // A one-column grid behaves as a plain vertical list.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);

        list = new ArrayList<>();
        adapter = new VideoAdapter(this, R.layout.item_channel_play_list, list, playAdapterListener);
        lv.setAdapter(adapter);

        // The touch helper is attached before any data arrives, so every row can be swiped or
        // dragged.
        helper = new ItemTouchHelper(createHelperCallback());
        helper.attachToRecyclerView(lv);


        // playIds is created here; onCreate later clears and refills this same list.
        playIds = new ArrayList<>();

        // Playlist 저장
        dimPlaylistAddClose = fv(R.id.button_dim_save_playlist);
        dimPlaylistAddClose.setOnClickListener(v -> {
            playlistAddExpand.collapse(true);
            dimPlaylistAddClose.setVisibility(View.GONE);
        });

        // The save panel starts collapsed.
        playlistAddExpand = fv(R.id.expand_save_playlist);
        playlistAddExpand.collapse(false);
        playlistAddExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                // Done is grey while no playlist is selected (index below 0) and blue otherwise,
                // so its colour shows whether tapping it will save.
                if(playlistAdapter.getSelectedIndex() < 0){
                    doneAddPlaylistImage.setImageResource(R.drawable.ic_done_gray_24);
                    doneAddPlaylistText.setTextColor(ContextCompat.getColor(VPlayerActivity.this, R.color.gray4_a100));

                }else{
                    doneAddPlaylistImage.setImageResource(R.drawable.ic_done_blue_24);
                    doneAddPlaylistText.setTextColor(ContextCompat.getColor(VPlayerActivity.this, R.color.blue_a_100));
                }
            }

            @Override
            public void onCollapsed() {

            }
        });

        newPlaylistLayout = fv(R.id.layout_save_playlist_new);
        // Creates a playlist through a dialog; on save the playlist list is reloaded from db, the
        // new one is selected, and the playing video is added to it with the same steps as Done.
        newPlaylistLayout.setOnClickListener(v -> {
            PlaylistDialog dialog = PlaylistDialog.newInstance(PlaylistDialog.TAG, PlaylistDialog.MODE_NEW);
            dialog.setListener(new PlaylistDialog.PlaylistDialogListener() {
                @Override
                public void onSavePlaylistItem(PlaylistItem item) {
                    // Reloading from db gives the newly created playlist a row, so it can be
                    // selected by id below.
                    if(playlistItems == null){
                        playlistItems = new ArrayList<>();
                    }else{
                        playlistItems.clear();
                    }

                    playlistItems.addAll(db.getLocalPlaylistItems());

                    if(playlistAdapter != null) {
                        playlistAdapter.setSelectedItem(item.getPlaylistId());
                    }

                    // The selected position is looked up again after setSelectedItem has chosen
                    // the row by playlist id.
                    PlaylistItem pItem = playlistItems.get(playlistAdapter.getSelectedIndex());
                    // The stored video count decides the thumbnail and the new video's index: an
                    // empty playlist, or one without a thumbnail, takes the playing video's
                    // thumbnail, and a playlist with 3 videos becomes 4, with the video saved at
                    // index 4.
                    int count = db.getPlaylistItemCount(pItem.getPlaylistId());
                    if(count == 0 || TextUtils.isEmpty(pItem.getThumbnail())){
                         pItem.setThumbnail(playItem.getThumbnail());
                    }
                    count++;
                    pItem.setVideoCount(count);
                    db.insertOrUpdatePlaylistItem(pItem);

                    // playItem itself, the object held in list, gets a fresh random id and the
                    // playlist's fields before being written, so the same video can go into
                    // several playlists as separate rows.
                    playItem.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    playItem.setPId(pItem.getPId());
                    playItem.setPlaylistId(pItem.getPlaylistId());
                    playItem.setPlaylistThumbnail(pItem.getThumbnail());
                    playItem.setPlaylistTitle(pItem.getTitle());
                    playItem.setIndex(count);

                    db.insertOrUpdateVideoItem(playItem);

                    Util.showToast(VPlayerActivity.this, r.s(R.string.message_playlist_added), false);

                    playlistAddExpand.collapse(true);
                    dimPlaylistAddClose.setVisibility(View.GONE);
                }
                @Override
                public void onCancel() {

                }
            });

            sdf(dialog);
        });

        doneAddPlaylistLayout = fv(R.id.layout_save_playlist_done);
        doneAddPlaylistLayout.setOnClickListener(v -> {
            // With nothing selected, Done only shows a message and leaves the panel open.
            if(playlistAdapter.getSelectedIndex() < 0){
                Util.showToast(this, r.s(R.string.message_none_playlist), false);
                return;
            }
            // Same steps as the new-playlist path: update the playlist's count and thumbnail, then
            // store playItem as its newest entry.
            PlaylistItem pItem = playlistItems.get(playlistAdapter.getSelectedIndex());
            int count = db.getPlaylistItemCount(pItem.getPlaylistId());
            if(count == 0 || TextUtils.isEmpty(pItem.getThumbnail())){
                pItem.setThumbnail(playItem.getThumbnail());
            }
            count++;
            pItem.setVideoCount(count);
            db.insertOrUpdatePlaylistItem(pItem);

            playItem.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            playItem.setPId(pItem.getPId());
            playItem.setPlaylistId(pItem.getPlaylistId());
            playItem.setPlaylistThumbnail(pItem.getThumbnail());
            playItem.setPlaylistTitle(pItem.getTitle());
            playItem.setIndex(count);

            db.insertOrUpdateVideoItem(playItem);

            Util.showToast(this, r.s(R.string.message_playlist_added), false);

            playlistAddExpand.collapse(true);
            dimPlaylistAddClose.setVisibility(View.GONE);

        });

        // Done starts grey until a playlist is picked.
        doneAddPlaylistImage = fv(R.id.image_save_playlist_done);
        doneAddPlaylistImage.setImageResource(R.drawable.ic_done_gray_24);
        doneAddPlaylistText = fv(R.id.text_save_playlist_done);
        doneAddPlaylistText.setTextColor(ContextCompat.getColor(this, R.color.gray4_a100));

        cancelAddPlaylistLayout = fv(R.id.layout_save_playlist_cancel);
        cancelAddPlaylistLayout.setOnClickListener(v -> {
            playlistAddExpand.collapse(true);
            dimPlaylistAddClose.setVisibility(View.GONE);
        });

        playlistLv = fv(R.id.lv_save_playlist);
        playlistManager = new GridLayoutManager(this, 1);
        playlistLv.setLayoutManager(playlistManager);

        // Playlists are loaded once here; only the new-playlist path reloads them.
        playlistItems = new ArrayList<>();
        playlistItems.addAll(db.getLocalPlaylistItems());

        playlistAdapter = new PlaylistAdapter(this, R.layout.item_playlist, playlistItems, new PlaylistAdapter.PlaylistAdapterListener() {
            @Override
            public void OnItemClick(int position, PlaylistItem item) {
                // Picking a row selects it and turns Done blue.
                playlistAdapter.setSelectedIndex(position);
                doneAddPlaylistImage.setImageResource(R.drawable.ic_done_blue_24);
                doneAddPlaylistText.setTextColor(ContextCompat.getColor(VPlayerActivity.this, R.color.blue_a_100));
            }

            @Override
            public void OnItemLongClick(int position, PlaylistItem item) {

            }
        });
        playlistLv.setAdapter(playlistAdapter);
    }

    /**
     * Builds the row touch callback: drags in four directions start only from the adapter's
     * handle, a swipe either way goes to deleteItem, and onChildDraw paints a delete background
     * under the sliding row.
     */
    private ItemTouchHelper.Callback createHelperCallback() {
        return new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, ItemTouchHelper.START | ItemTouchHelper.END) {

            @Override
            public boolean isItemViewSwipeEnabled() {
                return true;
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // Called at every step of a drag; moveItem keeps list, the adapter and playIds in
                // step.
                moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());

                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // A swipe asks deleteItem to remove the row; for the playing video it redraws the
                // row in place instead.
                int position = viewHolder.getAdapterPosition();
                deleteItem(position);

            }

            // A drag or swipe ends here; the playing mark follows the playing video to its row,
            // once the list is laid out.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                recyclerView.post(() -> adapter.setSelectedIndex(currIndex));
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                Bitmap icon;
                // Only swipes are painted here; drags are drawn by the superclass alone.
                if(actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
                    View itemView = viewHolder.itemView;
                    // Sizes come from the row height: the icon is a square one third of the
                    // height, inset one third from the side, top and bottom. A 90 px row gives a
                    // 30 px icon spanning left+30 to left+60 and top+30 to bottom-30.
                    float height = (float) itemView.getBottom() - (float) itemView.getTop();
                    float width = height / 3;

                    // A right swipe paints from the row's left edge and puts the label one icon
                    // width right of the icon, its baseline 6 dp below the icon's centre.
                    if(dX > 0){
                        p.setColor(ContextCompat.getColor(VPlayerActivity.this, R.color.black_a100));
                        RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                        c.drawRect(background, p);
                        icon = BitmapFactory.decodeResource(VPlayerActivity.this.getResources(), R.drawable.ic_delete_white_24);
                        RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2*width, (float)itemView.getBottom() - width);
                        c.drawBitmap(icon,null,icon_dest,p);

                        p.setColor(Color.WHITE);
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setTextSize(Util.convertDpToPixel(10f, VPlayerActivity.this));
                        c.drawText(r.s(R.string.delete), icon_dest.right + width, icon_dest.centerY() + Util.convertDpToPixel(6f, VPlayerActivity.this), p);

                    }else{
                        // A left swipe has a negative dX, so right+dX lies left of the right edge;
                        // the icon and label are mirrored to that side.
                        p.setColor(ContextCompat.getColor(VPlayerActivity.this, R.color.black_a100));
                        RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                        c.drawRect(background, p);
                        icon = BitmapFactory.decodeResource(VPlayerActivity.this.getResources(), R.drawable.ic_delete_white_24);
                        RectF icon_dest = new RectF((float) itemView.getRight() - 2*width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float)itemView.getBottom() - width);
                        c.drawBitmap(icon,null,icon_dest,p);

                        p.setColor(Color.WHITE);
                        p.setTextAlign(Paint.Align.CENTER);
                        p.setTextSize(Util.convertDpToPixel(10f, VPlayerActivity.this));
                        c.drawText(r.s(R.string.delete), icon_dest.left - width, icon_dest.centerY() + Util.convertDpToPixel(6f, VPlayerActivity.this), p);
                    }
                }
                // The superclass then moves the row by dX, so it slides over the painted
                // background.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            }
        };
    }


    /**
     * Handles the control buttons by view id. Prev and next move through playIds and stop at the
     * ends, play is gated by the wifi-only setting, and shuffle and repeat change the stored
     * setting and refresh their icons.
     */
    View.OnClickListener playerControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.button_prev:
                    // prev returns the sentinel "first" at the start of the play order; there is
                    // no wrap-around here.
                    String prevId = prev();
                    if(prevId.equalsIgnoreCase("first")){
                        Util.showToast(VPlayerActivity.this, r.s(R.string.message_first_video), false);
                        return;
                    }
                    playVideo(prevId);
                    break;

                case R.id.button_next:

                    // At the end of the play order a message is shown instead of looping, unlike
                    // onVideoEnded in repeat-all mode.
                    String nId = next();
                    if(nId.equalsIgnoreCase("last")){
                        Util.showToast(VPlayerActivity.this, r.s(R.string.message_last_video), false);
                        return;
                    }
                    playVideo(nId);
                    break;

                case R.id.button_play:

                    if(playerFragment != null){
                        // Only starting playback is gated: with wifi-only play on and no wifi, the
                        // dialog shows and nothing starts, while pausing always goes through.
                        if(!playerFragment.isPlaying()){
                            if(sp.isUseWifiPlay() && !Util.getNetworkConnectionType(VPlayerActivity.this).equalsIgnoreCase("WIFI")){
                                showCheckPlayDialog();
                                break;
                            }
                        }
                        playerFragment.onPlayButtonClicked();
                    }
                    break;

                case R.id.button_zoom:
                    setFullScreenMode(true);
                    break;

                case R.id.button_shuffle:
                    // After sp.setPlayerShuffleMode, setShuffleMode reads the stored mode back to
                    // set the icon and rebuild playIds.
                    sp.setPlayerShuffleMode();
                    setShuffleMode();
                    break;

                case R.id.button_repeat:
                    // setRepeatMode reads the stored mode back to choose the repeat icon;
                    // onVideoEnded reads it when a video finishes.
                    sp.setPlayerRepeatMode();
                    setRepeatMode();
                    break;
            }
        }
    };

    /**
     * Records the mode, then asks the fragment to enter full screen when true; false goes through
     * the fragment's back handling.
     */
    private void setFullScreenMode(boolean mode){
        fullScreenMode = mode;
        if(mode){
            playerFragment.setOnFullscreenButtonClicked();
        }else{
            playerFragment.isBackPressed();
        }
    }

    /**
     * The one path that starts a video. With wifi-only play on and a connection that is not wifi,
     * it shows the dialog and returns with all state unchanged.
     */
    private void playVideo(int idx){
        if(sp.isUseWifiPlay() && !Util.getNetworkConnectionType(VPlayerActivity.this).equalsIgnoreCase("WIFI")){
            showCheckPlayDialog();
            return;
        }


        // A negative index or an empty list does nothing; an index past the end wraps to 0, so idx
        // 5 in a list of 5 plays the first video.
        if(idx >= 0 && list != null && list.size() > 0){
            if(idx >= list.size()){
                idx = 0;
            }

            lv.scrollToPosition(idx);

            playItem = list.get(idx);
            // A null entry clears the title, hides the channel header and removes the highlight.
            if(playItem == null){
                // error

                titleText.setText("");

                channelLayout.setVisibility(View.GONE);

                if(adapter != null) {
                    adapter.setSelectedIndex(-1);
                }
            }else {
                if(playerFragment != null) {
                    // The fragment plays by VId; currIndex and currPlayId are updated so next,
                    // prev and the highlighted row follow this video.
                    playerFragment.startPlay(playItem.getVId());
                }

                currIndex = idx;
                currPlayId = playItem.getVId();

                titleText.setText(playItem.getTitle());
                if(adapter != null){
                    adapter.setSelectedIndex(currIndex);
                }

                lv.scrollToPosition(idx);

                // The header is hidden first. A missing channel thumbnail starts a background
                // fetch, whose result is only shown if this video is still playing; otherwise the
                // stored data is shown at once.
                channelLayout.setVisibility(View.GONE);
                if(TextUtils.isEmpty(playItem.getChannelThumbnail()))
                    new GetChannelData().execute(playItem);
                else{
                    setChannelData();
                }

            }
            // The started video is recorded in db as a today entry.
            db.insertOrUpdateTodayVideoItem(new TodayVideoItem(playItem));

        }
    }

    /**
     * Finds the first row whose VId matches, ignoring case, and plays it; an id not in list plays
     * nothing.
     */
    private void playVideo(String videoId){
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).getVId().equalsIgnoreCase(videoId)){
                playVideo(i);
                return;
            }
        }
    }

    /**
     * With more than one video, plays the next in play order, wrapping to the first row of list at
     * the end, then deletes the one that was playing. It must switch first because deleteItem
     * refuses to remove the playing video; with one video nothing happens.
     */
    public void deletePlayNext(){
        if(list != null && list.size() > 1) {

            String nId = next();
            if (nId.equalsIgnoreCase("last")) {
                nId = list.get(0).getVId();
            }

            // playVideo moves currIndex to the next video, so the old one is kept to be deleted.
            int oldIndex = currIndex;
            playVideo(nId);

            // delete item
            deleteItem(oldIndex);
        }
    }

    /**
     * Receives playback events from the fragment and mirrors them into the time labels, seek bar
     * and play button, and picks the next video when one ends.
     */
    PlayerFragment.PlayerFragmentListener playerFragmentListener = new PlayerFragment.PlayerFragmentListener() {
        @Override
        public void onVideoLoaded(String vId) {

        }

        @Override
        public void setVideoTime(long curr, long duration, boolean isSeekbar) {
            // Time updates before any video has started are ignored.
            if(playItem == null){
                return;
            }

            currText.setText(Util.getTimeString(curr));
            durationText.setText(Util.getTimeString(duration));
            // When isSeekbar is true the update comes from a seek, so the bar is left alone rather
            // than reset under the user's finger; the bar's max is the duration in the same units
            // as curr.
            if(!isSeekbar){
                controlSeekBar.setMax((int)duration);
                controlSeekBar.setProgress((int) curr);
            }
        }

        @Override
        public void setVideoControl(boolean play) {
            // Pause icon while playing, play icon otherwise.
            playButton.setImageResource(play ? R.drawable.ic_pause_white_36 : R.drawable.ic_play_arrow_white_36);

        }

        @Override
        public void onClickedPlayerLayout() {

        }

        @Override
        public void onVideoEnded() {

            // repeat mode 1: repeat one, 2: repeat all
            if(sp.getPlayerRepeatMode() == Common.PLAYER_MODE_REPEAT_ONCE){
                // Repeat-one replays the same row.
                playVideo(currIndex);
            }else {
                // Otherwise the next id in play order plays; at the end only repeat-all restarts,
                // from the first id in playIds, which in shuffle mode is the first of the shuffled
                // order, and any other mode stops.
                String id = next();
                if (id.equalsIgnoreCase("last")) {
                    if (sp.getPlayerRepeatMode() == Common.PLAYER_MODE_REPEAT_LOOP) {
                        playVideo(playIds.get(0));
                    }
                } else {
                    playVideo(id);
                }
            }
        }

        @Override
        public void onVideoLoadFail(String vId) {
        }

        @Override
        public void onVideoPaused() {
            if(playButton != null) {
                playButton.setImageResource(R.drawable.ic_play_arrow_white_36);
            }
        }

        @Override
        public void onFullScreened(boolean mode) {

        }
    };

    /**
     * Steps through the play order in playIds, which may be shuffled, from the playing id. Returns
     * the sentinel "last" instead of an id at the end, and callers compare against it.
     */
    private String next(){
        int idx = playIds.indexOf(currPlayId) + 1;
        if(idx >= playIds.size()){
            return "last";
        }
        return playIds.get(idx);
    }

    /**
     * Mirror of next with the sentinel "first". An id missing from playIds gives indexOf -1, then
     * -2, so "first" is returned; in next the same case gives index 0, the first id.
     */
    private String prev(){
        int idx = playIds.indexOf(currPlayId) - 1;
        if(idx < 0){
            return "first";
        }
        return playIds.get(idx);
    }

    /**
     * Tapping a row plays it unless it is already the playing row; the drag handle starts a drag
     * through helper.
     */
    VideoAdapter.VideoAdapterListener playAdapterListener = new VideoAdapter.VideoAdapterListener() {
        @Override
        public void OnItemClick(int idx, VideoItem item) {
            if(item == null){
                return;
            }

            // Comparing positions keeps a tap on the playing row from restarting it.
            if(currIndex != idx){
                playVideo(idx);
            }
        }

        @Override
        public void OnItemLongClick(int idx, VideoItem item) {

        }

        @Override
        public void onMoreButtonClick(int idx, VideoItem item) {

        }

        @Override
        public void onStartDrag(ReAbstractViewHolder holder) {
            helper.startDrag(holder);
        }
    };

    /**
     * Keeps list and the adapter in step with the drag, then rebuilds the play order from the new
     * list order unless in shuffle mode. currIndex is then re-found by id; if the id is absent,
     * the old value stays.
     */
    private void moveItem(int oldPos, int newPos) {

        // Removing then inserting moves one row, e.g. dragging from 1 to 3 in [a,b,c,d] gives
        // [a,c,d,b].
        VideoItem item = list.get(oldPos);
        list.remove(oldPos);
        list.add(newPos, item);

        // notifyItemMoved animates the move without rebinding every row.
        adapter.notifyItemMoved(oldPos, newPos);

        // In shuffle mode the shuffled play order is kept as it is.
        if(!sp.isUsePlayerShuffleMode()){
            playIds.clear();
            for(VideoItem i : list){
                playIds.add(i.getVId());
            }
        }

        for(int i = 0; i < list.size(); i++){
            if(list.get(i).getVId().equalsIgnoreCase(currPlayId)){
                currIndex = i;
                break;
            }
        }
    }

    /**
     * Removes a row from list and playIds, except the playing video, which cannot be removed. For
     * that one, notifyDataSetChanged redraws the swiped-away row and a toast says it is playing.
     */
    private void deleteItem(int pos) {
        String vId = list.get(pos).getVId();
        if(vId.equalsIgnoreCase(currPlayId)) {
            adapter.notifyDataSetChanged();

            Toast.makeText(this, r.s(R.string.message_playing), Toast.LENGTH_SHORT).show();
        }else{
            list.remove(pos);
            adapter.notifyItemRemoved(pos);
            // playIds is updated by id because its order can differ from list in shuffle mode.
            playIds.remove(vId);
        }


        // Rows after the removed one shift down, so currIndex is found again by id; playing at 4
        // and deleting 1 gives 3.
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).getVId().equalsIgnoreCase(currPlayId)){
                currIndex = i;
                break;
            }
        }
    }

    /**
     * True between the start and end of a touch on the seek bar.
     */
    boolean seekTouch = false;
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves are forwarded, so setProgress calls from setVideoTime do not turn
            // into seeks.
            if(playerFragment != null && fromUser) {
                playerFragment.onSeekMoved(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

            seekTouch = true;

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekTouch = false;
        }

    };

    /**
     * Fills the channel header from playItem: the name, a circular logo loaded with Glide, the add
     * button's state from db and the subscriber text kept in etag. Without a CId the header stays
     * hidden.
     */
    private void setChannelData(){
        if(TextUtils.isEmpty(playItem.getCId())){
            return;
        }

        channelLayout.setVisibility(View.VISIBLE);

        if(!TextUtils.isEmpty(playItem.getChannelTitle())) {
            channelNameText.setText(playItem.getChannelTitle());
        }

        if(!TextUtils.isEmpty(playItem.getChannelThumbnail())) {
            // The target is overridden to wrap the loaded bitmap in a circular
            // RoundedBitmapDrawable before it is shown.
            Glide.with(this).load(playItem.getChannelThumbnail()).asBitmap().centerCrop().into(new BitmapImageViewTarget(channelLogoImage) {
                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(VPlayerActivity.this.getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    channelLogoImage.setImageDrawable(circularBitmapDrawable);
                }
            });
        }

        String cId = playItem.getCId().replace("/user/", "").replace("/channel/", "");
        // A channel already added shows the check icon and its button is disabled, the same state
        // the add-channel click leaves.
        boolean added = db.existAddedChannelItem(cId);
        channelAddButton.setImageResource(added ? R.drawable.ic_channel_add_check_24 : R.drawable.ic_channel_add_36);
        channelAddButton.setEnabled(!added);

        // etag carries the subscriber text when GetChannelData found it; without it the info row
        // is hidden.
        if(!TextUtils.isEmpty(playItem.getEtag())){
            channelInfoText.setVisibility(View.VISIBLE);
            channelInfoText.setText(playItem.getEtag());
            channelInfoLayout.setVisibility(View.VISIBLE);
        }else{
            channelInfoText.setVisibility(View.GONE);
            channelInfoLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Fetches the video's watch page with Jsoup off the main thread and reads the embedded
     * initial-data JSON for the live flag, the owner channel's id, title and thumbnail, and the
     * subscriber text. Results are written into the VideoItem passed in; onPostExecute copies them
     * to playItem only if the same video is still playing.
     */
    private class GetChannelData extends AsyncTask<VideoItem, Void, VideoItem> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected VideoItem doInBackground(VideoItem... params) {
            VideoItem pItem = params[0];

            if(pItem == null){
                return null;
            }
            Document document = null;

            try {

                // The page address is Common.URL_Y followed by "/watch?v=" and the VId.
                document = Jsoup.connect(Common.URL_Y + "/watch?v=" + pItem.getVId()).get();
                if(document == null){
                    return null;
                }

                Elements scripts = document.select("script");

                // Only a script that assigns the initial data, in either the var or the window
                // form, is parsed; all others are skipped.
                for(Element e : scripts){
                    final String data = e.toString();

                    if(data.indexOf("var ytInitialData") < 0 && data.indexOf("window[\"ytInitialData\"]") < 0){
                        continue;
                    }

                    String jsonLine = "";

                    // In the window form the JSON runs from the first "{" to the player-response
                    // assignment; in the var form it runs from the first "{" to the end. Both are
                    // then trimmed and cut at the last ";", so "{...};" becomes "{...}".
                    if(data.indexOf("window[\"ytInitialData\"]") >= 0){
                        jsonLine = data.substring(data.indexOf("{"), data.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        // Records which of the two forms matched.
                        debug_message_init = "window ytInitialData";
                    }else {
                        jsonLine = data.substring(data.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }

                    if(!TextUtils.isEmpty(jsonLine)) {
                        jsonLine = jsonLine.trim();
                        jsonLine = jsonLine.substring(0, jsonLine.lastIndexOf(";"));
                    }else{
                        continue;
                    }

                    // A parse or path failure outside the inner try blocks leaves the loop for the
                    // outer catch, which logs it and returns pItem with whatever had been set.
                    JSONObject mainObject = new JSONObject(jsonLine);

                    // kind stays VIDEO unless the first contents entry reports isLive true; a
                    // missing path also leaves VIDEO.
                    String kind = "VIDEO";
                    try {
                        JSONObject videoPrimaryInfoRenderer = mainObject.getJSONObject("contents")
                                .getJSONObject("twoColumnWatchNextResults")
                                .getJSONObject("results").getJSONObject("results")
                                .getJSONArray("contents").getJSONObject(0)
                                .getJSONObject("videoPrimaryInfoRenderer");

                        JSONObject viewCount = videoPrimaryInfoRenderer.getJSONObject("viewCount").getJSONObject("videoViewCountRenderer");
                        if(viewCount.has("isLive")){
                            boolean live = viewCount.getBoolean("isLive");
                            if(live){
                                kind = "LIVE";
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    pItem.setKind(kind);

                    // The owner details sit in the second contents entry, under its secondary info
                    // renderer.
                    JSONObject vOwnRenderer = mainObject.getJSONObject("contents")
                            .getJSONObject("twoColumnWatchNextResults")
                            .getJSONObject("results").getJSONObject("results")
                            .getJSONArray("contents").getJSONObject(1)
                            .getJSONObject("videoSecondaryInfoRenderer")
                            .getJSONObject("owner").getJSONObject("videoOwnerRenderer");

                    String ownChannelId = vOwnRenderer.getJSONObject("navigationEndpoint").getJSONObject("browseEndpoint").getString("browseId");
                    String ownChannelTitle = vOwnRenderer.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");

                    // The last entry of the thumbnails array is taken.
                    JSONArray thumbnails = vOwnRenderer.getJSONObject("thumbnail").getJSONArray("thumbnails");
                    String ownChannelThumbnailUrl = "";
                    if(thumbnails != null && thumbnails.length() > 0){
                        ownChannelThumbnailUrl = thumbnails.getJSONObject(thumbnails.length() - 1).getString("url");
                    }

                    // Only non-empty values overwrite what the item already holds.
                    if (!TextUtils.isEmpty(ownChannelId)) {
                        pItem.setChannelId(ownChannelId);
                    }

                    if (!TextUtils.isEmpty(ownChannelTitle)) {
                        pItem.setChannelTitle(ownChannelTitle);
                    }
                    if (!TextUtils.isEmpty(ownChannelThumbnailUrl)) {
                        pItem.setChannelThumbnail(ownChannelThumbnailUrl);
                    }

                    try {
                        // The subscriber text is optional; when found it is stored in etag, which
                        // setChannelData shows.
                        JSONObject subscriberCount = vOwnRenderer.getJSONObject("subscriberCountText");
                        String subscribers = subscriberCount.getJSONArray("runs").getJSONObject(0).getString("text");
                        if (!TextUtils.isEmpty(subscribers)) {
                            pItem.setEtag(subscribers);
                        }
                    }catch(Exception e1){
                        e1.printStackTrace();

                    }

                    // pItem is never null at this point, so the loop ends after the first script
                    // that reaches here.
                    if(pItem != null){
                        break;
                    }
                }

            } catch (Exception e) {
                LogUtil.log(e.getMessage());
            }

            return pItem;
        }

        @Override
        protected void onPostExecute(VideoItem pItem) {
            // null only comes back when no item was passed in.
            if(pItem == null){
                return;
            }

            // The result may arrive after another video has started; matching the VId keeps an old
            // result out of the header. The channel id goes into CId, which setChannelData needs.
            if(playItem.getVId().equalsIgnoreCase(pItem.getVId())){

                if(!TextUtils.isEmpty(pItem.getChannelId()))
                    playItem.setCId(pItem.getChannelId());

                if(!TextUtils.isEmpty(pItem.getChannelTitle()))
                    playItem.setChannelTitle(pItem.getChannelTitle());

                if(!TextUtils.isEmpty(pItem.getChannelThumbnail()))
                    playItem.setChannelThumbnail(pItem.getChannelThumbnail());

                if(!TextUtils.isEmpty(pItem.getEtag()))
                    playItem.setEtag(pItem.getEtag());

                setChannelData();
            }
        }
    }

    /**
     * Repeat-one and repeat-all each have their own icon; any other stored value shows repeat off.
     */
    private void setRepeatMode(){
        int repeatMode = sp.getPlayerRepeatMode();
        repeatButton.setImageResource(repeatMode == Common.PLAYER_MODE_REPEAT_ONCE ? R.drawable.ic_repeat_one_on_gray_24 :
                ( repeatMode == Common.PLAYER_MODE_REPEAT_LOOP ? R.drawable.ic_repeat_on_gray_24 : R.drawable.ic_repeat_off_gray_24));

    }

    private void setShuffleMode(){
        // The icon follows the stored shuffle setting.
        shuffleButton.setImageResource(sp.isUsePlayerShuffleMode() ? R.drawable.ic_shuffle_on_gray_24 : R.drawable.ic_shuffle_off_gray_24);
        // Turning shuffle off restores list order. Turning it on shuffles the current order again,
        // the playing id first, so every video plays once from it.
        if(sp.isUsePlayerShuffleMode()){
            Collections.shuffle(playIds);
            // remove returns false when currPlayId is empty or absent, so nothing is put in front;
            // playing b, [a,b,c] might shuffle to [c,a,b] and then become [b,c,a].
            if(playIds.remove(currPlayId)) playIds.add(0, currPlayId);
        }else{
            playIds.clear();
            for(VideoItem item : list){
                playIds.add(item.getVId());
            }
        }
    }

    /**
     * Shows the wifi-only warning unless a dialog with that tag is already shown, so repeated
     * calls do not stack dialogs. The negative button opens SettingsActivity; the positive button
     * has no listener set here.
     */
    private void showCheckPlayDialog() {
        if (fdf(MessageDialog.TAG) == null) {
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setTitle(r.s(R.string.msg_dlg_check_wifi_only_play_title));
            dialog.setNegativeLabel(r.s(R.string.title_settings));
            dialog.setNegativeListener(new BaseDialogFragment.DialogNegativeListener() {
                @Override
                public void onDialogNegative(BaseDialogFragment dialog, String tag) {
                    Intent intent = new Intent(VPlayerActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
            dialog.setPositiveLabel(r.s(R.string.ok));
            dialog.setMessage(r.s(R.string.msg_dlg_check_wifi_only_play));
            sdf(dialog);
        }
    }

    @Override
    public void onNetworkChanged(int type) {
        // Network changes matter only when wifi-only play is on.
        if(!sp.isUseWifiPlay()){
            return;
        }

        // Leaving wifi while a video plays shows the warning; playback itself is not paused here.
        if(type != JNetworkMonitor.NETWORK_TYPE_WIFI){
            if(playerFragment != null && playerFragment.isPlaying()) {
                showCheckPlayDialog();
            }
        }
    }

    /**
     * Set by GetChannelData to name which form of the initial-data script was parsed.
     */
    String debug_message_init = "";
}
