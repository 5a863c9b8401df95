/*
 * Lists the local playlists in a one-column grid and lets the user create a new playlist or open
 * one in PlaylistDetailActivity. initView loads the list from db.getLocalPlaylistItems() and binds
 * it to a PlaylistAdapter. onResume calls refreshList, which refills that same list object.
 * initPlayerMode wires a bottom ExpandLayout where a vertical or horizontal pick is held in
 * selPlayerMode until Save stores it through sp.setPlayerMode and calls openPlayer. openPlayer
 * then either reopens the picker or starts VPlayerActivity or HPlayerActivity with the whole list.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.PlaylistAdapter;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.ui.dialog.PlaylistDialog;

import java.util.ArrayList;

/**
 * Playlist activity
 * <p>
 * Self local video playlist function
 */

public class PlaylistActivity extends BaseActivity {
    //Top layout view
    ImageButton backButton;

    //Loading layout view
    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;

    //New playlist layout view
    LinearLayout newPlaylistLayout;

    //Playlist view
    RecyclerView lv;
    PlaylistAdapter adapter;
    /**
     * The adapter and the player intents use this object by reference, so refreshList clears and
     * refills it in place; assigning a new list here would leave the adapter showing the old one.
     */
    ArrayList<PlaylistItem> list;
    /**
     * Holds a GridLayoutManager with span count 1, which is a LinearLayoutManager subclass, so the
     * playlists stack one per row.
     */
    LinearLayoutManager manager;

    //Player Mode layout
    ExpandLayout playerModeExpand;
    View dimPlayerModeClose;
    LinearLayout vPlayerModeLayout;
    TextView vPlayerModeText;
    LinearLayout hPlayerModeLayout;
    TextView hPlayerModeText;
    Button playerModeSaveButton;

