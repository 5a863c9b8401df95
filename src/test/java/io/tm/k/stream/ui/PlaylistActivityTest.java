/*
 * Checks creating playlists from the Library tab's Playlists screen through PlaylistDialog. Its
 * static helpers also serve PlaylistDetailActivityTest: playlists reaches the screen through the
 * user's taps, next starts whichever screen an activity just launched, and save fills and submits
 * the dialog. create chains these to land on the new playlist's own screen. Results are read back
 * from the database and, after a pause and resume, from the list.
 */
package io.tm.k.stream.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import io.tm.k.stream.R;
import io.tm.k.stream.TestEnv;
import io.tm.k.stream.common.DBController;
import io.tm.k.stream.data.ActivitiesItem;
import io.tm.k.stream.data.PlaylistItem;
import io.tm.k.stream.ui.dialog.PlaylistDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    /** Library tab → Playlists, as the user gets there. */
    static ActivityController<PlaylistActivity> playlists() {
        TestEnv.web();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_menu_library).performClick();
        main.findViewById(R.id.button_playlist).performClick();
        return next(main, PlaylistActivity.class);
    }

    /** The screen the activity just started, started in turn with a copy of the intent, as the system passes it. */
    static <A extends Activity> ActivityController<A> next(Activity from, Class<A> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        // Round-trips the intent through a Parcel so every extra is written and read back as in a
        // real launch, and a Parcelable extra that cannot survive this breaks here.
        // setDataPosition(0) rewinds before reading, and recycle returns the parcel.
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return Robolectric.buildActivity(type, copy).setup();
    }

    static DBController db(Activity a) {
        return new DBController(a);
    }

    static View row(RecyclerView lv, int i) {
        TestEnv.waitFor(() -> lv.findViewHolderForAdapterPosition(i) != null);
        return lv.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static DialogFragment dialog(FragmentActivity a, String tag) {
        // waitFor runs before the lookup; the result is null when no fragment holds the tag, which
        // the cancel check relies on.
        TestEnv.waitFor(() -> true);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Types the title into the shown playlist dialog and taps its save button. */
    static void save(FragmentActivity a, String title) {
        DialogFragment d = dialog(a, PlaylistDialog.TAG);
        ((EditText) d.getDialog().findViewById(R.id.edit_title)).setText(title);
        d.getDialog().findViewById(R.id.button_save).performClick();
        TestEnv.waitFor(() -> true);
    }

    /** Creates a playlist on the Playlists screen and follows it to its own screen. */
    static ActivityController<PlaylistDetailActivity> create(ActivityController<PlaylistActivity> list, String title) {
        // Opens the dialog from layout_new_playlist; next then requires the save to have started
        // PlaylistDetailActivity, so a refused title makes create fail.
        list.get().findViewById(R.id.layout_new_playlist).performClick();
        save(list.get(), title);
        return next(list.get(), PlaylistDetailActivity.class);
    }

    static ActivitiesItem lastActivity(Activity a) {
        // Treats the first row from geteActivitiesItems as the latest record, as the tests use it
        // right after an action; it fails when none is stored.
        return db(a).geteActivitiesItems().get(0);
    }

    @Test
    public void newPlaylistIsSavedRecordedAndOpenedThenListed() {
        ActivityController<PlaylistActivity> list = playlists();
        ActivityController<PlaylistDetailActivity> detail = create(list, "Road trip");

        // One save yields the toast, the detail screen titled with the name, one stored playlist
        // and a create record.
        assertEquals("Playlist created", ShadowToast.getTextOfLatestToast());
        assertEquals("Road trip", text(detail.get().getWindow().getDecorView(), R.id.text_title));
        List<PlaylistItem> saved = db(list.get()).getLocalPlaylistItems();
        assertEquals(1, saved.size());
        ActivitiesItem created = lastActivity(list.get());
        assertEquals("Road trip", created.getTitle());
        assertEquals(ActivitiesItem.TYPE_PLAYLIST, created.getType());
        assertEquals(ActivitiesItem.ACTION_CREATE, created.getAction());

        // Pausing and resuming the list makes it reload, after which the new row shows with 0
        // videos.
        list.pause().resume();
        View row = row(list.get().findViewById(R.id.lv), 0);
        assertEquals("Road trip", text(row, R.id.text_title));
        assertEquals("0 videos", text(row, R.id.text_count));
    }

    @Test
    public void dialogRefusesEmptyAndExistingTitlesAndCancelCloses() {
        ActivityController<PlaylistActivity> list = playlists();
        create(list, "Road trip");
        PlaylistActivity a = list.get();

        a.findViewById(R.id.layout_new_playlist).performClick();
        // An empty title and a title already in use are each refused with a toast while the dialog
        // stays open; no second playlist is stored and nothing is started.
        save(a, "");
        assertEquals("Enter a title for the playlist", ShadowToast.getTextOfLatestToast());
        save(a, "Road trip");
        assertEquals("A playlist with this title already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db(a).getLocalPlaylistItems().size());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Cancel closes the dialog without storing anything.
        dialog(a, PlaylistDialog.TAG).getDialog().findViewById(R.id.button_cancel).performClick();
        assertNull(dialog(a, PlaylistDialog.TAG));
        assertEquals(1, db(a).getLocalPlaylistItems().size());
    }
}
