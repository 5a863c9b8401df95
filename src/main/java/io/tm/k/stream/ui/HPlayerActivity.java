/*
 * Plays a list of videos handed over in the starting intent, with a player fragment on top,
 * transport controls below it and a scrollable list where tapping an item plays it. The activity
 * keeps three pieces of shared state in step: the list of VideoItem, the index and id of the
 * playing item, and playIds, the play order that prev, next and the end-of-video handler walk
 * through and that shuffle reorders. The fragment reports progress, play state and the end of each
 * video through its listener, and the activity answers by updating the seek bar and buttons or by
 * starting the next id. Around playback the user can add the playing video to a local playlist or
 * add its channel, with the records passed to db's insertOrUpdate methods. When the playing item
 * has no channel thumbnail, a background task reads channel details from the video's watch page.
 * Playback begins from a one-second delayed task posted in onCreate, after initView has added the
 * fragment.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class HPlayerActivity extends BaseActivity {

    /**
     * Created and attached in initView; the control paths check it for null before calling into
     * it.
     */
    PlayerFragment playerFragment;

    TextView titleText;              // 비디오 제목
    ImageButton videoAddButton;

    LinearLayout channelLayout;         // 채널 정보
    ImageView channelLogoImage;         // 채널 로고
    TextView channelNameText;           // 채널 이름
    ImageButton channelAddButton;       // 채널 추가 버튼
    LinearLayout channelInfoLayout;     // 채널 콘텐츠 정보 레이아웃
    TextView channelInfoText;           // 채널 콘텐츠 정보

    LinearLayout controlLayout; // 플레이어 컨트롤
    SeekBar controlSeekBar;
    TextView currText;
    TextView durationText;
    ImageButton closeButton;
    ImageButton playButton;
    ImageButton pauseButton;
    ImageButton zoomButton;
    ImageButton prevButton;
    ImageButton skipButton;
    ImageButton shuffleButton;
    ImageButton repeatButton;
    FrameLayout playlistLayout; // 재생목록
    RecyclerView lv;
    LinearLayoutManager manager;
    /**
     * Videos shown in the lower list and played by position; filled once in onCreate from the
     * intent, and the source playIds is rebuilt from when shuffle is off.
     */
    ArrayList<VideoItem> list;
    VideoAdapter adapter;

    // 재생목록에 추가 - start
    View dimPlaylistAddClose;               // set Visible
    ExpandLayout playlistAddExpand;         // 확장영역

    LinearLayout newPlaylistLayout;         // 새로 만들기 버튼
    LinearLayout doneAddPlaylistLayout;     // 선택한 재생 목록 추가
    ImageView doneAddPlaylistImage;
    TextView doneAddPlaylistText;
    LinearLayout cancelAddPlaylistLayout;   // 재생목록 추가 끄기

    RecyclerView playlistLv;
    ArrayList<PlaylistItem> playlistItems;
    PlaylistAdapter playlistAdapter;
    LinearLayoutManager playlistManager;
    // 재생목록에 추가 - end

    int currIndex;
    /**
     * Id of the playing video and the anchor next() and prev() search for in playIds; empty when
     * the intent index is past the list end, in which case the delayed start plays position 0.
     */
    String currPlayId = "";
    ArrayList<VideoItem> choiceVideoList;
    /**
     * Play order of video ids. It holds the list order unless shuffle is on. next() and prev()
     * step from currPlayId through it.
     */
    ArrayList<String> playIds;
    /**
     * The VideoItem now playing, read and modified by the channel and playlist handlers; null
     * until playVideo first picks an item, which setVideoTime checks for.
     */
    VideoItem playItem;
    /**
     * True while the controls and list are hidden; onBackPressed leaves this mode before handling
     * anything else.
     */
    boolean fullScreenMode = false;

    View.OnClickListener playerControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves every control button and dispatches on the view id.
            switch (v.getId()) {
                // Pausing after finish() still runs, since finish only schedules the activity to
                // close and returns.
                case R.id.button_close: // 종료 버튼 누른 경우 (일시정지도 함께 수행)
                    finish();
                    if (playerFragment != null) {
                        playerFragment.pauseVideo();
                    }
                    break;
                case R.id.button_play: // 비디오 재생 버튼 누른 경우
                    if (playerFragment != null) {
                        // The wifi check runs only when starting from a paused state; with
                        // sp.isUseWifiPlay() true and a connection type other than WIFI, the
                        // dialog is shown and the inner break leaves the switch without calling
                        // playVideo.
                        if (!playerFragment.isPlaying()) {
                            // check wifi 재생인 경우
                            if (sp.isUseWifiPlay()) {
                                // 현재 wifi 연결이 아닌 경우
                                if (!(Util.getNetworkConnectionType(HPlayerActivity.this).equalsIgnoreCase("WIFI"))) {
                                    showCheckPlayDialog();
                                    break;
                                }
                            }
                        }
                        playerFragment.playVideo();
                    }
                    break;
                case R.id.button_pause: // 비디오 일시정지 버튼 누른 경우
                    if (playerFragment != null) {
                        playerFragment.pauseVideo();
                    }
                    break;
                case R.id.button_zoom: // 전체화면 버튼 누른 경우
                    setFullScreenMode(true);
                    break;
                case R.id.button_prev: // 이전 버튼 누른 경우
                    String prevId = prev();
                    // prev() returns "first" at the start of playIds, and next() returns "last" at
                    // the end.
                    if (prevId.equalsIgnoreCase("first")) {
                        Util.showToast(HPlayerActivity.this, r.s(R.string.message_first_video), false);
                        break;
                    }
                    // Passing the id rather than an index lets playVideo(String) find the item in
                    // list, so prev and next follow playIds order even when it is shuffled.
                    playVideo(prevId);
                    break;
                case R.id.button_skip: // 다음 버튼 누른 경우
                    String nextId = next();
                    if (nextId.equalsIgnoreCase("last")) {
                        Util.showToast(HPlayerActivity.this, r.s(R.string.message_last_video), false);
                        break;
                    }
                    playVideo(nextId);
                    break;
                case R.id.button_shuffle: // 셔플 버튼 누른 경우
                    // sp.setPlayerShuffleMode() is called first, then setShuffleMode reads
                    // sp.isUsePlayerShuffleMode() to redraw the icon and rebuild playIds.
                    sp.setPlayerShuffleMode();
                    setShuffleMode();
                    break;
                case R.id.button_loop: // 반복 버튼 누른 경우
                    // Same order for repeat: sp.setPlayerRepeatMode() first, then setRepeatMode
                    // redraws the icon from sp.getPlayerRepeatMode().
                    sp.setPlayerRepeatMode();
                    setRepeatMode();
                    break;
            }
        }
    };

    /**
     * Callbacks from PlayerFragment; the activity uses them to keep its buttons and seek bar in
     * step and to choose what plays after a video ends.
     */
    PlayerFragment.PlayerFragmentListener playerFragmentListener = new PlayerFragment.PlayerFragmentListener() {
        @Override
        public void onClickedPlayerLayout() {
            // 비디오 레이어를 클릭한 경우
        }

        @Override
        public void onFullScreened(boolean full) {
            // 전체 화면 버튼을 누른 경우
        }

        @Override
        public void onVideoLoaded(String videoId) {

            // 비디오가 로드된 경우
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getVId().equalsIgnoreCase(videoId)) {
                    VideoItem videoItem = list.get(i);

                    break;
                }
            }
        }

        @Override
        public void onVideoLoadFail(String videoId) {

        }

        @Override
        public void onVideoEnded() {
            // 플레이어 재생이 종료된 경우 (1: 한 곡 반복, 2: 전체 반복)
            if (sp.getPlayerRepeatMode() == Common.PLAYER_MODE_REPEAT_ONCE) {
                // Repeat-one replays the same list position, so the same video starts again
                // whether or not shuffle is on.
                playVideo(currIndex);
            } else {
                // Otherwise step to the next id in playIds; at the end, loop mode restarts from
                // playIds[0] and any other mode stops. Example: playIds [a, b, c] with c playing
                // and loop on plays a; with repeat off nothing is started. Under shuffle,
                // playIds[0] is the video that was playing when the order was shuffled.
                String nextId = next();
                if (nextId.equalsIgnoreCase("last")) {
                    if (sp.getPlayerRepeatMode() == Common.PLAYER_MODE_REPEAT_LOOP) {
                        playVideo(playIds.get(0));
                    }
                } else {
                    playVideo(nextId);
                }
            }
        }

        @Override
        public void onVideoPaused() {
            // 비디오가 일시정지 된 경우
            if (pauseButton != null) {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void setVideoTime(long curr, long duration, boolean isSeekbar) { // 재생 시간 설정
            // Updates are ignored until playVideo has set playItem.
            if (playItem == null) {
                return;
            }
            currText.setText(Util.getTimeString(curr));
            durationText.setText(Util.getTimeString(duration));
            // When isSeekbar is true only the time labels change and the bar is left where it is;
            // otherwise the bar is rescaled with duration as max and curr as progress, both cast
            // to int.
            if (!isSeekbar) {
                controlSeekBar.setMax((int) duration);
                controlSeekBar.setProgress((int) curr);
            }
        }

        @Override
        public void setVideoControl(boolean isPlaying) {    // 비디오 상태 (재생중, 일시 중지)
            // Exactly one of the play and pause buttons is visible at a time.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    };

    VideoAdapter.VideoAdapterListener videoAdapterListener = new VideoAdapter.VideoAdapterListener() {
        @Override
        public void OnItemClick(int position, VideoItem item) {
            if (item == null) {
                return;
            }
            // Tapping the item already playing is ignored, so it does not restart.
            if (currIndex != position) {
                playVideo(position);
            }
        }

        @Override
        public void OnItemLongClick(int position, VideoItem item) {
        }

        @Override
        public void onMoreButtonClick(int position, VideoItem item) {   // + 버튼 누를 때
        }

        @Override
        public void onStartDrag(ReAbstractViewHolder reAbstractViewHolder) {

        }
    };

    /**
     * Set true between the start and the end of a drag on the seek bar.
     */
    boolean seekTouch = false;
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the player; the setProgress calls in setVideoTime report
            // fromUser as false, so they do not feed back into a seek.
            if (playerFragment != null && fromUser) {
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_h);

        // initView must run before the intent is read, because it creates the list and adapter
        // that the intent data is added to.
        initView();

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Items are appended to the list the adapter already holds, so notifyDataSetChanged is
            // enough to show them.
            list.addAll(startIntent.getParcelableArrayListExtra("intent_data_play_items"));
            currIndex = startIntent.getIntExtra("intent_data_play_index", 0);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // playIds starts in list order, and currPlayId is taken from the same index, or left
            // empty when the index is past the end, e.g. index 5 with 3 items.
            if (playIds == null) {
                playIds = new ArrayList<>();
            } else {
                playIds.clear();
            }
            for (VideoItem item : list) {
                playIds.add(item.getVId());
            }
            if (currIndex < list.size()) {
                currPlayId = playIds.get(currIndex);
            } else {
                currPlayId = "";
            }
        }
        // setShuffleMode runs after currPlayId is known, so a shuffled order starts with the
        // requested video.
        setShuffleMode();
        setRepeatMode();

        // After one second an empty currPlayId falls back to position 0; otherwise the id is
        // looked up again in list and played by its position.
        lv.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (list == null || list.size() <= 0) {
                    return;
                }
                if (TextUtils.isEmpty(currPlayId)) {
                    playVideo(0);
                } else {
                    playVideo(currPlayId);
                }
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
        // Back closes layers in order: full screen first, then the add-to-playlist panel, and only
        // then the activity.
        if (fullScreenMode) {
            setFullScreenMode(false);
        } else {
            if (dimPlaylistAddClose != null && dimPlaylistAddClose.getVisibility() == View.VISIBLE) { // 재생목록에 추가 끄기
                if (playlistAddExpand != null) {
                    playlistAddExpand.collapse(true);
                }
                dimPlaylistAddClose.setVisibility(View.GONE);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Only a video that is playing is paused when the activity leaves the foreground.
        if (playerFragment != null) {
            if (playerFragment.isPlaying()) {
                playerFragment.pauseVideo();
            }
        }
        super.onPause();
    }

    /**
     * Looks up every view, attaches the listeners, adds the player fragment to layout_player and
     * loads local playlists for the add-to-playlist panel. It must run before list, adapter or
     * playlistItems are used.
     */
    private void initView() {
        titleText = fv(R.id.text_title);
        videoAddButton = fv(R.id.button_add_video); // 플레이어 + (재생목록에 추가) 버튼
        // The + button opens the add-to-playlist panel over a dim backdrop; the dim view, the
        // cancel row, a finished add and the back key all close it again.
        videoAddButton.setOnClickListener(view -> {
            dimPlaylistAddClose.setVisibility(View.VISIBLE);
            playlistAddExpand.expand(true);
        });
        channelLayout = fv(R.id.layout_channel);    // 채널 레이아웃
        // Hidden until setChannelData finds a channel path on the playing item.
        channelLayout.setVisibility(View.GONE);
        channelLogoImage = fv(R.id.image_channel_logo);
        channelNameText = fv(R.id.text_channel_name);
        channelInfoLayout = fv(R.id.layout_channel_info);
        channelInfoText = fv(R.id.text_channel_info);
        channelAddButton = fv(R.id.button_add_channel);
        channelAddButton.setOnClickListener(view -> {
            // The channel path is reduced to its bare id, e.g. "/channel/abc" becomes "abc", the
            // key used for the db lookup and stored as CId.
            String channelId = playItem.getCId().replace("/user/", "").replace("/channel/", "");
            ChannelItem channelItem = db.getChannelItemByCId(channelId);
            // When db.getChannelItemByCId finds nothing, a new ChannelItem is built with a
            // 32-character upper-case hex id taken from a random UUID with its dashes removed; an
            // existing item is reused as is.
            if (channelItem == null) {
                channelItem = new ChannelItem();
                channelItem.setChannelId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                channelItem.setCId(channelId);
                channelItem.setTitle(playItem.getChannelTitle());
                channelItem.setThumbnail(playItem.getChannelThumbnail());
                channelItem.setApp("app_local");
            }
            // Either way the item is marked added now, and its index is one above
            // db.getLocalChannelMaxIndex(), e.g. 4 gives 5.
            channelItem.setAdded(true);
            channelItem.setAddedAt(System.currentTimeMillis());
            channelItem.setIndex(db.getLocalChannelMaxIndex() + 1);
            db.insertOrUpdateChannelItem(channelItem);
            // The button switches to the checked icon and is disabled, matching what
            // setChannelData shows for a channel already added.
            channelAddButton.setImageResource(R.drawable.ic_channel_add_check_white_36);
            channelAddButton.setEnabled(false);

            // An ActivitiesItem of type channel and action add is built from the same channel and
            // passed to db as well.
            ActivitiesItem activitiesItem = new ActivitiesItem(channelItem);
            activitiesItem.setType(ActivitiesItem.TYPE_CHANNEL);
            activitiesItem.setAction(ActivitiesItem.ACTION_ADD);
            db.insertOrUpdateActivitiesItem(activitiesItem);

            Util.showToast(HPlayerActivity.this, r.s(R.string.message_channel_added), false);
        });
        playerFragment = new PlayerFragment();
        playerFragment.setListener(playerFragmentListener);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.layout_player, playerFragment)
                .commit();
        // Tapping the player area toggles full screen on and off.
        fv(R.id.layout_player).setOnClickListener(view -> setFullScreenMode(!fullScreenMode));

        controlLayout = fv(R.id.layout_control);    // 플레이어 컨트롤  레이아웃
        controlSeekBar = fv(R.id.seekBar_control);
        controlSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        currText = fv(R.id.text_curr);
        durationText = fv(R.id.text_duration);
        closeButton = fv(R.id.button_close);
        closeButton.setOnClickListener(playerControlClickListener);
        playButton = fv(R.id.button_play);
        playButton.setOnClickListener(playerControlClickListener);
        pauseButton = fv(R.id.button_pause);
        pauseButton.setOnClickListener(playerControlClickListener);
        // Pause starts hidden; setVideoControl and onVideoPaused switch the pair later.
        pauseButton.setVisibility(View.GONE);
        zoomButton = fv(R.id.button_zoom);
        zoomButton.setOnClickListener(playerControlClickListener);
        prevButton = fv(R.id.button_prev);
        prevButton.setOnClickListener(playerControlClickListener);
        skipButton = fv(R.id.button_skip);
        skipButton.setOnClickListener(playerControlClickListener);
        shuffleButton = fv(R.id.button_shuffle);
        shuffleButton.setOnClickListener(playerControlClickListener);
        repeatButton = fv(R.id.button_loop);
        repeatButton.setOnClickListener(playerControlClickListener);
        playlistLayout = fv(R.id.layout_playlist);  // 재생목록 레이아웃
        lv = fv(R.id.lv);
        // A one-column grid manager lays the items out as a single vertical column.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        list = new ArrayList<>();
        adapter = new VideoAdapter(this, R.layout.item_channel_play_h, list, videoAdapterListener);
        lv.setAdapter(adapter);

        dimPlaylistAddClose = fv(R.id.button_dim_save_playlist);         // set Visible
        dimPlaylistAddClose.setOnClickListener(view -> {
            playlistAddExpand.collapse(true);
            dimPlaylistAddClose.setVisibility(View.GONE);
        });
        playlistAddExpand = fv(R.id.expand_save_playlist);         // 확장영역
        // The panel starts collapsed; it is opened only by the + button.
        playlistAddExpand.collapse(false);
        playlistAddExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                // Each time the panel opens, the done row is drawn blue when a playlist is
                // selected and gray when the selected index is negative.
                if (playlistAdapter.getSelectedIndex() < 0) {
                    doneAddPlaylistImage.setImageResource(R.drawable.ic_done_gray_24);
                    doneAddPlaylistText.setTextColor(ContextCompat.getColor(HPlayerActivity.this, R.color.gray4_a100));
                } else {
                    doneAddPlaylistImage.setImageResource(R.drawable.ic_done_blue_24);
                    doneAddPlaylistText.setTextColor(ContextCompat.getColor(HPlayerActivity.this, R.color.blue_a_100));
                }
            }

            @Override
            public void onCollapsed() {

            }
        });
        newPlaylistLayout = fv(R.id.layout_save_playlist_new);         // 새로 만들기 버튼
        // Opens a dialog to create a playlist; when it is saved, the playing video is added to
        // that new playlist straight away.
        newPlaylistLayout.setOnClickListener(view -> { // 새로 만들기 버튼
            PlaylistDialog dialog = PlaylistDialog.newInstance(PlaylistDialog.TAG, PlaylistDialog.MODE_NEW);
            dialog.setListener(new PlaylistDialog.PlaylistDialogListener() {
                @Override
                public void onSavePlaylistItem(PlaylistItem item) { // 새로운 플레이리스트 생성
                    // playlistItems is refilled from db.getLocalPlaylistItems() so the new
                    // playlist can be found in it; an existing list object is cleared and refilled
                    // rather than replaced.
                    if (playlistItems == null) {
                        playlistItems = new ArrayList<>();
                    } else {
                        playlistItems.clear();
                    }
                    playlistItems.addAll(db.getLocalPlaylistItems());
                    if (playlistAdapter != null) {
                        playlistAdapter.setSelectedItem(item.getPlaylistId());
                    }

                    // Adds to the playlist just created, selected by id after the list is
                    // reloaded.
                    PlaylistItem item2 = playlistItems.get(playlistAdapter.getSelectedIndex());

                    // The steps below repeat those of the done row: the same count, thumbnail,
                    // index and record updates, applied to the new playlist.
                    int videoCount = 0;

                    videoCount = db.getPlaylistItemCount(item2.getPlaylistId());
                    if ((videoCount == 0) || TextUtils.isEmpty(item2.getThumbnail())) {
                        item2.setThumbnail(playItem.getThumbnail());
                    }
                    item2.setVideoCount(++videoCount);
                    db.insertOrUpdatePlaylistItem(item2);

                    VideoItem videoItem = playItem;
                    videoItem.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    videoItem.setPId(item2.getPId());
                    videoItem.setPlaylistId(item2.getPlaylistId());
                    videoItem.setPlaylistThumbnail(item2.getThumbnail());
                    videoItem.setPlaylistTitle(item2.getTitle());
                    videoItem.setIndex(videoCount);
                    db.insertOrUpdateVideoItem(videoItem);

                    Util.showToast(HPlayerActivity.this, r.s(R.string.message_playlist_added), false);
                    playlistAddExpand.collapse(true);
                    dimPlaylistAddClose.setVisibility(View.GONE);
                }

                @Override
                public void onCancel() {

                }
            });
            sdf(dialog);
        });
        doneAddPlaylistLayout = fv(R.id.layout_save_playlist_done);     // 선택한 재생 목록 추가
        doneAddPlaylistLayout.setOnClickListener(view -> { // 선택한 재생 목록에 추가
            // Without a selected playlist a toast is shown and nothing is written.
            if (playlistAdapter.getSelectedIndex() < 0) {
                Util.showToast(HPlayerActivity.this, r.s(R.string.message_none_playlist), false);
                return;
            }
            PlaylistItem item = playlistItems.get(playlistAdapter.getSelectedIndex());

            int videoCount = 0;

            // The count comes from db.getPlaylistItemCount for this playlist; the playing video's
            // thumbnail becomes the playlist's when the count is zero or the playlist has no
            // thumbnail.
            videoCount = db.getPlaylistItemCount(item.getPlaylistId());
            if ((videoCount == 0) || TextUtils.isEmpty(item.getThumbnail())) {
                item.setThumbnail(playItem.getThumbnail());
            }
            // The count is raised by one and also used as the new video's index, e.g. 3 existing
            // videos give a count and index of 4.
            item.setVideoCount(++videoCount);
            db.insertOrUpdatePlaylistItem(item);

            // videoItem is the playItem object itself, so the playing item takes the fresh random
            // id and the playlist fields before it is passed to db.
            VideoItem videoItem = playItem;
            videoItem.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
            videoItem.setPId(item.getPId());
            videoItem.setPlaylistId(item.getPlaylistId());
            videoItem.setPlaylistThumbnail(item.getThumbnail());
            videoItem.setPlaylistTitle(item.getTitle());
            videoItem.setIndex(videoCount);
            db.insertOrUpdateVideoItem(videoItem);

            // After the add, the panel closes the same way as the cancel row closes it.
            Util.showToast(HPlayerActivity.this, r.s(R.string.message_playlist_added), false);
            playlistAddExpand.collapse(true);
            dimPlaylistAddClose.setVisibility(View.GONE);
        });
        doneAddPlaylistImage = fv(R.id.image_save_playlist_done);
        // The done row starts gray, as no playlist is selected yet.
        doneAddPlaylistImage.setImageResource(R.drawable.ic_done_gray_24);
        doneAddPlaylistText = fv(R.id.text_save_playlist_done);
        doneAddPlaylistText.setTextColor(ContextCompat.getColor(this, R.color.gray4_a100));
        cancelAddPlaylistLayout = fv(R.id.layout_save_playlist_cancel);  // 재생목록 추가 끄기
        cancelAddPlaylistLayout.setOnClickListener(view -> {
            playlistAddExpand.collapse(true);
            dimPlaylistAddClose.setVisibility(View.GONE);
        });

        playlistLv = fv(R.id.lv_save_playlist);
        playlistManager = new GridLayoutManager(this, 1);
        playlistLv.setLayoutManager(playlistManager);
        // Local playlists are loaded once here from db.getLocalPlaylistItems(); the adapter is
        // built on this list, which the new-playlist handler later refills in place.
        playlistItems = new ArrayList<>();
        playlistItems.addAll(db.getLocalPlaylistItems());
        playlistAdapter = new PlaylistAdapter(this, R.layout.item_playlist, playlistItems, new PlaylistAdapter.PlaylistAdapterListener() {
            @Override
            public void OnItemClick(int position, PlaylistItem item) {

                // choice
                playlistAdapter.setSelectedIndex(position);
                // Selecting any row turns the done row blue; onExpanded recomputes the colour from
                // the selected index each time the panel opens.
                doneAddPlaylistImage.setImageResource(R.drawable.ic_done_blue_24);
                doneAddPlaylistText.setTextColor(ContextCompat.getColor(HPlayerActivity.this, R.color.blue_a_100));
            }

            @Override
            public void OnItemLongClick(int position, PlaylistItem item) {

            }
        });
        playlistLv.setAdapter(playlistAdapter);
    }

    /**
     * Full screen here only hides the control bar and the playlist below; the player view itself
     * is left untouched.
     */
    private void setFullScreenMode(boolean full) {  // 전체 화면 설정
        fullScreenMode = full;
        controlLayout.setVisibility(full ? View.GONE : View.VISIBLE);
        playlistLayout.setVisibility(full ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts the item at position and updates the title, list highlight, current ids and channel
     * area. The wifi check comes first, so with sp.isUseWifiPlay() true and a connection type
     * other than WIFI nothing changes except that the dialog appears.
     */
    private void playVideo(int position) {  // 비디오 재생

        // check wifi 재생인 경우
        if (sp.isUseWifiPlay()) {
            // 현재 wifi 연결이 아닌 경우
            if (!(Util.getNetworkConnectionType(this).equalsIgnoreCase("WIFI"))) {
                showCheckPlayDialog();
                return;
            }
        }

        // A negative position or an empty list returns without any change.
        if (position < 0) {
            return;
        }

        if ((list == null) || (list.size() <= 0)) { return; }

        // A position at or past the end wraps to 0, e.g. 5 with three items plays item 0.
        if (position >= list.size()) {
            position = 0;
        }
        lv.scrollToPosition(position);

        playItem = list.get(position);
        // A null entry clears the title, hides the channel area and removes the list highlight,
        // without starting playback or changing currIndex.
        if (playItem == null) {
            titleText.setText("");
            channelLayout.setVisibility(View.GONE);
            if (adapter != null) {
                adapter.setSelectedIndex(-1);
            }
        } else {
            if (playerFragment != null) {
                playerFragment.startPlay(playItem.getVId());
            }
            // currIndex and currPlayId are updated together; next() and prev() rely on currPlayId,
            // the list click handler on currIndex.
            currIndex = position;
            currPlayId = playItem.getVId();
            titleText.setText(playItem.getTitle());
            if (adapter != null) {
                adapter.setSelectedIndex(currIndex);
            }
            lv.scrollToPosition(currIndex);

            // 채널 정보 가져오기
            channelLayout.setVisibility(View.GONE);
            if (TextUtils.isEmpty(playItem.getChannelThumbnail())) {
                new GetChannelData().execute(playItem);
            } else {
                setChannelData();
            }
        }

        // 오늘 본 동영상 설정
        db.insertOrUpdateTodayVideoItem(new TodayVideoItem(playItem));
    }

    /**
     * Finds the first item whose id matches, ignoring case, and plays it by position; an id that
     * is not in list plays nothing.
     */
    private void playVideo(String videoId) {    // 비디오 재생
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getVId().equalsIgnoreCase(videoId)) {
                playVideo(i);
                break;
            }
        }
    }

    /**
     * Returns the id after currPlayId in playIds, or "last" when currPlayId is the final entry. If
     * currPlayId is not in playIds, indexOf gives -1 and the first id is returned. Example: [a, b,
     * c] with b playing gives c; with c playing gives "last".
     */
    private String next() { // 다음 비디오 재생할 Id

        int next = playIds.indexOf(currPlayId) + 1;
        if (next >= playIds.size()) { // 마지막 영상인 경우
            return "last";
        } else {
            return playIds.get(next);
        }
    }

    /**
     * Mirror of next(): the id before currPlayId, or "first" at index 0; an id missing from
     * playIds also gives "first", since -1 - 1 is negative.
     */
    private String prev() { // 이전 비디오 재생할 Id
        int prev = playIds.indexOf(currPlayId) - 1;
        if (prev < 0) {
            return "first";
        } else {
            return playIds.get(prev);
        }
    }

    private void setRepeatMode() {  // 반복 모드 설정 (0: 끔, 1: 한 곡 반복, 2: 전체 반복)
        // The gray icon is the default, kept for repeat off and for any value of
        // sp.getPlayerRepeatMode() not listed below.
        int repeatId = R.drawable.ic_repeat_gray_36;
        switch (sp.getPlayerRepeatMode()) {
            case Common.PLAYER_MODE_REPEAT_NONE:
                break;
            case Common.PLAYER_MODE_REPEAT_LOOP:
                repeatId = R.drawable.ic_repeat_white_36;
                break;
            case Common.PLAYER_MODE_REPEAT_ONCE:
                repeatId = R.drawable.ic_repeat_one_on_white_36;
                break;
        }
        repeatButton.setImageResource(repeatId);
    }

    /**
     * Redraws the shuffle icon from sp.isUsePlayerShuffleMode() and rebuilds playIds; called from
     * onCreate and from the shuffle button after the mode is toggled.
     */
    private void setShuffleMode() { // 셔플 모드 설정
        shuffleButton.setImageResource(sp.isUsePlayerShuffleMode() ? R.drawable.ic_shuffle_white_36 : R.drawable.ic_shuffle_gray_36);
        if (sp.isUsePlayerShuffleMode()) {
            // Shuffles playIds in place on every call, the playing id first, so every video plays
            // once from it. Turning shuffle off restores list order.
            Collections.shuffle(playIds);
            // Example: playIds [a, b, c, d] with b playing may shuffle to [d, b, a, c], which then
            // becomes [b, d, a, c]; if currPlayId is not in the list, e.g. empty, the shuffled
            // order is kept as it is.
            if (playIds.remove(currPlayId)) playIds.add(0, currPlayId);
        } else {
            playIds.clear();
            for (VideoItem item : list) {
                playIds.add(item.getVId());
            }
        }
    }

    /**
     * Fills the channel row from playItem; nothing is shown when the item has no channel path.
     */
    private void setChannelData() { // 채널 데이터 설정
        if (TextUtils.isEmpty(playItem.getCId())) {
            return;
        }
        channelLayout.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(playItem.getChannelTitle())) {
            channelNameText.setText(playItem.getChannelTitle());
        }
        // Same prefix stripping as the add button, so both check the same key.
        String cId = playItem.getCId().replace("/user/", "").replace("/channel/", "");
        boolean existChannel = db.existAddedChannelItem(cId);
        // When db.existAddedChannelItem is true the button shows the checked icon and is disabled;
        // otherwise it can be tapped to add the channel.
        channelAddButton.setImageResource(existChannel ? R.drawable.ic_channel_add_check_white_36 : R.drawable.ic_channel_add_white_36);
        channelAddButton.setEnabled(existChannel ? false : true);

        // Etag here carries the subscriber text that GetChannelData stores; the info row is shown
        // only when it is non-empty.
        if (!TextUtils.isEmpty(playItem.getEtag())) {
            channelInfoText.setVisibility(View.VISIBLE);
            channelInfoText.setText(playItem.getEtag());
            channelInfoLayout.setVisibility(View.VISIBLE);
        } else {
            channelInfoText.setVisibility(View.GONE);
            channelInfoLayout.setVisibility(View.GONE);
        }
    }

    String debug_message_init = "";

    /**
     * Downloads the watch page of one video with Jsoup and reads channel id, title, thumbnail,
     * subscriber text and live state from the page's embedded initial-data JSON. doInBackground
     * runs off the main thread, and onPostExecute applies the result on it.
     */
    private class GetChannelData extends AsyncTask<VideoItem, Void, VideoItem> { // 채널 데이터 가져오기
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected VideoItem doInBackground(VideoItem... videoItems) {

            // Only the first argument is used.
            VideoItem params = videoItems[0];
            if (params == null) {
                return null;
            }

            try {
                // The page address is Common.URL_Y followed by /watch?v= and the video id.
                Document document = Jsoup.connect(Common.URL_Y + "/watch?v=" + params.getVId()).get();
                if (document == null) {
                    return null;
                }
                Elements scripts = document.select("script");
                // Script tags are checked in order; the first one carrying the initial data ends
                // the scan, either by returning the filled item or, when a required key is
                // missing, through the outer catch.
                for (Element script : scripts) {
                    String json = script.toString();
                    if ((json.indexOf("var ytInitialData") >= 0) || (json.indexOf("window[\"ytInitialData\"]") >= 0)) {
                        // 1. 데이터 파싱
                        int startIndex = 0;
                        int endIndex = 0;
                        // Two page forms are handled: with the window assignment the JSON runs
                        // from the first { up to the player-response assignment; with var it runs
                        // from the first { to the end of the tag text.
                        if (json.indexOf("window[\"ytInitialData\"]") >= 0) {
                            startIndex = json.indexOf("{");
                            endIndex = json.indexOf("window[\"ytInitialPlayerResponse\"]");
                            debug_message_init = "window ytInitialData";
                        } else {
                            startIndex = json.indexOf("{");
                            endIndex = json.length();
                            debug_message_init = "var ytInitialData";
                        }
                        String temp = json.substring(startIndex, endIndex);
                        if (TextUtils.isEmpty(temp)) {
                            continue;
                        }
                        // Trimming and cutting at the last ; drops the statement end and anything
                        // after it. Example: "{...};</script>" from the var form becomes "{...}".
                        temp = temp.trim();
                        endIndex = temp.lastIndexOf(";");
                        temp = temp.substring(0, endIndex);
                        JSONObject jsonObject = new JSONObject(temp);

                        // VIDEO, LIVE
                        String kind = "VIDEO";
                        try {
                            JSONObject videoPrimaryInfoRenderer = jsonObject.getJSONObject("contents")
                                    .getJSONObject("twoColumnWatchNextResults")
                                    .getJSONObject("results")
                                    .getJSONObject("results")
                                    .getJSONArray("contents")
                                    .getJSONObject(0)
                                    .getJSONObject("videoPrimaryInfoRenderer")
                                    .getJSONObject("viewCount")
                                    .getJSONObject("videoViewCountRenderer");
                            if (videoPrimaryInfoRenderer.has("isLive")) {
                                if (videoPrimaryInfoRenderer.getBoolean("isLive")) {
                                    kind = "LIVE";
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // 2. 플레이어에 필요한 데이터만 담기
                        VideoItem item = params;
                        item.setKind(kind);

                        // The owner block sits in the second entry of the results contents; a
                        // missing key throws to the outer catch, and params is returned with
                        // whatever was already set, such as kind.
                        JSONObject videoOwnerRenderer = jsonObject.getJSONObject("contents")
                                .getJSONObject("twoColumnWatchNextResults")
                                .getJSONObject("results")
                                .getJSONObject("results")
                                .getJSONArray("contents")
                                .getJSONObject(1)
                                .getJSONObject("videoSecondaryInfoRenderer")
                                .getJSONObject("owner")
                                .getJSONObject("videoOwnerRenderer");

                        String channelId = videoOwnerRenderer.getJSONObject("navigationEndpoint").getJSONObject("browseEndpoint").getString("browseId");
                        String channelTitle = videoOwnerRenderer.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                        String channelThumbnail = "";
                        // The last entry of the thumbnails array is the one used.
                        JSONArray thumbnails = videoOwnerRenderer.getJSONObject("thumbnail").getJSONArray("thumbnails");
                        if ((thumbnails != null) && (thumbnails.length() > 0)) {
                            channelThumbnail = thumbnails.getJSONObject(thumbnails.length() - 1).getString("url");
                        }

                        // Only non-empty values overwrite the item's existing fields.
                        if (!TextUtils.isEmpty(channelId)) {
                            item.setChannelId(channelId);
                        }
                        if (!TextUtils.isEmpty(channelTitle)) {
                            item.setChannelTitle(channelTitle);
                        }
                        if (!TextUtils.isEmpty(channelThumbnail)) {
                            item.setChannelThumbnail(channelThumbnail);
                        }

                        // 구독자 추가
                        try {
                            // Subscriber text goes into etag, which setChannelData shows in the
                            // info row; a failure here keeps the channel fields already set.
                            String subscriber = videoOwnerRenderer.getJSONObject("subscriberCountText")
                                    .getJSONArray("runs")
                                    .getJSONObject(0)
                                    .getString("text");
                            if (!TextUtils.isEmpty(subscriber)) {
                                item.setEtag(subscriber);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (item != null) {
                            return item;
                        }
                    }
                }
            } catch (Exception e) {
                // Network or parse errors are logged, the scan ends, and params is returned below.
                LogUtil.log(e.getMessage());
            }
            return params;
        }

        @Override
        protected void onPostExecute(VideoItem videoItem) {
            if (videoItem == null) {
                return;
            }
            // The result is applied only if the same video is still playing, since playVideo may
            // have moved on while the page loaded; the browse id is copied into CId, the field
            // setChannelData and the add button read.
            if (playItem.getVId().equalsIgnoreCase(videoItem.getVId())) {
                if (!TextUtils.isEmpty(videoItem.getChannelId())) {
                    playItem.setCId(videoItem.getChannelId());
                }
                if (!TextUtils.isEmpty(videoItem.getChannelTitle())) {
                    playItem.setChannelTitle(videoItem.getChannelTitle());
                }
                if (!TextUtils.isEmpty(videoItem.getChannelThumbnail())) {
                    playItem.setChannelThumbnail(videoItem.getChannelThumbnail());
                }
                if (!TextUtils.isEmpty(videoItem.getEtag())) {
                    playItem.setEtag(videoItem.getEtag());
                }

                setChannelData();
            }
        }
    }

    private void showCheckPlayDialog() {    // check wifi 재생 관련 대화상자 보이기
        // The dialog is built only when fdf returns null for MessageDialog.TAG, so repeated taps
        // do not stack dialogs; its negative button opens SettingsActivity.
        if (fdf(MessageDialog.TAG) == null) {
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setTitle(r.s(R.string.msg_dlg_check_wifi_only_play_title));
            dialog.setNegativeLabel(r.s(R.string.title_settings));
            dialog.setNegativeListener(new BaseDialogFragment.DialogNegativeListener() {
                @Override
                public void onDialogNegative(BaseDialogFragment dialog, String tag) {
                    Intent intent = new Intent(HPlayerActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            });
            dialog.setPositiveLabel(r.s(R.string.ok));
            dialog.setMessage(r.s(R.string.msg_dlg_check_wifi_only_play));
            sdf(dialog);
        }
    }
}