    /**
     * Pick made in the open picker before it is saved; onExpanded reloads it from
     * sp.getPlayerMode() each time, so an unsaved tap does not carry over to the next opening.
     */
    int selPlayerMode; //Player Mode (0: vertical, 1: horizontal)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        //Orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initView();
        initPlayerMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen, for example after creating a playlist and coming
        // back from PlaylistDetailActivity, so new or changed playlists appear in the list.
        refreshList();
    }

    @Override
    public void onBackPressed() {
        // In this class the dim view is made visible only together with expand(true) in openPlayer
        // and hidden with each collapse(true), so its visibility marks the picker as open. The
        // null check covers a back press before initPlayerMode assigned it.
        if(dimPlayerModeClose != null && dimPlayerModeClose.getVisibility() == View.VISIBLE) {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initView() {
        //Top layout view
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(view -> {
            finish();
        });

        //Loading layout view
        loadingLayout = fv(R.id.layout_loading);
        // The loading overlay starts hidden.
        loadingLayout.setVisibility(View.GONE);
        loadingLottie = fv(R.id.lottie_loading);

        //New playlist layout view
        newPlaylistLayout = fv(R.id.layout_new_playlist);
        newPlaylistLayout.setOnClickListener(view -> {
            //Open playlist dialog (Create)
            PlaylistDialog dialog = PlaylistDialog.newInstance(PlaylistDialog.TAG, PlaylistDialog.MODE_NEW);
            dialog.setListener(new PlaylistDialog.PlaylistDialogListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSavePlaylistItem(PlaylistItem item) {
                    //Save playlist
                    //Success
                    Util.showToast(PlaylistActivity.this, r.s(R.string.activity_create_playlist), false);

                    //Open playlist detail activity
                    Intent i = new Intent(PlaylistActivity.this, PlaylistDetailActivity.class);
                    // The key "intent_playlist_item" is the one PlaylistDetailActivity must read;
                    // the same key is used for item clicks below.
                    i.putExtra("intent_playlist_item", item);
                    startActivity(i);
                }
            });
            sdf(dialog);
        });

        //Playlist view
        lv = fv(R.id.lv);
        list = new ArrayList<>();
        // First load. refreshList clears before it reloads, so the onResume call right after
        // onCreate does not show the entries twice.
        list.addAll(db.getLocalPlaylistItems());

        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        // The adapter receives the list by reference, which is why refreshList only mutates it.
        adapter = new PlaylistAdapter(this, R.layout.item_playlist_normal, list, new PlaylistAdapter.PlaylistAdapterListener() {
            @Override
            public void OnItemClick(int position, PlaylistItem item) {
                //Open playlist detail activity
                Intent i = new Intent(PlaylistActivity.this, PlaylistDetailActivity.class);
                i.putExtra("intent_playlist_item", item);
                startActivity(i);
            }

            // Long clicks are accepted but do nothing.
            @Override
            public void OnItemLongClick(int position, PlaylistItem item) {
            }
        });
        lv.setAdapter(adapter);
    }

    /**
     * Refresh view list.
     */
    private void refreshList() {
        // The null branch builds a fresh list; otherwise the list is cleared so the following
        // addAll replaces the old contents instead of appending to them.
        if(list == null) {
            list = new ArrayList<>();
        } else {
            list.clear();
        }

        list.addAll(db.getLocalPlaylistItems());

        // notifyDataSetChanged rebinds every row because no per-item changes are tracked; the null
        // check covers a call before initView created the adapter.
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Initialize expandable bottom layout view
     */
    private void initPlayerMode() {
        playerModeExpand = fv(R.id.expand_player_mode);
        // Starts closed; the user actions below close it with collapse(true).
        playerModeExpand.collapse(false);
        playerModeExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                //Player mode
                selPlayerMode = sp.getPlayerMode();
                if(selPlayerMode == Common.PLAYER_MODE_VERTICAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.red_a_100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.gray4_a100));
                } else if(selPlayerMode == Common.PLAYER_MODE_HORIZONTAL){
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.red_a_100));
                } else {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.gray4_a100));
                }
            }

            @Override
            public void onCollapsed() {
            }
        });

        // Tapping the dimmed area closes the picker without saving. selPlayerMode keeps the tapped
        // value until the next onExpanded resets it.
        dimPlayerModeClose = fv(R.id.button_dim_sel_player_mode);
        dimPlayerModeClose.setOnClickListener(view -> {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        });
        vPlayerModeLayout = fv(R.id.layout_mode_v);
        // This listener uses hPlayerModeLayout and both text views, which are assigned a few lines
        // later. That works because a click can only arrive after initPlayerMode has returned.
        vPlayerModeLayout.setOnClickListener(view -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.red_a_100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.gray4_a100));
            selPlayerMode = Common.PLAYER_MODE_VERTICAL;
        });
        vPlayerModeText = fv(R.id.text_mode_v);
        hPlayerModeLayout = fv(R.id.layout_mode_h);
        hPlayerModeLayout.setOnClickListener(view -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            vPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.gray4_a100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(PlaylistActivity.this, R.color.red_a_100));
            selPlayerMode = Common.PLAYER_MODE_HORIZONTAL;
        });
        hPlayerModeText = fv(R.id.text_mode_h);

        playerModeSaveButton = fv(R.id.button_save_player_mode);
        playerModeSaveButton.setOnClickListener(view -> {
            // With no mode chosen, Save only shows a toast and the picker stays open.
            if(selPlayerMode == Common.PLAYER_MODE_NONE) {
                Util.showToast(PlaylistActivity.this, r.s(R.string.message_none_player_mode), false);
            } else {
                playerModeExpand.collapse(true);
                dimPlayerModeClose.setVisibility(View.GONE);

                // The mode is stored before openPlayer runs, so openPlayer's sp.getPlayerMode()
                // sees the new choice.
                sp.setPlayerMode(selPlayerMode);
                if(selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    Util.showToast(PlaylistActivity.this, r.s(R.string.message_player_selected_h), false);
                } else {
                    Util.showToast(PlaylistActivity.this, r.s(R.string.message_player_selected_v), false);
                }

                openPlayer();
            }
        });
    }

    /**
     * Open video player activity
     * Must be set player mode (vertical/horizontal)
     */
    private void openPlayer() {
        // When sp.isInitPlayerMode() is true, the picker is shown again instead of a player.
        // Otherwise the stored mode picks the activity: vertical goes to VPlayerActivity, and
        // every other value, PLAYER_MODE_NONE included, goes to HPlayerActivity.
        if(sp.isInitPlayerMode()) {
            dimPlayerModeClose.setVisibility(View.VISIBLE);
            playerModeExpand.expand(true);
        } else {
            //Player V type
            if(sp.getPlayerMode() == Common.PLAYER_MODE_VERTICAL) {
                Intent i = new Intent(this, VPlayerActivity.class);
                // The whole playlist list is sent as a parcelable ArrayList, so PlaylistItem must
                // implement Parcelable for this call to compile.
                i.putParcelableArrayListExtra("intent_data_play_items", list);
                startActivity(i);
            } else {
                //Player H type
                Intent i = new Intent(this, HPlayerActivity.class);
                i.putParcelableArrayListExtra("intent_data_play_items", list);
                startActivity(i);
            }
        }
    }
}
