/*
 * Checks MainActivity's own navigation: that the IntroActivity splash finishes and starts it, that
 * the bottom menu and home button switch tabs, that the settings button opens settings, and that
 * back asks before exiting. Each test builds a fresh activity with Robolectric's setup. The
 * current tab is judged by which of layout_idol, layout_channel and layout_library is visible and
 * which menu label is drawn in black.
 */
package io.tm.k.stream.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.waitFor(() -> true);
        return activity;
    }

    private static boolean shown(MainActivity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void splashEndsOnMainScreenShowingHome() {
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        // The splash finishes by itself; the test waits for that and then requires its started
        // intent to target MainActivity.
        TestEnv.waitFor(() -> intro.get().isFinishing());
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Started from the splash's intent, the main screen opens on the home tab with the other
        // two layouts hidden.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shown(main, R.id.layout_idol));
        assertFalse(shown(main, R.id.layout_channel));
        assertFalse(shown(main, R.id.layout_library));
    }

    @Test
    public void bottomMenuAndHomeButtonSwitchTabs() {
        MainActivity main = main();
        // The selected tab's label is drawn in black_a100 and the others in another color;
        // resolving it from resources keeps the check tied to the app's color.
        int black = ContextCompat.getColor(main, R.color.black_a100);

        main.findViewById(R.id.layout_menu_search).performClick();
        assertTrue(shown(main, R.id.layout_channel));
        assertFalse(shown(main, R.id.layout_idol));
        assertEquals(black, ((TextView) main.findViewById(R.id.text_menu_search)).getCurrentTextColor());
        assertNotEquals(black, ((TextView) main.findViewById(R.id.text_menu_home)).getCurrentTextColor());

        main.findViewById(R.id.layout_menu_library).performClick();
        assertTrue(shown(main, R.id.layout_library));
        assertFalse(shown(main, R.id.layout_channel));
        assertEquals(black, ((TextView) main.findViewById(R.id.text_menu_library)).getCurrentTextColor());

        // button_home returns to the home tab from Library as well, not only through the bottom
        // menu.
        main.findViewById(R.id.button_home).performClick();
        assertTrue(shown(main, R.id.layout_idol));
        assertFalse(shown(main, R.id.layout_library));
        assertEquals(black, ((TextView) main.findViewById(R.id.text_menu_home)).getCurrentTextColor());

        main.findViewById(R.id.layout_menu_search).performClick();
        main.findViewById(R.id.layout_menu_home).performClick();
        assertTrue(shown(main, R.id.layout_idol));
        assertFalse(shown(main, R.id.layout_channel));
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity main = main();
        main.findViewById(R.id.button_setting).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksBeforeExit() {
        MainActivity main = main();
        // Back does not finish the activity at once; it shows layout_exit, and cancel hides it
        // again.
        main.onBackPressed();
        assertTrue(shown(main, R.id.layout_exit));
        main.findViewById(R.id.button_exit_cancel).performClick();
        assertFalse(shown(main, R.id.layout_exit));
        assertFalse(main.isFinishing());

        main.onBackPressed();
        // Only button_exit_ok finishes the activity.
        main.findViewById(R.id.button_exit_ok).performClick();
        assertTrue(main.isFinishing());
    }
}
