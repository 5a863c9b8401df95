/*
 * Checks the playlist screen: adding videos from today's history through AddVideosActivity,
 * playing them in order or shuffled after choosing a player mode, renaming and deleting the
 * playlist, removing a video or copying it to another playlist from a row's More menu, and
 * reordering by drag. Helpers statically imported from PlaylistActivityTest make every playlist
 * through the real dialog and start each screen from the previous one's intent. Videos enter as
 * TodayVideoItem rows. Results are checked in the views and in the database, where stored reads a
 * playlist's videos by id and local finds a playlist by title.
 */
package io.tm.k.stream.ui;

import static io.tm.k.stream.ui.PlaylistActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.TodayVideoItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.dialog.PlaylistDialog;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistDetailActivityTest {

    /** Today's history, as the players write it. */
    static void watched(Activity a, String... vIds) {
        // Each id becomes a video titled "title " plus the id, which is why the tests strip the
        // first six characters, with a thumbnail URL under TestEnv.web's url; it is stored as one
        // of today's videos.
        for (String id : vIds) {
            VideoItem v = new VideoItem().setVId(id).setCId("UCstarlightEnt0000000001").setTitle("title " + id)
                    .setThumbnail(TestEnv.web().url() + "/img/" + id + ".jpg");
            db(a).insertOrUpdateTodayVideoItem(new TodayVideoItem(v));
            TestEnv.waitFor(() -> true);
        }
    }

    /** A new playlist's screen, with these videos watched today and all of them added through Add videos. */
    static ActivityController<PlaylistDetailActivity> playlist(String title, String... vIds) {
        return playlist(playlists(), title, vIds);
    }

    static ActivityController<PlaylistDetailActivity> playlist(ActivityController<PlaylistActivity> list, String title, String... vIds) {
        ActivityController<PlaylistDetailActivity> detail = create(list, title);
        // With ids, the first rows of AddVideosActivity are each checked and done is pressed, then
        // the detail is paused and resumed so it reloads the added videos; with none the playlist
        // stays empty.
        if (vIds.length > 0) {
            watched(detail.get(), vIds);
            detail.get().findViewById(R.id.button_add_video).performClick();
            AddVideosActivity add = next(detail.get(), AddVideosActivity.class).get();
            for (int i = 0; i < vIds.length; i++) row(add.findViewById(R.id.lv), i).performClick();
            add.findViewById(R.id.button_done).performClick();
            detail.pause().resume();
        }
        return detail;
    }

    static List<String> vIds(List<VideoItem> items) {
        List<String> ids = new ArrayList<>();
        for (VideoItem v : items) ids.add(v.getVId());
        return ids;
    }

    static List<VideoItem> stored(Activity a, PlaylistItem p) {
        // Reads by playlist id, so the id from an earlier PlaylistItem can still check the rows
        // left after a rename or a delete.
        return db(a).getVideoItemsByPlaylist(p.getPlaylistId());
    }

    static PlaylistItem local(Activity a, String title) {
        for (PlaylistItem p : db(a).getLocalPlaylistItems()) if (p.getTitle().equals(title)) return p;
        return null;
    }

    static List<String> played(Activity a) {
        // Consumes the next started intent, requires it to start VPlayerActivity and returns the
        // ids of intent_data_play_items in the order the player receives them.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(VPlayerActivity.class.getName(), i.getComponent().getClassName());
        return vIds(i.<VideoItem>getParcelableArrayListExtra("intent_data_play_items"));
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void confirm(PlaylistDetailActivity a) {
        dialog(a, MessageDialog.TAG).getDialog().findViewById(R.id.button_delete).performClick();
        TestEnv.waitFor(() -> true);
    }

    static void more(PlaylistDetailActivity a, int i) {
        // Opens the row's More menu and waits until the sheet is shown, so its items are ready to
        // click.
        row(a.findViewById(R.id.lv), i).findViewById(R.id.button_more).performClick();
        TestEnv.waitFor(() -> shown(a, R.id.expand_more_menu));
    }

    static void closed(PlaylistDetailActivity a) {
        // Waits until the More sheet, the add-to-playlist sheet and the dim backdrop are all
        // hidden.
        TestEnv.waitFor(() -> !shown(a, R.id.expand_more_menu) && !shown(a, R.id.expand_add_playlist)
                && !shown(a, R.id.button_dim_more_menu));
    }

    static void remove(PlaylistDetailActivity a, int i) {
        more(a, i);
        a.findViewById(R.id.layout_remove_from_playlist).performClick();
        confirm(a);
    }

    /** Drags a row by its handle until it lies on row {@code to}. */
    static void drag(RecyclerView lv, int from, int to) {
        View item = row(lv, from), handle = item.findViewById(R.id.image_move);
        // Centre of the drag handle in the RecyclerView's coordinates: the row's offset plus the
        // handle's offset within the row plus half the handle's size.
        float x = item.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = item.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Half a row past the target: from 0 to 2 with 100-pixel rows, the finger ends 250 pixels
        // below where it started.
        float dy = (to - from + 0.5f) * item.getHeight();
        long down = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twelve equal moves, each followed by a wait until the list has no pending layout, so the
        // rows have shifted before the next step.
        for (int s = 1; s <= 12; s++) {
            lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * s / 12, 0));
            TestEnv.waitFor(() -> !lv.isLayoutRequested());
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        TestEnv.waitFor(() -> true);
    }

    @Test
    public void emptyPlaylistOffersAddAndSearch() {
        PlaylistDetailActivity a = playlist("Road trip").get();
        // A new playlist with no videos shows the empty text and layout_init_video instead of the
        // play controls.
        assertEquals("This playlist has no videos yet", text(a.getWindow().getDecorView(), R.id.text_video_count));
        assertTrue(shown(a, R.id.layout_init_video));
        assertFalse(shown(a, R.id.layout_play));

        // Both the playlist's own search button and the one on AddVideosActivity's empty history
        // start a video search.
        a.findViewById(R.id.button_search_video).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(MainSearchFragment.TYPE_SEARCH_VIDEO, search.getIntExtra("intent_search_type", -1));

        a.findViewById(R.id.button_add_video).performClick();
        AddVideosActivity add = next(a, AddVideosActivity.class).get();
        assertTrue(shown(add, R.id.layout_empty));
        add.findViewById(R.id.button_search_video).performClick();
        search = shadowOf(add).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(MainSearchFragment.TYPE_SEARCH_VIDEO, search.getIntExtra("intent_search_type", -1));
    }

    @Test
    public void addsCheckedVideosOfTodayWhichThenShowAndPlay() {
        ActivityController<PlaylistDetailActivity> detail = playlist("Road trip");
        PlaylistDetailActivity a = detail.get();
        watched(a, "stNovaMV001", "mrEchoMV001", "luDance0002");
        a.findViewById(R.id.button_add_video).performClick();
        AddVideosActivity add = next(a, AddVideosActivity.class).get();
        RecyclerView today = add.findViewById(R.id.lv);
        List<String> listed = new ArrayList<>();
        // Titles are "title <id>", so substring(6) recovers each id in the order the history lists
        // them instead of assuming that order.
        for (int i = 0; i < 3; i++) listed.add(text(row(today, i), R.id.text_title).substring(6));
        // Done stays hidden until a row is checked.
        assertFalse(shown(add, R.id.button_done));
        // The taps check row 2, check row 1, uncheck row 1 and check row 0, leaving rows 0 and 2
        // checked.
        row(today, 2).performClick();
        row(today, 1).performClick();
        assertTrue(shown(add, R.id.button_done));
        row(today, 1).performClick();
        row(today, 0).performClick();
        add.findViewById(R.id.button_done).performClick();
        assertTrue(add.isFinishing());
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());

        // Stored in list order, row 0 then row 2, even though row 2 was tapped first.
        List<String> added = List.of(listed.get(0), listed.get(2));
        PlaylistItem p = local(a, "Road trip");
        assertEquals(added, vIds(stored(a, p)));
        // The count follows the add, and the cover is the thumbnail of the first stored video.
        assertEquals(2, p.getVideoCount());
        assertEquals(stored(a, p).get(0).getThumbnail(), p.getThumbnail());

        detail.pause().resume();
        assertEquals("2 videos", text(a.getWindow().getDecorView(), R.id.text_video_count));
        assertEquals("title " + added.get(1), text(row(a.findViewById(R.id.lv), 1), R.id.text_title));

        // Play first opens the player-mode sheet instead of starting anything, and saving without
        // a mode only toasts; once layout_mode_v is chosen, save starts the player with the videos
        // in stored order and logs a play record titled with the playlist.
        a.findViewById(R.id.button_play).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        TestEnv.waitFor(() -> shown(a, R.id.expand_player_mode));
        a.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals("Choose a player first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.layout_mode_v).performClick();
        a.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals(added, played(a));
        ActivitiesItem play = lastActivity(a);
        assertEquals("Road trip", play.getTitle());
        assertEquals(ActivitiesItem.ACTION_PLAY, play.getAction());

        // Random play is pressed until its order differs from the stored one, at most 30 times;
        // every press must pass each video exactly once and add one play record, so records +
        // presses gives the total.
        int records = db(a).geteActivitiesItems().size(), presses = 0;
        List<String> order = added;
        // presses is raised only while the order still matches, so when the loop ends on a
        // differing order it equals the number of presses made.
        while (order.equals(added) && presses++ < 30) {
            a.findViewById(R.id.button_random_play).performClick();
            order = played(a);
            assertEquals(added.size(), order.size());
            assertTrue(order.containsAll(added));
        }
        assertNotEquals(added, order);
        assertEquals(records + presses, db(a).geteActivitiesItems().size());
        assertEquals(ActivitiesItem.ACTION_PLAY, lastActivity(a).getAction());
    }

    @Test
    public void editRenamesAndAcceptsItsOwnTitleButNoOther() {
        ActivityController<PlaylistActivity> list = playlists();
        create(list, "Chill");
        PlaylistDetailActivity a = playlist(list, "Road trip", "stNovaMV001").get();
        String cover = local(a, "Road trip").getThumbnail();
        a.findViewById(R.id.button_edit).performClick();
        View edit = dialog(a, PlaylistDialog.TAG).getDialog().getWindow().getDecorView();
        assertEquals("Edit playlist", text(edit, R.id.text_title));
        // The dialog opens titled Edit playlist with the field filled in; saving the playlist's
        // own title unchanged is accepted and closes the dialog.
        TestEnv.waitFor(() -> text(edit, R.id.edit_title).equals("Road trip"));
        dialog(a, PlaylistDialog.TAG).getDialog().findViewById(R.id.button_save).performClick();
        assertEquals("Playlist changed", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(a, PlaylistDialog.TAG));

        a.findViewById(R.id.button_edit).performClick();
        // Another playlist's title is refused, but a new one renames this playlist in place: still
        // two playlists, with the same video count and the same cover.
        save(a, "Chill");
        assertEquals("A playlist with this title already exists", ShadowToast.getTextOfLatestToast());
        save(a, "Long drive");
        assertEquals("Long drive", text(a.getWindow().getDecorView(), R.id.text_title));
        assertEquals(2, db(a).getLocalPlaylistItems().size());
        PlaylistItem p = local(a, "Long drive");
        assertEquals(1, p.getVideoCount());
        assertEquals(cover, p.getThumbnail());
    }

    @Test
    public void deleteAsksThenRemovesPlaylistAndItsVideos() {
        PlaylistDetailActivity a = playlist("Road trip", "stNovaMV001").get();
        PlaylistItem p = local(a, "Road trip");
        assertEquals(1, stored(a, p).size());

        a.findViewById(R.id.button_delete).performClick();
        // Delete only asks at first; after confirming, the screen finishes, the playlist and its
        // videos are gone from the database, and a delete record is logged.
        assertFalse(a.isFinishing());
        confirm(a);
        assertTrue(a.isFinishing());
        assertEquals("Playlist deleted", ShadowToast.getTextOfLatestToast());
        assertNull(local(a, "Road trip"));
        assertTrue(stored(a, p).isEmpty());
        ActivitiesItem deleted = lastActivity(a);
        assertEquals("Road trip", deleted.getTitle());
        assertEquals(ActivitiesItem.ACTION_DELETE, deleted.getAction());
    }

    @Test
    public void moreMenuRemovesTheVideoAndItsMenusClose() {
        PlaylistDetailActivity a = playlist("Road trip", "stNovaMV001", "mrEchoMV001", "luDance0002").get();
        List<String> before = vIds(stored(a, local(a, "Road trip")));

        more(a, 0);
        // The More sheet closes by cancel, by the dim backdrop, and from the add-to-playlist sheet
        // by its cancel, where done with no playlist chosen only toasts; none of these changes the
        // videos.
        a.findViewById(R.id.layout_more_menu_cancel).performClick();
        closed(a);
        more(a, 0);
        a.findViewById(R.id.button_dim_more_menu).performClick();
        closed(a);
        more(a, 0);
        a.findViewById(R.id.layout_add_playlist).performClick();
        TestEnv.waitFor(() -> shown(a, R.id.expand_add_playlist));
        a.findViewById(R.id.layout_save_playlist_done).performClick();
        assertEquals("Choose a playlist first", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.layout_save_playlist_cancel).performClick();
        closed(a);
        assertEquals(before, vIds(stored(a, local(a, "Road trip"))));

        // Row 1's view is taken before the removal so its More button can be tapped while the list
        // redraws.
        View second = row(a.findViewById(R.id.lv), 1);
        more(a, 0);
        a.findViewById(R.id.layout_remove_from_playlist).performClick();
        // Nothing is removed until the dialog is confirmed.
        assertEquals(3, stored(a, local(a, "Road trip")).size());
        // a tap on another row's More while the list is being redrawn does nothing
        dialog(a, MessageDialog.TAG).getDialog().findViewById(R.id.button_delete).performClick();
        second.findViewById(R.id.button_more).performClick();
        TestEnv.waitFor(() -> true);
        closed(a);
        PlaylistItem p = local(a, "Road trip");
        List<VideoItem> left = stored(a, p);
        // The first video is gone and the two left are renumbered to indices 0 and 1. The count
        // drops to 2, the cover moves to the new first video, and the record carries the removed
        // video's title.
        assertEquals(before.subList(1, 3), vIds(left));
        assertEquals(0, left.get(0).getIndex());
        assertEquals(1, left.get(1).getIndex());
        assertEquals(2, p.getVideoCount());
        assertEquals(left.get(0).getThumbnail(), p.getThumbnail());
        assertEquals("2 videos", text(a.getWindow().getDecorView(), R.id.text_video_count));
        ActivitiesItem removed = lastActivity(a);
        assertEquals("title " + before.get(0), removed.getTitle());
        assertEquals(ActivitiesItem.ACTION_DELETE, removed.getAction());
    }

    @Test
    public void addToPlaylistAddsACopyAndThisPlaylistKeepsItsOwn() {
        ActivityController<PlaylistActivity> list = playlists();
        create(list, "Chill");
        PlaylistDetailActivity a = playlist(list, "Road trip", "stNovaMV001", "mrEchoMV001").get();
        List<String> before = vIds(stored(a, local(a, "Road trip")));

        more(a, 0);
        a.findViewById(R.id.layout_add_playlist).performClick();
        // The sheet's first row is Chill, since this playlist is left out of it; done copies video
        // 0 there and sets Chill's count and cover, while Road trip keeps its own rows.
        row(a.findViewById(R.id.lv_save_playlist), 0).performClick();
        a.findViewById(R.id.layout_save_playlist_done).performClick();
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());
        closed(a);
        PlaylistItem chill = local(a, "Chill");
        assertEquals(before.subList(0, 1), vIds(stored(a, chill)));
        assertEquals(1, chill.getVideoCount());
        assertEquals(stored(a, chill).get(0).getThumbnail(), chill.getThumbnail());
        assertEquals(before, vIds(stored(a, local(a, "Road trip"))));

        more(a, 1);
        a.findViewById(R.id.layout_add_playlist).performClick();
        // New in the sheet opens PlaylistDialog; saving Gym creates it holding video 1.
        a.findViewById(R.id.layout_save_playlist_new).performClick();
        save(a, "Gym");
        assertEquals(before.subList(1, 2), vIds(stored(a, local(a, "Gym"))));
        // the reloaded sheet leaves this playlist out, as its first fill does
        assertEquals(2, a.<RecyclerView>findViewById(R.id.lv_save_playlist).getAdapter().getItemCount());

        // Removing index 1 and then index 0 empties Road trip, while the copies in Chill and Gym
        // stay, so each playlist owns its rows.
        remove(a, 1);
        remove(a, 0);
        assertTrue(stored(a, local(a, "Road trip")).isEmpty());
        assertEquals(before.subList(0, 1), vIds(stored(a, chill)));
        assertEquals(before.subList(1, 2), vIds(stored(a, local(a, "Gym"))));
    }

    @Test
    public void dragReordersAndTheOrderIsStored() {
        ActivityController<PlaylistActivity> list = playlists();
        PlaylistDetailActivity a = playlist(list, "Road trip", "stNovaMV001", "mrEchoMV001", "luDance0002").get();
        List<String> before = vIds(stored(a, local(a, "Road trip")));
        // Dragging the first video onto the last slot shifts the other two up: [a, b, c] becomes
        // [b, c, a].
        List<String> after = List.of(before.get(1), before.get(2), before.get(0));

        drag(a.findViewById(R.id.lv), 0, 2);
        // The new order is in the database right after the drag.
        assertEquals(after, vIds(stored(a, local(a, "Road trip"))));

        // The reloaded list still counts 3 videos; reopening the playlist from its row both shows
        // and plays the dragged order.
        list.pause().resume();
        assertEquals("3 videos", text(row(list.get().findViewById(R.id.lv), 0), R.id.text_count));
        row(list.get().findViewById(R.id.lv), 0).performClick();
        PlaylistDetailActivity again = next(list.get(), PlaylistDetailActivity.class).get();
        assertEquals("title " + after.get(0), text(row(again.findViewById(R.id.lv), 0), R.id.text_title));
        again.findViewById(R.id.button_play).performClick();
        TestEnv.waitFor(() -> shown(again, R.id.expand_player_mode));
        again.findViewById(R.id.layout_mode_v).performClick();
        again.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals(after, played(again));
    }
}
