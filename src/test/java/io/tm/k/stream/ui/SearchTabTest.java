/*
 * Opens the main screen, saves the vertical player mode and taps the search menu before each test,
 * then checks the two lists of the search tab and the guide text that starts SearchActivity. The
 * static helpers row, text, started and vIds are also used by SearchActivityTest. row waits until
 * the list is long enough and the requested row is bound, started polls for the next started
 * screen and checks its class, and vIds reads the video ids a player was started with.
 */
package io.tm.k.stream.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.SharedPrefUtil;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

/** The search tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabTest {
    private MainActivity main;

    @Before
    public void openSearchTab() {
        TestEnv.web();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a mode saved, a tapped video opens the vertical player straight away.
        new SharedPrefUtil(main).setPlayerMode(Common.PLAYER_MODE_VERTICAL);
        main.findViewById(R.id.layout_menu_search).performClick();
    }

    /** Waits for at least n rows of the list and returns row i's view. */
    static View row(RecyclerView lv, int n, int i) {
        // Waits on the item count first, then polls for the holder, because scrollToPosition only
        // asks for the scroll and the row is bound once the list lays out.
        TestEnv.waitFor(() -> lv.getAdapter().getItemCount() >= n);
        lv.scrollToPosition(i);
        TestEnv.waitFor(() -> lv.findViewHolderForAdapterPosition(i) != null);
        return lv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View row, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits for the next started screen and checks its class. */
    static Intent started(Activity a, Class<?> screen) {
        // A one-element array lets the lambda keep the Intent it found, since a captured local
        // must be effectively final; each poll reads, and so uses up, one started intent.
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        // Class names are compared, so the check fails if some other screen was started first.
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static List<String> vIds(Intent play) {
        List<String> ids = new ArrayList<>();
        // Reads the list put under intent_data_play_items in its stored order, so tests can assert
        // which video comes first.
        for (VideoItem v : play.<VideoItem>getParcelableArrayListExtra("intent_data_play_items")) ids.add(v.getVId());
        return ids;
    }

    /**
     * The four channels are compared as a set, so only which channels appear is checked, not their
     * order; the first row is then opened in detail.
     */
    @Test
    public void channelsTabListsTrendChannelsAndOpensOneInDetail() {
        RecyclerView lv = main.findViewById(R.id.lv_search_channel);
        // Waiting for four rows before reading the count makes the exact count check meaningful.
        View first = row(lv, 4, 0);
        assertEquals(4, lv.getAdapter().getItemCount());
        HashSet<String> titles = new HashSet<>();
        for (int i = 0; i < 4; i++) titles.add(text(row(lv, 4, i), R.id.text_title));
        assertEquals(new HashSet<>(Arrays.asList("Dance Cover Crew", "Kimchi Mama", "Seoul Skin Diary", "Moonrise Music")), titles);

        String title = text(first, R.id.text_title);
        first.performClick();
        ChannelItem item = started(main, ChannelDetailActivity.class).getParcelableExtra("intent_channel_item");
        assertEquals(title, item.getTitle());
        assertTrue(item.getCId().startsWith("UC"));
    }

    @Test
    public void videosTabShowsHotVideosAndPlaysTappedOneWithRelated() {
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(1).select();
        // The second tab shows the video list instead of the channel list.
        RecyclerView lv = main.findViewById(R.id.lv_search_video);
        assertEquals(View.VISIBLE, lv.getVisibility());
        // Only the first row is waited for, then the count of 20 is checked at once.
        row(lv, 1, 0);
        assertEquals(20, lv.getAdapter().getItemCount());
        View mv = null;
        // Scans up to twenty rows, scrolling each into view, and stops at the first title that
        // matches.
        for (int i = 0; mv == null && i < 20; i++) {
            View r = row(lv, 1, i);
            if (text(r, R.id.text_title).equals("NOVA 'Shine' Official MV")) mv = r;
        }
        assertEquals("12M views \u2022 2 weeks ago", text(mv, R.id.text_description));
        assertEquals("3:41", text(mv, R.id.text_time));

        mv.performClick();
        Intent play = started(main, VPlayerActivity.class);
        List<String> ids = vIds(play);
        assertEquals("stNovaMV001", ids.get(0));
        // The tapped video comes first and the related ones follow, in the order the player
        // receives them.
        assertEquals(Arrays.asList("stNovaDP002", "stLive00003"), ids.subList(1, 3));
        ActivitiesItem played = new DBController(main).geteActivitiesItems().get(0);
        assertEquals(ActivitiesItem.TYPE_VIDEO, played.getType());
        assertEquals(ActivitiesItem.ACTION_PLAY, played.getAction());
        assertEquals("NOVA 'Shine' Official MV", played.getTitle());
    }

    @Test
    public void guideTextOpensSearchOfTheCurrentTabsType() {
        main.findViewById(R.id.text_guide_search).performClick();
        // The default of -1 makes the check fail if the extra is missing; the second tap checks
        // that the tab switch changes the type.
        assertEquals(MainSearchFragment.TYPE_SEARCH_CHANNEL, started(main, SearchActivity.class).getIntExtra("intent_search_type", -1));
        ((TabLayout) main.findViewById(R.id.tabs_main)).getTabAt(1).select();
        main.findViewById(R.id.text_guide_search).performClick();
        assertEquals(MainSearchFragment.TYPE_SEARCH_VIDEO, started(main, SearchActivity.class).getIntExtra("intent_search_type", -1));
    }
}
