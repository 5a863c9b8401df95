/*
 * Runs HPlayerActivity under Robolectric on a wide configuration and checks playback, its
 * controls, channel saving and adding to playlists. Each test starts the player through the start
 * helper shared from VPlayerActivityTest with a start index and video ids, then clicks its buttons
 * and advances time with idle. Assertions read the activity's fields (title, playerFragment,
 * buttons, lists), the database through db(), toasts, dialogs and the settings in sp(). Test
 * videos run 60 seconds, as the seek bar maximum and the "1:00" duration show, so idle(61000)
 * carries playback past the end of one video.
 */
package io.tm.k.stream.ui;

import static io.tm.k.stream.ui.VPlayerActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.dialog.PlaylistDialog;

/**
 * The w1000dp-h600dp qualifier gives every test a wide, short screen for this player's layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h600dp")
public class HPlayerActivityTest {
    /**
     * Set by h() so title() and highlighted() read the player most recently started.
     */
    private HPlayerActivity a;

    /**
     * An index of -1 starts at the first id, as the first-video toast on prev shows. Index 1
     * starts at the second id.
     */
    private HPlayerActivity h(int index, String... ids) {
        return a = start(HPlayerActivity.class, index, ids).get();
    }

    /**
     * In the test data a video's title is "T " followed by its id.
     */
    private String title() {
        return a.titleText.getText().toString();
    }

    /**
     * The playing row is the one whose text_title_h has the red_a_100 colour.
     */
    private boolean highlighted(int pos) {
        TextView t = row(a.lv, pos).findViewById(R.id.text_title_h);
        return t.getCurrentTextColor() == ContextCompat.getColor(a, R.color.red_a_100);
    }

    @Test
    public void playsTheChosenVideoThenTheNextUntilTheEnd() {
        h(1, "stNovaMV001", "mrEchoMV001", "luDance0002");
        assertTrue(a.playerFragment.isPlaying());
        assertEquals("T mrEchoMV001", title());
        assertTrue(highlighted(1));
        assertFalse(highlighted(0));
        assertTrue(inHistory("mrEchoMV001"));

        // 61000 ms passes the 60000 ms video, so the next id plays and is added to history.
        idle(61000);
        assertEquals("T luDance0002", title());
        assertTrue(inHistory("luDance0002"));
        // Past the end of the last video with repeat off, the title stays and playback stops.
        idle(61000);
        assertEquals("T luDance0002", title());
        assertFalse(a.playerFragment.isPlaying());
    }

    @Test
    public void repeatOneReplaysAndRepeatAllStartsOver() {
        h(1, "stNovaMV001", "mrEchoMV001");
        // Repeat is expected to start off. The first click turns on repeat one, so the same video
        // plays again after it ends.
        a.repeatButton.performClick();
        assertEquals(R.drawable.ic_repeat_one_on_white_36, icon(a.repeatButton));
        idle(61000);
        assertEquals("T mrEchoMV001", title());
        assertTrue(a.playerFragment.isPlaying());

        // The second click saves loop mode, so after the last video the list starts over at the
        // first. A third click returns repeat to off.
        a.repeatButton.performClick();
        assertEquals(R.drawable.ic_repeat_white_36, icon(a.repeatButton));
        assertEquals(Common.PLAYER_MODE_REPEAT_LOOP, sp().getPlayerRepeatMode());
        idle(61000);
        assertEquals("T stNovaMV001", title());
        a.repeatButton.performClick();
        assertEquals(R.drawable.ic_repeat_gray_36, icon(a.repeatButton));
    }

    @Test
    public void controlsPlayPauseStepSeekZoomAndRowTap() {
        h(-1, "stNovaMV001", "mrEchoMV001");
        assertEquals(View.VISIBLE, a.pauseButton.getVisibility());
        a.pauseButton.performClick();
        // idle(100) lets the pause reach the player before it is checked.
        idle(100);
        assertFalse(a.playerFragment.isPlaying());
        assertEquals(View.VISIBLE, a.playButton.getVisibility());
        assertEquals(View.GONE, a.pauseButton.getVisibility());
        a.playButton.performClick();
        idle(100);
        assertTrue(a.playerFragment.isPlaying());

        // Prev on the first video and skip on the last one only show a toast and do not move.
        a.prevButton.performClick();
        assertEquals(a.getString(R.string.message_first_video), toast());
        a.skipButton.performClick();
        assertEquals("T mrEchoMV001", title());
        a.skipButton.performClick();
        assertEquals(a.getString(R.string.message_last_video), toast());
        a.prevButton.performClick();
        assertEquals("T stNovaMV001", title());

        // 10500 ms shows as "0:10", because the display drops the partial second.
        idle(10500);
        assertEquals(60000, a.controlSeekBar.getMax());
        assertEquals("0:10", a.currText.getText().toString());
        assertEquals("1:00", a.durationText.getText().toString());
        // Seeking to half of the 60000 maximum gives 30000 ms, shown as "0:30".
        seek(a.controlSeekBar, 0.5f);
        idle(200);
        assertEquals("0:30", a.currText.getText().toString());

        // Zoom hides the controls and the playlist. A tap on the player area brings the controls
        // back.
        a.zoomButton.performClick();
        assertEquals(View.GONE, a.controlLayout.getVisibility());
        assertEquals(View.GONE, a.playlistLayout.getVisibility());
        a.findViewById(R.id.layout_player).performClick();
        assertEquals(View.VISIBLE, a.controlLayout.getVisibility());

        row(a.lv, 1).performClick();
        assertEquals("T mrEchoMV001", title());
        assertTrue(highlighted(1));
    }

    @Test
    public void shuffleIsSavedAndPlaysEveryVideoOnceFromThePlayingOne() {
        h(1, KPOP);
        // The shared shuffle check runs against this screen's views and its shuffle on and off
        // icons.
        shufflePlaysEveryVideoOnceFromThePlayingOne(a.shuffleButton, a.prevButton, a.titleText, a.playerFragment,
                R.drawable.ic_shuffle_white_36, R.drawable.ic_shuffle_gray_36);
    }

    @Test
    public void channelRowFromTheWatchPageAndAddingTheChannel() {
        h(-1, "dcShineDC01", "dcRandom002");
        // The channel row appears only after the watch page has been read, so the test waits for
        // it.
        TestEnv.waitFor(() -> a.channelLayout.getVisibility() == View.VISIBLE);
        assertEquals("Dance Cover Crew", a.channelNameText.getText().toString());
        assertTrue(a.channelInfoText.getText().toString().contains("subscribers"));
        assertEquals("VIDEO", a.list.get(0).getKind());

        a.channelAddButton.performClick();
        assertEquals(a.getString(R.string.message_channel_added), toast());
        assertFalse(a.channelAddButton.isEnabled());
        ChannelItem c = db().getChannelItemByCId("UCdanceCoverCrew00000004");
        assertTrue(c.isAdded());
        assertEquals("Dance Cover Crew", c.getTitle());
        // After the add, only one activity row exists.
        assertEquals(1, db().geteActivitiesItems().size());

        // On the next video, which is from the same channel, the add button comes up disabled with
        // the check icon.
        a.skipButton.performClick();
        TestEnv.waitFor(() -> a.channelLayout.getVisibility() == View.VISIBLE);
        assertFalse(a.channelAddButton.isEnabled());
        assertEquals(R.drawable.ic_channel_add_check_white_36, icon(a.channelAddButton));
    }

    @Test
    public void addsThePlayingVideoToAChosenOrNewPlaylist() {
        // The "Mine" playlist with id PL1 exists before the sheet opens, so the sheet has a row to
        // choose.
        playlist("PL1", "Mine");
        h(-1, "stNovaMV001");
        a.videoAddButton.performClick();
        // idle(500) lets the sheet's animation finish before its visibility is read.
        idle(500);
        assertEquals(View.VISIBLE, a.playlistAddExpand.getVisibility());
        // Done with no playlist picked only shows a toast.
        a.doneAddPlaylistLayout.performClick();
        assertEquals(a.getString(R.string.message_none_playlist), toast());

        // A new playlist made in the dialog receives the playing video, and the sheet then closes
        // while PL1 stays empty.
        a.newPlaylistLayout.performClick();
        DialogFragment d = dialog(a, PlaylistDialog.TAG);
        ((EditText) d.getDialog().findViewById(R.id.edit_title)).setText("Fresh");
        d.getDialog().findViewById(R.id.button_save).performClick();
        idle(500);
        assertEquals(a.getString(R.string.message_playlist_added), toast());
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
        String fresh = null;
        for (PlaylistItem p : db().getLocalPlaylistItems()) if ("Fresh".equals(p.getTitle())) fresh = p.getPlaylistId();
        assertEquals(1, db().getVideoItemsByPlaylist(fresh).size());
        assertEquals(0, db().getVideoItemsByPlaylist("PL1").size());

        a.videoAddButton.performClick();
        // The list order of playlists is not fixed, so PL1's row position is looked up before
        // tapping.
        int pl1 = "PL1".equals(a.playlistItems.get(0).getPlaylistId()) ? 0 : 1;
        row(a.playlistLv, pl1).performClick();
        a.doneAddPlaylistLayout.performClick();
        List<VideoItem> in = db().getVideoItemsByPlaylist("PL1");
        assertEquals(1, in.size());
        assertEquals("stNovaMV001", in.get(0).getVId());
        // Adding a video updates the playlist's count and takes its thumbnail from that video.
        assertEquals(1, db().getPlaylistItem("PL1").getVideoCount());
        assertEquals(TestEnv.web().url() + "/img/stNovaMV001.jpg", db().getPlaylistItem("PL1").getThumbnail());

        // Cancel and the dim area both close the sheet without adding anything.
        a.videoAddButton.performClick();
        a.cancelAddPlaylistLayout.performClick();
        idle(500);
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
        a.videoAddButton.performClick();
        a.dimPlaylistAddClose.performClick();
        idle(500);
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
    }

    @Test
    public void wifiOnlyAsksBeforePlayingWithoutWifi() {
        // Wi-Fi-only play on a mobile network keeps playback stopped and shows a MessageDialog
        // instead.
        sp().setUseWifiPlay(true);
        network(ConnectivityManager.TYPE_MOBILE);
        h(-1, "stNovaMV001", "mrEchoMV001");
        assertFalse(a.playerFragment.isPlaying());
        DialogFragment d = dialog(a, MessageDialog.TAG);
        assertNotNull(d);
        // Play while the dialog is up keeps that same dialog instance and does not open a second
        // one.
        a.playButton.performClick();
        assertEquals(d, dialog(a, MessageDialog.TAG));
        // The negative button opens SettingsActivity.
        d.getDialog().findViewById(R.id.button_negative).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        idle(100);

        // Once the network is Wi-Fi, a row tap plays without asking.
        network(ConnectivityManager.TYPE_WIFI);
        row(a.lv, 1).performClick();
        idle(100);
        assertTrue(a.playerFragment.isPlaying());
    }

    @Test
    public void leavingPausesAndBackClosesFullScreenThenSheetThenScreen() {
        ActivityController<HPlayerActivity> c = start(HPlayerActivity.class, -1, "stNovaMV001");
        a = c.get();
        // Pausing the activity pauses playback, and the activity is resumed again for the
        // back-press checks.
        c.pause();
        assertFalse(a.playerFragment.isPlaying());
        c.resume();

        a.zoomButton.performClick();
        a.videoAddButton.performClick();
        // Back order runs full screen first (controls shown, sheet still dimmed), then the sheet,
        // and only then finishing the screen.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.controlLayout.getVisibility());
        assertEquals(View.VISIBLE, a.dimPlaylistAddClose.getVisibility());
        a.onBackPressed();
        idle(500);
        assertEquals(View.GONE, a.playlistAddExpand.getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
