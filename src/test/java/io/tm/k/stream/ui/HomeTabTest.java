/*
 * Runs MainActivity's home tab under Robolectric and checks the player each row opens and when the
 * local rows show. main() starts the activity after TestEnv.web(), rows() reads every title of a
 * horizontal list by scrolling each position into view, and tap() clicks a row by its title.
 * played() waits for the started player and returns the list it was handed. Recommended playlist
 * and channel rows fetch videos before a player can open. The local rows appear only when the
 * database holds a local playlist or saved channel.
 */
package io.tm.k.stream.ui;

import static io.tm.k.stream.ui.ChannelAppActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.VideoItem;

/** Home tab: the playlist and channel rows and the player they open. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    /**
     * A new controller over the application on each call, so the test keeps no database state of
     * its own.
     */
    private static DBController db() {
        return new DBController(RuntimeEnvironment.getApplication());
    }

    private static MainActivity main() {
        TestEnv.web();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.waitFor(() -> true);
        return main;
    }

    /** The titles of a horizontal row, each scrolled into view to be read. */
    private static List<String> rows(RecyclerView lv) {
        List<String> titles = new ArrayList<>();
        // Every position goes through row(), which scrolls to it, so titles off screen are read
        // too. An empty adapter yields an empty list.
        for (int i = 0; i < lv.getAdapter().getItemCount(); i++) titles.add(text(row(lv, i), R.id.text_title));
        return titles;
    }

    private static View row(RecyclerView lv, int position) {
        // An off-screen position has no view holder until scrolling lays it out, hence the wait
        // before reading it.
        lv.scrollToPosition(position);
        TestEnv.waitFor(() -> lv.findViewHolderForAdapterPosition(position) != null);
        return lv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the row titled title. */
    private static void tap(MainActivity main, int listId, String title) {
        RecyclerView lv = main.findViewById(listId);
        // Waits until the title is present, then clicks the first row with that title.
        TestEnv.waitFor(() -> rows(lv).contains(title));
        row(lv, rows(lv).indexOf(title)).performClick();
    }

    private static boolean shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for the next started screen, which must be the given player, and returns what it is to play. */
    private static ArrayList<VideoItem> played(MainActivity main, Class<?> player) {
        // A one-element array lets the lambda keep the intent it took. The intent is removed from
        // the queue when read, so it must be kept from the first non-null call.
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(player.getName(), next[0].getComponent().getClassName());
        return next[0].getParcelableArrayListExtra("intent_data_play_items");
    }

    private static List<String> vIds(List<VideoItem> items) {
        List<String> ids = new ArrayList<>();
        for (VideoItem v : items) ids.add(v.getVId());
        return ids;
    }

    @Test
    public void recommendedPlaylistOpensModeChooserThenPlayerWithItsVideos() {
        MainActivity main = main();
        RecyclerView lv = main.findViewById(R.id.lv_recommend_playlist);
        // Compared as sets, so only which four playlists appear is checked, not their order.
        TestEnv.waitFor(() -> new HashSet<>(rows(lv)).equals(new HashSet<>(Arrays.asList("K-POP", "K-Drama", "K-Beauty", "K-Food"))));

        // a playlist page that cannot be fetched: the loading view goes, nothing opens
        Common.URL_Y = "http://127.0.0.1:1";
        tap(main, R.id.lv_recommend_playlist, "K-POP");
        TestEnv.waitFor(() -> !shown(main, R.id.layout_loading));
        assertFalse(shown(main, R.id.button_dim_sel_player_mode));
        TestEnv.web();

        tap(main, R.id.lv_recommend_playlist, "K-POP");
        // No mode is saved, so the chooser opens first and no player has started yet.
        TestEnv.waitFor(() -> shown(main, R.id.button_dim_sel_player_mode));
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.layout_mode_v).performClick();
        main.findViewById(R.id.button_save_player_mode).performClick();

        ArrayList<VideoItem> items = played(main, VPlayerActivity.class);
        assertEquals(Arrays.asList("stNovaMV001", "mrEchoMV001", "luDance0002", "dcShineDC01"), vIds(items));
        assertEquals("NOVA 'Shine' Official MV", items.get(0).getTitle());
        assertEquals("LUNA 'Moonlight' Dance Challenge", items.get(2).getTitle());
        // The fourth thumbnail is built from Common.URL_Y_IMG with the vi_webp path and the video
        // id.
        assertEquals(Common.URL_Y_IMG + "/vi_webp/dcShineDC01/sddefault.webp", items.get(3).getThumbnail());
        assertEquals(Common.PLAYER_MODE_VERTICAL, new SharedPrefUtil(main).getPlayerMode());
    }

    @Test
    public void recommendedChannelRecordsActivityAndPlaysItsVideos() {
        // Horizontal mode is saved before MainActivity starts, so a channel tap opens
        // HPlayerActivity without the chooser.
        new SharedPrefUtil(RuntimeEnvironment.getApplication()).setPlayerMode(Common.PLAYER_MODE_HORIZONTAL);
        MainActivity main = main();
        RecyclerView lv = main.findViewById(R.id.lv_recommend_channel);
        TestEnv.waitFor(() -> new HashSet<>(rows(lv)).equals(new HashSet<>(Arrays.asList(
                "Starlight Entertainment", "Hanbit Drama", "Glow Lab Cosmetics", "LUNA Official"))));

        tap(main, R.id.lv_recommend_channel, "Starlight Entertainment");
        ArrayList<VideoItem> items = played(main, HPlayerActivity.class);
        assertEquals(Arrays.asList("stNovaMV001", "stNovaDP002", "stLive00003"), vIds(items));
        // Every video carries the channel's id and title, with channel category 0.
        for (VideoItem v : items) {
            assertEquals("UCstarlightEnt0000000001", v.getCId());
            assertEquals("Starlight Entertainment", v.getChannelTitle());
            assertEquals(0, v.getChannelCategory());
        }
        assertEquals("NOVA 'Shine' Dance Practice", items.get(1).getTitle());
        assertTrue(items.get(1).getThumbnail().endsWith("/img/vi/stNovaDP002/hqdefault.jpg"));
        ActivitiesItem opened = db().geteActivitiesItems().get(0);
        assertEquals("Starlight Entertainment", opened.getTitle());
        assertEquals(ActivitiesItem.TYPE_CHANNEL, opened.getType());
        TestEnv.waitFor(() -> !shown(main, R.id.layout_loading));

        // a channel the data API does not know: nothing opens, the loading view goes
        tap(main, R.id.lv_recommend_channel, "LUNA Official");
        // The loading view shows and then goes, and no player starts. The tap is still recorded,
        // giving two activity rows.
        assertTrue(shown(main, R.id.layout_loading));
        TestEnv.waitFor(() -> !shown(main, R.id.layout_loading));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(2, db().geteActivitiesItems().size());
    }

    @Test
    public void localRowsShowLibraryPlaylistAndSavedChannelsAndHideWhileEmpty() {
        new SharedPrefUtil(RuntimeEnvironment.getApplication()).setPlayerMode(Common.PLAYER_MODE_VERTICAL);
        MainActivity main = main();
        // With nothing saved locally, both local rows stay hidden.
        assertFalse(shown(main, R.id.layout_local_playlist));
        assertFalse(shown(main, R.id.layout_local_channel));

        // in the library: a new playlist with three videos, and a saved channel
        main.findViewById(R.id.layout_menu_library).performClick();
        db().insertOrUpdatePlaylistItem(new PlaylistItem().setPlaylistId("MY_MIX").setPId("app_local").setTitle("My mix")
                .setAt(System.currentTimeMillis()));
        String[] ids = {"kmKimchi001", "glCushion01", "hbOST000003"};
        // Videos are inserted last first, with index i. The player's order kmKimchi001,
        // glCushion01, hbOST000003 therefore has to come from the index, not from the order of
        // insertion.
        for (int i = ids.length - 1; i >= 0; i--) {
            db().insertOrUpdateVideoItem(new VideoItem().setVideoId("V" + i).setVId(ids[i]).setPlaylistId("MY_MIX")
                    .setPId("app_local").setTitle("title " + i).setIndex(i));
        }
        // A channel stored with app "app_local" and added true counts as a saved channel for the
        // local channel row.
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId("SAVED").setCId("UCmapoTable0000000000009")
                .setApp("app_local").setTitle("Mapo Table").setAdded(true));
        main.findViewById(R.id.layout_menu_home).performClick();

        assertTrue(shown(main, R.id.layout_local_playlist));
        assertTrue(shown(main, R.id.layout_local_channel));
        TestEnv.waitFor(() -> rows(main.findViewById(R.id.lv_local_channel)).equals(Arrays.asList("Mapo Table")));
        tap(main, R.id.lv_local_playlist, "My mix");
        ArrayList<VideoItem> items = played(main, VPlayerActivity.class);
        assertEquals(Arrays.asList(ids), vIds(items));
        assertEquals("title 0", items.get(0).getTitle());
        ActivitiesItem opened = db().geteActivitiesItems().get(0);
        assertEquals("My mix", opened.getTitle());
        assertEquals(ActivitiesItem.TYPE_PLAYLIST, opened.getType());
    }
}
