/*
 * Shows one channel's detail screen: its stored record, a banner, a save button and a
 * single-column list of its videos, plus a bottom sheet for picking a vertical or horizontal
 * player. onCreate resolves the channel from the intent and the database. initView then wires the
 * views and starts the background work: an Rx request whose JSON getChannelData parses into list,
 * and a getChannelThumbnail page scrape that refreshes banner and avatar. Tapping a video runs a
 * PlayVideoTask scrape that builds a queue of that video plus related ones. Both play paths fill
 * linkedList and call openPlayer, which either shows the mode sheet or starts VPlayerActivity or
 * HPlayerActivity with that queue. The loading overlay is shared, and each endLoading call hides
 * it whichever path makes it.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.ChannelVideoAdapter;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.network.KTV_network;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

public class ChannelDetailActivity extends BaseActivity {

    /**
     * The channel this screen shows. After onCreate it is the database row when one exists. The
     * same object is passed to getChannelThumbnail, whose background thread updates its thumbnail,
     * banner and lastAt in place.
     */
    ChannelItem channelItem;
    NestedScrollView nestedscrollview;
    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;
    Toolbar toolbar;

    ImageButton backButton;
    ImageView bannerImage;
    LinearLayout subscribersLayout;
    TextView subscribersText;
    LinearLayout playButton;

    LinearLayout addButton;
    ImageView addImage;
    TextView addText;

    RecyclerView lv;
    /**
     * Rows the adapter displays. getChannelData clears and refills this same instance rather than
     * replacing it, so the adapter's reference stays valid.
     */
    ArrayList<VideoItem> list;
    ChannelVideoAdapter adapter;
    /**
     * Queue handed to the player activities. The play button rebuilds it from list, and
     * PlayVideoTask rebuilds it from its scrape, each just before calling openPlayer.
     */
    ArrayList<VideoItem> linkedList;
    LinearLayoutManager manager;

    /**
     * Mode highlighted in the sheet. It is reloaded from the saved preference each time the sheet
     * expands, and reaches sp only through the save button.
     */
    int selPlayerMode;
    ExpandLayout playerModeExpand;
    View dimPlayerModeClose;
    LinearLayout vPlayerModeLayout;
    TextView vPlayerModeText;
    LinearLayout hPlayerModeLayout;
    TextView hPlayerModeText;
    Button playerModeSaveButton;

    /**
     * Label of which of the two page-data marker forms the last scrape matched; both scraping
     * tasks write it from their background threads.
     */
    String debug_message_init = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);

        // The screen is locked to portrait regardless of the player mode chosen later.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        // Without an intent there is no channel to show, so the activity closes before inflating
        // any state.
        if (intent == null) {
            finish();
            return;
        } else {
            channelItem = intent.getParcelableExtra("intent_channel_item");
            // When the parcel carries a channelId, the stored row replaces the parcel copy. If the
            // database has no such row, this yields null and the activity finishes below. A
            // shipped trend or recommended channel has no channelId: a stored row of its cId
            // replaces it.
            if (!TextUtils.isEmpty(channelItem.getChannelId())) {
                channelItem = db.getChannelItem(channelItem.getChannelId());
            } else if (db.getChannelItemByCId(channelItem.getCId()) != null) {
                channelItem = db.getChannelItemByCId(channelItem.getCId());
            }
            if (channelItem == null) {
                finish();
                return;
            }
        }

        // initView must run before initPlayerMode only for view lookup order. Any openPlayer call
        // needs the sheet fields set by initPlayerMode, which holds because openPlayer runs only
        // from clicks or task callbacks that arrive after onCreate returns.
        initView();
        initPlayerMode();
    }

    @Override
    public void onBackPressed() {
        // A visible dim overlay marks the mode sheet as open. Back first closes the sheet, and
        // only a second back leaves the screen.
        if (dimPlayerModeClose != null && dimPlayerModeClose.getVisibility() == View.VISIBLE) {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void initView() {
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v -> finish());

        loadingLayout = fv(R.id.layout_loading);
        // The overlay starts hidden; startLoading shows it once the video request begins below.
        loadingLayout.setVisibility(View.GONE);
        loadingLottie = fv(R.id.lottie_loading);

        toolbar = fv(R.id.toolbar);
        toolbar.setTitle(channelItem.getTitle());

        bannerImage = fv(R.id.image_banner);

        nestedscrollview = fv(R.id.nestedscrollview);

        subscribersLayout = fv(R.id.layout_subscribers);
        subscribersLayout.setVisibility(View.GONE);
        subscribersText = fv(R.id.text_subscribers);
        // Seeds the text from the stored record. getChannelData's onPostExecute later decides
        // whether the row is shown at all.
        subscribersText.setText(channelItem.getSubscribers());

        playButton = fv(R.id.button_channel_play);
        playButton.setOnClickListener(v -> {
            // Returns before anything when no list object exists.
            if (list == null) {
                return;
            }
            if (linkedList == null) {
                linkedList = new ArrayList<>();
            } else {
                linkedList.clear();
            }
            // Copies the currently loaded videos into the play queue. An empty list still reaches
            // openPlayer, producing an empty queue.
            linkedList.addAll(list);

            ActivitiesItem activitiesItem = new ActivitiesItem(channelItem);
            activitiesItem.setType(ActivitiesItem.TYPE_CHANNEL);
            activitiesItem.setAction(ActivitiesItem.ACTION_PLAY);
            // The play activity is recorded before openPlayer, so it is logged even when the mode
            // sheet appears instead of a player.
            db.insertOrUpdateActivitiesItem(activitiesItem);

            openPlayer();
        });

        addButton = fv(R.id.layout_button_channel_save);
        addButton.setOnClickListener(v -> {
            // A shipped trend or recommended channel not stored yet has no channelId; it gets a new
            // local id and app, as on the other add paths.
            if (TextUtils.isEmpty(channelItem.getChannelId())) {
                channelItem.setChannelId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
                channelItem.setApp("app_local");
            }
            // Worked example: if the highest local index is 4, this channel is stored with index
            // 5, placing it after every existing local channel.
            channelItem.setAdded(true);
            channelItem.setAddedAt(System.currentTimeMillis());
            int index = db.getLocalChannelMaxIndex();
            channelItem.setIndex(index+1);
            // The button switches to its saved state only when the database reports success.
            // Otherwise it stays enabled, although the fields set above are already changed in
            // memory.
            if (db.insertOrUpdateChannelItem(channelItem)) {
                addImage.setImageResource(R.drawable.ic_channel_add_check_24);
                addText.setText(r.s(R.string.saved));
                addText.setTextColor(r.c(this, R.color.gray4_a100));
                addButton.setEnabled(false);
                Util.showToast(this, r.s(R.string.message_channel_added), false);

                ActivitiesItem activitiesItem = new ActivitiesItem(channelItem);
                activitiesItem.setType(ActivitiesItem.TYPE_CHANNEL);
                activitiesItem.setAction(ActivitiesItem.ACTION_ADD);
                db.insertOrUpdateActivitiesItem(activitiesItem);
            }
        });

        // addImage and addText are assigned after the add listener that uses them, which works
        // because the lambda reads them only at click time.
        addImage = fv(R.id.image_channel_save);
        addImage.setImageResource(channelItem.isAdded() ? R.drawable.ic_channel_add_check_24
                                                        : R.drawable.ic_channel_add_24);
        addText = fv(R.id.text_channel_add);
        addText.setText(r.s(channelItem.isAdded() ? R.string.saved
                                                  : R.string.save));
        addText.setTextColor(r.c(this, channelItem.isAdded() ? R.color.gray4_a100
                                                             : R.color.red_a_100));
        // Once a channel is saved the button is disabled; this screen offers no way to unsave it.
        addButton.setEnabled(!channelItem.isAdded());

        lv = fv(R.id.lv);
        list = new ArrayList<>();

        // A grid with one span lays rows out as a single column.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        adapter = new ChannelVideoAdapter(this, R.layout.item_channel_detail, list, new ChannelVideoAdapter.ChannelVideoAdapterListener() {
            @Override
            public void onAdsCloseButtonClick(int position) {
                // Only notifies the adapter of a removal at position.
                adapter.notifyItemRemoved(position);
            }

            @Override
            public void OnItemClick(int position, VideoItem selItem) {
                if (selItem == null) {
                    return;
                }

                // The related-video scrape runs off the main thread. The play activity is recorded
                // immediately, whether or not a queue is built.
                new PlayVideoTask().execute(selItem);

                ActivitiesItem activitiesItem = new ActivitiesItem(selItem);
                activitiesItem.setType(ActivitiesItem.TYPE_VIDEO);
                activitiesItem.setAction(ActivitiesItem.ACTION_PLAY);
                db.insertOrUpdateActivitiesItem(activitiesItem);
            }

            @Override
            public void OnItemLongClick(int position, VideoItem selItem) {

            }
        });
        lv.setAdapter(adapter);

        // Day string for now, compared with the day string of the channel's lastAt below.
        String toDay = Util.getCompareDateString(System.currentTimeMillis());
        if (!TextUtils.isEmpty(channelItem.getBanner())) {
            // post defers the Glide load until the view is attached, so the cached banner shows
            // immediately while any refresh runs.
            bannerImage.post(() -> Glide.with(this).load(channelItem.getBanner())
                    .fitCenter().into(bannerImage));
        }
        // refresh banner and avatar at most once a day, or when no banner is known yet
        if (TextUtils.isEmpty(channelItem.getBanner())
                || !Util.getCompareDateString(channelItem.getLastAt()).equalsIgnoreCase(toDay)) {
            new getChannelThumbnail().execute(channelItem);
        }

        try {
            // The overlay is shown before the request. Every outcome below ends in endLoading,
            // either directly or through getChannelData's onPostExecute.
            startLoading();
            KTV_network.getVideoList(channelItem.getCId(), "1")
                    .flatMap(pair -> Observable.just(pair))
                    .doOnError((error -> {

                    }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pair -> {
                        // pair.first is the success flag. The payload is turned into text and
                        // handed to getChannelData, which parses it as a JSON array off the main
                        // thread.
                        if (pair.first) {
                            String json = pair.second.toString();
                            new getChannelData().execute(json);
                        } else {
                            endLoading();
                        }
                    }, error -> {
                        error.printStackTrace();
                        endLoading();
                    });
        } catch (Exception e) {
            // Only exceptions thrown while building the chain synchronously land here;
            // asynchronous errors go to the error lambda above.
            LogUtil.log(e.getMessage());
        }
    }

    private void initPlayerMode() {
        playerModeExpand = fv(R.id.expand_player_mode);
        // The sheet starts hidden without animation; openPlayer expands it when needed.
        playerModeExpand.collapse(false);

        playerModeExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                // Each expansion resets the highlight to the saved mode, discarding any unsaved
                // tap from a previous opening.
                selPlayerMode = sp.getPlayerMode();
                if (selPlayerMode == Common.PLAYER_MODE_VERTICAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.red_a_100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.gray4_a100));

                } else if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.red_a_100));
                } else {
                    // Any other saved value, such as PLAYER_MODE_NONE, leaves both tiles gray.
                    vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
                    vPlayerModeText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.gray4_a100));
                    hPlayerModeText.setTextColor(ContextCompat.getColor(ChannelDetailActivity.this, R.color.gray4_a100));
                }
            }

            @Override
            public void onCollapsed() {

            }
        });

        dimPlayerModeClose = fv(R.id.button_dim_sel_player_mode);
        // Tapping the dimmed area closes the sheet without saving the current choice.
        dimPlayerModeClose.setOnClickListener(v -> {
            playerModeExpand.collapse(true);
            dimPlayerModeClose.setVisibility(View.GONE);
        });

        vPlayerModeLayout = fv(R.id.layout_mode_v);
        // A tile tap changes only the local choice and its highlight; nothing is persisted until
        // the save button is pressed.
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
            // With no mode picked, the sheet stays open and only a toast is shown.
            if (selPlayerMode == Common.PLAYER_MODE_NONE) {
                Util.showToast(this, r.s(R.string.message_none_player_mode), false);
            } else {
                playerModeExpand.collapse(true);
                dimPlayerModeClose.setVisibility(View.GONE);
                // The mode is stored before openPlayer, which reads it back through sp to choose
                // the activity.
                sp.setPlayerMode(selPlayerMode);

                if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
                    Util.showToast(this, r.s(R.string.message_player_selected_h), false);
                } else {
                    Util.showToast(this, r.s(R.string.message_player_selected_v), false);
                }

                // openPlayer runs again after saving. Whether it launches a player now depends on
                // what sp.isInitPlayerMode reports after setPlayerMode.
                openPlayer();
            }
        });
    }

    private void startLoading() {
        if (loadingLayout == null) return;
        loadingLottie.playAnimation();
        // Loops the animation up to 10000 repeats so it keeps running through long loads until
        // endLoading cancels it.
        loadingLottie.setRepeatCount(10000);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        // Guards calls that could arrive before initView has assigned the overlay.
        if (loadingLayout == null) return;

        if (loadingLottie.isAnimating()) {
            loadingLottie.cancelAnimation();
        }

        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    private void openPlayer() {
        // While the preference reports the initial, unchosen state, the mode sheet is shown
        // instead of a player. Its save button later calls back here.
        if (sp.isInitPlayerMode()) {
            dimPlayerModeClose.setVisibility(View.VISIBLE);
            playerModeExpand.expand(true);
        } else {
            // Every mode other than vertical, not just horizontal, opens HPlayerActivity.
            if (sp.getPlayerMode() == Common.PLAYER_MODE_VERTICAL) {
                Intent intent = new Intent(this, VPlayerActivity.class);
                intent.putParcelableArrayListExtra("intent_data_play_items", linkedList);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, HPlayerActivity.class);
                intent.putParcelableArrayListExtra("intent_data_play_items", linkedList);
                startActivity(intent);
            }
        }
    }

    /**
     * Parses the channel's video-list JSON off the main thread and swaps the result into list on
     * the main thread.
     */
    class getChannelData extends AsyncTask<String, Void, ArrayList<VideoItem>> {
        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(String... strings) {
            String json = strings[0];
            if (json == null) {
                return null;
            }

            ArrayList<VideoItem> list = new ArrayList<>();

            try {
                // The payload must be a top-level JSON array. Each object becomes a VideoItem
                // stamped with the channel's id, title, thumbnail and category, so rows can show
                // channel details without another lookup.
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        VideoItem item = new VideoItem(jsonObject);
                        if (channelItem != null) {
                            item.setCId(channelItem.getCId());
                            item.setChannelTitle(channelItem.getTitle());
                            item.setChannelThumbnail(channelItem.getThumbnail());
                            item.setChannelCategory(channelItem.getCategory());
                        }
                        list.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // One malformed entry discards the whole page: null is returned and the previously
                // shown list is kept.
                return null;
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> videoItems) {
            super.onPostExecute(videoItems);

            // The subscriber row is updated before the null check, so it reflects channelItem even
            // when parsing failed.
            boolean emptySubscribers = TextUtils.isEmpty(channelItem.getSubscribers());
            subscribersLayout.setVisibility(emptySubscribers ? View.GONE : View.VISIBLE);
            if (!emptySubscribers) {
                subscribersText.setText(channelItem.getSubscribers());
            }

            if (videoItems == null) {
                endLoading();
                return;
            }

            if (list == null) {
                list = new ArrayList<>();
            }
            list.clear();
            list.addAll(videoItems);

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            if (nestedscrollview != null) {
                // Posted with a 10 ms delay so the reset to the top runs after the new rows have
                // been laid out.
                nestedscrollview.postDelayed(() -> {
                    nestedscrollview.scrollTo(0,0);
                },10);
            }

            endLoading();
        }
    }

    /**
     * Scrapes the channel page to refresh avatar and banner, saves stored channels, and reloads
     * the banner only when something changed.
     */
    class getChannelThumbnail extends AsyncTask<ChannelItem, Void, ChannelItem> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ChannelItem doInBackground(ChannelItem... channelItem) {
            ChannelItem item = channelItem[0];
            if (item == null) {
                return null;
            }

            boolean flag = false;
            // Builds the page address from Common.URL_Y and the channel's cId, requesting the
            // videos tab in list view.
            String PAGE_URL = Common.URL_Y + "/channel/" + item.getCId() + "/videos?view=0&flow=list";
            try {
                String json = "";
                Document doc = Jsoup.connect(PAGE_URL).get();
                if (doc == null) {
                    return null;
                }
                // Scans script elements for one of the two page-data markers. The first matching
                // script decides the result, because every path inside it returns.
                for (Element element : doc.select("script")) {
                    String mString = element.toString();
                    if (mString.indexOf("var ytInitialData") >= 0 || mString.indexOf("window[\"ytInitialData\"]") >= 0) {
                        if (mString.indexOf("window[\"ytInitialData\"]") >= 0) {
                            // In the window form, the object runs from the first brace up to the
                            // player-response marker. In the var form it runs to the end of the
                            // element text.
                            mString = mString.substring(mString.indexOf("{"), mString.indexOf("window[\"ytInitialPlayerResponse\"]"));
                            debug_message_init = "window ytInitialData";
                        } else {
                            mString = mString.substring(mString.indexOf("{"));
                            debug_message_init = "var ytInitialData";
                        }

                        if (!TextUtils.isEmpty(mString)) {
                            mString = mString.trim();
                            // Cuts at the last semicolon, for example turning
                            // {"header":{}};</script> into {"header":{}}. With no semicolon,
                            // substring throws and the catch returns null.
                            json = mString.substring(0, mString.lastIndexOf(";"));
                            if (!TextUtils.isEmpty(json)) {
                                JSONObject jsonObject = new JSONObject(json);
                                // A page without header.c4TabbedHeaderRenderer throws here, so the
                                // task returns null.
                                JSONObject content = jsonObject.getJSONObject("header").getJSONObject("c4TabbedHeaderRenderer");
                                String channelAvatar = "";
                                String bannerUrl = "";
                                if (content.has("mobileBanner")) {
                                    JSONArray bannerArray = content.getJSONObject("mobileBanner").getJSONArray("thumbnails");
                                    if (bannerArray != null && bannerArray.length() > 0) {
                                        // Takes the last entry of the banner thumbnails array.
                                        JSONObject banner = bannerArray.getJSONObject(bannerArray.length() - 1);
                                        if (banner != null) {
                                            if (banner.has("url")) {
                                                bannerUrl = banner.getString("url");
                                            }
                                        }
                                        if (!TextUtils.isEmpty(bannerUrl)) {
                                            if (bannerUrl.indexOf("https:") < 0) {
                                                bannerUrl = "https:" + bannerUrl;
                                            }
                                        }
                                    }
                                }

                                if (content.has("avatar")) {
                                    JSONArray avataArray = content.getJSONObject("avatar").getJSONArray("thumbnails");
                                    if (avataArray != null && avataArray.length() > 0) {
                                        JSONObject avata = avataArray.getJSONObject(avataArray.length() - 1);
                                        if (avata != null) {
                                            if (avata.has("url")) {
                                                channelAvatar = avata.getString("url");
                                            }
                                        }
                                        if (!TextUtils.isEmpty(channelAvatar)) {
                                            if (channelAvatar.indexOf("https:") < 0) {
                                                channelAvatar = "https:" + channelAvatar;
                                            }
                                        }
                                    }
                                }

                                // The avatar counts as changed when it is new or differs ignoring
                                // case; flag records whether any field changed.
                                if (!TextUtils.isEmpty(channelAvatar)) {
                                    if (TextUtils.isEmpty(item.getThumbnail())) {
                                        item.setThumbnail(channelAvatar);
                                        flag = true;
                                    } else {
                                        if (!item.getThumbnail().equalsIgnoreCase(channelAvatar)) {
                                            item.setThumbnail(channelAvatar);
                                            flag = true;
                                        }
                                    }
                                }

                                if (!TextUtils.isEmpty(bannerUrl)) {
                                    if (TextUtils.isEmpty(item.getBanner())) {
                                        item.setBanner(bannerUrl);
                                        flag = true;
                                    } else {
                                        if (!item.getBanner().equalsIgnoreCase(bannerUrl)) {
                                            item.setBanner(bannerUrl);
                                            flag = true;
                                        }
                                    }
                                }

                                // lastAt is stamped whenever the header parsed, even if nothing
                                // changed, so initView's daily check skips another scrape today.
                                item.setLastAt(System.currentTimeMillis());
                                // Only stored channels are written. A channel without channelId
                                // keeps these fields in memory, and the add button later saves
                                // them with a new id.
                                if (!TextUtils.isEmpty(item.getChannelId())) {
                                    db.insertOrUpdateChannelItem(item);
                                }

                                if (flag) {
                                    // Returning the item only on change makes onPostExecute reload
                                    // the banner only when needed.
                                    return item;
                                }
                                return null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(ChannelItem item) {
            super.onPostExecute(item);
            // null covers both a failed scrape and an unchanged header. Both are logged the same
            // way and leave the banner as initView loaded it.
            if (item == null) {
                LogUtil.log("THUMBNAIL_UPDATE :: fail");
                return;
            }

            Glide.with(ChannelDetailActivity.this).load(item.getBanner())
                    .fitCenter().into(bannerImage);
        }
    }

    /**
     * Scrapes the selected video's page for related videos and, if any are found, opens the player
     * with the selected video followed by them.
     */
    private class PlayVideoTask extends AsyncTask<VideoItem, Void, ArrayList<VideoItem>> {
        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(VideoItem... args) {
            VideoItem selItem = args[0];
            if (selItem == null) {
                return null;
            }

            // Local list of related items; it shadows the activity's list field, which this task
            // never touches.
            ArrayList<VideoItem> list = new ArrayList<>();
            list.clear();

            try {
                String result = "";

                // Builds the page address from Common.URL_Y and the selected video's vId.
                String PAGE_URL = Common.URL_Y + "/watch?v=" + selItem.getVId();
                Document doc = Jsoup.connect(PAGE_URL).get();

                if (doc == null) {
                    return null;
                }

                Elements scriptElements = doc.select("script");
                for (Element element : scriptElements) {
                    String mString = element.toString();
                    // Scripts without either page-data marker are skipped.
                    if (mString.indexOf("var ytInitialData") < 0 && mString.indexOf("window[\"ytInitialData\"]") < 0) {
                        continue;
                    }

                    if (mString.indexOf("window[\"ytInitialData\"]") >= 0) {
                        // If the player-response marker is absent, substring throws outside the
                        // inner try, and the outer catch ends the scan.
                        mString = mString.substring(mString.indexOf("{"), mString.indexOf("window[\"ytInitialPlayerResponse\"]"));
                        debug_message_init = "window ytInitialData";
                    } else {
                        mString = mString.substring(mString.indexOf("{"));
                        debug_message_init = "var ytInitialData";
                    }

                    if (TextUtils.isEmpty(mString)) {
                        continue;
                    }
                    mString = mString.trim();
                    // Strips the trailing semicolon and script tag, as in getChannelThumbnail. If
                    // no semicolon is present, the outer catch ends the scan.
                    result = mString.substring(0, mString.lastIndexOf(";"));

                    if (TextUtils.isEmpty(result)) {
                        continue;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Related entries live at
                        // contents.twoColumnWatchNextResults.secondaryResults.secondaryResults.results.
                        // If this path is missing, the script is skipped.
                        JSONArray resultsArray = jsonObject.getJSONObject("contents")
                                .getJSONObject("twoColumnWatchNextResults")
                                .getJSONObject("secondaryResults")
                                .getJSONObject("secondaryResults")
                                .getJSONArray("results");
                        try {
                            for (int idx = 0; idx < resultsArray.length(); idx ++) {
                                // Each entry is tried against both renderer shapes. An entry
                                // missing a required field in one shape adds nothing for that
                                // shape, and errors are swallowed per entry.
                                JSONObject lockupViewModel = resultsArray.getJSONObject(idx);
                                try {
                                    JSONObject primaryInfo = lockupViewModel.getJSONObject("videoPrimaryInfoRenderer");
                                    String videoId = primaryInfo.getString("videoId");
                                    String title = "";
                                    // The title comes from simpleText when present, else from the
                                    // text of the first run, else it stays empty.
                                    if (primaryInfo.getJSONObject("title").has("simpleText")) {
                                        title = primaryInfo.getJSONObject("title").getString("simpleText");
                                    } else {
                                        if (primaryInfo.getJSONObject("title").has("runs")) {
                                            JSONArray runs = primaryInfo.getJSONObject("title").getJSONArray("runs");
                                            title = runs.getJSONObject(0).getString("text");
                                        }
                                    }

                                    // The description joins view count and publish time as "views
                                    // • time". Either field missing drops the entry.
                                    String description = primaryInfo.getJSONObject("viewCountText").getString("simpleText")
                                            + " • " + primaryInfo.getJSONObject("publishedTimeText").getString("simpleText");

                                    String thumbnailUrl = "";
                                    JSONArray thumbnailsArray = primaryInfo.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                    if (thumbnailsArray != null && thumbnailsArray.length() > 0) {
                                        // Uses the last entry of the thumbnails array.
                                        JSONObject thumbnail = thumbnailsArray.getJSONObject(thumbnailsArray.length() - 1);
                                        thumbnailUrl = thumbnail.getString("url");
                                    }

                                    VideoItem mItem = new VideoItem();
                                    mItem.setVId(videoId);
                                    mItem.setThumbnail(thumbnailUrl);
                                    mItem.setTitle(title);
                                    mItem.setDescription(description);
                                    // historyAt is stamped with the time the queue is built.
                                    mItem.setHistoryAt(System.currentTimeMillis());

                                    list.add(mItem);
                                } catch (Exception e) {
                                    // entry is not a primary info renderer
                                }

                                try {
                                    JSONObject compactInfo = lockupViewModel.getJSONObject("compactVideoRenderer");
                                    // Same extraction as the primary-info shape above, applied to
                                    // the compact renderer.
                                    String videoId = compactInfo.getString("videoId");
                                    String title = "";
                                    if (compactInfo.getJSONObject("title").has("simpleText")) {
                                        title = compactInfo.getJSONObject("title").getString("simpleText");
                                    } else {
                                        if (compactInfo.getJSONObject("title").has("runs")) {
                                            JSONArray runs = compactInfo.getJSONObject("title").getJSONArray("runs");
                                            title = runs.getJSONObject(0).getString("text");
                                        }
                                    }

                                    String description = compactInfo.getJSONObject("viewCountText").getString("simpleText")
                                            + " • " + compactInfo.getJSONObject("publishedTimeText").getString("simpleText");

                                    String thumbnailUrl = "";
                                    JSONArray thumbnailsArray = compactInfo.getJSONObject("thumbnail").getJSONArray("thumbnails");
                                    if (thumbnailsArray != null && thumbnailsArray.length() > 0) {
                                        JSONObject thumbnail = thumbnailsArray.getJSONObject(thumbnailsArray.length() - 1);
                                        thumbnailUrl = thumbnail.getString("url");
                                    }

                                    VideoItem mItem = new VideoItem();
                                    mItem.setVId(videoId);
                                    mItem.setThumbnail(thumbnailUrl);
                                    mItem.setTitle(title);
                                    mItem.setDescription(description);
                                    mItem.setHistoryAt(System.currentTimeMillis());

                                    list.add(mItem);
                                } catch (Exception e) {
                                    // entry is not a compact video renderer
                                }
                            }

                            if (list.size() > 0) {
                                // The selected video goes first. For example, 5 related entries
                                // yield a 6-item queue starting with selItem.
                                list.add(0, selItem);
                                return list;
                            }
                        } catch (Exception e) {
                            // An error escaping the entry loop moves on to the next script,
                            // keeping any items already added.
                            continue;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached when no script produced a returned queue. Here selItem has not been
            // prepended.
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> list) {
            // More than one item is required, so a result without related entries opens nothing
            // and only hides the overlay.
            if (list != null && list.size() > 1) {
                if (linkedList == null) {
                    linkedList = new ArrayList<>();
                } else {
                    linkedList.clear();
                }
                linkedList.addAll(list);
                // The queue is set before openPlayer because both launch paths read linkedList.
                openPlayer();
                endLoading();
            } else {
                endLoading();
            }
        }
    }
}
