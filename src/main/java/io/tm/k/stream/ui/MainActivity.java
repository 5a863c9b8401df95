/*
 * Runs the app's main screen: home, search and library fragments sit in three containers whose
 * visibility is switched by a bottom menu, with overlay panels for exit confirmation, loading,
 * player-mode choice and app rating. Fragment taps arrive through the listener fields. Each path
 * fills the shared linkedList with VideoItems and then calls openPlayer, which either opens the
 * player-mode panel or starts the vertical or horizontal player with that list. Lists come from a
 * network call parsed by getChannelData, from JSON scraped out of page scripts with Jsoup by
 * getRecommendPlaylist and PlayVideoTask, or from local database rows. Background tasks show the
 * loading overlay before they run and hide it on the main thread afterward.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.tm.k.stream.R;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.network.KTV_network;
import io.tm.k.stream.ui.fragment.MainBottomMenuFragment;
import io.tm.k.stream.ui.fragment.MainHomeFragment;
import io.tm.k.stream.ui.fragment.MainLibraryFragment;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class MainActivity extends BaseActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the Common.MAIN_MENU_* value of the container now shown. The home button and the
     * bottom menu listener compare a tap against it so a repeated tap does nothing, and onResume
     * uses it to pick which fragment to hint as visible.
     */
    int currMenu = Common.MAIN_MENU_HOME;

    LinearLayout homeLayout, searchLayout, libraryLayout;
    MainSearchFragment searchFragment; //검색 화면
    MainLibraryFragment libraryFragment; //라이브러리 화면
    MainHomeFragment homeFragment; //홈
    MainBottomMenuFragment bottomMenuFragment;

    LinearLayout topLayout;
    ImageButton settingButton;

    LinearLayout exitLayout;
    Button exitCancelButton;
    Button exitButton;

    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;

    ExpandLayout playerModeExpand;
    Button playerModeSaveButton;
    LinearLayout vPlayerModeLayout, hPlayerModeLayout;
    TextView vPlayerModeText, hPlayerModeText;
    View dimPlayerModeClose;

    ExpandLayout rateAppExpand;
    LottieAnimationView rateAppLottie;
    Button rateNegativeButton, ratePositiveButton;
    View dimRateClose;

    /**
     * Pending choice in the player-mode panel. It is reloaded from sp.getPlayerMode() each time
     * the panel expands and changed by the two option taps, but it is passed to sp.setPlayerMode
     * only by the save button.
     */
    int selPlayerMode;

    ChannelItem selChannelItem; //선택한 채널 아이템
    /**
     * Play queue handed to the player activity. Every source creates it lazily, then clears and
     * refills it before calling openPlayer, so a new selection replaces the previous items instead
     * of appending to them.
     */
    ArrayList<VideoItem> linkedList; //재생 아이템 리스트

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Locks the main screen to portrait whatever the device orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // initView creates the fragments and the rate and exit panels. initPlayerMode then binds
        // the player-mode panel, which openPlayer expands on the first play.
        initView();

        initPlayerMode();
    }

    /**
     * Back first closes an open player-mode panel. Otherwise it only shows the exit confirmation
     * instead of finishing; the real exit is the exit button, which calls the superclass handler.
     */
    @Override
    public void onBackPressed() {
        if (dimPlayerModeClose != null && dimPlayerModeClose.getVisibility() == View.VISIBLE) {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        }else{
            if (exitLayout != null) {
                exitLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void initView(){
        // Does the same switch as the bottom menu's home branch, and also calls
        // bottomMenuFragment.setCurrentMenu so the bottom menu shows home as selected.
        fv(R.id.button_home).setOnClickListener(v -> {
            if (currMenu == Common.MAIN_MENU_HOME){
                return;
            }

            homeLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            libraryLayout.setVisibility(View.GONE);
            currMenu = Common.MAIN_MENU_HOME;
            bottomMenuFragment.setCurrentMenu(currMenu);

            if (homeFragment != null){
                homeFragment.setUserVisibleHint(true);
            }
        });

        topLayout = fv(R.id.layout_top);

        //setting button
        settingButton = fv(R.id.button_setting);
        settingButton.setOnClickListener(v -> {
            Intent setIntent = new Intent(this, SettingsActivity.class);
            startActivity(setIntent);
        });

        // All three content fragments are attached at once, each replacing the contents of its own
        // container. Only container visibility decides which one the user sees.
        searchLayout = fv(R.id.layout_channel);
        searchFragment = new MainSearchFragment();
        searchFragment.setListener(searchFragmentListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_channel, searchFragment).commit();

        libraryLayout = fv(R.id.layout_library);
        libraryFragment = new MainLibraryFragment();
        libraryFragment.setListener(libraryFragmentListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_library, libraryFragment).commit();

        // Home lives in the layout_idol container and is the container shown at start, which
        // matches currMenu's initial value.
        homeLayout = fv(R.id.layout_idol);
        homeFragment = new MainHomeFragment();
        homeFragment.setListener(homeFragmentListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_idol, homeFragment).commit();

        bottomMenuFragment = new MainBottomMenuFragment();
        bottomMenuFragment.setListener(bottomMenuListener);
        getSupportFragmentManager().beginTransaction().replace(R.id.layout_main_bottom_menu, bottomMenuFragment).commit();

        exitLayout = fv(R.id.layout_exit);
        exitLayout.setOnClickListener(v -> exitLayout.setVisibility(View.GONE));
        exitCancelButton = fv(R.id.button_exit_cancel);
        exitCancelButton.setOnClickListener(v -> exitLayout.setVisibility(View.GONE));
        exitButton = fv(R.id.button_exit_ok);
        // Calls the superclass handler directly, because this class's onBackPressed would only
        // show the exit panel again.
        exitButton.setOnClickListener(v -> MainActivity.super.onBackPressed());

        loadingLayout = fv(R.id.layout_loading);
        // The loading overlay starts hidden while its animation already loops, so startLoading
        // only has to reveal it.
        loadingLayout.setVisibility(View.GONE);
        loadingLottie = fv(R.id.lottie_loading);
        loadingLottie.playAnimation();
        loadingLottie.setRepeatCount(10000);

        rateAppExpand = fv(R.id.expand_rate_app);
        rateAppExpand.collapse(false);
        // Expanding the rate panel starts its looping animation and calls
        // sp.resetReviewNotiOpenCount(); collapsing it stops the animation. The null checks matter
        // because this listener is registered before rateAppLottie is assigned below.
        rateAppExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                if (rateAppLottie == null){
                    return;
                }
                rateAppLottie.playAnimation();
                rateAppLottie.setRepeatCount(10000);

                sp.resetReviewNotiOpenCount();
            }

            @Override
            public void onCollapsed() {
                if (rateAppLottie == null){
                    return;
                }

                if (rateAppLottie.isAnimating()){
                    rateAppLottie.cancelAnimation();
                }
            }
        });

        // The dim view behind the rate panel closes it on a tap outside. onOpenRateApp makes it
        // visible together with the expand.
        dimRateClose = fv(R.id.button_dim_rate_app);
        dimRateClose.setOnClickListener(v -> {
            rateAppExpand.collapse(true);
            dimRateClose.setVisibility(View.GONE);
        });

        rateAppLottie = fv(R.id.lottie_rate_app);
        rateNegativeButton = fv(R.id.button_rate_negative);
        rateNegativeButton.setOnClickListener(v -> {
            rateAppExpand.collapse(true);
            dimRateClose.setVisibility(View.GONE);
        });

        ratePositiveButton = fv(R.id.button_rate_positive);
        // Closes the panel, calls sp.setShowReviewNoti(false), then opens the store page whose URL
        // is Common.PLAYSTORE_URL followed by this app's package name.
        ratePositiveButton.setOnClickListener(v -> {
            rateAppExpand.collapse(true);
            dimRateClose.setVisibility(View.GONE);

            sp.setShowReviewNoti(false);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(Common.PLAYSTORE_URL + getPackageName()));
            startActivity(intent);
        });

        // Runs on every onCreate. Each call hands db.insertOrUpdatePlaylistItem one of four fixed
        // playlists, all with category "category_url", a fixed pId and playlist id, and the
        // current time.
        db.insertOrUpdatePlaylistItem(new PlaylistItem().setTitle("K-Beauty")
                .setCategory("category_url")
                .setPId("PLjyrB-3xWtsxZ8oWx7tehVx_3zYS4xAYP")
                .setPlaylistId("id_kbeauty")
                .setAt(System.currentTimeMillis()));
        db.insertOrUpdatePlaylistItem(new PlaylistItem().setTitle("K-Food")
                .setCategory("category_url")
                .setPId("PLjyrB-3xWtsyNxzd5cBTghBitrA5gmK1d")
                .setPlaylistId("id_kfood")
                .setAt(System.currentTimeMillis()));
        db.insertOrUpdatePlaylistItem(new PlaylistItem().setTitle("K-POP")
                .setCategory("category_url")
                .setPId("PLjyrB-3xWtszhX4nC-IDP2Xw896I2jCTs")
                .setPlaylistId("id_kpop")
                .setAt(System.currentTimeMillis()));
        db.insertOrUpdatePlaylistItem(new PlaylistItem().setTitle("K-Drama")
                .setCategory("category_url")
                .setPId("PLjyrB-3xWtsyyCoY5WLKInEojS3EV1tI-")
                .setPlaylistId("id_kdrama")
                .setAt(System.currentTimeMillis()));
    }

    /**
     * The null check covers calls made before initView has bound the overlay.
     */
    private void startLoading(){
        if (loadingLayout == null){
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay only while it is visible, so repeated calls from the several finish paths
     * do nothing after the first.
     */
    private void endLoading(){
        if (loadingLayout == null){
            return;
        }
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the panel where the user picks vertical or horizontal playback. openPlayer expands it
     * while sp.isInitPlayerMode() is true, and saving a choice goes on to play the pending
     * linkedList.
     */
    private void initPlayerMode(){
        playerModeExpand = fv(R.id.expand_player_mode);
        playerModeExpand.collapse(false);
        playerModeExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                //highlight the saved player mode
                selPlayerMode = sp.getPlayerMode();
                if (selPlayerMode == Common.PLAYER_MODE_VERTICAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red_a_100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray4_a100));
                } else if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.red_a_100));
                } else {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.gray4_a100));
                }
            }

            @Override
            public void onCollapsed() {
            }
        });

        dimPlayerModeClose = fv(R.id.button_dim_sel_player_mode);
        dimPlayerModeClose.setOnClickListener(v -> {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        });

        vPlayerModeLayout = fv(R.id.layout_mode_v);
        // A tap only moves the red highlight and sets selPlayerMode. Nothing is stored until the
        // save button is pressed.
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
        // With no choice made, a toast appears and the panel stays open. Otherwise the panel
        // closes, the mode is stored and openPlayer runs again to play the pending list; if
        // sp.isInitPlayerMode() still returned true at that point, the panel would just reopen.
        playerModeSaveButton.setOnClickListener(v -> {
            if (selPlayerMode == Common.PLAYER_MODE_NONE) {
                Util.showToast(this, r.s(R.string.message_none_player_mode), false);
            } else {
                playerModeExpand.collapse(true);
                dimPlayerModeClose.setVisibility(View.GONE);

                sp.setPlayerMode(selPlayerMode);
                if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    Util.showToast(this, r.s(R.string.message_player_selected_h), false);
                } else {
                    Util.showToast(this, r.s(R.string.message_player_selected_v), false);
                }

                openPlayer();
            }
        });
    }

    /**
     * Receives the index of the tapped bottom tab. Visibility of all three containers is set
     * before the switch, so an index matching no case hides every container and leaves currMenu
     * unchanged.
     */
    MainBottomMenuFragment.MainBottomMenuListener bottomMenuListener = index -> {
        if (currMenu == index){
            return;
        }

        homeLayout.setVisibility(index == Common.MAIN_MENU_HOME? View.VISIBLE : View.GONE);
        searchLayout.setVisibility(index == Common.MAIN_MENU_SEARCH? View.VISIBLE : View.GONE);
        libraryLayout.setVisibility(index == Common.MAIN_MENU_LIBRARY? View.VISIBLE : View.GONE);

        switch (index){
            case Common.MAIN_MENU_HOME:
                currMenu = Common.MAIN_MENU_HOME;
                if (homeFragment != null){
                    homeFragment.setUserVisibleHint(true);
                }
                break;
            case Common.MAIN_MENU_SEARCH:
                currMenu = Common.MAIN_MENU_SEARCH;
                if (searchFragment != null){
                    searchFragment.setUserVisibleHint(true);
                }
                break;
            case Common.MAIN_MENU_LIBRARY:
                currMenu = Common.MAIN_MENU_LIBRARY;
                if (libraryFragment != null){
                    libraryFragment.setUserVisibleHint(true);
                }
                break;
        }
    };

    /**
     * Listener for taps in the home fragment; both callbacks end by filling linkedList and playing
     * it.
     */
    MainHomeFragment.MainHomeFragmentListener homeFragmentListener = new MainHomeFragment.MainHomeFragmentListener() {
        @Override
        public void openChannelDetail(ChannelItem item) {
            // Stores the channel in selChannelItem for getChannelData to stamp onto each parsed
            // video, and records a channel play activity before the request starts.
            try {
                selChannelItem = item;

                ActivitiesItem activitiesItem = new ActivitiesItem(selChannelItem);
                activitiesItem.setType(ActivitiesItem.TYPE_CHANNEL);
                activitiesItem.setAction(ActivitiesItem.ACTION_PLAY);
                db.insertOrUpdateActivitiesItem(activitiesItem);

                // Loading is hidden by getChannelData when data.first is true, and at once
                // otherwise or on an error.
                startLoading();
                // Asks for the channel's video list with "1" as the second argument. The result is
                // a pair: first is a success flag and second holds the payload.
                KTV_network.getVideoList(item.getCId(), "1")
                        .flatMap(data -> {
                            return Observable.just(data);
                        })
                        .doOnError(e1 -> {

                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(data -> {
                            if (data.first) {
                                String json = data.second.toString();
                                // The payload's string form must be a JSON array, since
                                // getChannelData parses it with new JSONArray.
                                new getChannelData().execute(json);
                            } else {
                                endLoading();
                            }
                        }, e -> {
                            e.printStackTrace();
                            endLoading();
                        });
            } catch (Exception e){
                LogUtil.log(e.getMessage());
            }
        }

        @Override
        public void openPlaylist(PlaylistItem item) {

            //로컬 적용
            if (item.getPId().equalsIgnoreCase("app_local")){
                if (linkedList == null) {
                    linkedList = new ArrayList<>();
                }else{
                    linkedList.clear();
                }
                linkedList.addAll(db.getVideoItemsByPlaylist(item.getPlaylistId()));

                ActivitiesItem activitiesItem = new ActivitiesItem(item);
                activitiesItem.setType(ActivitiesItem.TYPE_PLAYLIST);
                activitiesItem.setAction(ActivitiesItem.ACTION_PLAY);
                db.insertOrUpdateActivitiesItem(activitiesItem);

                openPlayer();
                return;
            }

            new getRecommendPlaylist().execute(item.getPId());
        }
    };

    /**
     * Written from the worker thread by both scraping tasks to name which script form matched, and
     * shown as a toast by getRecommendPlaylist when LogUtil.DEBUG_MODE is on. It is never reset,
     * so a later fetch that matches no script still shows the last value.
     */
    String debug_message_init = "";

    /**
     * Loads the playlist page at Common.URL_Y with Jsoup, finds the script holding the
     * initial-data JSON, follows a fixed key path down to the playlist entries and turns each one
     * into a VideoItem.
     */
    class getRecommendPlaylist extends AsyncTask<String, Void, ArrayList<VideoItem>>{
        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... strings) {
            String pId = strings[0];
            // An empty id returns null, which onPostExecute treats the same as a fetch with no
            // videos.
            if (TextUtils.isEmpty(pId)){
                return null;
            }

            ArrayList<VideoItem> videoItems = new ArrayList<>();
            videoItems.clear();

            String url = Common.URL_Y + "/playlist?list=" + pId;
            try {
                Document doc = Jsoup.connect(url).get();
                if (doc == null) {
                    return null;
                }

                // Element.toString gives the whole script element, tags included, so the cuts
                // below have to strip the closing tag as well.
                Elements es = doc.select("script");
                for (Element e : es) {
                    String elementText = e.toString();
                    // Only scripts containing one of the two initial-data markers are parsed;
                    // every other script is skipped.
                    if (elementText.indexOf("var ytInitialData") < 0 && elementText.indexOf("window[\"ytInitialData\"]") < 0){
                        continue;
                    }

                    String jsonText = "";
                    // In the window form the JSON runs from the first "{" to the start of the
                    // player-response marker. If that marker is missing, indexOf gives -1,
                    // substring throws, and the outer catch ends the scan with the list still
                    // empty.
                    if (elementText.indexOf("window[\"ytInitialData\"]") >= 0){
                        jsonText = elementText.substring(elementText.indexOf("{"), elementText.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        debug_message_init = "window ytInitialData";
                    }else{
                        // In the var form the text runs from the first "{" to the end. For
                        // example, "<script>var ytInitialData = {"a":1};</script>" becomes
                        // "{"a":1};</script>", and cutting at the last ";" below leaves "{"a":1}".
                        jsonText = elementText.substring(elementText.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }
                    if (TextUtils.isEmpty(jsonText)){
                        continue;
                    }
                    jsonText = jsonText.trim();
                    // Drops the final ";" and everything after it. With no ";" present,
                    // lastIndexOf gives -1 and substring throws, which is caught outside the loop.
                    jsonText = jsonText.substring(0, jsonText.lastIndexOf(";"));
                    if (TextUtils.isEmpty(jsonText)){
                        continue;
                    }

                    try {
                        JSONObject json = new JSONObject(jsonText);

                        // Always takes the first tab, first section and first item section. Any
                        // missing key throws a JSONException that is caught below, so this script
                        // adds nothing and the loop moves on to the next one.
                        JSONArray vListJson = json.getJSONObject("contents")
                                .getJSONObject("twoColumnBrowseResultsRenderer")
                                .getJSONArray("tabs")
                                .getJSONObject(0)
                                .getJSONObject("tabRenderer")
                                .getJSONObject("content")
                                .getJSONObject("sectionListRenderer")
                                .getJSONArray("contents")
                                .getJSONObject(0)
                                .getJSONObject("itemSectionRenderer")
                                .getJSONArray("contents")
                                .getJSONObject(0)
                                .getJSONObject("playlistVideoListRenderer")
                                .getJSONArray("contents");


                        // Each entry has its own try, so an entry without playlistVideoRenderer or
                        // videoId is skipped and the rest are kept.
                        for (int i = 0; i < vListJson.length(); i++) {
                            try {
                                JSONObject vItem = vListJson.getJSONObject(i).getJSONObject("playlistVideoRenderer");
                                String videoId = vItem.getString("videoId");
                                String title = "";
                                // The title is taken from simpleText if present, otherwise from
                                // the text of the first run, and stays empty if neither exists.
                                if (vItem.getJSONObject("title").has("simpleText")) {
                                    title = vItem.getJSONObject("title").getString("simpleText");
                                } else if (vItem.getJSONObject("title").has("runs")) {
                                    title = vItem.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                                }

                                String thumbnailUrl;
                                // Builds the thumbnail URL from the video id, using the maxres
                                // image on tablets and the sd image otherwise.
                                if (Util.isTablet(MainActivity.this)) {
                                    thumbnailUrl = String.format(Common.URL_Y_IMG + "/vi_webp/%s/maxresdefault.webp", videoId);
                                } else {
                                    thumbnailUrl = String.format(Common.URL_Y_IMG + "/vi_webp/%s/sddefault.webp", videoId);
                                }
                                if (TextUtils.isEmpty(thumbnailUrl) && vItem.has("thumbnail")) {
                                    JSONArray thumbnails = vItem.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                    if (thumbnails != null && thumbnails.length() > 0) {
                                        JSONObject temp = thumbnails.getJSONObject(thumbnails.length() - 1);
                                        thumbnailUrl = temp.getString("url");
                                    }
                                }

                                // Skips entries titled "[비공개 동영상]" ("[Private video]") and entries
                                // with an empty id.
                                if (title.equalsIgnoreCase("[비공개 동영상]") || TextUtils.isEmpty(videoId)){
                                    continue;
                                }

                                VideoItem videoItem = new VideoItem();
                                videoItem.setVId(videoId);
                                if (TextUtils.isEmpty(thumbnailUrl)) {
                                    thumbnailUrl = String.format(Common.URL_Y_IMG + "/vi_webp/%s/hqdefault.webp", videoId);
                                    videoItem.setThumbnail(thumbnailUrl);
                                } else {
                                    videoItem.setThumbnail(thumbnailUrl);
                                }
                                videoItem.setTitle(title);
                                videoItems.add(videoItem);

                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                        }
                    }catch (Exception e3){
                        e3.printStackTrace();
                    }

                    // The first script that yields at least one video ends the scan with that
                    // list.
                    if (videoItems.size() > 0){
                        return videoItems;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Reaching here returns the list, which may be empty. Only the early returns give
            // null.
            return videoItems;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            super.onPostExecute(videoItems);

            endLoading();

            // Debug builds show which script form was last matched.
            if (!TextUtils.isEmpty(debug_message_init) && LogUtil.DEBUG_MODE) {
                Util.showToast(MainActivity.this, debug_message_init, true);
            }

            // A failed fetch or parse gives no videos, and then nothing is played.
            if (videoItems == null || videoItems.size() <= 0){
                return;
            }

            if (linkedList == null) {
                linkedList = new ArrayList<>();
            } else {
                linkedList.clear();
            }
            linkedList.addAll(videoItems);

            openPlayer();
        }
    }

    /**
     * Opening the rate panel shows its dim view and expands it. The panel's expand listener then
     * starts the animation and calls sp.resetReviewNotiOpenCount().
     */
    MainLibraryFragment.MainLibraryFragmentListener libraryFragmentListener = new MainLibraryFragment.MainLibraryFragmentListener() {
        @Override
        public void onOpenRateApp() {
            dimRateClose.setVisibility(View.VISIBLE);
            rateAppExpand.expand(true);
        }
    };

    MainSearchFragment.MainSearchFragmentListener searchFragmentListener = new MainSearchFragment.MainSearchFragmentListener() {
        @Override
        public void onOpenPlayer(VideoItem videoItem) {
            if (videoItem == null){
                return;
            }

            ActivitiesItem activitiesItem = new ActivitiesItem(videoItem);
            activitiesItem.setType(ActivitiesItem.TYPE_VIDEO);
            activitiesItem.setAction(ActivitiesItem.ACTION_PLAY);
            db.insertOrUpdateActivitiesItem(activitiesItem);

            new PlayVideoTask().execute(videoItem);
        }

        @Override
        public void openSearchView(int type) {
            Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
            searchIntent.putExtra("intent_search_type", type);

            startActivity(searchIntent);
        }

        @Override
        public void openChannelDetail(ChannelItem item) {
            if (item == null){
                return;
            }

            Intent channelIntent = new Intent(MainActivity.this, ChannelDetailActivity.class);
            channelIntent.putExtra("intent_channel_item", item);

            startActivity(channelIntent);
        }
    };

    /**
     * While sp.isInitPlayerMode() is true, it only opens the mode panel and leaves linkedList
     * waiting for the save button. Otherwise PLAYER_MODE_VERTICAL starts VPlayerActivity and every
     * other value starts HPlayerActivity, with linkedList passed as "intent_data_play_items"; that
     * extra requires VideoItem to be Parcelable.
     */
    private void openPlayer(){
        if (sp.isInitPlayerMode()){
            dimPlayerModeClose.setVisibility(View.VISIBLE);
            playerModeExpand.expand(true);
        }else{
            if (sp.getPlayerMode() == Common.PLAYER_MODE_VERTICAL) {
                Intent veditIntent = new Intent(this, VPlayerActivity.class);
                veditIntent.putParcelableArrayListExtra("intent_data_play_items", linkedList);

                startActivity(veditIntent);
            }else{
                Intent heditIntent = new Intent(this, HPlayerActivity.class);
                heditIntent.putParcelableArrayListExtra("intent_data_play_items", linkedList);

                startActivity(heditIntent);
            }
        }
    }

    @Override
    protected void onResume() {
        // Gives the visible fragment its visible hint again on return from another activity, such
        // as a player or settings.
        super.onResume();

        switch (currMenu){
            case Common.MAIN_MENU_HOME:
                if (homeFragment != null){
                    homeFragment.setUserVisibleHint(true);
                }
                break;
            case Common.MAIN_MENU_SEARCH:
                if (searchFragment != null) {
                    searchFragment.setUserVisibleHint(true);
                }
                break;
            case Common.MAIN_MENU_LIBRARY:
                if (libraryFragment != null){
                    libraryFragment.setUserVisibleHint(true);
                }
                break;
        }
    }

    /**
     * Loads the watch page of the tapped video, collects its related videos from the secondary
     * results, and plays a queue that starts with the tapped video.
     */
    private class PlayVideoTask extends AsyncTask<VideoItem, Void, ArrayList<VideoItem>>{

        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(VideoItem... items) {
            VideoItem videoItem = items[0];
            if (videoItem == null){
                return null;
            }

            // Shares the script search and JSON cutting steps with getRecommendPlaylist; only the
            // key path and the per-entry parsing differ.
            ArrayList<VideoItem> videoItems = new ArrayList<>();
            videoItems.clear();

            String url = Common.URL_Y + "/watch?v=" + videoItem.getVId();
            try {
                Document doc = Jsoup.connect(url).get();
                if (doc == null) {
                    return null;
                }

                Elements es = doc.select("script");
                for (Element e : es) {
                    String elementText = e.toString();
                    if (elementText.indexOf("var ytInitialData") < 0 && elementText.indexOf("window[\"ytInitialData\"]") < 0){
                        continue;
                    }

                    String jsonText = "";
                    if (elementText.indexOf("window[\"ytInitialData\"]") >= 0){
                        jsonText = elementText.substring(elementText.indexOf("{"), elementText.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        debug_message_init = "window ytInitialData";
                    }else{
                        jsonText = elementText.substring(elementText.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }
                    if (TextUtils.isEmpty(jsonText)){
                        continue;
                    }
                    jsonText = jsonText.trim();
                    jsonText = jsonText.substring(0, jsonText.lastIndexOf(";"));
                    if (TextUtils.isEmpty(jsonText)){
                        continue;
                    }

                    try {
                        JSONObject json = new JSONObject(jsonText);

                       // A page without this secondaryResults path throws here, and the exception
                       // is dropped silently by the catch below.
                       JSONArray vListJson = json.getJSONObject("contents")
                                .getJSONObject("twoColumnWatchNextResults")
                                .getJSONObject("secondaryResults")
                                .getJSONObject("secondaryResults")
                               .getJSONArray("results");


                        for (int i = 0; i < vListJson.length(); i++) {
                            // Each entry is tried once as videoPrimaryInfoRenderer and once as
                            // compactVideoRenderer. The attempt whose key is missing throws and is
                            // ignored, so an entry of either kind adds one item.
                            try{
                                JSONObject vItem = vListJson.getJSONObject(i).getJSONObject("videoPrimaryInfoRenderer");
                                String videoId = vItem.getString("videoId");
                                String title = "";
                                if (vItem.getJSONObject("title").has("simpleText")) {
                                    title = vItem.getJSONObject("title").getString("simpleText");
                                } else if (vItem.getJSONObject("title").has("runs")) {
                                    title = vItem.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                                }

                                // Entries that lack viewCountText or publishedTimeText throw and
                                // are dropped. For example, "1,234 views" and "2 days ago" give
                                // the description "1,234 views • 2 days ago".
                                JSONObject viewCount = vItem.getJSONObject("viewCountText");
                                String viewCountText = viewCount.getString("simpleText");
                                JSONObject pubTimeText = vItem.getJSONObject("publishedTimeText");
                                String pubTimeString = pubTimeText.getString("simpleText");
                                String description = viewCountText + " • " + pubTimeString;

                                // Uses the last entry of the thumbnails array; with three entries
                                // that is index 2.
                                String thumbnailUrl = "";
                                JSONArray thumbnails = vItem.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                if (thumbnails != null && thumbnails.length() > 0) {
                                    JSONObject temp = thumbnails.getJSONObject(thumbnails.length() - 1);
                                    thumbnailUrl = temp.getString("url");
                                }

                                VideoItem videoItem2 = new VideoItem();
                                videoItem2.setVId(videoId);
                                videoItem2.setThumbnail(thumbnailUrl);
                                videoItem2.setTitle(title);
                                videoItem2.setDescription(description);
                                // Stamps each related video with the current time through
                                // setHistoryAt.
                                videoItem2.setHistoryAt(System.currentTimeMillis());
                                videoItems.add(videoItem2);
                            }catch (Exception e2){

                            }


                            // The same parsing as above, for the compactVideoRenderer form of an
                            // entry.
                            try{
                                JSONObject vItem = vListJson.getJSONObject(i).getJSONObject("compactVideoRenderer");
                                String videoId = vItem.getString("videoId");
                                String title = "";
                                if (vItem.getJSONObject("title").has("simpleText")) {
                                    title = vItem.getJSONObject("title").getString("simpleText");
                                } else if (vItem.getJSONObject("title").has("runs")) {
                                    title = vItem.getJSONObject("title").getJSONArray("runs").getJSONObject(0).getString("text");
                                }

                                JSONObject viewCount = vItem.getJSONObject("viewCountText");
                                String viewCountText = viewCount.getString("simpleText");
                                JSONObject pubTimeText = vItem.getJSONObject("publishedTimeText");
                                String pubTimeString = pubTimeText.getString("simpleText");
                                String description = viewCountText + " • " + pubTimeString;

                                String thumbnailUrl = "";
                                JSONArray thumbnails = vItem.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                if (thumbnails != null && thumbnails.length() > 0) {
                                    JSONObject temp = thumbnails.getJSONObject(thumbnails.length() - 1);
                                    thumbnailUrl = temp.getString("url");
                                }

                                VideoItem videoItem2 = new VideoItem();
                                videoItem2.setVId(videoId);
                                videoItem2.setThumbnail(thumbnailUrl);
                                videoItem2.setTitle(title);
                                videoItem2.setDescription(description);
                                videoItem2.setHistoryAt(System.currentTimeMillis());
                                videoItems.add(videoItem2);
                            }catch (Exception e2){

                            }
                        }
                    }catch (Exception e3){

                    }

                    // Prepends the tapped video so it plays first. For example, 20 related videos
                    // give a queue of 21.
                    if (videoItems.size() > 0){
                        videoItems.add(0, videoItem);
                        return videoItems;
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            return videoItems;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            // Null, or any list without related videos, plays nothing. Since the tapped video is
            // added only when related videos were found, a playable list always has at least two
            // items.
            if (videoItems == null || videoItems.size() <= 1){
                endLoading();
                return;
            }

            if (linkedList == null) {
                linkedList = new ArrayList<>();
            } else {
                linkedList.clear();
            }
            linkedList.addAll(videoItems);

            // openPlayer starts the player or opens the mode panel before the overlay is hidden.
            openPlayer();
            endLoading();
        }
    }

    /**
     * Parses the JSON array text from the channel request into VideoItems and stamps each with the
     * selected channel's id, title, thumbnail and category.
     */
    class getChannelData extends AsyncTask<String, Void, ArrayList<VideoItem>>{
        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... strings) {
            String json = strings[0];
            if (json == null){
                return null;
            }

            ArrayList<VideoItem> videoItems = new ArrayList<>();

            try {
                // Each array element must be an object, because VideoItem builds itself from a
                // JSONObject.
                JSONArray jsonObjects = new JSONArray(json);

                for (int i = 0; i < jsonObjects.length(); i++) {
                    JSONObject jsonObject = jsonObjects.getJSONObject(i);
                    if (jsonObject == null){
                        continue;
                    }
                    VideoItem videoItem = new VideoItem(jsonObject);
                    // selChannelItem is read on the worker thread, using the value
                    // openChannelDetail stored before the request began.
                    if (selChannelItem != null){
                        videoItem.setCId(selChannelItem.getCId());
                        videoItem.setChannelTitle(selChannelItem.getTitle());
                        videoItem.setChannelThumbnail(selChannelItem.getThumbnail());
                        videoItem.setChannelCategory(selChannelItem.getCategory());
                    }
                    videoItems.add(videoItem);
                }
            }catch (Exception e){
                // Any parse error discards every item and returns null, which hides loading
                // without playing. An empty array gives an empty list, which still replaces
                // linkedList and reaches openPlayer.
                e.printStackTrace();
                return null;
            }

            return videoItems;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            super.onPostExecute(videoItems);
            if (videoItems == null) {
                endLoading();
                return;
            }

            // Unlike the other paths, this one clears the list unconditionally, which is also
            // correct for a freshly created list.
            if (linkedList == null){
                linkedList = new ArrayList<>();
            }
            linkedList.clear();
            linkedList.addAll(videoItems);

            openPlayer();
            endLoading();
        }
    }

}
