/*
 * Builds the home tab: four category buttons that open ChannelAppActivity with a category id, and
 * four horizontal lists of recommended playlists, local playlists, recommended channels and local
 * channels. initView, run from onCreateView, gives each list field a fresh ArrayList and an
 * adapter bound to that same list. refreshList later empties and refills those list objects in
 * place from db and app, then notifies the adapters, so the adapters always read the current
 * contents. Item taps in any list go through the shared adapter listeners to the
 * MainHomeFragmentListener from setListener, and nothing happens until one is set.
 */
package io.tm.k.stream.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.ChannelAdapter;
import io.tm.k.stream.adapter.PlaylistAdapter;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.base.BaseFragment;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.ui.ChannelAppActivity;

import java.util.ArrayList;
import java.util.Collections;

public class MainHomeFragment extends BaseFragment {

    /**
     * Host callback; playlist taps in either playlist section go to openPlaylist, channel taps in
     * either channel section go to openChannelDetail.
     */
    public interface MainHomeFragmentListener {
        void openChannelDetail(ChannelItem item);
        void openPlaylist(PlaylistItem item);
    }

    LinearLayout menuKPop;
    LinearLayout menuKBeauty;
    LinearLayout menuKDrama;
    LinearLayout menuKFood;
    MainHomeFragmentListener listener;

    RecyclerView channelLv;
    LinearLayoutManager channelManager;
    /**
     * Shared with channelAdapter, so refreshList clears and refills this same instance instead of
     * assigning a new list; the same holds for the other three item lists.
     */
    ArrayList<ChannelItem> channelItems;
    ChannelAdapter channelAdapter;

    RecyclerView playlistLv;
    LinearLayoutManager playlistManager;
    ArrayList<PlaylistItem> playlistItems;
    PlaylistAdapter playlistAdapter;

    LinearLayout localChannelLayout;
    RecyclerView localChannelLv;
    LinearLayoutManager localChannelManager;
    ArrayList<ChannelItem> localChannelItems;
    ChannelAdapter localChannelAdapter;

