/*
 * Drives the home screen's theme buttons end to end under Robolectric. Each test opens
 * MainActivity, taps a theme button, starts the ChannelAppActivity the tap asked for, and waits
 * until the list shows the expected titles. Channel lists come from the files under
 * FirebaseStorage.ROOT, and channel pages from the local web server that TestEnv starts. The tests
 * check tabs, rows per tab, what is stored per app, and how a version change or a failed load is
 * handled. All waiting goes through TestEnv.waitFor, which runs the main looper until a condition
 * holds or 15 s pass.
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
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.SharedPrefUtil;
import io.tm.k.stream.common.Util;
import io.tm.k.stream.data.AppInfoItem;
import io.tm.k.stream.data.ChannelItem;

/** Home tab: the theme buttons and the theme channel screens they open. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAppActivityTest {
    /**
     * Gives each test a fresh directory, which the failed-load test uses as the storage root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();


    /** Taps a theme button on the home tab and starts the screen it asks for. */
    static ChannelAppActivity openTheme(int buttonId) {
        // Points the app's URLs at the local web server before the activity starts loading.
        TestEnv.web();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(buttonId).performClick();
        // The click only records an Intent; it is taken here and started by hand, extras included.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelAppActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ChannelAppActivity.class, next).setup().get();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The titles of the rows the list shows, null for a row not laid out. */
    static List<String> rows(RecyclerView lv) {
        List<String> titles = new ArrayList<>();
        // Walks every adapter position, but only rows that are laid out have a view holder. Rows
        // off screen therefore give null, and a comparison with expected titles fails until the
        // list has been laid out.
        for (int i = 0; i < lv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = lv.findViewHolderForAdapterPosition(i);
            titles.add(h == null ? null : text(h.itemView, R.id.text_title));
        }
        return titles;
    }

    static void waitForRows(ChannelAppActivity a, String... titles) {
        // Passes only when the list holds exactly these titles in this order; any extra or missing
        // row keeps it waiting until the 15 s limit.
        TestEnv.waitFor(() -> rows(a.findViewById(R.id.lv)).equals(Arrays.asList(titles)));
    }

    private static List<String> tabs(ChannelAppActivity a) {
        TabLayout tabLayout = a.findViewById(R.id.tabs_main);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) labels.add(tabLayout.getTabAt(i).getText().toString());
        return labels;
    }

    private static void selectTab(ChannelAppActivity a, int index) {
        ((TabLayout) a.findViewById(R.id.tabs_main)).getTabAt(index).select();
    }

    private List<String> storedCIds(String app) {
        List<String> ids = new ArrayList<>();
        // Each call builds a new DBController over the same application, so it reads the rows the
        // app wrote.
        for (ChannelItem c : db().getChannelItemsByApp(app)) ids.add(c.getCId());
        return ids;
    }

    private static DBController db() {
        return new DBController(RuntimeEnvironment.getApplication());
    }

    @Test
    public void themeButtonsOpenTheirChannelsByCategory() {
        ChannelAppActivity kpop = openTheme(R.id.button_menu_kpop);
        assertEquals("K-POP", text(kpop, R.id.text_title));
        assertEquals(Arrays.asList("Agencies", "Artists", "Cover Dance"), tabs(kpop));
        // The first tab shows only its own category's channels, yet all four of the theme's
        // channels are already stored under app_kpop.
        waitForRows(kpop, "Starlight Entertainment", "Moonrise Music");
        assertEquals(Arrays.asList("UCstarlightEnt0000000001", "UCmoonriseMusic000000002", "UClunaOfficial0000000003",
                "UCdanceCoverCrew00000004"), storedCIds("app_kpop"));
        selectTab(kpop, 1);
        waitForRows(kpop, "LUNA Official");
        selectTab(kpop, 2);
        waitForRows(kpop, "Dance Cover Crew");

        ChannelAppActivity kdrama = openTheme(R.id.button_menu_kdrama);
        assertEquals("K-DRAMA", text(kdrama, R.id.text_title));
        assertEquals(Arrays.asList("Broadcasters", "Fan Channels"), tabs(kdrama));
        waitForRows(kdrama, "Hanbit Drama");
        selectTab(kdrama, 1);
        waitForRows(kdrama, "Drama Recap Club");

        ChannelAppActivity kfood = openTheme(R.id.button_menu_kfood);
        assertEquals("K-FOOD", text(kfood, R.id.text_title));
        assertEquals(Arrays.asList("Restaurants", "Home Cooking"), tabs(kfood));
        waitForRows(kfood, "Mapo Table");
        assertEquals(Arrays.asList("UCmapoTable0000000000009", "UCkimchiMama000000000010"), storedCIds("app_kfood"));

        // K-Beauty rows show subscribers and description, here as read from each channel's page
        ChannelAppActivity kbeauty = openTheme(R.id.button_menu_kbeauty);
        assertEquals("K-BEAUTY", text(kbeauty, R.id.text_title));
        assertEquals(Arrays.asList("Brands", "Creators"), tabs(kbeauty));
        waitForRows(kbeauty, "Glow Lab Cosmetics");
        RecyclerView lv = kbeauty.findViewById(R.id.lv);
        // The description is expected as the subscriber count and the page's text joined by " | ",
        // while the subscribers view shows only the first part.
        String scraped = "760K subscribers | Glow Lab skincare and makeup: product reviews and routines.";
        // Rows are filled in as each page is read, so the check waits for the bound view rather
        // than reading it once.
        TestEnv.waitFor(() -> lv.findViewHolderForAdapterPosition(0) != null
                && scraped.equals(text(lv.findViewHolderForAdapterPosition(0).itemView, R.id.text_description)));
        assertEquals("760K subscribers", text(lv.findViewHolderForAdapterPosition(0).itemView, R.id.text_subscribers));
    }

    @Test
    public void channelsWithoutAvatarOrWithAnOldDateGetThemFromTheirPage() {
        openTheme(R.id.button_menu_kpop);
        // Waits until no app_kpop row has at equal to 0, i.e. until each one has been written back
        // with a time.
        TestEnv.waitFor(() -> {
            for (ChannelItem c : db().getChannelItemsByApp("app_kpop")) if (c.getAt() == 0) return false;
            return true;
        });
        ChannelItem moonrise = db().getChannelItemByCId("UCmoonriseMusic000000002");
        // The thumbnail is passed as the assertion message so that a failure shows the actual URL.
        assertTrue(moonrise.getThumbnail(), moonrise.getThumbnail().endsWith("/img/avatar/UCmoonriseMusic000000002.jpg"));
        assertTrue(moonrise.getBanner(), moonrise.getBanner().endsWith("/img/banner/UCmoonriseMusic000000002.jpg"));
        assertEquals("1.8M subscribers", moonrise.getSubscribers());
        assertEquals("1.8M subscribers | Moonrise Music label: ECHO music videos and stage mixes.", moonrise.getDescription());
        // Compared as Util.getCompareDateString values rather than milliseconds, so the seconds
        // the test takes don't matter.
        assertEquals(Util.getCompareDateString(System.currentTimeMillis()), Util.getCompareDateString(moonrise.getAt()));
    }

    @Test
    public void newerVersionUpdatesKnownChannelsKeepsSavedOnesAndDeletesTheRest() {
        waitForRows(openTheme(R.id.button_menu_kpop), "Starlight Entertainment", "Moonrise Music");
        TestEnv.waitForTasks(); // the avatar scrapes, which write their rows back
        ChannelItem starlight = db().getChannelItemByCId("UCstarlightEnt0000000001");
        // Three rows to watch through a list update: a known channel with an old title, an added
        // channel the list lacks, and a plain channel the list lacks.
        db().insertOrUpdateChannelItem(starlight.setTitle("Old title"));
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId("SAVED").setCId("UCsaved").setApp("app_kpop")
                .setTitle("Saved").setAdded(true));
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId("GONE").setCId("UCgone").setApp("app_kpop")
                .setTitle("Gone"));

        // same version: the stored channels, nothing fetched
        waitForRows(openTheme(R.id.button_menu_kpop), "Old title", "Moonrise Music", "Saved", "Gone");

        AppInfoItem app = db().getAppInfoItem("app_kpop");
        // Raising the stored version to 2 makes the next open fetch the list again.
        db().insertOrUpdateAppInfoItem(app.setVersion("2"));
        waitForRows(openTheme(R.id.button_menu_kpop), "Starlight Entertainment", "Moonrise Music");
        // The channelId is unchanged, so the known row was updated in place rather than replaced.
        assertEquals(starlight.getChannelId(), db().getChannelItemByCId("UCstarlightEnt0000000001").getChannelId());
        // The saved channel missing from the list moves to app_local instead of being deleted,
        // while the unsaved one is removed.
        assertEquals("app_local", db().getChannelItem("SAVED").getApp());
        assertNull(db().getChannelItem("GONE"));
        // Four rows: the list's four channels, with the saved one no longer counted under
        // app_kpop.
        assertEquals(4, db().getChannelItemsByApp("app_kpop").size());
        // Version 2 is recorded, so no further update is needed for it.
        assertFalse(new SharedPrefUtil(RuntimeEnvironment.getApplication()).needUpdateChannelData("app_kpop", 2));

        // saved from search while the theme held no such row: taken into the theme, still saved, once
        db().deleteChannelItem(db().getChannelItemByCId("UCmoonriseMusic000000002"));
        // A saved app_local row with the cId the list gives Moonrise, written after Moonrise's
        // app_kpop row was deleted.
        db().insertOrUpdateChannelItem(new ChannelItem().setChannelId("LOCAL").setCId("UCmoonriseMusic000000002")
                .setApp("app_local").setTitle("Moonrise Music").setAdded(true));
        db().insertOrUpdateAppInfoItem(app.setVersion("3"));
        ChannelAppActivity third = openTheme(R.id.button_menu_kpop);
        waitForRows(third, "Starlight Entertainment", "Moonrise Music");
        // Tapping the row starts the channel screen, and the ChannelItem in its Intent must still
        // be marked added.
        third.<RecyclerView>findViewById(R.id.lv).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(((ChannelItem) shadowOf(third).getNextStartedActivity().getParcelableExtra("intent_channel_item")).isAdded());
        // The LOCAL row itself moved into app_kpop and app_local keeps only SAVED, so the channel
        // was not stored twice.
        assertEquals("app_kpop", db().getChannelItem("LOCAL").getApp());
        assertEquals("SAVED", db().getChannelItemsByApp("app_local").get(0).getChannelId());
        assertEquals(1, db().getChannelItemsByApp("app_local").size());
    }

    @Test
    public void failedListLoadsHideLoadingAndAreFetchedAgainNextTime() throws Exception {
        // The storage root is swapped to the temp folder and restored in finally, so no later test
        // reads from it even if this one fails.
        String root = FirebaseStorage.ROOT;
        try {
            FirebaseStorage.ROOT = tmp.getRoot().getPath();
            File list = new File(tmp.getRoot(), "kstream-data/channels/kfood.json");

            // missing object: the channels stored so far show
            db().insertOrUpdateChannelItem(new ChannelItem().setChannelId("SAVED").setCId("UCsaved").setApp("app_kfood")
                    .setTitle("Saved").setAdded(true));
            ChannelAppActivity missing = openTheme(R.id.button_menu_kfood);
            // The loading layout must be hidden even though no list was read.
            TestEnv.waitFor(() -> missing.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
            waitForRows(missing, "Saved");

            // an object that does not parse
            list.getParentFile().mkdirs();
            // Non-JSON content makes the parse fail; the stored rows must still show.
            Files.write(list.toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
            ChannelAppActivity broken = openTheme(R.id.button_menu_kfood);
            TestEnv.waitFor(() -> broken.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
            waitForRows(broken, "Saved");

            // Copies the real list from the original root. The next open fetches it, which shows
            // the earlier failures did not mark the list as loaded.
            Files.copy(new File(root, "kstream-data/channels/kfood.json").toPath(), list.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            waitForRows(openTheme(R.id.button_menu_kfood), "Mapo Table");
        } finally {
            FirebaseStorage.ROOT = root;
        }
    }
}
