/*
 * Checks the settings screen reached through the main screen's settings button: the wifi-only
 * switch, the version text, the player mode sheet with its back handling, and clearing the saved
 * search history of both search types. Preferences are read back through a SharedPrefUtil on the
 * application, so a value saved on one screen is seen by the next screen built. Search screens are
 * built directly from an intent, given a word and submitted through the button. The clear action's
 * dialog is answered through LibraryTest.answer, and the keyword tables are read again after each
 * answer.
 */
package io.tm.k.stream.ui;

import static io.tm.k.stream.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.Common;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.common.SharedPrefUtil;
import io.tm.k.stream.ui.fragment.MainSearchFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Settings as the main screen's settings button starts it. */
    private static SettingsActivity settings() {
        TestEnv.web();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click only records the intent; Robolectric does not launch it, so the settings
        // screen is built from the captured intent.
        main.findViewById(R.id.button_setting).performClick();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
        return s;
    }

    private static SearchActivity search(int type) {
        TestEnv.web();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("intent_search_type", type);
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        waitFor(() -> true);
        return s;
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static SharedPrefUtil sp() {
        return new SharedPrefUtil(RuntimeEnvironment.getApplication());
    }

    @Test
    public void wifiSwitchPlayerModeVersionAndBack() {
        SettingsActivity s = settings();
        Switch wifi = s.findViewById(R.id.switch_set_wifi);
        // The switch starts off; a click saves the wifi preference as on, and a newly built
        // settings screen shows it checked.
        assertFalse(wifi.isChecked());
        wifi.performClick();
        assertTrue(sp().isUseWifiPlay());
        assertTrue(((Switch) settings().findViewById(R.id.switch_set_wifi)).isChecked());
        assertFalse(text(s, R.id.text_set_version).isEmpty());

        View sheet = s.findViewById(R.id.expand_player_mode);
        View dim = s.findViewById(R.id.button_dim_sel_player_mode);
        assertEquals("Not chosen", text(s, R.id.text_set_player));
        s.findViewById(R.id.button_set_player).performClick();
        // Waits for the sheet to be visible and fully slid in (translationY 0) before pressing
        // save.
        waitFor(() -> sheet.getVisibility() == View.VISIBLE && sheet.getTranslationY() == 0);
        s.findViewById(R.id.button_save_player_mode).performClick();
        // Saving with no mode chosen shows a toast and leaves the dim layer up, so the sheet stays
        // open.
        assertEquals("Choose a player first", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, dim.getVisibility());

        // Choosing horizontal and saving closes the sheet and the dim layer, stores
        // PLAYER_MODE_HORIZONTAL and updates the summary text.
        s.findViewById(R.id.layout_mode_h).performClick();
        s.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals("Horizontal player selected", ShadowToast.getTextOfLatestToast());
        waitFor(() -> sheet.getVisibility() == View.GONE);
        assertEquals(View.GONE, dim.getVisibility());
        assertEquals(Common.PLAYER_MODE_HORIZONTAL, sp().getPlayerMode());
        assertEquals("Horizontal player", text(s, R.id.text_set_player));

        s.findViewById(R.id.button_set_player).performClick();
        waitFor(() -> sheet.getTranslationY() == 0);
        s.findViewById(R.id.layout_mode_v).performClick();
        s.findViewById(R.id.button_save_player_mode).performClick();
        assertEquals("Vertical player selected", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "Vertical player".equals(text(s, R.id.text_set_player)));
        assertEquals(Common.PLAYER_MODE_VERTICAL, sp().getPlayerMode());

        s.findViewById(R.id.button_set_player).performClick();
        // With the sheet open, the first back only closes it; the second finishes the screen.
        s.onBackPressed();
        waitFor(() -> sheet.getVisibility() == View.GONE);
        assertFalse(s.isFinishing());
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    @Test
    public void clearSearchHistoryAsksThenEmptiesBothSearchScreens() {
        int[] types = {MainSearchFragment.TYPE_SEARCH_CHANNEL, MainSearchFragment.TYPE_SEARCH_VIDEO};
        // Each search type gets one "dance" search submitted through the button, then waits until
        // loading is no longer visible.
        for (int type : types) {
            SearchActivity search = search(type);
            ((TextView) search.findViewById(R.id.edit_search)).setText("dance");
            search.findViewById(R.id.button_setting).performClick();
            waitFor(() -> search.findViewById(R.id.layout_loading).getVisibility() != View.VISIBLE);
        }
        SettingsActivity s = settings();
        s.findViewById(R.id.button_set_clear_search_history).performClick();
        // Answering with the negative button keeps the history: one keyword per type remains.
        LibraryTest.answer(s, R.id.button_negative);
        for (int type : types) {
            assertEquals(1, new DBController(s).getKeywordItemsByType(type).size());
        }

        s.findViewById(R.id.button_set_clear_search_history).performClick();
        // Confirming deletes the keywords of both types; search screens opened afterwards show the
        // empty layout and no history.
        LibraryTest.answer(s, R.id.button_delete);
        assertEquals("Search history cleared", ShadowToast.getTextOfLatestToast());
        for (int type : types) {
            SearchActivity search = search(type);
            assertEquals(View.GONE, search.findViewById(R.id.layout_search_history).getVisibility());
            assertEquals(View.VISIBLE, search.findViewById(R.id.layout_empty).getVisibility());
        }
    }
}
