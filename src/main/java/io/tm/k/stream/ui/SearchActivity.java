/*
 * Runs a search screen for channels or videos, picked by the launching Intent, with a keyword
 * history, a result list and a hand-off to a video player. A search from the edit field, the
 * search button or a history row records the keyword, resets page and searchRepeat, and starts
 * startSearchChannel or startSearch. That task fetches a results page with Jsoup, cuts the JSON
 * out of the script holding the ytInitialData marker, and fills channelList or resultList for
 * resultLv. Tapping a channel loads its videos through KTV_network and getChannelData, and tapping
 * a video scrapes related videos in PlayVideoTask. Both fill linkedList and call openPlayer, which
 * may first ask for a player mode. The tasks read page, selChannelItem and currType on background
 * threads while the main thread writes them.
 */
package io.tm.k.stream.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.stream.R;
import io.tm.k.stream.adapter.ChannelAdapter;
import io.tm.k.stream.adapter.KeywordAdapter;
import io.tm.k.stream.adapter.ReAbstractViewHolder;
import io.tm.k.stream.adapter.VideoAdapter;
import io.tm.k.stream.base.BaseActivity;
import io.tm.k.stream.base.ExpandLayout;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.LogUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.KeywordItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.network.KTV_network;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Every AsyncTask here is a non-static inner class. Each one reads and writes this activity's
 * fields, and posts results back through onPostExecute on the main thread.
 */
public class SearchActivity extends BaseActivity {
  /**
   * Set once in onCreate and read everywhere after. It picks the task a search starts, the adapter
   * resultLv gets, the result span count, the hint and empty text, and the keyword type kept in
   * history.
   */
  int currType = MainSearchFragment.TYPE_SEARCH_CHANNEL;
  //views
  LottieAnimationView loadingLottie;
  LinearLayout loadingLayout;
  ImageButton searchButton;
  ImageButton editDelButton;
  EditText searchEdit;
  ExpandLayout playerModeExpand;
  View dimPlayerModeClose;
  LinearLayout vPlayerModeLayout;
  TextView vPlayerModeText;
  LinearLayout hPlayerModeLayout;
  TextView hPlayerModeText;
  Button playerModeSaveButton;
  LinearLayout emptyLayout;
  TextView emptyText;
  TextView resultText;
  RecyclerView resultLv;
  /**
   * Holds a GridLayoutManager, which extends LinearLayoutManager. It has two columns in channel
   * mode and one in video mode.
   */
  LinearLayoutManager resultManager;
  VideoAdapter resultAdapter;

  LinearLayout keywordLayout;
  RecyclerView keywordLv;
  LinearLayoutManager keywordManager;
  KeywordAdapter keywordAdapter;
  //data
  ArrayList<KeywordItem> keywordItems;
  /**
   * Backs resultAdapter in video mode. channelList below backs the channel adapter, and only one
   * of the two adapters is attached to resultLv.
   */
  ArrayList<VideoItem> resultList;
  ChannelAdapter adapter;
  ArrayList<ChannelItem> channelList;

  int selPlayerMode;//-1: none, 0:v, 1:h, If a user selects a player mode, hereafter it will depend on this value.
  /**
   * Set on each channel tap. getChannelData reads it on its background thread to copy the channel
   * fields onto every parsed video, so a later tap changes what an unfinished task copies.
   */
  ChannelItem selChannelItem;
  /**
   * Play queue handed to the player under "intent_data_play_items". Once created it is cleared and
   * refilled rather than replaced, and it is filled before each openPlayer call.
   */
  ArrayList<VideoItem> linkedList;
  /**
   * Last video tapped in the result list, stored before PlayVideoTask starts.
   */
  VideoItem videoItem;
  String searchKeyword = "";//keyword
  /**
   * Set to 1 by every new search and appended as "&page=" to the search URL.
   * startSearch.onPostExecute replaces resultList only when this is 1, and otherwise appends to
   * it.
   */
  int page = 0;
  /**
   * Reset to 0 by each new search and raised by one each time a video search finishes, with or
   * without results.
   */
  int searchRepeat = 0;
  String debug_message_init = "";

