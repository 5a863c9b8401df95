/*
 * Shows one playlist's videos and lets the user play them in order or shuffled, reorder them by
 * dragging, remove one, copy one into another playlist, and rename or delete the playlist. The
 * playlist arrives as a Parcelable extra, onCreate builds the views through initView and
 * initPlayerMode, and onResume calls refreshList, which reloads the playlist and its videos into
 * the list that VideoAdapter shares. ExpandLayout sheets, opened over a dim overlay view, hold the
 * per-video menu, the add-to-playlist picker and the player-mode choice. selVideoItem carries the
 * video picked from a row's more button until a menu action ends or is cancelled. Play actions
 * copy list into linkedList and pass it on through openPlayer.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.PlaylistAdapter;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.adapter.VideoAdapter;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.BaseDialogFragment;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.dialog.PlaylistDialog;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class PlaylistDetailActivity extends BaseActivity {
    ImageButton backButton, editButton, deleteButton;
    TextView titleText, videoCountText;
    LinearLayout playButton, randomButton, playLayout;
    LinearLayout initLayout;
    LinearLayout addVideoButton, searchVideoButton;
    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;

    /**
     * list is the same object given to VideoAdapter, so it is cleared and refilled, never
     * replaced; linkedList is the play queue built from list on each play or shuffle tap and sent
     * to the player.
     */
    ArrayList<VideoItem> list, linkedList;
    VideoAdapter adapter;
    RecyclerView lv;
    LinearLayoutManager manager;
    ItemTouchHelper helper;

    /**
     * playlistItems backs PlaylistAdapter in the add-to-playlist sheet and never holds the
     * playlist shown here; the selected index in that adapter indexes this list.
     */
    ArrayList<PlaylistItem> playlistItems;
    PlaylistAdapter playlistAdapter;
    RecyclerView playlistLv;
    LinearLayoutManager playlistManager;

    /**
     * Replaced by a fresh read on every refreshList and by the edited item returned from
     * PlaylistDialog.
     */
    PlaylistItem playlistItem;

    /**
     * The mode highlighted in the player-mode sheet; it is only stored when the save button is
     * tapped, and is compared with Common.PLAYER_MODE_VERTICAL, PLAYER_MODE_HORIZONTAL and
     * PLAYER_MODE_NONE.
     */
    int selPlayerMode;
    ExpandLayout playerModeExpand;
    View dimPlayerModeClose;
    LinearLayout vPlayerModeLayout, hPlayerModeLayout;
    TextView vPlayerModeText, hPlayerModeText;
    Button playerModeSaveButton;

    ExpandLayout moreMenuExpand, addPlaylistExpand;
    View dimMoreMenuClose;
    LinearLayout removeFromPlaylistLayout, addPlaylistLayout;
    LinearLayout doneAddPlaylistLayout, newPlaylistLayout, moreMenuCancelLayout, cancelAddPlaylistLayout;
    ImageView doneAddPlaylistImage;
    TextView doneAddPlaylistText;

    /**
     * Set by a row's more button, read by the remove and add-to-playlist actions, and set back to
     * null by the cancel paths and after a successful add.
     */
    VideoItem selVideoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The playlist must come under the key "intent_playlist_item", the same key this activity
        // uses when it starts AddVideosActivity.
        Intent intent = getIntent();
        if (intent == null) { finish(); }
        else {
            playlistItem = intent.getParcelableExtra("intent_playlist_item");
            if (playlistItem == null) { finish(); }
        }

        // Both run before onResume, whose refreshList writes to videoCountText, playLayout and
        // initLayout, which initView looks up.
        initView();
        initPlayerMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshList();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open sheet, with the player-mode sheet checked before the more
        // menu, and takes the dim overlay's visibility as the sign that a sheet is open; only with
        // both overlays gone does the activity go back. The null checks cover Back pressed before
        // the overlays are looked up.
        if (dimPlayerModeClose != null && dimPlayerModeClose.getVisibility() == View.VISIBLE) {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        }
        else if (dimMoreMenuClose != null && dimMoreMenuClose.getVisibility() == View.VISIBLE) {
            moreMenuExpand.collapse(true);
            dimMoreMenuClose.setVisibility(View.GONE);
        }
        else { super.onBackPressed(); }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> finish());

        titleText = fv(R.id.text_title);
        titleText.setText(playlistItem.getTitle());

        editButton = fv(R.id.button_edit);
        // Opens PlaylistDialog in MODE_EDIT seeded with the current playlist; on save, the
        // returned item replaces both playlistItem and the title text.
        editButton.setOnClickListener(v -> {
            PlaylistDialog dialog = PlaylistDialog.newInstance(PlaylistDialog.TAG, PlaylistDialog.MODE_EDIT);
            dialog.setListener(new PlaylistDialog.PlaylistDialogListener() {
                @Override
                public void onSavePlaylistItem(PlaylistItem item) {
                    titleText.setText(item.getTitle());
                    playlistItem = item;
                    Util.showToast(PlaylistDetailActivity.this, r.s(R.string.activity_edit_playlist), false);
                }

                @Override
                public void onCancel() {}
            });
            dialog.setItem(playlistItem);
            sdf(dialog);
        });

        deleteButton = fv(R.id.button_delete);
        // Deleting asks for confirmation first; on confirm it records a delete activity for the
        // playlist, removes the playlist's videos before the playlist row itself, and finishes the
        // activity.
        deleteButton.setOnClickListener(v -> {
            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setMessage(r.s(R.string.message_delete_playlist));
            dialog.setNegativeLabel(r.s(R.string.cancel));
            dialog.setDeleteLabel(r.s(R.string.delete));
            dialog.setPositiveListener(new BaseDialogFragment.DialogPositiveListener() {
                @Override
                public void onDialogPositive(BaseDialogFragment dialog, String tag) {
                    Util.showToast(PlaylistDetailActivity.this, r.s(R.string.message_playlist_delete), false);

                    // The activity record is built while playlistItem still holds the playlist's
                    // data, before the two deletes below.
                    ActivitiesItem item = new ActivitiesItem(playlistItem);
                    item.setType(ActivitiesItem.TYPE_PLAYLIST);
                    item.setAction(ActivitiesItem.ACTION_DELETE);
                    db.insertOrUpdateActivitiesItem(item);

                    db.deleteVideoItemsByPlaylist(playlistItem.getPlaylistId());
                    db.deletePlaylistItem(playlistItem);
                    finish();
                }
            });
            sdf(dialog);
        });

        videoCountText = fv(R.id.text_video_count);

        playLayout = fv(R.id.layout_play);

        playButton = fv(R.id.button_play);
        // The queue is a separate list so that later drags or removals in list do not change what
        // was sent. The play activity is recorded after openPlayer even when openPlayer only opens
        // the player-mode sheet instead of a player.
        playButton.setOnClickListener(v -> {
            if (list == null) { return; }
            else if (linkedList == null) { linkedList = new ArrayList<>(); }
            else { linkedList.clear(); }

            linkedList.addAll(list);
            openPlayer();

            ActivitiesItem item = new ActivitiesItem(playlistItem);
            item.setType(ActivitiesItem.TYPE_PLAYLIST);
            item.setAction(ActivitiesItem.ACTION_PLAY);
            db.insertOrUpdateActivitiesItem(item);
        });

        randomButton = fv(R.id.button_random_play);
        randomButton.setOnClickListener(v -> {
            if (list == null) { return; }
            else if (linkedList == null) { linkedList = new ArrayList<>(); }
            else { linkedList.clear(); }

            linkedList.addAll(list);
            // Only the queue is shuffled; list, the rows on screen and their stored indexes keep
            // their order.
            Collections.shuffle(linkedList);
            openPlayer();

            ActivitiesItem item = new ActivitiesItem(playlistItem);
            item.setType(ActivitiesItem.TYPE_PLAYLIST);
            item.setAction(ActivitiesItem.ACTION_PLAY);
            db.insertOrUpdateActivitiesItem(item);
        });

        initLayout = fv(R.id.layout_init_video);
        addVideoButton = fv(R.id.button_add_video);
        // AddVideosActivity gets the playlist under the same key; when it returns, onResume
        // reloads the list through refreshList.
        addVideoButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddVideosActivity.class);
            intent.putExtra("intent_playlist_item", playlistItem);
            startActivity(intent);
        });

        searchVideoButton = fv(R.id.button_search_video);
        // Opens SearchActivity set to video search; no playlist is passed in these extras.
        searchVideoButton.setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("intent_search_type", MainSearchFragment.TYPE_SEARCH_VIDEO);
            startActivity(intent);
        });

        loadingLayout = fv(R.id.layout_loading);
        loadingLayout.setVisibility(View.GONE);

        loadingLottie = fv(R.id.lottie_loading);

        lv = fv(R.id.lv);
        // A GridLayoutManager with a span count of 1 lays the rows out in a single column.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        list = new ArrayList<>();
        // Row clicks and long clicks do nothing here. The more button opens the menu for that
        // row's video, and the drag handle starts a drag through helper, which is assigned a few
        // lines below; the listener only reads it when a drag begins, after initView has finished.
        adapter = new VideoAdapter(this, R.layout.item_video_playlist, list, new VideoAdapter.VideoAdapterListener() {
            @Override
            public void OnItemClick(int position, VideoItem item) {}

            @Override
            public void OnItemLongClick(int position, VideoItem item) {}

            @Override
            public void onMoreButtonClick(int position, VideoItem item) {
                if (item == null) { return; }
                selVideoItem = item;

                dimMoreMenuClose.setVisibility(View.VISIBLE);
                moreMenuExpand.expand(true);
            }

            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {
                helper.startDrag(holder);
            }
        });
        lv.setAdapter(adapter);

        // The callback turns off long-press drag and swipe, so a drag starts only through
        // onStartDrag, and each step of it reaches moveItem.
        helper = new ItemTouchHelper(createHelperCallback());
        helper.attachToRecyclerView(lv);

        dimMoreMenuClose = fv(R.id.button_dim_more_menu);
        // Tapping the overlay acts as cancel: the selection is cleared and both the add sheet and
        // the more menu are collapsed, whichever of them is open.
        dimMoreMenuClose.setOnClickListener(v -> {
            selVideoItem = null;
            addPlaylistExpand.collapse(true);
            moreMenuExpand.collapse(true);
            dimMoreMenuClose.setVisibility(View.GONE);
        });

        moreMenuExpand = fv(R.id.expand_more_menu);
        // The menu sheets start collapsed; they are opened only by a row's more button and by the
        // add-to-playlist entry.
        moreMenuExpand.collapse(false);
        moreMenuExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {}

            @Override
            public void onCollapsed() {

            }
        });

        addPlaylistExpand = fv(R.id.expand_add_playlist);
        addPlaylistExpand.collapse(false);
        addPlaylistExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                // Each time the add sheet opens, the done button turns grey when no target
                // playlist is selected (negative index) and blue when one is, so it matches a
                // selection kept from an earlier opening.
                if (playlistAdapter.getSelectedIndex() < 0) {
                    doneAddPlaylistImage.setImageResource(R.drawable.ic_done_gray_24);
                    doneAddPlaylistText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.gray4_a100));
                }
                else {
                    doneAddPlaylistImage.setImageResource(R.drawable.ic_done_blue_24);
                    doneAddPlaylistText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.blue_a_100));
                }
            }

            @Override
            public void onCollapsed() {}
        });

        addPlaylistLayout = fv(R.id.layout_add_playlist);
        // Swaps the more menu for the add sheet; the overlay stays visible, so tapping it still
        // closes both sheets.
        addPlaylistLayout.setOnClickListener(v -> {
            moreMenuExpand.collapse(false);
            addPlaylistExpand.expand(true);
        });

        removeFromPlaylistLayout = fv(R.id.layout_remove_from_playlist);
        removeFromPlaylistLayout.setOnClickListener(v -> {
            // Nothing happens unless a row's more button has set a video first.
            if (selVideoItem == null) { return; }

            MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
            dialog.setMessage(r.s(R.string.message_delete_from_playlist));
            dialog.setNegativeLabel(r.s(R.string.cancel));
            dialog.setDeleteLabel(r.s(R.string.delete));
            dialog.setPositiveListener(new BaseDialogFragment.DialogPositiveListener() {
                @Override
                public void onDialogPositive(BaseDialogFragment dialog, String tag) {
                    // The stored video row is deleted by its videoId, the video is dropped from
                    // list, and a delete activity built from the video is recorded before the
                    // indexes are rewritten.
                    db.deleteVideoItem(selVideoItem.getVideoId());
                    list.remove(selVideoItem);

                    ActivitiesItem item = new ActivitiesItem(selVideoItem);
                    item.setType(ActivitiesItem.TYPE_PLAYLIST);
                    item.setAction(ActivitiesItem.ACTION_DELETE);
                    db.insertOrUpdateActivitiesItem(item);

                    // Every remaining row gets its position as its index and is saved again; for
                    // example, removing B from A, B, C leaves A at 0 and C at 1.
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setIndex(i);
                        db.insertOrUpdateVideoItem(list.get(i));
                    }

                    // An empty playlist has its thumbnail cleared and its count set to 0.
                    // Otherwise the count is updated, and the thumbnail only when the new first
                    // video has one.
                    if (list.size() <= 0) {
                        playlistItem.setThumbnail("");
                        playlistItem.setVideoCount(0);
                        db.insertOrUpdatePlaylistItem(playlistItem);
                    }
                    else {
                        // If the new first video has an empty thumbnail, the playlist keeps the
                        // thumbnail it already had.
                        if (!TextUtils.isEmpty(list.get(0).getThumbnail())) {
                            playlistItem.setThumbnail(list.get(0).getThumbnail());
                        }
                        playlistItem.setVideoCount(list.size());
                        db.insertOrUpdatePlaylistItem(playlistItem);
                    }

                    // refreshList then reloads from storage, so the rows shown match what was just
                    // saved.
                    moreMenuExpand.collapse(true);
                    dimMoreMenuClose.setVisibility(View.GONE);
                    refreshList();
                }
            });
            sdf(dialog);
        });

        doneAddPlaylistLayout = fv(R.id.layout_save_playlist_done);
        doneAddPlaylistLayout.setOnClickListener(v -> {
            // With no target selected, a toast is shown and both sheets stay open.
            if (playlistAdapter.getSelectedIndex() < 0) {
                Util.showToast(this, r.s(R.string.message_none_playlist), false);
            }
            else {
                PlaylistItem item = playlistItems.get(playlistAdapter.getSelectedIndex());
                // The count read for the target playlist is taken as its size before this add.
                int videoCount = db.getPlaylistItemCount(item.getPlaylistId());

                // The target takes the video's thumbnail only when it was empty or had none. For
                // example, a target with 3 videos and a thumbnail keeps that thumbnail, its count
                // becomes 4, and the copied row gets index 4.
                if (videoCount == 0 || TextUtils.isEmpty(item.getThumbnail())) {
                    item.setThumbnail(selVideoItem.getThumbnail());
                }

                item.setVideoCount(videoCount + 1);
                db.insertOrUpdatePlaylistItem(item);

                // videoItem is a copy of the selected video's stored row, so the fields set below
                // leave the video in this playlist as it is.
                VideoItem videoItem = db.getVideoItem(selVideoItem.getVideoId());
                // The copy gets a new id of 32 upper-case hex characters, made from a random UUID
                // with its four hyphens removed, so it differs from the source video's id.
                videoItem.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                // The copy is relabelled with the target's ids, its title and its thumbnail as
                // updated above.
                videoItem.setPId(item.getPId());
                videoItem.setPlaylistId(item.getPlaylistId());
                videoItem.setPlaylistThumbnail(item.getThumbnail());
                videoItem.setPlaylistTitle(item.getTitle());
                videoItem.setIndex(videoCount + 1);
                db.insertOrUpdateVideoItem(videoItem);

                Util.showToast(this, r.s(R.string.message_playlist_added), false);

                // The rows on screen are not reloaded here, since this playlist's own videos are
                // unchanged.
                addPlaylistExpand.collapse(true);
                moreMenuExpand.collapse(true);
                dimMoreMenuClose.setVisibility(View.GONE);
                selVideoItem = null;
            }
        });

        doneAddPlaylistImage = fv(R.id.image_save_playlist_done);
        doneAddPlaylistImage.setImageResource(R.drawable.ic_done_gray_24);

        doneAddPlaylistText = fv(R.id.text_save_playlist_done);
        doneAddPlaylistText.setTextColor(ContextCompat.getColor(this, R.color.gray4_a100));

        newPlaylistLayout = fv(R.id.layout_save_playlist_new);
        // Creating a playlist opens PlaylistDialog in MODE_NEW. On save, the picker list is
        // rebuilt so it includes the new playlist, that playlist is selected by its id, and
        // selVideoItem is then added to it by the same steps the done button uses.
        newPlaylistLayout.setOnClickListener(v -> {
            PlaylistDialog dialog = PlaylistDialog.newInstance(PlaylistDialog.TAG, PlaylistDialog.MODE_NEW);
            dialog.setListener(new PlaylistDialog.PlaylistDialogListener() {
                @Override
                public void onSavePlaylistItem(PlaylistItem item) {
                    if (playlistItems == null) { playlistItems = new ArrayList<>(); }
                    else { playlistItems.clear(); }

                    // Refilled as the first fill at the end of initView does.
                    addOtherPlaylists();

                    if (playlistAdapter != null) {
                        // Selection is by playlist id; the next line reads the target through the
                        // index this sets.
                        playlistAdapter.setSelectedItem(item.getPlaylistId());
                    }

                    // This local variable shadows the field, so the playlist shown on this screen
                    // is not touched by the steps below.
                    PlaylistItem playlistItem = playlistItems.get(playlistAdapter.getSelectedIndex());
                    int videoCount = db.getPlaylistItemCount(playlistItem.getPlaylistId());

                    if (videoCount == 0 || TextUtils.isEmpty(playlistItem.getThumbnail())) {
                        playlistItem.setThumbnail(selVideoItem.getThumbnail());
                    }

                    playlistItem.setVideoCount(videoCount + 1);
                    db.insertOrUpdatePlaylistItem(playlistItem);

                    VideoItem videoItem = db.getVideoItem(selVideoItem.getVideoId());
                    videoItem.setVideoId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                    videoItem.setPId(playlistItem.getPId());
                    videoItem.setPlaylistId(playlistItem.getPlaylistId());
                    videoItem.setPlaylistThumbnail(playlistItem.getThumbnail());
                    videoItem.setPlaylistTitle(playlistItem.getTitle());
                    videoItem.setIndex(videoCount + 1);
                    db.insertOrUpdateVideoItem(videoItem);

                    Util.showToast(PlaylistDetailActivity.this, r.s(R.string.message_playlist_added), false);

                    moreMenuExpand.collapse(true);
                    addPlaylistExpand.collapse(true);
                    dimMoreMenuClose.setVisibility(View.GONE);
                    selVideoItem = null;
                }

                @Override
                public void onCancel() {}
            });
            sdf(dialog);
        });

        moreMenuCancelLayout = fv(R.id.layout_more_menu_cancel);
        // Cancel from the menu behaves like tapping the overlay.
        moreMenuCancelLayout.setOnClickListener(v -> {
            selVideoItem = null;
            addPlaylistExpand.collapse(true);
            moreMenuExpand.collapse(true);
            dimMoreMenuClose.setVisibility(View.GONE);
        });

        cancelAddPlaylistLayout = fv(R.id.layout_save_playlist_cancel);
        // Cancel from the add sheet also closes the more menu and clears the selection.
        cancelAddPlaylistLayout.setOnClickListener(v -> {
            selVideoItem = null;
            addPlaylistExpand.collapse(true);
            moreMenuExpand.collapse(true);
            dimMoreMenuClose.setVisibility(View.GONE);
        });

        playlistLv = fv(R.id.lv_save_playlist);
        playlistManager = new GridLayoutManager(this, 1);
        playlistLv.setLayoutManager(playlistManager);
        // playlistItems is filled before the adapter is built, so the picker starts with every
        // other local playlist.
        playlistItems = new ArrayList<>();
        addOtherPlaylists();

        playlistAdapter = new PlaylistAdapter(this, R.layout.item_playlist, playlistItems, new PlaylistAdapter.PlaylistAdapterListener() {
            @Override
            public void OnItemClick(int position, PlaylistItem item) {
                // Selecting a row turns the done button blue; done then adds the video to
                // playlistItems at this position.
                playlistAdapter.setSelectedIndex(position);
                doneAddPlaylistImage.setImageResource(R.drawable.ic_done_blue_24);
                doneAddPlaylistText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.blue_a_100));
            }

            @Override
            public void OnItemLongClick(int position, PlaylistItem item) {}
        });
        playlistLv.setAdapter(playlistAdapter);
    }

    private void initPlayerMode() {
        playerModeExpand = fv(R.id.expand_player_mode);
        playerModeExpand.collapse(false);
        playerModeExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                // selPlayerMode is read again from sp.getPlayerMode() on every opening, so a pick
                // left unsaved from an earlier opening is dropped. Vertical or horizontal gets the
                // red outline and text, and any other value leaves both options grey.
                selPlayerMode = sp.getPlayerMode();

                if (selPlayerMode == Common.PLAYER_MODE_VERTICAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);

                    vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.red_a_100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.gray4_a100));
                }
                else if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);

                    vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.red_a_100));
                }
                else {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);

                    vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistDetailActivity.this, R.color.gray4_a100));
                }
            }

            @Override
            public void onCollapsed() {

            }
        });

        dimPlayerModeClose = fv(R.id.button_dim_sel_player_mode);
        // Closing through the overlay does not store the highlighted mode.
        dimPlayerModeClose.setOnClickListener(v -> {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        });

        vPlayerModeLayout = fv(R.id.layout_mode_v);
        // Tapping an option only highlights it and sets selPlayerMode; nothing is stored until
        // save.
        vPlayerModeLayout.setOnClickListener(v -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);

            vPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.red_a_100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.gray4_a100));

            selPlayerMode = Common.PLAYER_MODE_VERTICAL;
        });

        vPlayerModeText = fv(R.id.text_mode_v);

        hPlayerModeLayout = fv(R.id.layout_mode_h);
        hPlayerModeLayout.setOnClickListener(v -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);

            vPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.gray4_a100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.red_a_100));

            selPlayerMode = Common.PLAYER_MODE_HORIZONTAL;
        });

        hPlayerModeText = fv(R.id.text_mode_h);

        playerModeSaveButton = fv(R.id.button_save_player_mode);
        playerModeSaveButton.setOnClickListener(v -> {
            // With no mode picked, a toast is shown and the sheet stays open. Otherwise the mode
            // is stored through sp.setPlayerMode, a toast names it, and openPlayer is called again
            // with the linkedList built by the play tap that led here.
            if (selPlayerMode == Common.PLAYER_MODE_NONE) {
                Util.showToast(this, r.s(R.string.message_none_player_mode), false);
            }
            else {
                playerModeExpand.collapse(true);
                dimPlayerModeClose.setVisibility(View.GONE);
                sp.setPlayerMode(selPlayerMode);

                if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    Util.showToast(this, r.s(R.string.message_player_selected_h), false);
                }
                else {
                    Util.showToast(this, r.s(R.string.message_player_selected_v), false);
                }

                openPlayer();
            }
        });
    }

    /** Adds every local playlist except the one shown here to the add-to-playlist sheet's list. */
    private void addOtherPlaylists() {
        ArrayList<PlaylistItem> tempPlaylistItems = new ArrayList<>();
        tempPlaylistItems.addAll(db.getLocalPlaylistItems());

        for (PlaylistItem item: tempPlaylistItems) {
            if (!item.getPlaylistId().equalsIgnoreCase(playlistItem.getPlaylistId())) {
                playlistItems.add(item);
            }
        }
    }

    /**
     * Called from onResume, so videos added in AddVideosActivity show up on return. The list is
     * cleared and refilled in place, so the object given to VideoAdapter stays the same. The
     * playlist is read again too, since AddVideosActivity saves its own copy of it.
     */
    final void refreshList() {
        if (list == null) { list = new ArrayList<>(); }
        else { list.clear(); }

        // Read again by id, so changes saved elsewhere, such as the video count or thumbnail, show
        // up in playlistItem.
        playlistItem = db.getPlaylistItem(playlistItem.getPlaylistId());

        list.addAll(db.getVideoItemsByPlaylist(playlistItem.getPlaylistId()));

        if (adapter != null) { adapter.notifyDataSetChanged(); }

        // list is never null at this point, so hasVideos only tests the size. For example, 3
        // videos show the videos format with 3 and the play row, while 0 videos show the
        // empty-playlist message and the add and search layout instead.
        boolean hasVideos = (list != null && list.size() > 0);
        videoCountText.setText(hasVideos ? String.format(r.s(R.string.format_videos), list.size()) : r.s(R.string.message_empty_playlist));

        playLayout.setVisibility(hasVideos ? View.VISIBLE : View.GONE);
        initLayout.setVisibility(hasVideos ? View.GONE : View.VISIBLE);
    }

    private void startLoading() {
        // Returns early if called before initView has looked up the loading views.
        if (loadingLayout == null) { return; }

        loadingLottie.playAnimation();
        loadingLottie.setRepeatCount(10000);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        if (loadingLayout == null) { return; }

        // Cancels the animation and hides the layout only when each is running or shown.
        if (loadingLottie.isAnimating()) { loadingLottie.cancelAnimation(); }
        if (loadingLayout.getVisibility() == View.VISIBLE) { loadingLayout.setVisibility(View.GONE); }
    }

    private void openPlayer() {
        // When sp.isInitPlayerMode() is true, the player-mode sheet opens instead of a player, and
        // its save button calls back into this method. Otherwise a vertical stored mode starts
        // VPlayerActivity, and any other value starts HPlayerActivity; both get linkedList under
        // "intent_data_play_items".
        if (sp.isInitPlayerMode()) {
            dimPlayerModeClose.setVisibility(View.VISIBLE);
            playerModeExpand.expand(true);
        }
        else {
            if (sp.getPlayerMode() == Common.PLAYER_MODE_VERTICAL) {
                Intent intent = new Intent(this, VPlayerActivity.class);
                intent.putParcelableArrayListExtra("intent_data_play_items", linkedList);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(this, HPlayerActivity.class);
                intent.putParcelableArrayListExtra("intent_data_play_items", linkedList);
                startActivity(intent);
            }
        }
    }

    /**
     * Called from onMove for each step of a drag. For example, moving position 0 to 2 in A, B, C
     * removes A to leave B, C and then inserts it at 2 to give B, C, A. Every row's index is then
     * rewritten and saved, and the playlist's thumbnail and count are saved only when the new
     * first row has a thumbnail.
     */
    private void moveItem(int oldPos, int newPos) {
        VideoItem item = list.get(oldPos);

        list.remove(oldPos);
        list.add(newPos, item);
        adapter.notifyItemMoved(oldPos, newPos);

        for (int i = 0; i < list.size(); i++) {
            list.get(i).setIndex(i);
            db.insertOrUpdateVideoItem(list.get(i));
        }

        if (!TextUtils.isEmpty(list.get(0).getThumbnail())) {
            playlistItem.setThumbnail(list.get(0).getThumbnail());
            playlistItem.setVideoCount(list.size());
            db.insertOrUpdatePlaylistItem(playlistItem);
        }
    }

    private ItemTouchHelper.Callback createHelperCallback() {
        // Drags may go up, down, left or right. Swipe directions are given, but
        // isItemViewSwipeEnabled returns false, so a swipe never starts and onSwiped stays empty;
        // with long-press drag off as well, helper.startDrag from the adapter is the only way to
        // begin a drag.
        return new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean isLongPressDragEnabled() { return false; }

            @Override
            public boolean isItemViewSwipeEnabled() { return false; }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Adapter positions of the dragged and target holders are passed to moveItem;
                // returning true tells ItemTouchHelper the move took place.
                moveItem(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
    }
}