    LinearLayout localPlaylistLayout;
    RecyclerView localPlaylistLv;
    LinearLayoutManager localPlaylistManager;
    ArrayList<PlaylistItem> localPlaylistItems;
    PlaylistAdapter localPlaylistAdapter;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Called on every hint change, both when the tab is shown and when it is hidden, so the
        // recommended lists are reshuffled each time.
        refreshList();
    }

    /**
     * Splits db playlists into local and recommended, loads local channels from db, and copies
     * app.getRecommendItems() into the recommended channels. The two recommended lists are
     * shuffled, the local ones keep db order, and each local section is hidden when its list ends
     * up empty.
     */
    public void refreshList() {

        if (playlistItems == null) {
            playlistItems = new ArrayList<>();
        } else {
            playlistItems.clear();
        }

        if (localPlaylistItems == null) {
            localPlaylistItems = new ArrayList<>();
        } else {
            localPlaylistItems.clear();
        }

        if (localChannelItems == null) {
            localChannelItems = new ArrayList<>();
        } else {
            localChannelItems.clear();
        }

        // Without db the three lists above stay cleared but their adapters are not notified,
        // channelItems keeps its old contents, and the section visibility is left as it was.
        if (db == null) return;

        ArrayList<PlaylistItem> items = new ArrayList<>();

        items.addAll(db.getPlaylistItems());

        for (PlaylistItem item : items) {
            // The match ignores case, so a PId of "APP_LOCAL" also lands in the local list; every
            // other id goes to the recommended list.
            if (item.getPId().equalsIgnoreCase("app_local")) {
                localPlaylistItems.add(item);
            } else {
                playlistItems.add(item);
            }
        }

        // Only recommended playlists are shuffled; local playlists stay in the order db returned
        // them.
        Collections.shuffle(playlistItems);

        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }

        if (localPlaylistAdapter != null) {
            localPlaylistAdapter.notifyDataSetChanged();
        }

        localChannelItems.addAll(db.getLocalChannelItems());

        if (localChannelAdapter != null) {
            localChannelAdapter.notifyDataSetChanged();
        }

        if (channelItems == null) {
            channelItems = new ArrayList<>();
        }

        channelItems.clear();

        // A null recommendation list leaves channelItems empty after the clear above.
        if (app.getRecommendItems() != null) {
            channelItems.addAll(app.getRecommendItems());
            Collections.shuffle(channelItems);
        }

        if (channelAdapter != null) {
            channelAdapter.notifyDataSetChanged();
        }

        // Visibility is set after all lists are filled, so a section with zero items collapses
        // with GONE and reappears once it has at least one.
        localPlaylistLayout.setVisibility(localPlaylistItems.size() > 0 ? View.VISIBLE : View.GONE);
        localChannelLayout.setVisibility(localChannelItems.size() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setListener(MainHomeFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_home;
    }

    /**
     * All four lists use horizontal LinearLayoutManagers. Both playlist adapters share
     * playlistAdapterListener and both channel adapters share channelAdapterListener, so a tap
     * behaves the same in the recommended and local sections.
     */
    private void initView() {

        menuKPop = fv(R.id.button_menu_kpop);
        menuKPop.setOnClickListener(menuClickListener);

        menuKBeauty = fv(R.id.button_menu_kbeauty);
        menuKBeauty.setOnClickListener(menuClickListener);

        menuKDrama = fv(R.id.button_menu_kdrama);
        menuKDrama.setOnClickListener(menuClickListener);

        menuKFood = fv(R.id.button_menu_kfood);
        menuKFood.setOnClickListener(menuClickListener);


        playlistLv = fv(R.id.lv_recommend_playlist);
        playlistItems = new ArrayList<>();
        playlistManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        playlistLv.setLayoutManager(playlistManager);
        playlistAdapter = new PlaylistAdapter(this.getActivity(), R.layout.item_trend_video, playlistItems, playlistAdapterListener);
        playlistLv.setAdapter(playlistAdapter);



        localPlaylistLayout = fv(R.id.layout_local_playlist);
        localPlaylistLv = fv(R.id.lv_local_playlist);
        localPlaylistItems = new ArrayList<>();
        localPlaylistManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        localPlaylistLv.setLayoutManager(localPlaylistManager);
        localPlaylistAdapter = new PlaylistAdapter(this.getActivity(), R.layout.item_trend_video, localPlaylistItems, playlistAdapterListener);
        localPlaylistLv.setAdapter(localPlaylistAdapter);



        channelLv = fv(R.id.lv_recommend_channel);
        channelItems = new ArrayList<>();
        channelManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        channelLv.setLayoutManager(channelManager);
        channelAdapter = new ChannelAdapter(this.getActivity(), R.layout.item_channel_type_a, channelItems, channelAdapterListener);
        channelLv.setAdapter(channelAdapter);



        localChannelLayout = fv(R.id.layout_local_channel);
        localChannelLv = fv(R.id.lv_local_channel);
        localChannelItems = new ArrayList<>();
        localChannelManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        localChannelLv.setLayoutManager(localChannelManager);
        localChannelAdapter = new ChannelAdapter(this.getActivity(), R.layout.item_channel_type_a, localChannelItems, channelAdapterListener);
        localChannelLv.setAdapter(localChannelAdapter);
    }

    /**
     * One listener serves all four menu buttons; the clicked view id picks the value of the
     * intent_channel_app_id extra, e.g. the K-Food button sends "app_kfood". Any other id still
     * starts ChannelAppActivity, just without that extra.
     */
    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent i = new Intent(getActivity(), ChannelAppActivity.class);

            switch (view.getId()) {
                case R.id.button_menu_kpop:
                    i.putExtra("intent_channel_app_id", "app_kpop");
                    break;
                case R.id.button_menu_kbeauty:
                    i.putExtra("intent_channel_app_id", "app_kbeauty");
                    break;
                case R.id.button_menu_kdrama:
                    i.putExtra("intent_channel_app_id", "app_kdrama");
                    break;
                case R.id.button_menu_kfood:
                    i.putExtra("intent_channel_app_id", "app_kfood");
                    break;
            }

            startActivity(i);
        }
    };

    /**
     * Clicks forward the item only when a host listener is set; long clicks are ignored.
     */
    PlaylistAdapter.PlaylistAdapterListener playlistAdapterListener = new PlaylistAdapter.PlaylistAdapterListener() {
        @Override
        public void OnItemClick(int position, PlaylistItem item) {
            if (listener != null) {
                listener.openPlaylist(item);
            }
        }

        @Override
        public void OnItemLongClick(int position, PlaylistItem item) {

        }
    };

    /**
     * Only item clicks are forwarded to the host; long click, add, delete and drag callbacks do
     * nothing on this screen.
     */
    ChannelAdapter.ChannelAdapterListener channelAdapterListener = new ChannelAdapter.ChannelAdapterListener() {
        @Override
        public void OnItemClick(int position, ChannelItem item) {
            if (listener != null) {
                listener.openChannelDetail(item);
            }
        }

        @Override
        public void OnItemLongClick(int position, ChannelItem item) {

        }

        @Override
        public void onAddButtonClick(int position, ChannelItem item) {

        }

        @Override
        public void onDeleteButtonClick(int position, ChannelItem item) {

        }

        @Override
        public void onStartDrag(ReAbstractViewHolder holder) {

        }
    };
}
