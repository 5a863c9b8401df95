/*
 * Shows the locally saved channels and lets the user open, delete or search for channels, and
 * choose a player orientation. initView builds the list and its adapter and calls refreshList,
 * which reloads from db and toggles between the list and the empty view. getChannelData parses a
 * JSON array of videos into linkedList and calls openPlayer. openPlayer shows the player-mode
 * panel while sp reports the mode as not yet set, and otherwise starts the vertical or horizontal
 * player with linkedList. The panel keeps its pick in selPlayerMode until the save button stores
 * it in sp.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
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
import io.tm.k.stream.adapter.ChannelAdapter;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.BaseDialogFragment;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelListActivity extends BaseActivity {
    ImageButton backButton;
    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;

    RecyclerView lv;
    LinearLayoutManager manager;
    ChannelAdapter adapter;
    ArrayList<ChannelItem> list;
    /**
     * Play queue handed to the player activities; getChannelData refills it in place, and
     * openPlayer passes whatever it holds, which is still null if no load has finished.
     */
    ArrayList<VideoItem> linkedList;

    LinearLayout emptyLayout;
    Button searchChannelButton;

    /**
     * When set, its channel id, title, thumbnail and category are copied onto every video parsed
     * in getChannelData; when null the videos keep what their JSON gave.
     */
    ChannelItem selChannelItem;

    ExpandLayout playerModeExpand;
    View dimPlayerModeClose;
    Button playerModeSaveButton;

    /**
     * Mode picked in the panel but not yet saved; Common.PLAYER_MODE_NONE means nothing is picked,
     * and only the save button writes this value to sp.
     */
    int selPlayerMode;
    LinearLayout vPlayerModeLayout;
    TextView vPlayerModeText;
    LinearLayout hPlayerModeLayout;
    TextView hPlayerModeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        initView();
        initPlayerMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return, e.g. from channel search after channels were saved there.
        refreshList();
    }

    @Override
    public void onBackPressed() {
        // The dim overlay is visible exactly while the player-mode panel is open, so Back closes
        // the panel instead of leaving the screen.
        if(dimPlayerModeClose != null && dimPlayerModeClose.getVisibility() == View.VISIBLE) {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> {
            finish();
        });

        loadingLayout = fv(R.id.layout_loading);
        // Hidden until getChannelData starts; startLoading and endLoading toggle it.
        loadingLayout.setVisibility(View.GONE);
        loadingLottie = fv(R.id.lottie_loading);

        emptyLayout = fv(R.id.layout_empty_channel);
        searchChannelButton = fv(R.id.button_search_channel);
        searchChannelButton.setOnClickListener(v -> {
            Intent intent = new Intent(ChannelListActivity.this, SearchActivity.class);
            // Opens the shared search screen in channel-search mode; channels saved there show up
            // through the reload in onResume.
            intent.putExtra("intent_search_type", MainSearchFragment.TYPE_SEARCH_CHANNEL);
            startActivity(intent);
        });

        lv = fv(R.id.lv);
        list = new ArrayList<>();
        // A grid with a span count of 1 lays the items out as a single column.
        manager = new GridLayoutManager(this, 1);

        lv.setLayoutManager(manager);
        // The adapter gets the same list object that refreshList later clears and refills.
        adapter = new ChannelAdapter(this, R.layout.item_channel_list, list, new ChannelAdapter.ChannelAdapterListener() {
            @Override
            public void OnItemClick(int position, ChannelItem item) {
                if(item == null)return;

                Intent intent = new Intent(ChannelListActivity.this, ChannelDetailActivity.class);
                intent.putExtra("intent_channel_item", item);
                startActivity(intent);
            }

            @Override
            public void OnItemLongClick(int position, ChannelItem item) {

            }

            @Override
            public void onAddButtonClick(int position, ChannelItem item) {

            }

            @Override
            public void onDeleteButtonClick(int position, ChannelItem item) {
                // Nothing changes unless the user confirms; cancelling just dismisses the dialog.
                MessageDialog dialog = MessageDialog.newInstance(MessageDialog.TAG);
                dialog.setMessage(r.s(R.string.message_delete_channel));
                dialog.setNegativeLabel(r.s(R.string.cancel));
                dialog.setDeleteLabel(r.s(R.string.delete));
                dialog.setPositiveListener(new BaseDialogFragment.DialogPositiveListener() {
                    @Override
                    public void onDialogPositive(BaseDialogFragment dialog, String tag) {
                        // Channels whose app is app_local are removed from db outright; any other
                        // channel stays stored but is marked not added, with addedAt and index
                        // reset to 0, so it drops out of the local list.
                        if(item.getApp().equalsIgnoreCase("app_local")) {
                            db.deleteChannelItem(item);
                        } else {
                            item.setAdded(false);
                            item.setAddedAt(0L);
                            item.setIndex(0);
                            db.insertOrUpdateChannelItem(item);
                        }

                        // Either way a delete record of type channel is stored for this channel.
                        ActivitiesItem activitiesItem = new ActivitiesItem(item);
                        activitiesItem.setType(ActivitiesItem.TYPE_CHANNEL);
                        activitiesItem.setAction(ActivitiesItem.ACTION_DELETE);
                        db.insertOrUpdateActivitiesItem(activitiesItem);

                        Util.showToast(ChannelListActivity.this, r.s(R.string.message_channel_delete), false);
                        refreshList();
                    }
                });
                sdf(dialog);
            }

            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {

            }
        });
        lv.setAdapter(adapter);

        // With the call in onResume, the list is loaded twice on first launch.
        refreshList();
    }

    class getChannelData extends AsyncTask<String, Void, ArrayList<VideoItem>> {
        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... strings) {
            // The single argument is a JSON array string; a null argument yields null, which
            // onPostExecute treats as a failed load.
            String json = strings[0];
            if(json == null)return null;
            ArrayList<VideoItem> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(json);
                for(int i=0;i<array.length();i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // Null entries are skipped, so the result can be shorter than the array.
                    if(obj == null)continue;
                    VideoItem item = new VideoItem(obj);
                    if(selChannelItem != null) {
                        item.setCId(selChannelItem.getCId());
                        item.setChannelTitle(selChannelItem.getTitle());
                        item.setChannelThumbnail(selChannelItem.getThumbnail());
                        item.setChannelCategory(selChannelItem.getCategory());
                    }
                    list.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            super.onPostExecute(videoItems);
            // A play only starts when more than one video came back; with exactly one, as with
            // null or none, the overlay is just hidden.
            if(videoItems != null && videoItems.size() > 1) {
                if(linkedList == null)linkedList = new ArrayList<>();
                else linkedList.clear();

                linkedList.addAll(videoItems);
                // openPlayer may start a new activity or open the panel; the loading overlay is
                // hidden afterwards in both branches.
                openPlayer();
                endLoading();
            } else {
                endLoading();
            }
        }
    }

    private void initPlayerMode() {
        // Starts as no choice; onExpanded replaces it with the saved mode each time the panel
        // opens.
        selPlayerMode = Common.PLAYER_MODE_NONE;

        playerModeExpand = fv(R.id.expand_player_mode);
        playerModeExpand.collapse(false);
        playerModeExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                // Reloading from sp drops any pick that was tapped but not saved the last time the
                // panel was open.
                selPlayerMode = sp.getPlayerMode();
                if(selPlayerMode == Common.PLAYER_MODE_VERTICAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.red_a_100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.gray4_a100));
                } else if(selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.red_a_100));
                } else {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.gray4_a100));
                }
            }

            @Override
            public void onCollapsed() {

            }
        });

        dimPlayerModeClose = fv(R.id.button_dim_sel_player_mode);
        // Tapping the dimmed area closes the panel without saving the pick.
        dimPlayerModeClose.setOnClickListener(v -> {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        });

        vPlayerModeLayout = fv(R.id.layout_mode_v);
        // These listeners use the text views assigned a few lines below; that works because they
        // only run on a click, after initPlayerMode has finished.
        vPlayerModeLayout.setOnClickListener(v -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);

            vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.red_a_100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.gray4_a100));
            selPlayerMode = Common.PLAYER_MODE_VERTICAL;
        });
        vPlayerModeText = fv(R.id.text_mode_v);

        hPlayerModeLayout = fv(R.id.layout_mode_h);
        hPlayerModeLayout.setOnClickListener(v -> {
            vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
            hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);

            vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.gray4_a100));
            hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelListActivity.this, R.color.red_a_100));
            selPlayerMode = Common.PLAYER_MODE_HORIZONTAL;
        });
        hPlayerModeText = fv(R.id.text_mode_h);

        playerModeSaveButton = fv(R.id.button_save_player_mode);
        playerModeSaveButton.setOnClickListener(v -> {
            // Saving with nothing picked only shows a toast and leaves the panel open.
            if(selPlayerMode == Common.PLAYER_MODE_NONE) {
                Util.showToast(ChannelListActivity.this, r.s(R.string.message_none_player_mode), false);
            }
            else {
                playerModeExpand.collapse(true);
                dimPlayerModeClose.setVisibility(View.GONE);

                // The saved mode decides which player openPlayer starts.
                sp.setPlayerMode(selPlayerMode);

                if(selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    Util.showToast(ChannelListActivity.this, r.s(R.string.message_player_selected_h), false);
                }
                else {
                    Util.showToast(ChannelListActivity.this, r.s(R.string.message_player_selected_v), false);
                }

                // Once the mode is saved, openPlayer goes on to start the player with the current
                // linkedList.
                openPlayer();
            }
        });
    }

    private void refreshList() {
        // Refills the existing list object instead of replacing it, so the adapter still holds the
        // same list.
        if(list == null)list = new ArrayList<>();
        else list.clear();

        list.addAll(db.getLocalChannelItems());
        // Delete mode is turned back on with every reload, so each row offers its delete button.
        if(adapter != null)adapter.setDeleteMode(true);
        // Needs emptyLayout and lv to be set; initView assigns both before it first calls this
        // method.
        boolean isEmpty = list.size() <= 0;

        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        lv.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private void openPlayer() {
        // While no mode is set, the panel is shown and no player starts; the panel's save button
        // calls back into this method.
        if(sp.isInitPlayerMode()) {
            dimPlayerModeClose.setVisibility(View.VISIBLE);
            playerModeExpand.expand(true);
        } else {
            // Only the vertical mode opens VPlayerActivity; every other value, PLAYER_MODE_NONE
            // included, opens HPlayerActivity.
            if(sp.getPlayerMode() == Common.PLAYER_MODE_VERTICAL)
            {
                Intent intent = new Intent(ChannelListActivity.this, VPlayerActivity.class);
                intent.putParcelableArrayListExtra("intent_data_play_items", linkedList);
                startActivity(intent);
            } else {
                Intent intent = new Intent(ChannelListActivity.this, HPlayerActivity.class);
                intent.putParcelableArrayListExtra("intent_data_play_items", linkedList);
                startActivity(intent);
            }
        }
    }

    private void startLoading() {
        // Does nothing before initView has assigned the overlay.
        if(loadingLayout == null)return;
        loadingLottie.playAnimation();
        // A very large repeat count keeps the animation looping for as long as a load takes;
        // endLoading stops it.
        loadingLottie.setRepeatCount(10000);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        if(loadingLayout == null)return;
        // Cancels only a running animation and hides only a visible overlay, so calling this twice
        // does nothing the second time.
        if(loadingLottie.isAnimating()) {
            loadingLottie.cancelAnimation();
        }
        if(loadingLayout.getVisibility() == View.VISIBLE)loadingLayout.setVisibility(View.GONE);
    }
}
