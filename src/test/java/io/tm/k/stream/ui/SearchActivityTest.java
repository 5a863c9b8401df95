/*
 * Drives SearchActivity under Robolectric and checks channel search, video search, the per-type
 * keyword history and the handling of blank or unmatched words. Each test opens the screen with
 * open(type), which sets the search type through the intent and saves the vertical player mode.
 * search() types a word and submits it. The tests then poll with TestEnv.waitFor, on the results
 * list turning visible or on the loading layout turning GONE, before reading rows. Rows are read
 * through row() and text() from SearchTabTest, and each recorded search, add or play is checked
 * against the first entry of the DBController activity list.
 */
package io.tm.k.stream.ui;

import static io.tm.k.stream.ui.SearchTabTest.row;
import static io.tm.k.stream.ui.SearchTabTest.started;
import static io.tm.k.stream.ui.SearchTabTest.text;
import static io.tm.k.stream.ui.SearchTabTest.vIds;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.SharedPrefUtil;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

/** SearchActivity: channel search, video search, the keyword history and the checks on the word. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The screen under test, reassigned by every open() call, so the helpers act on the screen
     * opened last.
     */
    private SearchActivity a;
    /**
     * Built on the current screen in open(); the tests read keywords, activities and saved
     * channels through it.
     */
    private DBController db;

    @Before
    public void setUp() {
        // Runs TestEnv.web() before each test, ahead of any screen being built.
        TestEnv.web();
    }

    private SearchActivity open(int type) {
        // The search type decides whether channels or videos are searched and which keyword
        // history is shown; keywordHistoryOfTheTypeSearchesAgainAndDeletes opens both types in
        // turn.
        Intent intent = new Intent().putExtra("intent_search_type", type);
        a = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // Saved after setup, so it only affects later taps: with a mode saved, a tapped result
        // starts a player directly, while the video search test sets PLAYER_MODE_NONE to reach the
        // chooser.
        new SharedPrefUtil(a).setPlayerMode(Common.PLAYER_MODE_VERTICAL);
        db = new DBController(a);
        return a;
    }

    /** Types the word and presses the keyboard's search key, or the search button. */
    private void search(String word, boolean key) {
        // When key is true the search goes through the editor's search action, otherwise through a
        // click on button_setting, which on this screen submits the word; the tests use both
        // paths.
        EditText edit = a.findViewById(R.id.edit_search);
        edit.setText(word);
        if (key) edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        else a.findViewById(R.id.button_setting).performClick();
    }

    private void waitLoaded() {
        // Polls until the loading layout is GONE, the sign used throughout that a search or a
        // tapped load has finished.
        TestEnv.waitFor(() -> a.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
    }

    private RecyclerView results() {
        return a.findViewById(R.id.lv);
    }

    private List<String> titles(RecyclerView lv) {
        List<String> t = new ArrayList<>();
        // row(lv, 1, i) waits for at least one item and for row i to be bound; the item count is
        // read again on each pass.
        for (int i = 0; i < lv.getAdapter().getItemCount(); i++) t.add(text(row(lv, 1, i), R.id.text_title));
        return t;
    }

    private List<String> history() {
        RecyclerView lv = a.findViewById(R.id.lv_search_history);
        List<String> t = new ArrayList<>();
        // Reads the keyword text of each history row, in adapter order, which puts the newest
        // keyword first.
        for (int i = 0; i < lv.getAdapter().getItemCount(); i++) t.add(text(row(lv, 1, i), R.id.text_keyword));
        return t;
    }

    private ActivitiesItem lastActivity() {
        // Index 0 is taken as the latest recorded activity; every assertion after a search, add or
        // play relies on that order.
        return db.geteActivitiesItems().get(0);
    }

    private static void assertActivity(ActivitiesItem item, int type, int action, String title) {
        assertEquals(type, item.getType());
        assertEquals(action, item.getAction());
        assertEquals(title, item.getTitle());
    }

    /**
     * Searches channels with the keyboard key, then adds two results and checks the order they are
     * saved in, and finally plays a channel from a fresh search.
     */
    @Test
    public void channelSearchListsAddsAndPlaysChannels() {
        open(MainSearchFragment.TYPE_SEARCH_CHANNEL);
        search("dance", true);
        // Waiting for the list first means the waitLoaded below checks the end of this search's
        // load, not the state before the search began.
        TestEnv.waitFor(() -> results().getVisibility() == View.VISIBLE);
        waitLoaded();
        assertEquals(Arrays.asList("Starlight Entertainment", "LUNA Official", "Dance Cover Crew"), titles(results()));
        // row(results(), 3, 2) waits for all three rows before reading the third row's subscriber
        // text.
        assertEquals("310K subscribers", text(row(results(), 3, 2), R.id.text_subscribers));
        assertEquals(Arrays.asList("dance"), history());
        assertActivity(lastActivity(), ActivitiesItem.TYPE_CHANNEL, ActivitiesItem.ACTION_SEARCH, "dance");

        // add Dance Cover Crew, then LUNA: LUNA goes to the end of the library's channel list
        for (int i : new int[]{2, 1}) {
            // Rows 2 then 1 are added; each time the loop waits for the button to turn disabled,
            // which shows that add has finished before the next click.
            ImageButton add = row(results(), 3, i).findViewById(R.id.button_add);
            assertTrue(add.isEnabled());
            add.performClick();
            TestEnv.waitFor(() -> !((ImageButton) row(results(), 3, i).findViewById(R.id.button_add)).isEnabled());
        }
        // Only the latest toast is read, so this checks the toast of the second add.
        assertEquals(a.getString(R.string.message_channel_added), ShadowToast.getTextOfLatestToast());
        assertActivity(lastActivity(), ActivitiesItem.TYPE_CHANNEL, ActivitiesItem.ACTION_ADD, "LUNA Official");
        List<ChannelItem> local = db.getLocalChannelItems();
        // The channel added last is at the end of the local list and the one added first is second
        // to last, so the saved order follows the order of the clicks.
        assertEquals("UClunaOfficial0000000003", local.get(local.size() - 1).getCId());
        assertEquals("UCdanceCoverCrew00000004", local.get(local.size() - 2).getCId());

        // a new search shows the saved channel as added
        search("dance", false);
        // The repeat search goes through the button path; row 1 must come back disabled because
        // its channel is saved now, while row 0, never added, stays enabled.
        waitLoaded();
        TestEnv.waitFor(() -> !row(results(), 3, 1).findViewById(R.id.button_add).isEnabled());
        assertTrue(row(results(), 3, 0).findViewById(R.id.button_add).isEnabled());

        // Tapping a channel row starts the vertical player with that channel's three videos in
        // this order.
        row(results(), 3, 0).performClick();
        Intent play = started(a, VPlayerActivity.class);
        assertEquals(Arrays.asList("stNovaMV001", "stNovaDP002", "stLive00003"), vIds(play));
    }

    @Test
    public void channelStoredByAThemeScreenIsNotAddedUntilSaved() {
        // Opening the theme screen for app_kpop stores the channel UCstarlightEnt0000000001; the
        // wait confirms it is in the database before searching.
        ChannelAppActivity kpop = Robolectric.buildActivity(ChannelAppActivity.class,
                new Intent().putExtra("intent_channel_app_id", "app_kpop")).setup().get();
        DBController kdb = new DBController(kpop);
        TestEnv.waitFor(() -> kdb.getChannelItemByCId("UCstarlightEnt0000000001") != null);

        open(MainSearchFragment.TYPE_SEARCH_CHANNEL);
        search("dance", true);
        TestEnv.waitFor(() -> results().getVisibility() == View.VISIBLE);
        // All three add buttons are enabled, so a channel stored by a theme screen does not count
        // as added.
        for (int i = 0; i < 3; i++) assertTrue(row(results(), 3, i).findViewById(R.id.button_add).isEnabled());
        row(results(), 3, 0).findViewById(R.id.button_add).performClick();
        // Once added, that stored channel is the first of the local channels.
        assertEquals("UCstarlightEnt0000000001", db.getLocalChannelItems().get(0).getCId());
    }

    /**
     * The one result for "luna" has no videos for a player: the tap shows the loading layout,
     * which ends without any screen being started.
     */
    @Test
    public void channelWithoutApiVideosEndsLoadingAndOpensNoPlayer() {
        open(MainSearchFragment.TYPE_SEARCH_CHANNEL);
        search("luna", true);
        TestEnv.waitFor(() -> results().getVisibility() == View.VISIBLE);
        waitLoaded();
        row(results(), 1, 0).performClick();
        // Checked straight after the click without waiting, so the click itself must show the
        // loading layout.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_loading).getVisibility());
        waitLoaded();
        // getNextStartedActivity returns null when no screen was started since it was last read.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Searches videos with the button, checks the rows and the search activity, then plays the
     * third row through the player chooser.
     */
    @Test
    public void videoSearchListsVideosAndPlaysTappedOneWithRelated() {
        open(MainSearchFragment.TYPE_SEARCH_VIDEO);
        search("dance", false);
        TestEnv.waitFor(() -> results().getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("NOVA 'Shine' Dance Practice", "LUNA 'Moonlight' Dance Challenge",
                "NOVA 'Shine' dance cover by DCC", "K-pop random dance play in Hongdae"), titles(results()));
        // Waits for four rows; the third one is used for the channel title, the description format
        // and the play.
        View dc = row(results(), 4, 2);
        assertEquals("Dance Cover Crew", text(dc, R.id.text_channel_title));
        // Matched as a pattern, so any view count and age pass and only the "N views • T ago"
        // layout is fixed.
        assertTrue(text(dc, R.id.text_description).matches(".+ views \u2022 .+ ago"));
        assertActivity(lastActivity(), ActivitiesItem.TYPE_VIDEO, ActivitiesItem.ACTION_SEARCH, "dance");

        // no player mode saved yet: the chooser opens first, and saving "horizontal" opens that player
        new SharedPrefUtil(a).setPlayerMode(Common.PLAYER_MODE_NONE);
        // The mode is cleared after the search, so this tap shows the chooser's dim layer instead
        // of starting a player.
        dc.performClick();
        TestEnv.waitFor(() -> a.findViewById(R.id.button_dim_sel_player_mode).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.layout_mode_h).performClick();
        a.findViewById(R.id.button_save_player_mode).performClick();
        // Choosing horizontal and saving starts the horizontal player, with the tapped video
        // first.
        List<String> ids = vIds(started(a, HPlayerActivity.class));
        assertEquals(Arrays.asList("dcShineDC01", "dcRandom002"), ids.subList(0, 2));
        // More than three ids means further videos follow the two fixed leading ones.
        assertTrue(ids.size() > 3);
        assertActivity(lastActivity(), ActivitiesItem.TYPE_VIDEO, ActivitiesItem.ACTION_PLAY, "NOVA 'Shine' dance cover by DCC");
    }

    /**
     * Checks that each search type keeps its own history, newest first, that a history tap
     * searches again and that deleting every entry brings back the empty layout.
     */
    @Test
    public void keywordHistoryOfTheTypeSearchesAgainAndDeletes() {
        open(MainSearchFragment.TYPE_SEARCH_VIDEO);
        search("drama", true);
        // The second open() replaces a and db; the "drama" video search must not show in the
        // channel history, which starts empty.
        open(MainSearchFragment.TYPE_SEARCH_CHANNEL);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(a.getString(R.string.sub_search_channel), text(a.findViewById(android.R.id.content), R.id.text_message_empty));

        search("kimchi", true);
        waitLoaded();
        search("dance", false);
        waitLoaded();
        // Back from the results returns to the history instead of closing the screen.
        a.onBackPressed();
        assertEquals(View.GONE, results().getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_search_history).getVisibility());
        // "dance" was searched last, so it is listed first.
        assertEquals(Arrays.asList("dance", "kimchi"), history());

        RecyclerView lv = a.findViewById(R.id.lv_search_history);
        // Tapping the second entry searches "kimchi" again and moves it to the top.
        row(lv, 2, 1).performClick();
        TestEnv.waitFor(() -> results().getVisibility() == View.VISIBLE);
        waitLoaded();
        assertEquals(Arrays.asList("Mapo Table", "Kimchi Mama"), titles(results()));
        assertEquals(Arrays.asList("kimchi", "dance"), history());

        // Deleting the first of two entries leaves "dance"; deleting that last one hides the
        // history and shows the empty layout.
        row(lv, 2, 0).findViewById(R.id.button_delete).performClick();
        assertEquals(Arrays.asList("dance"), history());
        row(lv, 1, 0).findViewById(R.id.button_delete).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_search_history).getVisibility());
    }

    /**
     * Checks that blank words are refused before any search, and that a word that finds nothing is
     * recorded but hides the results list.
     */
    @Test
    public void emptyOrUnmatchedWordsSearchNothingAndEndLoading() {
        open(MainSearchFragment.TYPE_SEARCH_VIDEO);
        // The empty word goes through the key and the blank word through the button; both only
        // raise a toast, and nothing is stored or loaded.
        search("", true);
        assertEquals(a.getString(R.string.search_empty_main), ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts makes the next assertion prove that the blank word raised
        // its own toast.
        ShadowToast.reset();
        search("   ", false);
        assertEquals(a.getString(R.string.search_empty_main), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getKeywordItemsByType(MainSearchFragment.TYPE_SEARCH_VIDEO).isEmpty());
        assertTrue(db.geteActivitiesItems().isEmpty());
        assertEquals(View.GONE, a.findViewById(R.id.layout_loading).getVisibility());

        // An unmatched word is still recorded as a search activity, which is what the wait polls
        // for, yet the list stays hidden.
        search("zzz", true);
        TestEnv.waitFor(() -> !db.geteActivitiesItems().isEmpty());
        waitLoaded();
        assertEquals(View.GONE, results().getVisibility());

        // a new word that finds nothing hides the earlier word's videos
        search("kimchi", true);
        TestEnv.waitFor(() -> results().getVisibility() == View.VISIBLE);
        search("zzz", false);
        // Three activities: "zzz", "kimchi" and "zzz" again, so size 3 confirms the last search
        // ran before loading and visibility are checked.
        TestEnv.waitFor(() -> db.geteActivitiesItems().size() == 3);
        waitLoaded();
        assertEquals(View.GONE, results().getVisibility());
    }
}