  //region Lifecycle Callbacks
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_search);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    Intent intent = getIntent();
    if (intent != null) {
      // currType has to be read before initView, because initView uses it for the hint, the span
      // count and which adapter to attach.
      currType = intent.getIntExtra("intent_search_type", MainSearchFragment.TYPE_SEARCH_CHANNEL);
    }
    //views
    initView();
    initPlayerMode();
  }
  /**
   * Back closes one layer per press. Suppose results are showing and the player-mode panel is
   * open: the first press hides resultLv, the second collapses the panel and its dim overlay, and
   * the third leaves the screen.
   */
  @Override public void onBackPressed() {
    if (resultLv != null && resultLv.getVisibility() == View.VISIBLE) {
      resultLv.setVisibility(View.GONE);
    } else if (dimPlayerModeClose != null && dimPlayerModeClose.getVisibility() == View.VISIBLE) {
      playerModeExpand.collapse(true);
      dimPlayerModeClose.setVisibility(View.GONE);
    } else {
      super.onBackPressed();
    }
  }
  /**
   * refreshKeywordItems runs first because it sets emptyLayout's visibility, which the keyboard
   * check below reads. With no saved keywords emptyLayout is visible and the keyboard opens, and
   * otherwise it is hidden. Both calls are posted 80 ms later on searchEdit.
   */
  @Override protected void onResume() {
    super.onResume();
    //키워드 갱신.
    refreshKeywordItems();
    //키보드 표시
    if (emptyLayout != null && emptyLayout.getVisibility() == View.VISIBLE) {
      searchEdit.postDelayed(() -> Util.showKeyBoard(searchEdit), 80L);
    } else {
      searchEdit.postDelayed(() -> Util.hideKeyBoard(searchEdit), 80L);
    }
  }
  //endregion

  //region View initialize
  private void initView() {
    // The loading overlay starts hidden. startLoading and endLoading toggle it around every
    // network task.
    loadingLayout = fv(R.id.layout_loading);
    loadingLayout.setVisibility(View.GONE);
    loadingLottie = fv(R.id.lottie_loading);
    //edit
    searchEdit = fv(R.id.edit_search);
    searchEdit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      // The clear button is shown only while the field holds text. Clearing it, including through
      // editDelButton, hides the button again.
      @Override public void afterTextChanged(Editable editable) {
        boolean isEmpty = TextUtils.isEmpty(editable.toString());
        editDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
      }
    });
    // Only IME_ACTION_SEARCH starts a search. The listener returns true for every action, so other
    // editor actions are consumed as well.
    searchEdit.setOnEditorActionListener((textView, i, keyEvent) -> {
      if (i == EditorInfo.IME_ACTION_SEARCH) {
        // The key is trimmed first, so input of only spaces counts as empty and shows a toast
        // instead of searching.
        String key = searchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(key)) {
          Util.showToast(this, r.s(R.string.search_empty_main), false);
        } else {
          Util.hideKeyBoard(searchEdit);
          //insert db
          KeywordItem searchItem = new KeywordItem().setType(currType).setKeywordKey(key).setKeywordCount(1).setKeywordAt(System.currentTimeMillis());
          db.insertOrUpdateKeywordItem(searchItem);
          refreshKeywordItems();
          //search
          page = 1;
          searchKeyword = key;
          searchRepeat = 0;
          if (currType == MainSearchFragment.TYPE_SEARCH_CHANNEL) {
            // A fresh task object is built for every search, since an AsyncTask instance can be
            // executed only once.
            new SearchActivity.startSearchChannel().execute(key);
          } else {
            new SearchActivity.startSearch().execute(key);
          }
        }
      }
      return true;
    });
    searchEdit.setHint(currType == MainSearchFragment.TYPE_SEARCH_CHANNEL ? R.string.guide_search_channel : R.string.guide_search_video);
    editDelButton = fv(R.id.button_edit_del);
    // Setting "" fires afterTextChanged, which hides this button.
    editDelButton.setOnClickListener(view -> searchEdit.setText(""));
    searchButton = fv(R.id.button_setting);
    // Same steps as the editor's search action: check the trimmed key, record it, reset paging,
    // then run the task for currType.
    searchButton.setOnClickListener(view -> {
      String key = searchEdit.getText().toString().trim();
      if (TextUtils.isEmpty(key)) {
        Util.showToast(this, r.s(R.string.search_empty_main), false);
      } else {
        Util.hideKeyBoard(searchEdit);
        //insert db
        KeywordItem searchItem = new KeywordItem().setType(currType).setKeywordKey(key).setKeywordCount(1).setKeywordAt(System.currentTimeMillis());
        db.insertOrUpdateKeywordItem(searchItem);
        refreshKeywordItems();
        //search
        page = 1;
        searchKeyword = key;
        searchRepeat = 0;
        if (currType == MainSearchFragment.TYPE_SEARCH_CHANNEL) {
          new SearchActivity.startSearchChannel().execute(key);
        } else {
          new SearchActivity.startSearch().execute(key);
        }
      }
    });
    emptyLayout = fv(R.id.layout_empty);
    emptyText = fv(R.id.text_message_empty);
    // The empty-state text matches the search type, like the hint.
    emptyText.setText(r.s(currType == MainSearchFragment.TYPE_SEARCH_CHANNEL ? R.string.sub_search_channel : R.string.sub_search_video));
    resultText = fv(R.id.text_message_result);
    //history
    keywordLayout = fv(R.id.layout_search_history);
    keywordLv = fv(R.id.lv_search_history);
    keywordItems = new ArrayList<>();
    keywordManager = new GridLayoutManager(this, 1);
    keywordLv.setLayoutManager(keywordManager);
    // Deleting a history row removes it and reloads the list. Tapping a row searches its stored
    // key again and re-records it, which renews its time through insertOrUpdateKeywordItem. A row
    // with an empty key is ignored.
    keywordAdapter = new KeywordAdapter(this, R.layout.item_search_keyword, keywordItems, new KeywordAdapter.KeywordAdapterListener() {
      @Override public void onDeleteButtonClick(int position, KeywordItem keywordItem) {
        db.deleteKeywordItem(keywordItem);
        refreshKeywordItems();
      }

      @Override public void OnItemClick(int position, KeywordItem keywordItem) {
        String key = keywordItem.getKeywordKey();
        if (!TextUtils.isEmpty(key)) {
          Util.hideKeyBoard(searchEdit);
          //insert db
          KeywordItem searchItem = new KeywordItem().setType(currType).setKeywordKey(key).setKeywordCount(1).setKeywordAt(System.currentTimeMillis());
          db.insertOrUpdateKeywordItem(searchItem);
          refreshKeywordItems();
          //search
          page = 1;
          searchKeyword = key;
          searchRepeat = 0;
          if (currType == MainSearchFragment.TYPE_SEARCH_CHANNEL) {
            new SearchActivity.startSearchChannel().execute(key);
          } else {
            new SearchActivity.startSearch().execute(key);
          }
        }
      }

      @Override public void OnItemLongClick(int position, KeywordItem item) {
      }
    });
    keywordLv.setAdapter(keywordAdapter);
    //search result
    resultLv = fv(R.id.lv);
    resultList = new ArrayList<>();
    // Two columns for channel results, one for video results.
    resultManager = new GridLayoutManager(this, currType == MainSearchFragment.TYPE_SEARCH_CHANNEL ? 2 : 1);
    resultLv.setLayoutManager(resultManager);
    resultAdapter = new VideoAdapter(this, R.layout.item_videos_search_result, resultList, new VideoAdapter.VideoAdapterListener() {
      // A video tap starts PlayVideoTask to build a queue of the tapped video plus its related
      // videos. The play activity is recorded right away, whether or not the task later finds
      // anything to play.
      @Override public void OnItemClick(int position, VideoItem videoItem) {
        if (videoItem != null) {
          SearchActivity.this.videoItem = videoItem;
          new SearchActivity.PlayVideoTask().execute(videoItem);
          ActivitiesItem _activitiesItem = new ActivitiesItem(videoItem);
          _activitiesItem.setType(ActivitiesItem.TYPE_VIDEO);
          _activitiesItem.setAction(ActivitiesItem.ACTION_PLAY);
          db.insertOrUpdateActivitiesItem(_activitiesItem);
        }
      }

      @Override public void OnItemLongClick(int position, VideoItem item) {
      }

      @Override public void onMoreButtonClick(int position, VideoItem item) {
      }

      @Override public void onStartDrag(ReAbstractViewHolder reAbstractViewHolder) {
      }
    });

    channelList = new ArrayList<>();
    adapter = new ChannelAdapter(this, R.layout.item_channel_result, channelList, new ChannelAdapter.ChannelAdapterListener() {
      // Asks for page "1" of the tapped channel's videos. startLoading runs here and again in
      // getChannelData.onPreExecute. The loading view stays up until getChannelData finishes, the
      // flag comes back false, or the error action runs.
      @Override public void OnItemClick(final int position, final ChannelItem channelItem) {
        if (channelItem == null) return;
        selChannelItem = channelItem;
        try {
          startLoading();
          // Errors reach the second subscribe action, which ends the loading view. The JSON is
          // passed on as a string so getChannelData parses it off the main thread.
          KTV_network.getVideoList(selChannelItem.getCId(), "1").flatMap(new Func1<Pair<Boolean, Object>, Observable<Pair<Boolean, Object>>>() {
            @Override public Observable<Pair<Boolean, Object>> call(final Pair<Boolean, Object> booleanJSONArrayPair) {
              return Observable.just(booleanJSONArrayPair);
            }
          }).
            doOnError(new Action1<Throwable>() {
              @Override public void call(final Throwable throwable) {
              }
            }).
            observeOn(AndroidSchedulers.mainThread()).
            subscribe(new Action1<Pair<Boolean, Object>>() {
              @Override public void call(final Pair<Boolean, Object> booleanJSONArrayPair) {
                // A false flag only ends the loading view.
                if (booleanJSONArrayPair.first) {
                  String jsonString = booleanJSONArrayPair.second.toString();
                  new SearchActivity.getChannelData().execute(jsonString);
                } else {
                  endLoading();
                }

              }

            }, new Action1<Throwable>() {
              @Override public void call(final Throwable throwable) {
                throwable.printStackTrace();
                endLoading();
              }
            });
        } catch (Exception e) {
          LogUtil.log(e.getMessage());
        }
      }

      @Override public void OnItemLongClick(int position, ChannelItem item) {
      }

      @Override public void onStartDrag(ReAbstractViewHolder reAbstractViewHolder) {
      }

      @Override public void onDeleteButtonClick(int position, ChannelItem channelItem) {
      }

      // Strips "/user/" and "/channel/" from the result's CId, so "/channel/ABC" becomes "ABC",
      // and looks that id up. If nothing is found, it builds a new local item whose channelId is a
      // random UUID with its four dashes removed and uppercased, giving 32 characters, and whose
      // app is "app_local".
      @Override public void onAddButtonClick(int i, ChannelItem item) {
        String cid = item.getCId().replace("/user/", "").replace("/channel/", "");
        ChannelItem ci = db.getChannelItemByCId(cid);
        if (ci == null) {
          ci = new ChannelItem();
          ci.setChannelId(UUID.randomUUID().toString().replace("-", "").toUpperCase());
          ci.setCId(cid);
          ci.setTitle(item.getTitle());
          ci.setThumbnail(item.getThumbnail());
          ci.setApp("app_local");
        }
        // Found and new items alike are marked added, stamped with the current time and given the
        // next index.
        ci.setAdded(true);
        ci.setAddedAt(System.currentTimeMillis());
        // The index is one past the largest local index, so the channel goes after all existing
        // ones. An item that already existed also gets a new index here and moves to the end.
        ci.setIndex(db.getLocalChannelMaxIndex() + 1);

        db.insertOrUpdateChannelItem(ci);

        // Updates the search-result object at position i, which is separate from ci, so that row's
        // added state redraws without reloading the list.
        channelList.get(i).setAdded(true);
        adapter.notifyItemChanged(i);
        ActivitiesItem _activitiesItem = new ActivitiesItem(ci);
        _activitiesItem.setType(ActivitiesItem.TYPE_CHANNEL);
        _activitiesItem.setAction(ActivitiesItem.ACTION_ADD);
        db.insertOrUpdateActivitiesItem(_activitiesItem);
        Util.showToast(SearchActivity.this, r.s(R.string.message_channel_added), false);
      }
    });
    //set adapter
    if (currType == MainSearchFragment.TYPE_SEARCH_CHANNEL) {
      resultLv.setAdapter(adapter);
    } else {
      resultLv.setAdapter(resultAdapter);
    }
  }
  /**
   * Sets up the player-mode panel. selPlayerMode holds the pending choice until Save stores it
   * with sp.setPlayerMode. Each time the panel expands, the highlight is rebuilt from the stored
   * mode, so a pick made without saving is dropped. The selected option gets a red stroke and red
   * text and the other gets gray; with no stored mode both are gray.
   */
  private void initPlayerMode() {
    playerModeExpand = fv(R.id.expand_player_mode);
    playerModeExpand.collapse(false);
    playerModeExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
      @Override public void onExpanded() {
        selPlayerMode = sp.getPlayerMode();
        if (selPlayerMode == Common.PLAYER_MODE_VERTICAL) {
          vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
          hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
          vPlayerModeText.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.red_a_100));
          hPlayerModeText.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray4_a100));
        } else if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
          vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
          hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
          vPlayerModeText.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray4_a100));
          hPlayerModeText.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.red_a_100));
        } else {
          vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
          hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
          vPlayerModeText.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray4_a100));
          hPlayerModeText.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray4_a100));
        }
      }

      @Override public void onCollapsed() {
      }
    });
    dimPlayerModeClose = fv(R.id.button_dim_sel_player_mode);
    dimPlayerModeClose.setOnClickListener(view -> {
      playerModeExpand.collapse(true);
      dimPlayerModeClose.setVisibility(View.GONE);
    });

    vPlayerModeLayout = fv(R.id.layout_mode_v);
    // The v and h text views are assigned a few lines below this listener. That works because the
    // lambdas read the fields only when clicked, after initPlayerMode has finished.
    vPlayerModeLayout.setOnClickListener(view -> {
      vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
      hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
      vPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.red_a_100));
      hPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.gray4_a100));
      selPlayerMode = Common.PLAYER_MODE_VERTICAL;
    });
    vPlayerModeText = fv(R.id.text_mode_v);
    hPlayerModeLayout = fv(R.id.layout_mode_h);
    hPlayerModeLayout.setOnClickListener(view -> {
      vPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray_stroke);
      hPlayerModeLayout.setBackgroundResource(R.drawable.ripple_effect_red_stroke);
      vPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.gray4_a100));
      hPlayerModeText.setTextColor(ContextCompat.getColor(this, R.color.red_a_100));
      selPlayerMode = Common.PLAYER_MODE_HORIZONTAL;
    });
    hPlayerModeText = fv(R.id.text_mode_h);
    playerModeSaveButton = fv(R.id.button_save_player_mode);
    // Save refuses PLAYER_MODE_NONE with a toast. Otherwise it closes the panel, stores the mode,
    // shows a toast naming the mode, and calls openPlayer again with the linkedList filled by the
    // task that opened the panel.
    playerModeSaveButton.setOnClickListener(view -> {
      if (selPlayerMode == Common.PLAYER_MODE_NONE) {
        Util.showToast(this, r.s(R.string.message_none_player_mode), false);
      } else {
        playerModeExpand.collapse(true);
        dimPlayerModeClose.setVisibility(View.GONE);
        //save configure
        sp.setPlayerMode(selPlayerMode);
        if (selPlayerMode == Common.PLAYER_MODE_HORIZONTAL) {
          Util.showToast(this, r.s(R.string.message_player_selected_h), false);
        } else {
          Util.showToast(this, r.s(R.string.message_player_selected_v), false);
        }
        //Open player;
        openPlayer();
      }
    });
  }
  /**
   * While sp.isInitPlayerMode() is true, this opens the mode panel and its overlay instead of a
   * player, and Save calls this method again afterwards. Otherwise PLAYER_MODE_VERTICAL starts
   * VPlayerActivity and any other stored mode starts HPlayerActivity, both with linkedList as the
   * queue.
   */
  private void openPlayer() {
    if (sp.isInitPlayerMode()) {
      dimPlayerModeClose.setVisibility(View.VISIBLE);
      playerModeExpand.expand(true);
    } else {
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
  //endregion

  //region action
  private void refreshKeywordItems() {
    // The list is refilled in place rather than replaced, because keywordAdapter holds this same
    // list object. A new list would leave the adapter showing stale rows.
    if (keywordItems == null) keywordItems = new ArrayList<>();
    keywordItems.clear();
    keywordItems.addAll(db.getKeywordItemsByType(currType));
    if (keywordAdapter != null) keywordAdapter.notifyDataSetChanged();
    // Zero keywords shows emptyLayout and hides the history. One or more does the reverse, and
    // onResume reads this to decide on the keyboard.
    boolean visibleEmpty = keywordItems.size() <= 0;
    emptyLayout.setVisibility(visibleEmpty ? View.VISIBLE : View.GONE);
    keywordLayout.setVisibility(visibleEmpty ? View.GONE : View.VISIBLE);
  }

  /**
   * Replaces channelList's contents with db.getChannelItems() in place, so the channel adapter
   * keeps its list object.
   */
  private void refreshList() {
    if (channelList == null) channelList = new ArrayList<>();
    channelList.clear();
    channelList.addAll(db.getChannelItems());
    if (adapter != null) adapter.notifyDataSetChanged();
  }
  private void startLoading() {
    // The null check covers calls made before initView has assigned the views.
    if (loadingLayout == null) return;
    loadingLottie.playAnimation();
    // A repeat count of 10000 keeps the animation cycling for as long as a load lasts, until
    // endLoading cancels it.
    loadingLottie.setRepeatCount(10000);
    loadingLayout.setVisibility(View.VISIBLE);
  }
  private void endLoading() {
    if (loadingLayout == null) return;
    // Each step checks the current state first. A repeated call, such as the two in
    // startSearchChannel.onPostExecute, changes nothing further.
    if (loadingLottie.isAnimating()) loadingLottie.cancelAnimation();
    if (loadingLayout.getVisibility() == View.VISIBLE) loadingLayout.setVisibility(View.GONE);
  }
  //endregion

  //region Data
  //채널 클릭 . 동영상#0 데이터를 받아서 플레이한다.
  class getChannelData extends AsyncTask<String, Void, ArrayList<VideoItem>> {
    @Override protected void onPreExecute() {
      startLoading();
    }

    @Override protected ArrayList<VideoItem> doInBackground(String... args) {
      String dataString = args[0];
      // A null string yields null, and onPostExecute then only ends the loading view.
      if (dataString == null) return null;
      ArrayList<VideoItem> list = new ArrayList<>();
      try {
        JSONArray array = new JSONArray(dataString);
        for (int i = 0; i < array.length(); i++) {
          JSONObject object = array.getJSONObject(i);
          if (object != null) {
            VideoItem item = new VideoItem(object);
            if (selChannelItem != null) {
              item.setCId(selChannelItem.getCId());
              item.setChannelTitle(selChannelItem.getTitle());
              item.setChannelThumbnail(selChannelItem.getThumbnail());
              item.setChannelCategory(selChannelItem.getCategory());
            }

            list.add(item);
          }
        }
        return list;
      } catch (Exception e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override protected void onPostExecute(final ArrayList<VideoItem> list) {
      super.onPostExecute(list);
      // Opens the player for any video of the channel; a channel without videos does not play.
      if (list != null && list.size() > 0) {
        // The queue is refilled in place and the player opens before the overlay is removed.
        if (linkedList == null) {
          linkedList = new ArrayList<>();
        } else {
          linkedList.clear();
        }
        linkedList.addAll(list);
        openPlayer();
        endLoading();
      } else {
        endLoading();
      }
    }
  }
  //가져온 목록의 모든 동영상 재생
  private class PlayVideoTask extends AsyncTask<VideoItem, Void, ArrayList<VideoItem>> {
    @Override protected void onPreExecute() {
      startLoading();
    }
    @Override protected ArrayList<VideoItem> doInBackground(VideoItem... videoItems) {
      VideoItem videoItem = videoItems[0];
      if (videoItem == null) return null;
      ArrayList<VideoItem> relateList = new ArrayList<>();
      relateList.clear();
      try {
        // This local page is the URL string and hides the activity's page field inside this
        // method.
        String page = Common.URL_Y + "/watch?v=" + videoItem.getVId();
        Document doc = Jsoup.connect(page).get();
        if (doc != null) {
          Elements _scripts = doc.select("script");
          Iterator<Element> _it = _scripts.iterator();
          while (_it.hasNext()) {
            Element _el = _it.next();
            String _text = _el.toString();
            if (_text.indexOf("var ytInitialData") < 0 && _text.indexOf("window[\"ytInitialData\"]") < 0) continue;

            String data = "";
            // With the window form, the JSON runs from the first "{" up to the
            // ytInitialPlayerResponse assignment. With the var form, it runs from the first "{" to
            // the end of the element text, closing tag included.
            if (_text.indexOf("window[\"ytInitialData\"]") >= 0) {
              data = _text.substring(_text.indexOf("{"), _text.indexOf("window[\"ytInitialPlayerResponse\"]"));
              debug_message_init = "window ytInitialData";
            } else {
              data = _text.substring(_text.indexOf("{"));
              debug_message_init = "var ytInitialData";
            }
            if (TextUtils.isEmpty(data)) continue;
            //clear
            data = data.trim();
            // Element.toString() keeps the script tags, so everything from the last ";" on is cut.
            // For example, "{...};</script>" becomes "{...}". This substring is outside the inner
            // try, so text with no ";" throws to the outer catch and ends the scan.
            data = data.substring(0, data.lastIndexOf(";"));
            try {
              JSONObject jsonObject = new JSONObject(data);
              JSONObject contents = jsonObject.getJSONObject("contents");
              JSONObject twoColumnWatchNextResults = contents.getJSONObject("twoColumnWatchNextResults");
              JSONObject secondaryResults = twoColumnWatchNextResults.getJSONObject("secondaryResults");
              JSONObject secondaryResults2 = secondaryResults.getJSONObject("secondaryResults");
              JSONArray results = secondaryResults2.getJSONArray("results");
              for (int i = 0; i < results.length(); i++) {
                //primary
                try {
                  JSONObject t = results.getJSONObject(i);
                  JSONObject videoPrimaryInfoRenderer = t.getJSONObject("videoPrimaryInfoRenderer");
                  String videoId = videoPrimaryInfoRenderer.getString("videoId");
                  //title title simpleText
                  JSONObject titleObject = videoPrimaryInfoRenderer.getJSONObject("title");
                  String title = titleObject.getString("simpleText");
                  //info
                  JSONObject _viewCountText = videoPrimaryInfoRenderer.getJSONObject("viewCountText");
                  String _viewCountText_data = _viewCountText.getString("simpleText");
                  //publishedTimeText
                  JSONObject _publishedTimeText = videoPrimaryInfoRenderer.getJSONObject("publishedTimeText");
                  String _publishedTimeText_data = _publishedTimeText.getString("simpleText");
                  //merge
                  String subtext = _viewCountText_data + " • " + _publishedTimeText_data;
                  //thumbnail
                  JSONObject thumbnail = videoPrimaryInfoRenderer.getJSONObject("thumbnail");
                  JSONArray thumbnails = thumbnail.getJSONArray("thumbnails");
                  String thumbnailUrl = "";
                  // The last entry of thumbnails is used. With four entries that is index 3, and
                  // with none the URL stays "".
                  if (thumbnails != null && thumbnails.length() > 0) {
                    JSONObject one = thumbnails.getJSONObject(thumbnails.length() - 1);
                    thumbnailUrl = one.getString("url");
                  }
                  //data
                  try {
                    VideoItem relateItem = new VideoItem();
                    relateItem.setVId(videoId);
                    relateItem.setThumbnail(thumbnailUrl);
                    relateItem.setTitle(title);
                    relateItem.setDescription(subtext);
                    relateItem.setHistoryAt(System.currentTimeMillis());
                    relateList.add(relateItem);
                  } catch (Exception error) {
                  }
                } catch (Exception error) {
                }
                //compact
                try {
                  JSONObject t = results.getJSONObject(i);
                  JSONObject compactVideoRenderer = t.getJSONObject("compactVideoRenderer");

                  String videoId = compactVideoRenderer.getString("videoId");
                  //title title simpleText
                  JSONObject titleObject = compactVideoRenderer.getJSONObject("title");
                  String title = titleObject.getString("simpleText");
                  //info
                  JSONObject _viewCountText = compactVideoRenderer.getJSONObject("viewCountText");
                  String _viewCountText_data = _viewCountText.getString("simpleText");
                  //publishedTimeText
                  JSONObject _publishedTimeText = compactVideoRenderer.getJSONObject("publishedTimeText");
                  String _publishedTimeText_data = _publishedTimeText.getString("simpleText");
                  //merge
                  String subtext = _viewCountText_data + " • " + _publishedTimeText_data;
                  //thumbnail
                  JSONObject thumbnail = compactVideoRenderer.getJSONObject("thumbnail");
                  JSONArray thumbnails = thumbnail.getJSONArray("thumbnails");
                  String thumbnailUrl = "";
                  if (thumbnails != null && thumbnails.length() > 0) {
                    JSONObject one = thumbnails.getJSONObject(thumbnails.length() - 1);
                    thumbnailUrl = one.getString("url");
                  }
                  //data
                  try {
                    VideoItem relateItem = new VideoItem();
                    relateItem.setVId(videoId);
                    relateItem.setThumbnail(thumbnailUrl);
                    relateItem.setTitle(title);
                    relateItem.setDescription(subtext);
                    relateItem.setHistoryAt(System.currentTimeMillis());

                    relateList.add(relateItem);
                  } catch (Exception error) {
                  }
                } catch (Exception error) {
                }
              }
              // The tapped video is put first only when at least one related video was found, and
              // the scan then stops. A script that parses but yields nothing lets the loop try the
              // next script.
              if (relateList.size() > 0) {
                //클릭한 동영상이 포함되어야 하므로.
                relateList.add(0, videoItem);
                break;
              }
            } catch (Exception error) {
              // not the expected data; try the next script
            }
          }
        } else {
          return null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      // After a network or parse exception, the list gathered so far is returned, which may be
      // empty.
      return relateList;
    }
    @Override protected void onPostExecute(ArrayList<VideoItem> list) {
      // A successful scan holds the tapped video plus at least one related one, so two or more
      // items. Five related videos give six, with the tapped one first. Null or fewer than two
      // items only ends the loading view.
      if (list == null || list.size() <= 1) {
        endLoading();
        return;
      }
      if (linkedList == null) {
        linkedList = new ArrayList<>();
      } else {
        linkedList.clear();
      }
      linkedList.addAll(list);
      //Start Player
      openPlayer();
      endLoading();
    }
  }
  //채널 검색
  class startSearchChannel extends AsyncTask<String, Void, ArrayList<ChannelItem>> {
    @Override protected void onPreExecute() {
      Util.hideKeyBoard(searchEdit);
      startLoading();
    }
    @Override protected ArrayList<ChannelItem> doInBackground(String... strings) {
      String key = strings[0];
      // An empty key returns null before anything is recorded or fetched.
      if (TextUtils.isEmpty(key)) return null;
      //save activities
      ActivitiesItem activitiesItem = new ActivitiesItem();
      activitiesItem.setType(ActivitiesItem.TYPE_CHANNEL);
      activitiesItem.setAction(ActivitiesItem.ACTION_SEARCH);
      activitiesItem.setTitle(key);
      activitiesItem.setAt(System.currentTimeMillis());

      db.insertOrUpdateActivitiesItem(activitiesItem);
      ArrayList<ChannelItem> list = new ArrayList<>();
      list.clear();
      try {
        // URLEncoder uses form encoding, so "a b" is sent as "a+b".
        String page = Common.URL_Y + "/results?search_query=" + URLEncoder.encode(key, "UTF-8") + "&sp=EgIQAg%253D%253D" + "&page=" + SearchActivity.this.page;
        Document doc = Jsoup.connect(page).get();
        if (doc != null) {
          Elements _scripts = doc.select("script");
          Iterator<Element> _it = _scripts.iterator();
          while (_it.hasNext()) {
            Element _el = _it.next();
            String _text = _el.toString();
            // Both the var and window forms of the data script are accepted, and all other scripts
            // are skipped.
            if (_text.indexOf("var ytInitialData") < 0 && _text.indexOf("window[\"ytInitialData\"]") < 0) continue;

            String data = "";
            if (_text.indexOf("window[\"ytInitialData\"]") >= 0) {
              data = _text.substring(_text.indexOf("{"), _text.indexOf("window[\"ytInitialPlayerResponse\"]"));
              debug_message_init = "window ytInitialData";
            } else {
              data = _text.substring(_text.indexOf("{"));
              debug_message_init = "var ytInitialData";
            }
            if (TextUtils.isEmpty(data)) continue;
            //clear
            data = data.trim();
            data = data.substring(0, data.lastIndexOf(";"));
            if (TextUtils.isEmpty(data)) continue;
            //parsing
            JSONObject jsonObject = new JSONObject(data);
            JSONObject contents = jsonObject.getJSONObject("contents");
            JSONObject twoColumnSearchResultsRenderer = contents.getJSONObject("twoColumnSearchResultsRenderer");
            JSONObject primaryContents = twoColumnSearchResultsRenderer.getJSONObject("primaryContents");
            JSONObject sectionListRenderer = primaryContents.getJSONObject("sectionListRenderer");
            JSONArray contents2 = sectionListRenderer.getJSONArray("contents");
            JSONObject zero = contents2.getJSONObject(0);
            JSONObject itemSectionRenderer = zero.getJSONObject("itemSectionRenderer");
            JSONArray conArray = itemSectionRenderer.getJSONArray("contents");
            //loop
            for (int i = 0; i < conArray.length(); i++) {
              String channelId = "";
              String channelTitle = "";
              String thumbnailUrl = "";
              String description = "";
              int videoCount = 0;
              String subscriberCountText = "";
              try {
                JSONObject current = conArray.getJSONObject(i);
                JSONObject channelRenderer = current.getJSONObject("channelRenderer");
                //channelId
                channelId = channelRenderer.getString("channelId");
                //displayName-simpleText
                JSONObject title = channelRenderer.getJSONObject("title");
                channelTitle = title.getString("simpleText");
                //thumbnail
                JSONObject thumbnail = channelRenderer.getJSONObject("thumbnail");
                JSONArray thumbnails = thumbnail.getJSONArray("thumbnails");
                if (thumbnails != null && thumbnails.length() > 0) {
                  JSONObject one = thumbnails.getJSONObject(thumbnails.length() - 1);
                  thumbnailUrl = one.getString("url");
                  if (!TextUtils.isEmpty(thumbnailUrl) && thumbnailUrl.indexOf("https:") < 0)
                    thumbnailUrl = "https:" + thumbnailUrl;
                }
                //descriptionSnippet
                if (channelRenderer.has("descriptionSnippet")) {
                  JSONObject descriptionSnippet = channelRenderer.getJSONObject("descriptionSnippet");
                  JSONArray runs = descriptionSnippet.getJSONArray("runs");
                  for (int ir = 0; ir < runs.length(); ir++) {
                    JSONObject irObject = runs.getJSONObject(ir);
                    String text = irObject.getString("text");
                    // The description is the text of every run joined in order, with no separator.
                    description += text;
                  }
                }
                //videoCountText
                if (channelRenderer.has("videoCountText")) {
                  JSONObject videoCountText = channelRenderer.getJSONObject("videoCountText");
                  JSONArray runs = videoCountText.getJSONArray("runs");
                  // With two or more runs, the count comes from the second run's text; with one,
                  // from the first. Text that Integer.parseInt rejects, such as "1,024", leaves
                  // videoCount at 0 and the channel is still added.
                  if (runs.length() >= 2) {
                    try {
                      videoCount = Integer.parseInt(runs.getJSONObject(1).getString("text"));
                    } catch (Exception e2) {
                      e2.printStackTrace();
                    }
                  } else if (runs.length() > 0) {
                    try {
                      videoCount = Integer.parseInt(runs.getJSONObject(0).getString("text"));
                    } catch (Exception e2) {
                      e2.printStackTrace();
                    }
                  }
                }

                //subscriberCountText
                JSONObject subscriberCountText1 = channelRenderer.getJSONObject("subscriberCountText");
                subscriberCountText = subscriberCountText1.getString("simpleText");
                ChannelItem item = new ChannelItem();
                item.setCId(channelId);
                item.setTitle(channelTitle);
                item.setThumbnail(thumbnailUrl);
                item.setDescription(description);
                item.setVideoCount(videoCount);
                item.setSubscribers(subscriberCountText);
                // Marks channels the user already added, looked up by the channelId exactly as it
                // appears on the page.
                item.setAdded(db.existAddedChannelItem(channelId));
                list.add(item);
              } catch (Exception error) {
                error.printStackTrace();
              }
            }
            //check result
            if (list.size() > 0) break;
          }
        } else {
          return null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return list;
    }

    @Override protected void onPostExecute(final ArrayList<ChannelItem> list) {
      // The loading view ends first. Results replace channelList in place so the channel adapter
      // keeps its list object, and resultLv is shown.
      endLoading();
      if (list != null && list.size() > 0) {
        if (channelList == null) channelList = new ArrayList<>();
        channelList.clear();
        channelList.addAll(list);
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        resultLv.setVisibility(View.VISIBLE);
      } else {
        if (resultList == null || resultList.size() <= 0) {
          resultLv.setVisibility(View.GONE);
        }
        endLoading();
      }
    }
  }
  //동영상 검색
  class startSearch extends AsyncTask<String, Void, ArrayList<VideoItem>> {
    @Override protected void onPreExecute() {
      Util.hideKeyBoard(searchEdit);
      startLoading();
    }
    @Override protected ArrayList<VideoItem> doInBackground(String... querys) {
      String key = querys[0];
      if (TextUtils.isEmpty(key)) return null;
      //save activities
      ActivitiesItem activitiesItem = new ActivitiesItem();
      activitiesItem.setType(ActivitiesItem.TYPE_VIDEO);
      activitiesItem.setAction(ActivitiesItem.ACTION_SEARCH);
      activitiesItem.setTitle(key);
      activitiesItem.setAt(System.currentTimeMillis());
      db.insertOrUpdateActivitiesItem(activitiesItem);
      ArrayList<VideoItem> list = new ArrayList<>();
      list.clear();
      try {
        String kKey = URLEncoder.encode(key, "UTF-8");
        String page = Common.URL_Y + "/results?search_query=" + kKey + "&gl=" + sp.getSettingLocations() + "&page=" + SearchActivity.this.page;
        Document doc = Jsoup.connect(page).get();
        if (doc != null) {
          Element body = doc.body();
          Elements _scripts = doc.select("script");
          Iterator<Element> _it = _scripts.iterator();
          while (_it.hasNext()) {
            Element _el = _it.next();
            String _text = _el.toString();
            if (_text.indexOf("var ytInitialData") < 0) continue;
            String data = _text.substring(_text.indexOf("{"));
            if (TextUtils.isEmpty(data)) continue;
            //clear
            data = data.trim();
            data = data.substring(0, data.lastIndexOf(";"));
            if (TextUtils.isEmpty(data)) continue;
            //parsing
            JSONObject jsonObject = new JSONObject(data);
            JSONObject contents = jsonObject.getJSONObject("contents");
            JSONObject twoColumnSearchResultsRenderer = contents.getJSONObject("twoColumnSearchResultsRenderer");
            JSONObject primaryContents = twoColumnSearchResultsRenderer.getJSONObject("primaryContents");
            JSONObject sectionListRenderer = primaryContents.getJSONObject("sectionListRenderer");
            JSONArray contents2 = sectionListRenderer.getJSONArray("contents");
            JSONObject zero = contents2.getJSONObject(0);
            JSONObject itemSectionRenderer = zero.getJSONObject("itemSectionRenderer");
            JSONArray conArray = itemSectionRenderer.getJSONArray("contents");
            //loop
            for (int i = 0; i < conArray.length(); i++) {
              try {
                JSONObject current = conArray.getJSONObject(i);
                JSONObject videoRenderer = current.getJSONObject("videoRenderer");
                //videoId
                String videoId = videoRenderer.getString("videoId");
                //title
                JSONObject title = videoRenderer.getJSONObject("title");
                JSONArray runs = title.getJSONArray("runs");
                // Only the first run's text is kept, so a title split over several runs keeps just
                // its first part.
                String videoTitle = runs.getJSONObject(0).getString("text");
                //info
                String meta = "";
                // If either the view count or the published time is missing, meta stays "" and the
                // video is still kept.
                try {
                  JSONObject viewCountText = videoRenderer.getJSONObject("viewCountText");
                  JSONObject publishedTimeText = videoRenderer.getJSONObject("publishedTimeText");
                  meta = viewCountText.getString("simpleText") + " • " + publishedTimeText.getString("simpleText");
                } catch (Exception error) {
                  error.printStackTrace();
                }
                String channelName = "";
                String channelId = "";
                //channel
                if (videoRenderer.has("shortBylineText")) {
                  // The channel name and browseId both come from the first byline run. If that run
                  // lacks navigationEndpoint, the name may already be set while the id stays "".
                  try {
                    JSONObject largeBylineHeader = videoRenderer.getJSONObject("shortBylineText");
                    JSONArray largeHeaderRuns = largeBylineHeader.getJSONArray("runs");
                    JSONObject largeRun = largeHeaderRuns.getJSONObject(0);
                    channelName = largeRun.getString("text");
                    channelId = largeHeaderRuns.getJSONObject(0).getJSONObject("navigationEndpoint").getJSONObject("browseEndpoint").getString("browseId");
                  } catch (Exception error) {
                    error.printStackTrace();
                  }
                }
                //thumbnail
                JSONObject thumbnail = videoRenderer.getJSONObject("thumbnail");
                JSONArray thumbnails = thumbnail.getJSONArray("thumbnails");
                String thumbnailUrl = "";
                if (thumbnails != null && thumbnails.length() > 0) {
                  JSONObject one = thumbnails.getJSONObject(thumbnails.length() - 1);
                  thumbnailUrl = one.getString("url");
                }
                //data
                try {
                  VideoItem videoItem = new VideoItem();
                  videoItem.setVId(videoId);
                  videoItem.setThumbnail(thumbnailUrl);
                  videoItem.setTitle(videoTitle);
                  videoItem.setHistoryAt(System.currentTimeMillis());
                  videoItem.setDescription(meta);
                  videoItem.setChannelId(channelId);
                  videoItem.setChannelTitle(channelName);
                  list.add(videoItem);
                } catch (Exception error) {
                  error.printStackTrace();
                }
              } catch (Exception error) {
                error.printStackTrace();
              }
            }
            //check result
            if (list.size() > 0) break;
          }
        } else {
          return null;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      return list;
    }

    @Override protected void onPostExecute(final ArrayList<VideoItem> list) {
      searchRepeat++;
      if (list != null && list.size() > 0) {
        if (resultList == null) resultList = new ArrayList<>();
        // On page 1 the new items replace the old ones; on any later page they are appended. For
        // example, page 2 with 20 items adds them after page 1's entries.
        if (page == 1) {
          resultList.clear();
        }
        resultList.addAll(list);
        if (resultAdapter != null) resultAdapter.notifyDataSetChanged();
        resultLv.setVisibility(View.VISIBLE);
        endLoading();
      } else {
        // A new keyword (page 1) that finds nothing hides the earlier results; a later page that
        // finds nothing keeps what is shown.
        if (page == 1 || resultList == null || resultList.size() <= 0) {
          resultLv.setVisibility(View.GONE);
        }
        endLoading();
      }
    }
  }

  //endregion
}
