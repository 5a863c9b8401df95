/*
 * Search tab with a channels tab and a videos tab, each showing its own one-column list, with only
 * one list visible at a time. The channel list is filled once from a shuffled copy of
 * app.getTrendItems(). The video list is filled by getHotVideos, an AsyncTask started at the end
 * of initView: it downloads a page with Jsoup, extracts the ytInitialData JSON embedded in a
 * script tag, walks it to a shelf of videos and builds VideoItems, which onPostExecute shuffles
 * into the list. Tapping the guide text asks the host to open a search view for the current tab
 * type, and tapping an item asks it to open the player or the channel detail.
 */
package io.tm.k.stream.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.ChannelAdapter;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.adapter.VideoAdapter;
import io.tm.k.stream.base.BaseFragment;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.VideoItem;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MainSearchFragment extends BaseFragment {

    public interface MainSearchFragmentListener {
        void openSearchView(int type);
        void onOpenPlayer(VideoItem item);
        void openChannelDetail(ChannelItem item);
    }

    /**
     * These values equal tab positions: the channel tab is added first at position 0 and the video
     * tab second at 1, which lets onTabSelected store tab.getPosition() directly.
     */
    public static int TYPE_SEARCH_CHANNEL = 0;
    public static int TYPE_SEARCH_VIDEO = 1;

    /**
     * Starts as channels to match the first tab, and is what openSearchView receives when the
     * guide text is tapped.
     */
    int currSearchType = TYPE_SEARCH_CHANNEL;


    TabLayout tabLayout;
    TextView searchText;
    MainSearchFragmentListener listener;

    RecyclerView videoLv;
    LinearLayoutManager videoManager;
    ArrayList<VideoItem> videoItems;
    VideoAdapter videoAdapter;

    RecyclerView channelLv;
    LinearLayoutManager channelManager;
    ArrayList<ChannelItem> channelItems;
    ChannelAdapter channelAdapter;

    public MainSearchFragment() {

    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_search;
    }

    public void setListener(MainSearchFragmentListener listener) {
        this.listener = listener;
    }

    private void initView() {
        tabLayout = fv(R.id.tabs_main);
        tabLayout.addTab(tabLayout.newTab().setText(r.s(R.string.title_search_channels)));
        tabLayout.addTab(tabLayout.newTab().setText(r.s(R.string.title_search_videos)));

        // Added after both tabs exist, so adding the tabs does not fire it; it only runs on later
        // tab changes.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currSearchType = tab.getPosition();
                boolean isChannelTab = currSearchType == TYPE_SEARCH_CHANNEL;

                if (searchText != null) {
                    searchText.setText(r.s(isChannelTab ? R.string.guide_search_channel : R.string.guide_search_video));
                }

                // Switching tabs only swaps which list is visible; neither list is reloaded or
                // refiltered.
                videoLv.setVisibility(isChannelTab ? View.GONE : View.VISIBLE);
                channelLv.setVisibility(isChannelTab ? View.VISIBLE : View.GONE);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        searchText = fv(R.id.text_guide_search);
        // Passes the current tab type so the host opens a channel search or a video search.
        searchText.setOnClickListener(view -> {
            if (listener != null) {
                listener.openSearchView(currSearchType);
            }
        });


        videoLv = fv(R.id.lv_search_video);
        // A one-column GridLayoutManager lays items out as a vertical list; it fits the
        // LinearLayoutManager field because GridLayoutManager extends it.
        videoManager = new GridLayoutManager(getActivity(), 1);
        videoItems = new ArrayList<>();
        videoLv.setLayoutManager(videoManager);
        videoAdapter = new VideoAdapter(getActivity(), R.layout.item_videos_trend, videoItems, new VideoAdapter.VideoAdapterListener() {
            @Override
            public void OnItemClick(int position, VideoItem item) {
                // Null items are skipped, and nothing happens until a host listener is set.
                if (item != null && listener != null) {
                    listener.onOpenPlayer(item);
                }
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
        videoLv.setAdapter(videoAdapter);



        channelLv = fv(R.id.lv_search_channel);
        channelManager = new GridLayoutManager(getActivity(), 1);
        channelItems = new ArrayList<>();

        // Shuffled once when the view is built; unlike the home tab, this list is never refreshed
        // afterwards.
        if (app.getTrendItems() != null) {
            channelItems.addAll(app.getTrendItems());
            Collections.shuffle(channelItems);
        }

        channelLv.setLayoutManager(channelManager);
        channelAdapter = new ChannelAdapter(getActivity(), R.layout.item_channel_type_c, channelItems, new ChannelAdapter.ChannelAdapterListener() {
            @Override
            public void OnItemClick(int position, ChannelItem item) {
                if (item != null && listener != null) {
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
        });
        channelLv.setAdapter(channelAdapter);


        // Started after videoAdapter exists so onPostExecute can notify it; an AsyncTask instance
        // can run only once, so each initView creates a new one.
        new getHotVideos().execute();
    }

    String debug_message_init = "";

    /**
     * Produces the scraped videos in doInBackground, or null when the download or the outer JSON
     * walk fails, in which case onPostExecute leaves the video list unchanged.
     */
    class getHotVideos extends AsyncTask<Void, Void, ArrayList<VideoItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<VideoItem> doInBackground(Void... voids) {
            // Request URL is Common.URL_Y with the explore feed path and a gl=kr query appended.
            String searchUrl = Common.URL_Y + "/feed/explore?gl=kr";
            ArrayList<VideoItem> videos = new ArrayList<>();
            videos.clear();

            try {
                // Blocking network call, allowed here because doInBackground runs off the main
                // thread; any IO or parse error goes to the outer catch and the task returns null.
                Document doc = Jsoup.connect(searchUrl).get();

                if (doc == null) {
                    return null;
                }



                // Every script element is scanned, and each one that contains a marker is parsed
                // with its videos appended to the same list.
                for (Element element : doc.select("script")) {

                    String script = element.toString();

                    // Two page forms are recognized: a var ytInitialData assignment or a
                    // window["ytInitialData"] assignment.
                    if (script.indexOf("var ytInitialData") >= 0 || script.indexOf("window[\"ytInitialData\"]") >= 0) {

                        int indexStart = -1;
                        int indexEnd = -1;
                        String jsonResult = "";

                        // In the window form the JSON runs from the first brace up to the
                        // ytInitialPlayerResponse assignment in the same script; in the var form
                        // it runs from the first brace to the end of the script text.
                        if (script.indexOf("window[\"ytInitialData\"]") >= 0) {
                            indexStart = script.indexOf("{");
                            indexEnd = script.indexOf("window[\"ytInitialPlayerResponse\"]");
                            jsonResult = script.substring(indexStart, indexEnd);
                        } else {
                            indexStart = script.indexOf("{");
                            jsonResult = script.substring(indexStart);
                        }

                        if (!TextUtils.isEmpty(jsonResult)) {
                            jsonResult = jsonResult.trim();
                            // element.toString() includes the closing tag, so both forms end with
                            // trailing text; trimming and cutting at the last semicolon leaves
                            // just the object, e.g. "{...};</script>" becomes "{...}".
                            int jsonIndexEnd = jsonResult.lastIndexOf(";");
                            jsonResult = jsonResult.substring(0, jsonIndexEnd);

                            // Walks a fixed path: contents, twoColumnBrowseResultsRenderer, the
                            // first tab's tabRenderer content, then sectionListRenderer contents.
                            // A missing key throws JSONException, caught by the outer catch, so
                            // the whole fetch returns null.
                            JSONObject initObj = new JSONObject(jsonResult);
                            JSONObject contentsObj = initObj.getJSONObject("contents");
                            JSONObject twoColumnBrowseResultsRendererObj = contentsObj.getJSONObject("twoColumnBrowseResultsRenderer");
                            JSONArray tabsArray = twoColumnBrowseResultsRendererObj.getJSONArray("tabs");
                            JSONObject tabsTabRenderObj = tabsArray.getJSONObject(0);
                            JSONObject tabRendererObj = tabsTabRenderObj.getJSONObject("tabRenderer");
                            JSONObject contentObj = tabRendererObj.getJSONObject("content");
                            JSONObject sectionListRendererObj = contentObj.getJSONObject("sectionListRenderer");
                            JSONArray contentsArray = sectionListRendererObj.getJSONArray("contents");

                            // The last section is used; the shelfRenderer in its first
                            // itemSectionRenderer entry holds an expandedShelfContentsRenderer
                            // whose items are the videos.
                            JSONObject shelfObj = contentsArray.getJSONObject(contentsArray.length() - 1);
                            JSONObject itemSectionRendererObj = shelfObj.getJSONObject("itemSectionRenderer");
                            JSONArray sc_contentsArray = itemSectionRendererObj.getJSONArray("contents");
                            JSONObject sc_shelfRendererObj = sc_contentsArray.getJSONObject(0);
                            shelfObj = sc_shelfRendererObj.getJSONObject("shelfRenderer");
                            contentObj = shelfObj.getJSONObject("content");

                            JSONObject expandedShelfContentsRendererObj = contentObj.getJSONObject("expandedShelfContentsRenderer");
                            JSONArray itemsArray = expandedShelfContentsRendererObj.getJSONArray("items");

                            // VId, Thumbnail, Title, HistoryAt, Description, Duration
                            for (int i=0; i<itemsArray.length(); i++) {
                                // Per-item try: an entry lacking any required field, for example a
                                // videoRenderer or its lengthText, is skipped while the remaining
                                // entries are still collected.
                                try {

                                    JSONObject renderObj = itemsArray.getJSONObject(i);
                                    JSONObject videoRenderer = renderObj.getJSONObject("videoRenderer");

                                    String vId = videoRenderer.getString("videoId");

                                    JSONObject vRender_thumbnailObj = videoRenderer.getJSONObject("thumbnail");
                                    JSONArray thumbnailsArray = vRender_thumbnailObj.getJSONArray("thumbnails");

                                    if (thumbnailsArray != null && thumbnailsArray.length() > 0) {
                                        JSONObject lastThumbnailItem =  thumbnailsArray.getJSONObject(thumbnailsArray.length()-1);
                                        lastThumbnailItem.getString("url");
                                    }

                                    JSONObject vRender_titleObj = videoRenderer.getJSONObject("title");
                                    JSONArray runArray = vRender_titleObj.getJSONArray("runs");
                                    JSONObject runs_0 = runArray.getJSONObject(0);
                                    String title = runs_0.getString("text");

                                    JSONObject vRender_vCntObj = videoRenderer.getJSONObject("viewCountText");
                                    String viewCntText = vRender_vCntObj.getString("simpleText");
                                    JSONObject vRender_pTimeObj = videoRenderer.getJSONObject("publishedTimeText");
                                    String publishTimeText = vRender_pTimeObj.getString("simpleText");
                                    // Description joins the view count and the publish time with a
                                    // bullet, e.g. "1,234 views • 2 days ago".
                                    String description = viewCntText + " \u2022 " + publishTimeText;
                                    JSONObject vRender_LengthTextObj = videoRenderer.getJSONObject("lengthText");
                                    String duration = vRender_LengthTextObj.getString("simpleText");

                                    VideoItem item = new VideoItem();
                                    item.setVId(vId);
                                    // Thumbnail URL is built from the video id under
                                    // Common.URL_Y_IMG + "/vi_webp/<id>/", using
                                    // maxresdefault.webp on tablets and sddefault.webp otherwise.
                                    if (Util.isTablet(getActivity())) {
                                        item.setThumbnail(String.format(Common.URL_Y_IMG + "/vi_webp/%s/maxresdefault.webp", vId));
                                    } else {
                                        item.setThumbnail(String.format(Common.URL_Y_IMG + "/vi_webp/%s/sddefault.webp", vId));
                                    }
                                    item.setTitle(title);
                                    // Stamped with the time the page was parsed, so every video
                                    // from one fetch gets nearly the same value.
                                    item.setHistoryAt(System.currentTimeMillis());
                                    item.setDescription(description);
                                    item.setDuration(duration);

                                    videos.add(item);

                                } catch (Exception ee) { }

                            }


                        }
                    }

                }
                // Returned even when empty, for example when no script matched; an empty result
                // still clears the video list in onPostExecute.
                return videos;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoItem> todayVideosItems) {
            super.onPostExecute(todayVideosItems);


            if (todayVideosItems != null) {

                if (videoItems == null) {
                    videoItems = new ArrayList<>();
                }

                videoItems.clear();
                videoItems.addAll(todayVideosItems);
                Collections.shuffle(videoItems);

                if (videoAdapter != null) {
                    videoAdapter.notifyDataSetChanged();
                }

            }

        }
    }
}
