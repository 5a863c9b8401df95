/*
 * Runs ChannelDetailActivity under Robolectric from a stored or shipped channel and checks what it
 * shows, saves and plays. Each test seeds the database through DBController with a channel from a
 * theme JSON list under FirebaseStorage.ROOT, or takes one from the application's trend or
 * recommended list. It then opens the screen with a parcel copy of that channel and waits through
 * TestEnv for the list to fill or the loading view to go. Assertions read the toolbar, the video
 * rows, the stored channel row, the latest ActivitiesItem, or the intent the screen started toward
 * a player. The player mode saved in SharedPrefUtil decides whether a play tap starts
 * VPlayerActivity or HPlayerActivity at once or first opens the mode chooser.
 */
package io.tm.k.stream.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.base.BaseApplication;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.SharedPrefUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.VideoItem;

@RunWith(RobolectricTestRunner.class)
public class ChannelDetailActivityTest {
    /**
     * Channel ids matched against the channel_id field of the theme lists and against getCId() of
     * shipped items. A test fails with the id as its message when a list lacks it.
     */
    private static final String STARLIGHT = "UCstarlightEnt0000000001";
    private static final String MOONRISE = "UCmoonriseMusic000000002";
    private static final String LUNA = "UClunaOfficial0000000003";
    private static final String DANCE = "UCdanceCoverCrew00000004";
    private static final String HANBIT = "UChanbitDrama00000000005";
    private static final String RECAP = "UCdramaRecapClub00000006";

    /**
     * Both fields are rebuilt in setUp for every test, and db is the controller whose rows the
     * assertions read back.
     */
    private Context app;
    private DBController db;

    @Before
    public void setUp() {
        // TestEnv.web() runs before the application and database are touched, so each test starts
        // from the same web setup.
        TestEnv.web();
        app = RuntimeEnvironment.getApplication();
        db = new DBController(app);
    }

