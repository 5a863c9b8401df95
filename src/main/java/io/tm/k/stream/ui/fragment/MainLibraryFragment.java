/*
 * Library tab made of four buttons wired in initView after onCreateView. Three buttons start
 * PlaylistActivity, ChannelListActivity or ActivitiesActivity directly from the fragment. The
 * rate-app button instead hands off to the host through MainLibraryFragmentListener, so it needs
 * setListener to have been called.
 */
package io.tm.k.stream.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseFragment;
import io.tm.k.stream.ui.ActivitiesActivity;
import io.tm.k.stream.ui.ChannelListActivity;
import io.tm.k.stream.ui.PlaylistActivity;

public class MainLibraryFragment extends BaseFragment {

    /**
     * Host callback for the rate-app button, the only action this fragment does not handle itself.
     */
    public interface MainLibraryFragmentListener {
        void onOpenRateApp();
    }

    LinearLayout playlistLayout;
    LinearLayout channelListLayout;
    LinearLayout activitiesLayout;
    LinearLayout rateAppLayout;

    MainLibraryFragmentListener listener;

    public MainLibraryFragment() {

    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_library;
    }

    public void setListener(MainLibraryFragmentListener listener) {
        this.listener = listener;
    }

    private void initView() {
        playlistLayout = fv(R.id.button_playlist);
        playlistLayout.setOnClickListener(v -> startActivity(new Intent(getActivity(), PlaylistActivity.class)));

        channelListLayout = fv(R.id.button_channel_list);
        channelListLayout.setOnClickListener(v -> startActivity(new Intent(getActivity(), ChannelListActivity.class)));

        activitiesLayout = fv(R.id.button_activities);
        activitiesLayout.setOnClickListener(v -> startActivity(new Intent(getActivity(), ActivitiesActivity.class)));

        rateAppLayout = fv(R.id.button_rate_app);
        // Does nothing until setListener has supplied a listener, unlike the other three buttons,
        // which need no host.
        rateAppLayout.setOnClickListener(v -> {
            if (listener != null) {
                listener.onOpenRateApp();
            }
        });
    }
}
