/*
 * Shows the channels of one themed app as tabbed lists and keeps them in step with a remote
 * channel list and with scraped channel images. onCreate picks the grid and row layout from the
 * app id; initView builds the tabs, grid and adapter; setData loads the app info, adds one tab per
 * category and either downloads the channel JSON from Firebase Storage or shows the stored rows.
 * getChannelList merges the download into the database off the main thread, then refreshList
 * reloads the rows and checkThumbnail starts one getChannelThumbnail task per row that is missing
 * images or was last checked on another day. list holds every row of the app and cList the rows of
 * the selected tab; cList is the adapter's own list, so it is only cleared and refilled, never
 * replaced.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.ChannelAdapter;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.AppInfoItem;
import io.tm.k.stream.data.ChannelItem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ChannelAppActivity extends BaseActivity {

    // widget
    ImageButton backButton;
    TextView titleText;
    RecyclerView lv;
    TabLayout tabLayout;

    // data
    String currAppID = "";
    /**
     * Grid span count, 3 for app_kpop and 1 otherwise; it must be set before initView builds the
     * layout manager.
     */
    int currColumn = 1;
    /**
     * Row layout handed to the adapter; it is chosen together with currColumn in onCreate.
     */
    int currItemID = R.layout.item_channel_type_c;
    ChannelAdapter adapter;
    LinearLayoutManager manager;
    /**
     * Both lists are refilled in place: the adapter keeps the cList object it was built with, so
     * assigning a new list here would leave the grid showing stale rows.
     */
    ArrayList<ChannelItem> cList, list; // 카테고리에 따른 리스트
    /**
     * One tab is added per entry, and a tab's position is compared with ChannelItem category, so
     * this array's order fixes which category number each tab shows.
     */
    String[] currCategories;

    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;

    /**
     * Tasks from the latest checkThumbnail call; onPause and the next checkThumbnail cancel those
     * still running.
     */
    getChannelThumbnail[] thumbnailAsync;

    /**
     * Version parsed in setData and saved by getChannelList after a successful merge, so later
     * opens skip the download.
     */
    int currVersion;
    /**
     * Written by the thumbnail task to record which script marker it matched.
     */
    String debug_message_init;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_app);

        Intent i = getIntent();
        if(i != null){
            currAppID = i.getStringExtra("intent_channel_app_id");
            // The app id chooses the look: app_kpop gives a three-column grid of type a rows,
            // app_kbeauty a single column of type b, any other id a single column of type c.
            if(currAppID.equalsIgnoreCase("app_kpop")) {
                currColumn = 3;
                currItemID = R.layout.item_channel_type_a;
            } else {
                currColumn = 1;
                if (currAppID.equalsIgnoreCase("app_kbeauty"))
                    currItemID = R.layout.item_channel_type_b;
                else
                    currItemID = R.layout.item_channel_type_c;
            }
        }

        // initView must run first, because setData adds tabs and refreshList notifies the adapter
        // built there.
        initView();
        setData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a task stopped here
        // does not touch cList after the page is paused.
        if(thumbnailAsync != null) {
            for(getChannelThumbnail ass: thumbnailAsync) {
                if(ass.getStatus() == AsyncTask.Status.RUNNING)
                    ass.cancel(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView(){
        backButton = fv(R.id.button_back);
        backButton.setOnClickListener(v->{
            onBackPressed();
        });

        loadingLayout = fv(R.id.layout_loading);
        // The loading overlay stays hidden until a download starts.
        loadingLayout.setVisibility(View.GONE);
        loadingLottie = fv(R.id.lottie_loading);

        titleText = fv(R.id.text_title);

        tabLayout = fv(R.id.tabs_main);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Adding the first tab in setData selects it and fires this listener while list is
                // still null, so this return skips that call; later it keeps only rows whose
                // category equals the tab position, e.g. the third tab (position 2) shows category
                // 2 rows.
                if(list == null) return;
                if(cList == null) cList = new ArrayList<>();
                else cList.clear();

                for(ChannelItem c : list){
                    if(c.getCategory() == tab.getPosition())
                        cList.add(c);
                }
                if(adapter != null) adapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // RecyclerView
        lv = fv(R.id.lv);
        // With a span of 1 the grid acts as a plain vertical list; GridLayoutManager extends
        // LinearLayoutManager, which fits the field type.
        manager = new GridLayoutManager(this, currColumn);
        lv.setLayoutManager(manager);

        // adapter
        cList = new ArrayList<>();
        // The adapter is built on the cList instance, which every later filter refills.
        adapter = new ChannelAdapter(this, currItemID, cList, new ChannelAdapter.ChannelAdapterListener() {
            @Override
            public void OnItemClick(int position, ChannelItem c) {
                if(c == null) return;

                // A tap opens the detail page with the tapped item under the extra
                // intent_channel_item.
                Intent i = new Intent(ChannelAppActivity.this, ChannelDetailActivity.class);
                i.putExtra("intent_channel_item", c);
                startActivity(i);
            }

            @Override
            public void OnItemLongClick(int position, ChannelItem c) {

            }

            @Override
            public void onDeleteButtonClick(int position, ChannelItem c) {

            }

            @Override
            public void onAddButtonClick(int position, ChannelItem c) {

            }

            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {

            }
        });
        lv.setAdapter(adapter);
    }

    private void setData(){
        AppInfoItem appInfoItem = db.getAppInfoItem(currAppID);

        // Category names become the tab titles, and the app name becomes the page title.
        currCategories = appInfoItem.getCategory_en();
        titleText.setText(appInfoItem.getName());
        db.getAppInfoItems();

        for(String s : currCategories){
            tabLayout.addTab(tabLayout.newTab().setText(s));
        }

        // Defaults to 1 when the version text is not an integer: "3" gives 3, while "v3" throws,
        // is caught and leaves 1.
        currVersion = 1;
        try{
            currVersion = Integer.parseInt(appInfoItem.getVersion());
        } catch(Exception e){
            e.printStackTrace();
        }
        // The download runs only when the stored channel version says this app needs an update;
        // otherwise the page shows the rows already in the database.
        if(sp.needUpdateChannelData(currAppID, currVersion)){
            String url = appInfoItem.getUrl();
            if(!TextUtils.isEmpty(url)){
                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReferenceFromUrl(url);

                // Loading starts here and again in getChannelList.onPreExecute; it ends only in
                // the failure listener or in onPostExecute.
                startLoading();
                // getBytes fails for a file larger than the 1 MiB limit given. The failure
                // listener then hides the loading view and shows the channels stored so far.
                storageRef.getBytes(1024 * 1024).addOnSuccessListener(bytes -> {
                    // The bytes are decoded as UTF-8 and passed to a background task, because JSON
                    // parsing and database writes are kept off the main thread.
                    String str = new String(bytes, StandardCharsets.UTF_8);
                    new getChannelList().execute(str);
                }).addOnFailureListener(exception -> {
                    endLoading();
                    refreshList();
                });
            }
        } else {
            refreshList();
        }
    }

    private void startLoading(){
        if(loadingLayout == null) return;

        loadingLottie.playAnimation();
        // A very large repeat count keeps the animation looping for the whole download.
        loadingLottie.setRepeatCount(10000);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading(){
        if(loadingLayout == null) return;

        // Each step is guarded, so endLoading can be called even when loading never started.
        if(loadingLottie.isAnimating()) loadingLottie.cancelAnimation();
        if(loadingLayout.getVisibility() == View.VISIBLE) loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Merges the downloaded channel array into the database rows for currAppID and returns true
     * only when the whole array was processed without an exception.
     */
    class getChannelList extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            startLoading();
        }

        @Override
        protected Boolean doInBackground(String... ss) {
            Boolean isSuccess = false;
            String str = ss[0];
            if(str == null) return isSuccess;

            try{
                JSONArray arr = new JSONArray(str);
                if(arr != null){
                    // currC starts as every stored row of this app; each matched row is removed
                    // from it, so what remains after the loop are rows no longer in the download.
                    ArrayList<ChannelItem> currC = new ArrayList<>();
                    currC.addAll(db.getChannelItemsByApp(currAppID));

                    for(int i = 0; i < arr.length(); i++){
                        JSONObject obj = arr.getJSONObject(i);
                        if(obj == null) continue;

                        ChannelItem c = new ChannelItem(obj);
                        c.setApp(currAppID);

                        // A cId stored under another app (saved from search or a trend list) is
                        // taken into this theme like its own rows, so it stays one saved row.
                        ChannelItem stored = db.getChannelItemByCId(c.getCId());
                        if(stored != null && !currAppID.equalsIgnoreCase(stored.getApp())) currC.add(stored);

                        boolean isDupl = false;
                        for(int j = 0; j < currC.size(); j++){
                            ChannelItem cc = currC.get(j);
                            // Matched by cId, ignoring case: app, category and title are taken
                            // from the download, but thumbnail and banner are filled only when
                            // empty, so scraped images survive. Example: stored A and B, download
                            // B and C gives B updated, C inserted and A left in currC.
                            if(cc.getCId().equalsIgnoreCase(c.getCId())) {
                                cc.setApp(c.getApp());
                                cc.setCategory(c.getCategory());
                                cc.setTitle(c.getTitle());
                                if(TextUtils.isEmpty(cc.getThumbnail())) cc.setThumbnail(c.getThumbnail());
                                if(TextUtils.isEmpty(cc.getBanner())) cc.setBanner(c.getBanner());
                                isDupl = true;
                                db.insertOrUpdateChannelItem(cc);
                                currC.remove(j);
                                break;
                            }
                        }
                        if(!isDupl){
                            db.insertOrUpdateChannelItem(c);
                        }
                    }

                    // Leftover rows the user added are moved to app_local and kept unless they are
                    // already app_local; all others are deleted. Continuing the example, A
                    // survives under app_local only if isAdded is true.
                    for(int j = 0; j < currC.size(); j++){
                        if(currC.get(j).isAdded() && !currC.get(j).getApp().equalsIgnoreCase("app_local")){
                            currC.get(j).setApp("app_local");
                            db.insertOrUpdateChannelItem(currC.get(j));
                        }
                        else{
                            db.deleteChannelItem(currC.get(j));
                        }
                    }
                    isSuccess = true;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The version is saved only on success, so a failed merge is retried next time, while
            // refreshList always runs to show whatever the database now holds.
            if(result) sp.setChannelVersion(currAppID, currVersion);
            refreshList();
            endLoading();
        }
    }

    /**
     * Reloads every row of the app and resets cList to category 0, the category of the first tab.
     */
    private void refreshList(){
        if(list == null) list = new ArrayList<>();
        else list.clear();

        list.addAll(db.getChannelItemsByApp(currAppID));

        if(cList == null) cList = new ArrayList<>();
        else cList.clear();

        for(ChannelItem c : list){
            if(c.getCategory() == 0) cList.add(c);
        }

        if(adapter != null) adapter.notifyDataSetChanged();
        // Images are checked after each reload, so newly merged rows get scraped too.
        checkThumbnail();
    }
    
    private void checkThumbnail(){
        // Earlier tasks still running are cancelled, so a reload does not leave older tasks
        // running alongside the new batch.
        if(thumbnailAsync != null) {
            for(getChannelThumbnail ass: thumbnailAsync) {
                if(ass.getStatus() == AsyncTask.Status.RUNNING)
                    ass.cancel(true);
            }
        }
        
        if(list != null && list.size() > 0){
            // 비어 있거나 하루 지난 것들만 업데이트
            ArrayList<ChannelItem> jobs = new ArrayList<>();
            String todayStr = Util.getCompareDateString(System.currentTimeMillis());
            for(ChannelItem c : list){
                if(TextUtils.isEmpty(c.getThumbnail()) || TextUtils.isEmpty(c.getBanner())){
                    jobs.add(c);
                } else {
                    // 날짜 비교
                    String inputStr = Util.getCompareDateString(c.getAt());
                    if(!inputStr.equalsIgnoreCase(todayStr)){
                        jobs.add(c);
                    }
                }
            }
            
            // With nothing to do, the previous task array is left in place.
            if(jobs.size() <= 0) return;
            // One task is started per queued row; plain execute runs AsyncTasks one after another
            // on the default executor.
            thumbnailAsync = new getChannelThumbnail[jobs.size()]; 
            for(int i = 0; i < jobs.size(); i++) {
                thumbnailAsync[i] = new getChannelThumbnail();
                thumbnailAsync[i].execute(jobs.get(i));
            }
        }
    }

    /**
     * Loads a channel page, finds the script that holds its initial data JSON, reads avatar,
     * banner, subscriber text and description from it, saves the row and returns it only when an
     * image URL changed.
     */
    class getChannelThumbnail extends AsyncTask<ChannelItem, Void, ChannelItem> {

        public getChannelThumbnail(){

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ChannelItem doInBackground(ChannelItem... items) {
            ChannelItem item = items[0];
            if(item == null) return null;

            // The page URL is built from Common.URL_Y and the item's cId.
            String url = Common.URL_Y + "/channel/" + item.getCId() + "/videos?view=0&flow=list";

            try{
                Document doc = Jsoup.connect(url).get();
                if(doc != null){
                    Elements scripts = doc.select("script");
                    for(Element e : scripts){
                        String eStr = e.toString();
                        // For the window form, the JSON is cut from the first "{" up to the player
                        // response marker; otherwise it runs from the first "{" to the end of the
                        // tag. For example "var ytInitialData = {...};</script>" becomes
                        // "{...};</script>", and the lastIndexOf(";") cut below leaves "{...}".
                        if(eStr.indexOf("var ytInitialData") >= 0 || eStr.indexOf("window[\"ytInitialData\"]") >= 0){
                            String finalString = "";
                            if(eStr.indexOf("window[\"ytInitialData\"]") >= 0) {
                                finalString = eStr.substring(eStr.indexOf("{"), eStr.indexOf("window[\"ytInitialPlayerResponse\"]"));
                                debug_message_init = "window ytInitialData";
                            } else {
                                finalString = eStr.substring(eStr.indexOf("{"));
                                debug_message_init = "var ytInitialData";
                            }

                            if(!TextUtils.isEmpty(finalString)){
                                finalString = finalString.trim();
                                finalString = finalString.substring(0, finalString.lastIndexOf(";"));

                                if(!TextUtils.isEmpty(finalString)){
                                    JSONObject root = new JSONObject(finalString);
                                    // A page without this header makes getJSONObject throw; the
                                    // catch then returns null and onPostExecute logs a failure.
                                    JSONObject header = root.getJSONObject("header")
                                            .getJSONObject("c4TabbedHeaderRenderer");
                                    boolean isChanged = false;

                                    // banner
                                    String bannerUrl = "";
                                    if(header.has("mobileBanner")){
                                        JSONArray arr = header.getJSONObject("mobileBanner").getJSONArray("thumbnails");
                                        if(arr != null && arr.length() > 0){
                                            // The last entry in the thumbnails array is taken, and
                                            // a protocol-relative URL such as "//host/b.jpg" gets
                                            // an "https:" prefix.
                                            JSONObject thumb = arr.getJSONObject(arr.length() - 1); // 일단 마지막 것
                                            if(thumb != null){
                                                if(thumb.has("url")) bannerUrl = thumb.getString("url");
                                            }

                                            if(!TextUtils.isEmpty(bannerUrl)){
                                                if(bannerUrl.indexOf("https:") < 0) bannerUrl = "https:" + bannerUrl;
                                            }
                                        }
                                    }

                                    // thumbnail
                                    String thumbnailUrl = "";
                                    if(header.has("avatar")){
                                        JSONArray arr = header.getJSONObject("avatar").getJSONArray("thumbnails");
                                        if(arr != null && arr.length() > 0){
                                            JSONObject thumb = arr.getJSONObject(arr.length() - 1); // 일단 마지막 것
                                            if(thumb != null){
                                                if(thumb.has("url")) thumbnailUrl = thumb.getString("url");
                                            }

                                            if(!TextUtils.isEmpty(thumbnailUrl)) {
                                                if (thumbnailUrl.indexOf("https:") < 0) thumbnailUrl = "https:" + thumbnailUrl;
                                            }
                                        }
                                    }

                                    // An image counts as changed only when the new URL is
                                    // non-empty and differs, ignoring case, from the stored one.
                                    if(!TextUtils.isEmpty(thumbnailUrl) && (TextUtils.isEmpty(item.getThumbnail()) || !item.getThumbnail().equalsIgnoreCase(thumbnailUrl))){
                                        item.setThumbnail(thumbnailUrl);
                                        isChanged = true;
                                    }
                                    if(!TextUtils.isEmpty(bannerUrl) && (TextUtils.isEmpty(item.getBanner()) || !item.getBanner().equalsIgnoreCase(bannerUrl))){
                                        item.setBanner(bannerUrl);
                                        isChanged = true;
                                    }

                                    // The description starts as the subscriber text, and the
                                    // channel description is appended after " | ", e.g. "1.2K
                                    // subscribers | About us".
                                    String desc = "";
                                    if(header.has("subscriberCountText")){
                                        JSONObject subcribersObj = header.getJSONObject("subscriberCountText");
                                        if(subcribersObj.has("simpleText")){
                                            desc = subcribersObj.getString("simpleText");
                                        }
                                        if(!TextUtils.isEmpty(desc)) {
                                            item.setSubscribers(desc);
                                        }
                                    }

                                    if(root.has("metadata")&&root.getJSONObject("metadata").has("channelMetadataRenderer")){
                                        JSONObject metaRenderer = root.getJSONObject("metadata").getJSONObject("channelMetadataRenderer");
                                        if(metaRenderer.has("description")){
                                            if(TextUtils.isEmpty(desc)){
                                                desc = metaRenderer.getString("description");
                                            }
                                            else{
                                                desc += " | " + metaRenderer.getString("description");
                                            }
                                        }
                                    }

                                    if(!TextUtils.isEmpty(desc)){
                                        item.setDescription(desc);
                                    }
                                    // Stamping the time makes a later checkThumbnail on the same
                                    // day skip this row; the row is saved even when the images are
                                    // unchanged, so subscriber text and description are still
                                    // stored.
                                    item.setAt(System.currentTimeMillis());

                                    db.insertOrUpdateChannelItem(item);

                                    if(isChanged) {
                                        return item;
                                    }
                                    else return null;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(ChannelItem item) {
            super.onPostExecute(item);
            // null means the scrape failed or no image changed, and both are logged as a failure.
            if(item == null) {
                LogUtil.log("THUMBNAIL_UPDATE :: fail");
            }
            else{
                // Only rows in the current tab's cList are updated, matched by getChannelId. The
                // task edited the same object held in list, from which cList is filled, so the
                // copy writes equal values and notifyItemChanged redraws just that row.
                for(int i = 0; i < cList.size(); i++){
                    if(cList.get(i).getChannelId().equalsIgnoreCase(item.getChannelId())){
                        cList.get(i).setBanner(item.getBanner());
                        cList.get(i).setThumbnail(item.getThumbnail());
                        LogUtil.log("THUMBNAIL_UPDATE :: " + item.getBanner());
                        if(adapter != null) adapter.notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }
}
