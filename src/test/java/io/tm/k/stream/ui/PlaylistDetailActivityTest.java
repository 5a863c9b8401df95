package io.tm.k.stream.ui;

import static io.tm.k.stream.ui.PlaylistActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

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
        for (String id : vIds) {
            VideoItem v = new VideoItem().setVId(id).setCId("UCstarlightEnt0000000001").setTitle("title " + id)
                    .setThumbnail(TestEnv.web().url() + "/img/" + id + ".jpg");
            db(a).insertOrUpdateTodayVideoItem(new TodayVideoItem(v));
            TestEnv.waitFor(() -> true);
        }
    }

    /** A new playlist's screen, with these videos watched today and all of them added through Add videos. */
    static ActivityController<PlaylistDetailActivity> playlist(String title, String... vIds) {
        ActivityController<PlaylistDetailActivity> detail = create(playlists(), title);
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
        return db(a).getVideoItemsByPlaylist(p.getPlaylistId());
    }

    static PlaylistItem local(Activity a, String title) {
        for (PlaylistItem p : db(a).getLocalPlaylistItems()) if (p.getTitle().equals(title)) return p;
        return null;
    }

    static List<String> played(Activity a) {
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
        row(a.findViewById(R.id.lv), i).findViewById(R.id.button_more).performClick();
        TestEnv.waitFor(() -> shown(a, R.id.expand_more_menu));
    }

    @Test
    public void emptyPlaylistOffersAddAndSearch() {
        PlaylistDetailActivity a = playlist("Road trip").get();
        assertEquals("This playlist has no videos yet", text(a.getWindow().getDecorView(), R.id.text_video_count));
        assertTrue(shown(a, R.id.layout_init_video));
        assertFalse(shown(a, R.id.layout_play));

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
        for (int i = 0; i < 3; i++) listed.add(text(row(today, i), R.id.text_title).substring(6));
        assertFalse(shown(add, R.id.button_done));
        row(today, 2).performClick();
        row(today, 1).performClick();
        assertTrue(shown(add, R.id.button_done));
        row(today, 1).performClick();
        row(today, 0).performClick();
        add.findViewById(R.id.button_done).performClick();
        assertTrue(add.isFinishing());
        assertEquals("Added to the playlist", ShadowToast.getTextOfLatestToast());

        List<String> added = List.of(listed.get(0), listed.get(2));
        PlaylistItem p = local(a, "Road trip");
        assertEquals(added, vIds(stored(a, p)));
        assertEquals(2, p.getVideoCount());
        assertEquals(stored(a, p).get(0).getThumbnail(), p.getThumbnail());

        detail.pause().resume();
        assertEquals("2 videos", text(a.getWindow().getDecorView(), R.id.text_video_count));
        assertEquals("title " + added.get(1), text(row(a.findViewById(R.id.lv), 1), R.id.text_title));

        a.findViewById(R.id.button_play).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        TestEnv.waitFor(() -> shown(a, R.id.expand_player_mode));
        a.findViewById(R.id.layout_mode_v).performClick();
        a.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals(added, played(a));
        ActivitiesItem play = lastActivity(a);
        assertEquals("Road trip", play.getTitle());
        assertEquals(ActivitiesItem.ACTION_PLAY, play.getAction());

        List<String> order = added;
        for (int n = 0; n < 30 && order.equals(added); n++) {
            a.findViewById(R.id.button_random_play).performClick();
            order = played(a);
            assertEquals(added.size(), order.size());
            assertTrue(order.containsAll(added));
        }
        assertNotEquals(added, order);
        assertEquals(ActivitiesItem.ACTION_PLAY, lastActivity(a).getAction());
    }

    @Test
    public void editRenamesAndAcceptsItsOwnTitle() {
        PlaylistDetailActivity a = playlist("Road trip").get();
        a.findViewById(R.id.button_edit).performClick();
        EditText edit = dialog(a, PlaylistDialog.TAG).getDialog().findViewById(R.id.edit_title);
        TestEnv.waitFor(() -> edit.getText().toString().equals("Road trip"));
        dialog(a, PlaylistDialog.TAG).getDialog().findViewById(R.id.button_save).performClick();
        assertEquals("Playlist changed", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(a, PlaylistDialog.TAG));

        a.findViewById(R.id.button_edit).performClick();
        save(a, "Long drive");
        assertEquals("Long drive", text(a.getWindow().getDecorView(), R.id.text_title));
        assertEquals(1, db(a).getLocalPlaylistItems().size());
        assertNotNull(local(a, "Long drive"));
    }

    @Test
    public void deleteAsksThenRemovesPlaylistAndItsVideos() {
        PlaylistDetailActivity a = playlist("Road trip", "stNovaMV001").get();
        PlaylistItem p = local(a, "Road trip");
        assertEquals(1, stored(a, p).size());

        a.findViewById(R.id.button_delete).performClick();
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
}
