/*
 * Tests the vertical player screen and holds static helpers that HPlayerActivityTest also calls.
 * start() builds VideoItems whose title is "T " plus the id and whose thumbnail is on
 * TestEnv.web().url(), puts them and an optional start index in the intent, sets the screen up and
 * idles the main looper for 1.1 seconds. Time moves only through idle(). Each video lasts 60
 * seconds here, as the 60000 seek bar max and the 1:00 duration show, so idle(61000) runs one
 * video to its end. Tests read the screen's fields directly and check saved state through sp() and
 * db() on the application.
 */
package io.tm.k.stream.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.common.SharedPrefUtil;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.TodayVideoItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.dialog.PlaylistDialog;
import io.tm.k.stream.ui.fragment.PlayerFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class VPlayerActivityTest {
    /**
     * Five ids used by the shuffle checks; KPOP[1] is the video playing when a test starts at
     * index 1.
     */
    static final String[] KPOP = {"stNovaMV001", "mrEchoMV001", "luDance0002", "dcShineDC01", "hbTrailer02"};

    // ---- helpers shared with HPlayerActivityTest ----

    /** Starts a player as the app does, with videos built as the scrapers build them, and waits until one plays. */
    static <T extends Activity> ActivityController<T> start(Class<T> c, int index, String... ids) {
        // Called here and again inside the loop for url(); each thumbnail is that url plus
        // /img/<id>.jpg, which the playlist test checks.
        TestEnv.web();
        ArrayList<VideoItem> list = new ArrayList<>();
        for (String id : ids) {
            VideoItem v = new VideoItem();
            v.setVId(id);
            v.setTitle("T " + id);
            v.setThumbnail(TestEnv.web().url() + "/img/" + id + ".jpg");
            list.add(v);
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
        i.putParcelableArrayListExtra("intent_data_play_items", list);
        // A negative index leaves the extra out; the tests that pass -1 expect the first video to
        // play.
        if (index >= 0) i.putExtra("intent_data_play_index", index);
        ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
        // 1.1 seconds of looper time lets playback start before any assertion.
        idle(1100);
        return ctl;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int icon(View v) {
        // Returns the resource id the drawable was created from, so icons are compared by id.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    static SharedPrefUtil sp() {
        return new SharedPrefUtil(RuntimeEnvironment.getApplication());
    }

    static DBController db() {
        return new DBController(RuntimeEnvironment.getApplication());
    }

    static View row(RecyclerView lv, int pos) {
        // Unlike SearchTabTest.row, this neither scrolls nor checks the count; it only polls until
        // the row is bound.
        TestEnv.waitFor(() -> lv.findViewHolderForAdapterPosition(pos) != null);
        return lv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static boolean inHistory(String vId) {
        // True once the id is among today's watched videos stored in the database.
        for (TodayVideoItem t : db().getTodayVideoItems()) if (vId.equals(t.getVideoId())) return true;
        return false;
    }

    static void network(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Makes the active network a connected one of the given type; the wifi test sends
        // CONNECTIVITY_ACTION afterwards so a running screen reacts to it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static DialogFragment dialog(FragmentActivity a, String tag) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static PlaylistItem playlist(String id, String title) {
        // Saved as a local playlist stamped with the current time, before any screen reads it.
        PlaylistItem p = new PlaylistItem().setPlaylistId(id).setTitle(title).setPId("app_local").setAt(System.currentTimeMillis());
        db().insertOrUpdatePlaylistItem(p);
        return p;
    }

    /** A finger put on a view in the list and moved by (dx, dy) in steps, then lifted. */
    static void swipe(RecyclerView lv, View from, float dx, float dy) {
        // The events go to the list, so the start point is the centre of from measured relative to
        // the list.
        int[] l = new int[2], f = new int[2];
        lv.getLocationInWindow(l);
        from.getLocationInWindow(f);
        float x = f[0] - l[0] + from.getWidth() / 2f, y = f[1] - l[1] + from.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth each, with 16 ms of looper time between them, so the list sees a
        // gradual drag instead of one jump.
        for (int s = 1; s <= 10; s++) {
            idle(16);
            lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * s / 10, y + dy * s / 10, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A second of idle lets the drop or swipe-away animation settle before anything is
        // asserted.
        idle(1000);
    }

    static void seek(SeekBar s, float fraction) {
        // Maps fraction onto the track between the paddings; 0.5 lands in the middle, which the
        // controls test reads back as 0:30 of a 1:00 video.
        float x = s.getPaddingLeft() + fraction * (s.getWidth() - s.getPaddingLeft() - s.getPaddingRight()), y = s.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 5 ms apart at one spot make a tap on the track.
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 5, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * A player started on KPOP[1]: shuffle turned on keeps the playing video first in the order
     * (Previous stays on it), and with shuffle on, autoplay plays every video once and stops.
     */
    static void shufflePlaysEveryVideoOnceFromThePlayingOne(ImageButton shuffle, View prev, TextView title,
                                                            PlayerFragment player, int onIcon, int offIcon) {
        // The toggle is repeated eight times so that one lucky shuffle can't pass alone; each
        // round also checks the icon and the saved preference both ways.
        for (int n = 0; n < 8; n++) {
            shuffle.performClick();
            assertEquals(onIcon, icon(shuffle));
            assertTrue(sp().isUsePlayerShuffleMode());
            prev.performClick();
            assertEquals("T " + KPOP[1], title.getText().toString());
            shuffle.performClick();
            assertEquals(offIcon, icon(shuffle));
            assertFalse(sp().isUsePlayerShuffleMode());
        }

        // Shuffle is left on: the title is sampled before each of five 61-second steps, and five
        // distinct titles with a stopped player show each video played once.
        shuffle.performClick();
        List<String> seen = new ArrayList<>();
        for (int n = 0; n < KPOP.length; n++) {
            seen.add(title.getText().toString());
            idle(61000);
        }
        assertEquals(KPOP.length, new HashSet<>(seen).size());
        assertFalse(player.isPlaying());
    }

    // ---- tests ----

    private VPlayerActivity a;

    /**
     * Keeps the started screen in a, where the helpers below read it.
     */
    private VPlayerActivity v(int index, String... ids) {
        return a = start(VPlayerActivity.class, index, ids).get();
    }

    private String title() {
        return a.titleText.getText().toString();
    }

    private String rowTitle(int pos) {
        return ((TextView) row(a.lv, pos).findViewById(R.id.text_title)).getText().toString();
    }

    /** Whether the row shows the playing mark once the list is drawn again. */
    private boolean marked(int pos) {
        // The adapter is refreshed first so the mark reflects the current playing position, not
        // what was drawn before a move.
        a.lv.getAdapter().notifyDataSetChanged();
        return row(a.lv, pos).findViewById(R.id.image_play).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playsTheChosenVideoThenTheNextUntilTheEnd() {
        // Starts at index 1 of three: 61 seconds moves to index 2, and another 61 seconds on the
        // last video leaves it there, stopped.
        v(1, "stNovaMV001", "mrEchoMV001", "luDance0002");
        assertTrue(a.playerFragment.isPlaying());
        assertEquals("T mrEchoMV001", title());
        // Only the playing row shows the play mark.
        assertEquals(View.VISIBLE, row(a.lv, 1).findViewById(R.id.image_play).getVisibility());
        assertEquals(View.GONE, row(a.lv, 0).findViewById(R.id.image_play).getVisibility());
        assertTrue(inHistory("mrEchoMV001"));

        idle(61000);
        assertEquals("T luDance0002", title());
        assertTrue(a.playerFragment.isPlaying());
        assertTrue(inHistory("luDance0002"));
        idle(61000);
        assertEquals("T luDance0002", title());
        assertFalse(a.playerFragment.isPlaying());
    }

    @Test
    public void repeatOneReplaysAndRepeatAllStartsOver() {
        v(1, "stNovaMV001", "mrEchoMV001");
        // One click selects repeat-one, so the video replays at its end; a second selects
        // repeat-all, so the end of the last video wraps to the first; a third turns repeat off.
        a.repeatButton.performClick();
        assertEquals(R.drawable.ic_repeat_one_on_gray_24, icon(a.repeatButton));
        assertEquals(Common.PLAYER_MODE_REPEAT_ONCE, sp().getPlayerRepeatMode());
        idle(61000);
        assertEquals("T mrEchoMV001", title());
        assertTrue(a.playerFragment.isPlaying());

        a.repeatButton.performClick();
        assertEquals(R.drawable.ic_repeat_on_gray_24, icon(a.repeatButton));
        idle(61000);
        assertEquals("T stNovaMV001", title());
        assertTrue(a.playerFragment.isPlaying());

        a.repeatButton.performClick();
        assertEquals(R.drawable.ic_repeat_off_gray_24, icon(a.repeatButton));
        assertEquals(Common.PLAYER_MODE_REPEAT_NONE, sp().getPlayerRepeatMode());
    }

    @Test
    public void controlsPlayPauseStepSeekAndRowTap() {
        // With no index the first video plays, so Previous only raises the first-video toast, and
        // Next on the second raises the last-video toast.
        v(-1, "stNovaMV001", "mrEchoMV001");
        assertEquals(R.drawable.ic_pause_white_36, icon(a.playButton));
        a.playButton.performClick();
        idle(100);
        assertFalse(a.playerFragment.isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36, icon(a.playButton));
        a.playButton.performClick();
        idle(100);
        assertTrue(a.playerFragment.isPlaying());

        a.prevButton.performClick();
        assertEquals(a.getString(R.string.message_first_video), toast());
        a.nextButton.performClick();
        assertEquals("T mrEchoMV001", title());
        a.nextButton.performClick();
        assertEquals(a.getString(R.string.message_last_video), toast());
        a.prevButton.performClick();
        assertEquals("T stNovaMV001", title());

        // After 10.5 seconds the progress is at least 10000 of a 60000 max, shown as 0:10 of 1:00.
        idle(10500);
        assertEquals(60000, a.controlSeekBar.getMax());
        assertTrue(a.controlSeekBar.getProgress() >= 10000);
        assertEquals("1:00", a.durationText.getText().toString());
        assertEquals("0:10", a.currText.getText().toString());
        // A tap halfway along the track seeks to at least 30000, shown as 0:30.
        seek(a.controlSeekBar, 0.5f);
        idle(200);
        assertTrue(a.controlSeekBar.getProgress() >= 30000);
        assertEquals("0:30", a.currText.getText().toString());

        row(a.lv, 1).performClick();
        assertEquals("T mrEchoMV001", title());
        idle(100);
        assertTrue(a.playerFragment.isPlaying());
    }

    @Test
    public void shuffleIsSavedAndPlaysEveryVideoOnceFromThePlayingOne() {
        v(1, KPOP);
        shufflePlaysEveryVideoOnceFromThePlayingOne(a.shuffleButton, a.prevButton, a.titleText, a.playerFragment,
                R.drawable.ic_shuffle_on_gray_24, R.drawable.ic_shuffle_off_gray_24);
    }

    @Test
    public void channelRowFromTheWatchPageAndAddingTheChannel() {
        // The channel row appears once the first video's channel has loaded; that video is of kind
        // LIVE.
        v(-1, "stLive00003", "stNovaMV001");
        TestEnv.waitFor(() -> a.channelLayout.getVisibility() == View.VISIBLE);
        assertEquals("Starlight Entertainment", a.channelNameText.getText().toString());
        assertEquals(View.VISIBLE, a.channelInfoText.getVisibility());
        assertTrue(a.channelInfoText.getText().toString().contains("subscribers"));
        assertEquals("LIVE", a.list.get(0).getKind());
        assertTrue(a.channelAddButton.isEnabled());

        // Adding saves the channel as app_local, marked added, with its title and a thumbnail on
        // the test server, and records one activity.
        a.channelAddButton.performClick();
        assertEquals(a.getString(R.string.message_channel_added), toast());
        assertFalse(a.channelAddButton.isEnabled());
        ChannelItem c = db().getChannelItemByCId("UCstarlightEnt0000000001");
        assertTrue(c.isAdded());
        assertEquals("app_local", c.getApp());
        assertEquals("Starlight Entertainment", c.getTitle());
        assertTrue(c.getThumbnail().startsWith(TestEnv.web().url()));
        assertEquals(1, db().geteActivitiesItems().size());

        // On the next video the add button comes back disabled with the check icon, since the
        // channel is saved now.
        a.nextButton.performClick();
        TestEnv.waitFor(() -> a.channelLayout.getVisibility() == View.VISIBLE);
        assertFalse(a.channelAddButton.isEnabled());
        assertEquals(R.drawable.ic_channel_add_check_24, icon(a.channelAddButton));
    }

    @Test
    public void addsThePlayingVideoToAChosenOrNewPlaylist() {
        // One playlist is saved before the screen starts, so the sheet lists exactly one row.
        playlist("PL1", "Mine");
        v(-1, "stNovaMV001", "mrEchoMV001");
        a.videoAddButton.performClick();
        idle(500);
        assertEquals(View.VISIBLE, a.playlistAddExpand.getVisibility());
        assertEquals(1, a.playlistLv.getAdapter().getItemCount());
        // Done with no playlist chosen only shows a toast.
        a.doneAddPlaylistLayout.performClick();
        assertEquals(a.getString(R.string.message_none_playlist), toast());

        // Choosing the row and pressing Done adds the playing video at index 1, sets the count to
        // 1 and makes its thumbnail the playlist's.
        row(a.playlistLv, 0).performClick();
        a.doneAddPlaylistLayout.performClick();
        assertEquals(a.getString(R.string.message_playlist_added), toast());
        idle(500);
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
        List<VideoItem> in = db().getVideoItemsByPlaylist("PL1");
        assertEquals(1, in.size());
        assertEquals("stNovaMV001", in.get(0).getVId());
        assertEquals(1, in.get(0).getIndex());
        PlaylistItem p = db().getPlaylistItem("PL1");
        assertEquals(1, p.getVideoCount());
        assertEquals(TestEnv.web().url() + "/img/stNovaMV001.jpg", p.getThumbnail());

        a.videoAddButton.performClick();
        // New playlist opens PlaylistDialog; saving "Fresh" creates a second local playlist that
        // holds the video, while PL1 keeps its single entry.
        a.newPlaylistLayout.performClick();
        DialogFragment d = dialog(a, PlaylistDialog.TAG);
        ((EditText) d.getDialog().findViewById(R.id.edit_title)).setText("Fresh");
        d.getDialog().findViewById(R.id.button_save).performClick();
        idle(500);
        List<PlaylistItem> local = db().getLocalPlaylistItems();
        assertEquals(2, local.size());
        // No order of local playlists is assumed; the new one is picked by title.
        PlaylistItem fresh = "Fresh".equals(local.get(0).getTitle()) ? local.get(0) : local.get(1);
        assertEquals(1, db().getVideoItemsByPlaylist(fresh.getPlaylistId()).size());
        assertEquals(1, db().getVideoItemsByPlaylist("PL1").size());

        // Cancel and the dim layer each close the sheet.
        a.videoAddButton.performClick();
        a.cancelAddPlaylistLayout.performClick();
        idle(500);
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
        a.videoAddButton.performClick();
        a.dimPlaylistAddClose.performClick();
        idle(500);
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
        assertEquals(View.GONE, a.dimPlaylistAddClose.getVisibility());
    }

    @Test
    public void dragReordersAndSwipeRemovesButNotThePlayingVideo() {
        v(-1, "stNovaMV001", "mrEchoMV001", "luDance0002");
        View r2 = row(a.lv, 2);
        // Dragging the last row's handle up by 1.2 row heights moves it to position 1, and Next
        // then plays it, so play order follows the list.
        swipe(a.lv, r2.findViewById(R.id.image_move), 0, -r2.getHeight() * 1.2f);
        assertEquals("T luDance0002", rowTitle(1));
        a.nextButton.performClick();
        assertEquals("T luDance0002", title());

        // a row dragged above the playing one, then one above it swiped away: the mark stays on it
        r2 = row(a.lv, 2);
        // The row at 2 (now mrEchoMV001) is dragged up by one row plus a fifth, above the playing
        // row, which moves to 2.
        swipe(a.lv, r2.findViewById(R.id.image_move), 0, -row(a.lv, 1).getHeight() - r2.getHeight() * 0.2f);
        assertEquals("T luDance0002", rowTitle(2));
        assertTrue(marked(2) && !marked(1));
        // Swiping the first row across 90% of the width removes it; the playing video moves to
        // position 1 and keeps the mark.
        swipe(a.lv, row(a.lv, 0), a.lv.getWidth() * 0.9f, 0);
        assertEquals(2, a.lv.getAdapter().getItemCount());
        assertEquals("T luDance0002", rowTitle(1));
        assertTrue(marked(1) && !marked(0));
        a.nextButton.performClick();
        assertEquals(a.getString(R.string.message_last_video), toast());
        // Swiping the playing row is refused with a toast, and the count stays 2.
        swipe(a.lv, row(a.lv, 1), a.lv.getWidth() * 0.9f, 0);
        assertEquals(a.getString(R.string.message_playing), toast());
        assertEquals(2, a.lv.getAdapter().getItemCount());

        // deletePlayNext plays the next video (here the first) and deletes the one that played
        a.deletePlayNext();
        assertEquals(1, a.list.size());
        assertEquals("T mrEchoMV001", title());
        assertEquals("mrEchoMV001", a.list.get(0).getVId());
    }

    @Test
    public void repeatOneKeepsThePlayingVideoWhenAShuffledListIsRearranged() {
        // The test relies on these calls leaving shuffle on and repeat on repeat-one before the
        // screen starts, as the unchanged title after each 61 seconds shows.
        sp().setPlayerShuffleMode();
        sp().setPlayerRepeatMode();
        v(-1, KPOP);
        for (int n = 0; n < 4; n++) {
            // n / 3 is 0 for the first three steps, so row 4 is dragged up three times; at n = 3
            // row 3 is swiped away, leaving four videos.
            View r = row(a.lv, 4 - n / 3);
            if (n < 3) swipe(a.lv, r.findViewById(R.id.image_move), 0, -r.getHeight() * 1.2f);
            else swipe(a.lv, r, a.lv.getWidth() * 0.9f, 0);
            idle(61000);
            assertEquals("T stNovaMV001", title());
        }
        assertEquals(4, a.list.size());
    }

    @Test
    public void wifiOnlyAsksBeforePlayingWithoutWifi() {
        // Wifi-only play is on while the network is mobile, so the screen starts without playing
        // or showing a title and opens the message dialog.
        sp().setUseWifiPlay(true);
        network(ConnectivityManager.TYPE_MOBILE);
        v(-1, "stNovaMV001", "mrEchoMV001");
        assertFalse(a.playerFragment.isPlaying());
        assertEquals("", title());
        DialogFragment d = dialog(a, MessageDialog.TAG);
        assertNotNull(d);
        // Pressing play while the dialog is up leaves that same dialog in place.
        a.playButton.performClick();
        assertEquals(d, dialog(a, MessageDialog.TAG));
        // The negative answer opens the settings screen.
        d.getDialog().findViewById(R.id.button_negative).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        idle(100);

        // On wifi a row tap plays and no dialog remains.
        network(ConnectivityManager.TYPE_WIFI);
        row(a.lv, 1).performClick();
        idle(100);
        assertTrue(a.playerFragment.isPlaying());
        assertNull(dialog(a, MessageDialog.TAG));

        network(ConnectivityManager.TYPE_MOBILE);
        // Back on mobile, the connectivity broadcast makes the screen ask again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        assertNotNull(dialog(a, MessageDialog.TAG));
    }

    @Test
    public void leavingPausesAndBackClosesFullScreenThenSheetThenScreen() {
        ActivityController<VPlayerActivity> c = start(VPlayerActivity.class, -1, "stNovaMV001");
        a = c.get();
        // Pausing the screen pauses playback; play is pressed after resume to start it again.
        c.pause();
        assertFalse(a.playerFragment.isPlaying());
        c.resume();
        a.playButton.performClick();
        idle(100);

        // With zoom on and the playlist sheet open, the first back leaves the sheet and its dim
        // layer up, the second closes the sheet, and the third finishes the screen.
        a.zoomButton.performClick();
        a.videoAddButton.performClick();
        idle(500);
        a.onBackPressed();
        idle(100);
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.dimPlaylistAddClose.getVisibility());
        a.onBackPressed();
        idle(500);
        assertFalse(a.isFinishing());
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
