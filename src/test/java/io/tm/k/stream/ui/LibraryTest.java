/*
 * Drives the Library tab of MainActivity under Robolectric and checks the screens its buttons
 * start: the saved channel list, the activity history and the rate-app sheet. Each test seeds the
 * database directly through DBController and reaches a screen with open, which taps a Library
 * button, asserts the class of the started intent and builds that activity from the same intent.
 * Checks then read both the views and the rows stored in the database. MessageDialog prompts are
 * answered through answer, and the static opened controller lets a test pause and resume the last
 * screen around a database change.
 */
package io.tm.k.stream.ui;

import static io.tm.k.stream.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.storage.FirebaseStorage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.MessageDialog;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.ChannelItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.data.VideoItem;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

/** Library tab: saved channels, activity history and the rating sheet. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Channel CIds used by the tests; saveChannels fetches HANBIT from the stored kdrama theme
     * rows, so that list must contain it or save fails on a null item, while MOONRISE is only set
     * on a channel built here.
     */
    static final String HANBIT = "UChanbitDrama00000000005";
    static final String MOONRISE = "UCmoonriseMusic000000002";

    private static DBController db() {
        return new DBController(RuntimeEnvironment.getApplication());
    }

    /** The main screen showing its Library tab. */
    private static MainActivity library() {
        // Called before the activity is built, so whatever web prepares is in place when setup
        // runs the activity through create, start and resume.
        TestEnv.web();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        main.findViewById(R.id.layout_menu_library).performClick();
        return main;
    }

    /** The screen that open started last. */
    private static ActivityController<?> opened;

    /** Taps a Library button and starts the screen it asks for. */
    private static <T extends Activity> T open(int button, Class<T> screen) {
        MainActivity main = library();
        main.findViewById(button).performClick();
        // Robolectric hands back and removes the oldest intent this activity started; a null here
        // means the button started nothing, and the next line then fails.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        opened = controller;
        T activity = controller.get();
        waitFor(() -> true);
        return activity;
    }

    private static View row(Activity a, int position) {
        RecyclerView lv = a.findViewById(R.id.lv);
        // Waits until the RecyclerView has bound a holder at this adapter position; a position
        // past the item count never binds, so only call it for rows the test expects.
        waitFor(() -> lv.findViewHolderForAdapterPosition(position) != null);
        return lv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps a button of the shown MessageDialog. */
    static void answer(FragmentActivity a, int button) {
        // Finds the dialog by its fragment tag and clicks the given button inside the dialog's own
        // view, then waits until the fragment is removed so the checks that follow see the state
        // after dismissal.
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG);
        d.getDialog().findViewById(button).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(MessageDialog.TAG) == null);
    }

    /** Saves a channel as ChannelDetailActivity and SearchActivity do: added, after the others. */
    private static void save(DBController db, ChannelItem c) {
        c.setAdded(true);
        c.setAddedAt(System.currentTimeMillis());
        // One past the current maximum index, so with a maximum of 3 the channel gets 4 and lists
        // after every channel saved before it.
        c.setIndex(db.getLocalChannelMaxIndex() + 1);
        db.insertOrUpdateChannelItem(c);
    }

    /**
     * The kdrama theme's Storage list stored in its app, then Moonrise Music saved from search
     * (app_local), then the theme's Hanbit Drama saved.
     */
    private static void saveChannels() throws Exception {
        DBController db = db();
        // Reads the kdrama theme list from the file tree under FirebaseStorage.ROOT as UTF-8 and
        // stores each entry with app kdrama, without marking any of them added.
        JSONArray theme = new JSONArray(new String(Files.readAllBytes(
                Paths.get(FirebaseStorage.ROOT, "kstream-data", "channels", "kdrama.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < theme.length(); i++) {
            db.insertOrUpdateChannelItem(new ChannelItem(theme.getJSONObject(i)).setApp("kdrama"));
        }
        // A channel of its own, keyed by a random UUID with dashes removed and upper-cased, and
        // tagged app_local as one saved from search.
        save(db, new ChannelItem().setChannelId(UUID.randomUUID().toString().replace("-", "").toUpperCase())
                .setCId(MOONRISE).setTitle("Moonrise Music").setApp("app_local"));
        // Saved last, so its index is above Moonrise's and the list shows Moonrise first and
        // Hanbit second.
        save(db, db.getChannelItemByCId(HANBIT));
    }

    @Test
    public void channelListShowsSavedChannelsInOrderAndOpensDetail() throws Exception {
        saveChannels();
        ChannelListActivity list = open(R.id.button_channel_list, ChannelListActivity.class);

        // Two rows: only the channels marked added by save are listed.
        assertEquals(2, ((RecyclerView) list.findViewById(R.id.lv)).getAdapter().getItemCount());
        assertEquals("Moonrise Music", text(row(list, 0), R.id.text_title));
        assertEquals("Hanbit Drama", text(row(list, 1), R.id.text_title));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.button_delete).getVisibility());
        assertFalse(shown(list, R.id.layout_empty_channel));

        // Tapping the Hanbit row starts ChannelDetailActivity with the channel as the Parcelable
        // extra intent_channel_item.
        row(list, 1).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(HANBIT, ((ChannelItem) detail.getParcelableExtra("intent_channel_item")).getCId());
    }

    @Test
    public void deletingChannelsAsksThenUnsavesOrRemovesThemAndRecordsIt() throws Exception {
        saveChannels();
        ChannelListActivity list = open(R.id.button_channel_list, ChannelListActivity.class);
        RecyclerView lv = list.findViewById(R.id.lv);

        row(list, 1).findViewById(R.id.button_delete).performClick();
        // Answering no leaves both rows and records nothing in the activity history.
        answer(list, R.id.button_negative);
        assertEquals(2, lv.getAdapter().getItemCount());
        assertTrue(db().geteActivitiesItems().isEmpty());

        // a theme channel stays in its theme app, not saved
        row(list, 1).findViewById(R.id.button_delete).performClick();
        answer(list, R.id.button_delete);
        assertEquals("Channel deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, lv.getAdapter().getItemCount());
        assertEquals("Moonrise Music", text(row(list, 0), R.id.text_title));
        // The theme row survives with added cleared and app still kdrama while the list drops it;
        // the delete is logged as one channel activity carrying the channel's title.
        ChannelItem hanbit = db().getChannelItemByCId(HANBIT);
        assertFalse(hanbit.isAdded());
        assertEquals("kdrama", hanbit.getApp());
        List<ActivitiesItem> done = db().geteActivitiesItems();
        assertEquals(1, done.size());
        assertEquals("Hanbit Drama", done.get(0).getTitle());
        assertEquals(ActivitiesItem.TYPE_CHANNEL, done.get(0).getType());
        assertEquals(ActivitiesItem.ACTION_DELETE, done.get(0).getAction());

        // a channel saved from search is removed
        row(list, 0).findViewById(R.id.button_delete).performClick();
        answer(list, R.id.button_delete);
        // Unlike the theme channel, the app_local channel can no longer be found by its CId at
        // all, and a second activity is logged.
        assertNull(db().getChannelItemByCId(MOONRISE));
        assertEquals(2, db().geteActivitiesItems().size());
        // With no saved channels left, the screen swaps the list for layout_empty_channel.
        assertTrue(shown(list, R.id.layout_empty_channel));
        assertFalse(shown(list, R.id.lv));

        list.findViewById(R.id.button_search_channel).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // -1 is only the default for a missing extra, so the check fails if the search type is not
        // passed.
        assertEquals(MainSearchFragment.TYPE_SEARCH_CHANNEL, search.getIntExtra("intent_search_type", -1));

        // a channel saved there shows on return
        opened.pause();
        // The channel is saved while the screen is paused; the row appearing after resume shows
        // that the list reloads on resume, not only at creation.
        save(db(), db().getChannelItemByCId(HANBIT));
        opened.resume();
        assertEquals("Hanbit Drama", text(row(list, 0), R.id.text_title));
        assertFalse(shown(list, R.id.layout_empty_channel));
    }

    @Test
    public void activitiesListNewestFirstAndClearAsks() {
        DBController db = db();
        ActivitiesItem[] done = {
                new ActivitiesItem(new VideoItem().setTitle("NOVA - Starfall MV")).setType(ActivitiesItem.TYPE_VIDEO).setAction(ActivitiesItem.ACTION_PLAY),
                new ActivitiesItem(new PlaylistItem().setTitle("Road trip")).setType(ActivitiesItem.TYPE_PLAYLIST).setAction(ActivitiesItem.ACTION_CREATE),
                new ActivitiesItem().setType(ActivitiesItem.TYPE_CHANNEL).setAction(ActivitiesItem.ACTION_SEARCH).setTitle("dance"),
                new ActivitiesItem(new ChannelItem().setTitle("Mapo Table")).setType(ActivitiesItem.TYPE_CHANNEL).setAction(ActivitiesItem.ACTION_ADD)};
        for (int i = 0; i < done.length; i++) {
            // Timestamps one minute apart, so the last item, Mapo Table, is the newest, three
            // minutes after the first, and the video is the oldest.
            db.insertOrUpdateActivitiesItem(done[i].setAt(1700000000000L + i * 60000L));
        }
        ActivitiesActivity activities = open(R.id.button_activities, ActivitiesActivity.class);

        // Expected rows newest first, each as action label · type label plus a title; the search
        // entry has no item and shows its own title.
        String[][] rows = {{"Added · Channel", "Mapo Table"}, {"Searched · Channel", "dance"},
                {"Created · Playlist", "Road trip"}, {"Played · Video", "NOVA - Starfall MV"}};
        for (int i = 0; i < rows.length; i++) {
            View row = row(activities, i);
            assertEquals(rows[i][0], text(row, R.id.text_action));
            assertEquals(rows[i][1], text(row, R.id.text_title));
            // Row i shows done[3 - i], so row 0 is the entry inserted last, with its time
            // formatted by Util.getFullDateString.
            assertEquals(Util.getFullDateString(done[3 - i].getAt()), text(row, R.id.text_date));
        }
        assertFalse(shown(activities, R.id.layout_empty));

        activities.findViewById(R.id.button_clear).performClick();
        answer(activities, R.id.button_negative);
        assertEquals(4, db.geteActivitiesItems().size());
        assertTrue(shown(activities, R.id.scroll_list));

        activities.findViewById(R.id.button_clear).performClick();
        // Confirming empties the table, swaps scroll_list for layout_empty and shows a toast,
        // while declining above kept all four records.
        answer(activities, R.id.button_delete);
        assertTrue(db.geteActivitiesItems().isEmpty());
        assertTrue(shown(activities, R.id.layout_empty));
        assertFalse(shown(activities, R.id.scroll_list));
        assertEquals("All activities cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyLibraryListsShowTheirEmptyLayouts() {
        // Nothing is seeded in this test, so both screens are expected to open on their empty
        // layouts.
        ActivitiesActivity activities = open(R.id.button_activities, ActivitiesActivity.class);
        assertTrue(shown(activities, R.id.layout_empty));
        assertFalse(shown(activities, R.id.scroll_list));

        ChannelListActivity list = open(R.id.button_channel_list, ChannelListActivity.class);
        assertTrue(shown(list, R.id.layout_empty_channel));
    }

    @Test
    public void rateSheetClosesAndRateOpensStorePage() {
        MainActivity main = library();
        View sheet = main.findViewById(R.id.expand_rate_app);
        View dim = main.findViewById(R.id.button_dim_rate_app);
        assertNotEquals(View.VISIBLE, sheet.getVisibility());

        // Opens the sheet once for each way of closing it: no, a tap on the dim backdrop, and
        // rate. The dim hides at once while the sheet turns GONE later, so only the sheet is
        // waited for.
        for (int close : new int[]{R.id.button_rate_negative, R.id.button_dim_rate_app, R.id.button_rate_positive}) {
            main.findViewById(R.id.button_rate_app).performClick();
            assertEquals(View.VISIBLE, sheet.getVisibility());
            assertEquals(View.VISIBLE, dim.getVisibility());
            main.findViewById(close).performClick();
            assertEquals(View.GONE, dim.getVisibility());
            waitFor(() -> sheet.getVisibility() == View.GONE);
            // Only rate may start anything; the other two exits must leave the started-activity
            // queue empty.
            if (close != R.id.button_rate_positive) assertNull(shadowOf(main).getNextStartedActivity());
        }
        // The intent queued by the rate button in the last pass: a VIEW of the store page for this
        // app's package.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Common.PLAYSTORE_URL + "io.tm.k.stream", store.getDataString());
        // The default of true makes a missing key fail; rating must have stored show_review_noti
        // as false in the kstream preferences.
        assertFalse(main.getSharedPreferences("kstream", Context.MODE_PRIVATE).getBoolean("show_review_noti", true));
    }
}