    /** A theme channel as ChannelAppActivity stores it: ChannelItem(JSONObject) of its Storage list, saved through DBController. */
    private ChannelItem themeChannel(String theme, String cId) throws Exception {
        // The whole theme file, for example channels/kpop.json, is read as UTF-8 and parsed as one
        // JSON array of channel objects.
        JSONArray list = new JSONArray(new String(Files.readAllBytes(
                Paths.get(FirebaseStorage.ROOT, "kstream-data", "channels", theme + ".json")), StandardCharsets.UTF_8));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            // Entries with another channel_id are skipped, so the first entry carrying cId is
            // used.
            if (!cId.equals(o.getString("channel_id"))) continue;
            ChannelItem c = new ChannelItem(o);
            // The row is tagged with its theme: "kpop" gives app "app_kpop".
            c.setApp("app_" + theme);
            // The channel is saved before it is returned, so the screen finds a stored row for it.
            db.insertOrUpdateChannelItem(c);
            return c;
        }
        throw new AssertionError(cId);
    }

    /**
     * Linear search by cId, where the first match wins and a missing id fails the test.
     */
    private static ChannelItem shipped(List<ChannelItem> items, String cId) {
        for (ChannelItem c : items) if (cId.equals(c.getCId())) return c;
        throw new AssertionError(cId);
    }

    /** Opens the screen with the copy of the channel that an intent between screens delivers. */
    private ChannelDetailActivity open(ChannelItem c) {
        // Writing the channel to a Parcel and reading it back gives the screen a separate
        // instance, as a real intent would. Changes a test later makes to the stored row can then
        // only reach the screen through the database.
        Parcel p = Parcel.obtain();
        c.writeToParcel(p, 0);
        // The parcel is rewound so createFromParcel reads from the start. Without this, reading
        // would begin after the written data.
        p.setDataPosition(0);
        Intent intent = new Intent(app, ChannelDetailActivity.class)
                .putExtra("intent_channel_item", ChannelItem.CREATOR.createFromParcel(p));
        p.recycle();
        // setup() takes the activity through create, start and resume, so its views exist and its
        // loads have begun when it is returned.
        return Robolectric.buildActivity(ChannelDetailActivity.class, intent).setup().get();
    }

    /** Waits until the list shows this many video rows. */
    private static ChannelDetailActivity loaded(ChannelDetailActivity a, int rows) {
        RecyclerView lv = a.findViewById(R.id.lv);
        // Waits for the item count and for the last row to be laid out. Otherwise row() could get
        // a null view holder for an off-screen or not yet bound position.
        TestEnv.waitFor(() -> lv.getAdapter().getItemCount() == rows && lv.findViewHolderForAdapterPosition(rows - 1) != null);
        return a;
    }

    private static View row(ChannelDetailActivity a, int i) {
        // There is no scrolling here, so it only works for rows already laid out, which loaded()
        // ensures for the rows it waits on.
        return ((RecyclerView) a.findViewById(R.id.lv)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static List<String> ids(List<VideoItem> items) {
        List<String> ids = new ArrayList<>();
        for (VideoItem v : items) ids.add(v.getVId());
        return ids;
    }

    private static List<String> cIds(List<ChannelItem> items) {
        List<String> ids = new ArrayList<>();
        for (ChannelItem c : items) ids.add(c.getCId());
        return ids;
    }

    /** The list handed to the player that the screen started. */
    private static List<VideoItem> played(Activity a, Class<?> player) {
        // getNextStartedActivity removes the intent from the shadow's queue. A later call returns
        // the next started screen, or null when nothing else started.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(player.getName(), next.getComponent().getClassName());
        return next.getParcelableArrayListExtra("intent_data_play_items");
    }

    private void assertLastActivity(int type, int action, String title) {
        // Index 0 is taken as the newest entry. Comparing all three fields as one list reports
        // them together on failure.
        ActivitiesItem last = db.geteActivitiesItems().get(0);
        assertEquals(Arrays.asList(type, action, title), Arrays.asList(last.getType(), last.getAction(), last.getTitle()));
    }

    private void setPlayerMode(int mode) {
        new SharedPrefUtil(app).setPlayerMode(mode);
    }

    @Test
    public void opensStoredChannelWithItsApiVideos() throws Exception {
        ChannelItem c = themeChannel("kpop", STARLIGHT);
        // The subscriber text is set only on the stored row, after c was taken. The "4.3M
        // subscribers" checked below can therefore only come from the database, not from the
        // intent copy.
        ChannelItem row = db.getChannelItem(c.getChannelId());
        row.setSubscribers("4.3M subscribers");
        db.insertOrUpdateChannelItem(row);

        // Three rows are expected for this channel, and the wait also ensures row 2 is laid out.
        ChannelDetailActivity a = loaded(open(c), 3);
        assertEquals("Starlight Entertainment", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("stNovaMV001", "stNovaDP002", "stLive00003"), ids(a.list));
        assertEquals("NOVA 'Shine' Official MV", ((TextView) row(a, 0).findViewById(R.id.text_title)).getText().toString());
        assertFalse(row(a, 0).findViewById(R.id.text_description).getVisibility() == View.VISIBLE);
        assertTrue(a.list.get(0).getThumbnail().endsWith("/img/vi/stNovaMV001/hqdefault.jpg"));
        assertTrue(shown(a, R.id.layout_subscribers));
        assertEquals("4.3M subscribers", text(a, R.id.text_subscribers));
        // The scroll position is checked to still be at the top once the list has filled.
        assertEquals(0, a.findViewById(R.id.nestedscrollview).getScrollY());
        assertFalse(shown(a, R.id.layout_loading));
    }

    @Test
    public void channelWithoutBannerGetsItFromItsChannelPage() throws Exception {
        ChannelItem c = themeChannel("kpop", MOONRISE);
        ChannelDetailActivity a = open(c);
        View banner = a.findViewById(R.id.image_banner);
        // The banner view gets a tag only once the test waits it out, and only then is the stored
        // row checked for the fetched images.
        TestEnv.waitFor(() -> banner.getTag() != null);

        ChannelItem row = db.getChannelItem(c.getChannelId());
        assertTrue(row.getBanner().endsWith("/img/banner/" + MOONRISE + ".jpg"));
        assertTrue(row.getThumbnail().endsWith("/img/avatar/" + MOONRISE + ".jpg"));
        // getCompareDateString compares only the day, so lastAt passes if it was stamped at any
        // time today.
        assertEquals(Util.getCompareDateString(System.currentTimeMillis()), Util.getCompareDateString(row.getLastAt()));
    }

    @Test
    public void bannerIsRefreshedOnceADay() throws Exception {
        long now = System.currentTimeMillis();
        ChannelItem old = themeChannel("kdrama", HANBIT);
        // Two days back is 2 × 24 × 3600 × 1000 = 172,800,000 ms before now, which makes this row
        // due for a refresh.
        old.setLastAt(now - 2 * 24 * 3600 * 1000L);
        db.insertOrUpdateChannelItem(old);
        ChannelItem fresh = themeChannel("kpop", STARLIGHT);
        fresh.setLastAt(now);
        db.insertOrUpdateChannelItem(fresh);

        open(old);
        // Opening the stale channel must raise its stored lastAt above the old stamp.
        TestEnv.waitFor(() -> db.getChannelItem(old.getChannelId()).getLastAt() > old.getLastAt());
        loaded(open(fresh), 3);
        // The channel stamped now keeps exactly that stamp after its screen has fully loaded, so a
        // same-day stamp is not refreshed.
        assertEquals(now, db.getChannelItem(fresh.getChannelId()).getLastAt());
    }

    @Test
    public void saveAddsChannelAtEndOfLocalChannels() throws Exception {
        ChannelItem earlier = themeChannel("kdrama", HANBIT);
        // An earlier saved channel with index 4 means the new save is expected to get index 5, one
        // past the highest.
        earlier.setAdded(true);
        earlier.setIndex(4);
        db.insertOrUpdateChannelItem(earlier);

        ChannelDetailActivity a = open(themeChannel("kpop", STARLIGHT));
        View save = a.findViewById(R.id.layout_button_channel_save);
        assertEquals("Save", text(a, R.id.text_channel_add));
        save.performClick();
        // After one click the save button is disabled and the label reads "Saved", so a second
        // click cannot save again.
        assertFalse(save.isEnabled());
        assertEquals("Saved", text(a, R.id.text_channel_add));
        assertEquals(a.getString(R.string.message_channel_added), ShadowToast.getTextOfLatestToast());
        assertLastActivity(ActivitiesItem.TYPE_CHANNEL, ActivitiesItem.ACTION_ADD, "Starlight Entertainment");

        List<ChannelItem> local = db.getLocalChannelItems();
        assertEquals(Arrays.asList(HANBIT, STARLIGHT), cIds(local));
        assertEquals(5, local.get(1).getIndex());
        // ChannelListActivity is built fresh to show that the library lists the saved channels in
        // the same order as the database.
        ChannelListActivity library = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
        assertEquals(Arrays.asList(HANBIT, STARLIGHT), cIds(library.list));

        // Reopening from the stored row must show the saved state rather than offer Save again.
        ChannelDetailActivity again = open(local.get(1));
        assertFalse(again.findViewById(R.id.layout_button_channel_save).isEnabled());
        assertEquals("Saved", text(again, R.id.text_channel_add));
    }

    @Test
    public void trendAndRecommendedChannelsAreSavedAndReopenSaved() {
        BaseApplication application = (BaseApplication) app;
        ChannelItem trend = shipped(application.getTrendItems(), DANCE);
        ChannelItem recommended = shipped(application.getRecommendItems(), LUNA);

        ChannelDetailActivity a = loaded(open(trend), 2);
        // A trend channel has no subscriber text here, so its subscriber layout stays hidden.
        assertFalse(shown(a, R.id.layout_subscribers));
        // The save click comes while the screen is open. Together with LUNA's save, it fixes the
        // expected order DANCE then LUNA.
        a.findViewById(R.id.layout_button_channel_save).performClick();
        // the data API does not know this one: the loading veil ends on an empty list
        ChannelDetailActivity luna = open(recommended);
        TestEnv.waitFor(() -> !shown(luna, R.id.layout_loading));
        assertTrue(luna.list.isEmpty());
        luna.findViewById(R.id.layout_button_channel_save).performClick();
        List<ChannelItem> local = db.getLocalChannelItems();
        assertEquals(Arrays.asList(DANCE, LUNA), cIds(local));
        assertEquals("app_local", local.get(0).getApp()); // the library deletes such rows by their app

        ChannelDetailActivity again = open(trend);
        assertFalse(again.findViewById(R.id.layout_button_channel_save).isEnabled());
        assertEquals("Saved", text(again, R.id.text_channel_add));
    }

    @Test
    public void playButtonPlaysAllChannelVideosInOrder() throws Exception {
        // With vertical mode saved, the play button goes straight to VPlayerActivity without the
        // chooser.
        setPlayerMode(Common.PLAYER_MODE_VERTICAL);
        ChannelDetailActivity a = loaded(open(themeChannel("kpop", STARLIGHT)), 3);
        a.findViewById(R.id.button_channel_play).performClick();
        assertEquals(Arrays.asList("stNovaMV001", "stNovaDP002", "stLive00003"), ids(played(a, VPlayerActivity.class)));
        assertLastActivity(ActivitiesItem.TYPE_CHANNEL, ActivitiesItem.ACTION_PLAY, "Starlight Entertainment");
    }

    @Test
    public void tappedVideoPlaysFirstWithItsRelatedVideos() throws Exception {
        // With horizontal mode saved, the chosen row plays in HPlayerActivity.
        setPlayerMode(Common.PLAYER_MODE_HORIZONTAL);
        ChannelDetailActivity a = loaded(open(themeChannel("kdrama", RECAP)), 2);
        row(a, 0).performClick();
        assertLastActivity(ActivitiesItem.TYPE_VIDEO, ActivitiesItem.ACTION_PLAY, "Top 10 Korean drama kisses");
        // The player for a tapped row starts only after a fetch. peekNextStartedActivity waits
        // without consuming the intent that played() then takes.
        TestEnv.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        List<VideoItem> list = played(a, HPlayerActivity.class);
        // The tapped video and the next channel video lead the list, and related videos fill it to
        // 23 entries in all.
        assertEquals(Arrays.asList("drRecap0001", "drRecap0002"), ids(list).subList(0, 2));
        assertEquals(23, list.size());

        // For this second row, the loading view appears and then goes, and no player is started.
        row(a, 1).performClick();
        assertLastActivity(ActivitiesItem.TYPE_VIDEO, ActivitiesItem.ACTION_PLAY, "Spring Letter ending explained");
        assertTrue(shown(a, R.id.layout_loading));
        TestEnv.waitFor(() -> !shown(a, R.id.layout_loading));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void chooserOpensWhileNoModeIsSavedAndSavesTheChosenMode() throws Exception {
        // No player mode is set in this test, so none is saved and the play button opens the
        // chooser sheet.
        ChannelDetailActivity a = loaded(open(themeChannel("kpop", STARLIGHT)), 3);
        View sheet = a.findViewById(R.id.expand_player_mode);
        a.findViewById(R.id.button_channel_play).performClick();
        // Waiting for translationY 0 as well as visibility lets the sheet's slide-in finish before
        // its buttons are clicked.
        TestEnv.waitFor(() -> sheet.getVisibility() == View.VISIBLE && sheet.getTranslationY() == 0);
        assertTrue(shown(a, R.id.button_dim_sel_player_mode));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Saving with no mode picked only shows a toast and leaves the sheet open.
        a.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals(a.getString(R.string.message_none_player_mode), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.expand_player_mode));

        // Picking horizontal and saving stores the mode, closes the dim area and then plays the
        // list in HPlayerActivity.
        a.findViewById(R.id.layout_mode_h).performClick();
        a.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals(a.getString(R.string.message_player_selected_h), ShadowToast.getTextOfLatestToast());
        assertEquals(Common.PLAYER_MODE_HORIZONTAL, new SharedPrefUtil(app).getPlayerMode());
        assertFalse(shown(a, R.id.button_dim_sel_player_mode));
        assertEquals(Arrays.asList("stNovaMV001", "stNovaDP002", "stLive00003"), ids(played(a, HPlayerActivity.class)));
    }

    @Test
    public void backOrDimAreaClosesChooserFirst() throws Exception {
        ChannelDetailActivity a = open(themeChannel("kpop", STARLIGHT));
        View sheet = a.findViewById(R.id.expand_player_mode);
        a.findViewById(R.id.button_channel_play).performClick();
        // Back while the chooser is open closes the chooser and leaves the screen running.
        a.onBackPressed();
        assertFalse(shown(a, R.id.button_dim_sel_player_mode));
        TestEnv.waitFor(() -> sheet.getVisibility() != View.VISIBLE);
        assertFalse(a.isFinishing());

        a.findViewById(R.id.button_channel_play).performClick();
        // Tapping the dim area also closes the chooser. Only a back press after that finishes the
        // screen.
        a.findViewById(R.id.button_dim_sel_player_mode).performClick();
        TestEnv.waitFor(() -> sheet.getVisibility() != View.VISIBLE);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
