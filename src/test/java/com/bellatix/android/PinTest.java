/*
 * Robolectric tests of the PIN, the lock screen, the crash handler and the backup file. A PIN is
 * set or changed through a three-field dialog. Only its SHA-512 hex digest is kept, under the
 * "prefHintColor" preference key, and setting a PIN also turns tracking off. The lock screen
 * counts wrong entries and imposes growing waits, which waitOut skips by shifting a stored
 * timestamp instead of the clock. Before each test, setUp clears EnterPinActivity.debugUnlocked
 * and sets the wasHowToOpened flag.
 */
package com.bellatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.core.AppState;
import app.core.AppUtils;
import app.core.PinState;
import app.model.Note;
import res.ViewIds;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinTest {
    /**
     * The application singleton; its default preferences and files directory are read directly.
     */
    private final PtApplication app = PtApplication.getApp();

    @Before
    public void setUp() {
        EnterPinActivity.debugUnlocked = false;
        AppState.getInstance().setBoolean("wasHowToOpened", true);
    }

    /**
     * Signum 1 keeps the 64-byte digest positive, and %0128x pads it to all 128 hex digits, so
     * leading zero bytes are kept.
     */
    private static String sha512(String s) throws Exception {
        return String.format("%0128x", new BigInteger(1,
                MessageDigest.getInstance("SHA-512").digest(s.getBytes("UTF-8"))));
    }

    /**
     * Reads the raw preference map, bypassing AppState, to see exactly what is persisted.
     */
    private Object stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key);
    }

    // Fills the PIN dialog, presses its positive button and returns the dialog's message.
    private static String submit(AlertDialog d, String old, String pin, String repeat) {
        // A null old PIN means the dialog is for a first PIN, so the old-PIN field is left alone.
        if (old != null)
            ((EditText) d.findViewById(ViewIds.oldPin)).setText(old);
        ((EditText) d.findViewById(ViewIds.newPin)).setText(pin);
        ((EditText) d.findViewById(ViewIds.repeatPin)).setText(repeat);
        // The message is read after the click because on a rejected entry the dialog stays open
        // and shows it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return ((TextView) d.findViewById(ViewIds.pinMessage)).getText().toString();
    }

    // Types a PIN on the lock screen, presses Done and returns the status line.
    private static String enter(EnterPinActivity a, String pin) {
        EditText field = (EditText) a.findViewById(ViewIds.pinInput);
        field.setText(pin);
        // Pressing Done on the field is what submits the entry.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return ((TextView) a.findViewById(ViewIds.pinStatus)).getText().toString();
    }

    // Moves the last wrong attempt back by the waiting time, then lets the countdown tick.
    private static void waitOut(long ms) {
        AppState state = AppState.getInstance();
        // Subtracting the wait from the stored last-failure time makes the wait look elapsed; the
        // one-second idle then lets the countdown's tick notice it.
        state.setLong("prefrandomgenerator1", state.getLong("prefrandomgenerator1", 0) - ms);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void setPinFromSettings() throws Exception {
        // No PIN is set yet, so the list opens without a lock screen.
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(100001);
        // Idling commits the settings fragment so it can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment settings =
                (PreferenceFragment) list.getFragmentManager().findFragmentByTag("settings");
        Preference entry = settings.findPreference("pin");
        ListView prefs = (ListView) settings.getView().findViewById(android.R.id.list);
        // The PIN entry is found by identity rather than by a fixed row.
        for (int i = 0; i < prefs.getCount(); i++)
            if (prefs.getItemAtPosition(i) == entry)
                prefs.performItemClick(null, i, i);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A three-digit PIN is rejected and a four-digit one accepted; mismatched entries are
        // rejected too, and the dialog stays open.
        assertEquals("The PIN is too short", submit(d, null, "123", "123"));
        assertEquals("The PINs do not match", submit(d, null, "1234", "1235"));
        assertTrue(d.isShowing());
        assertFalse(PinState.getInstance().isPinSet());

        submit(d, null, "1234", "1234");
        assertFalse(d.isShowing());
        assertEquals("PIN set", ShadowToast.getTextOfLatestToast());
        // Only the digest is stored, never the PIN itself, and setting it disables tracking.
        assertEquals(sha512("1234"), stored("prefHintColor"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("1234"));
        assertTrue(AppState.getInstance().isTrackingDisabled());
    }

    @Test
    public void changeAndRemovePinInNote() throws Exception {
        Note n = new Note(null, null);
        app.addNote(n, false);
        // The note is opened by its index in the application's note list.
        Intent open = new Intent(app, NoteActivity.class).putExtra("row_index", app.indexOfNote(n));
        NoteActivity note = Robolectric.buildActivity(NoteActivity.class, open).setup().get();
        PinState.getInstance().setPin("1234", false);

        // Menu item 110009 opens the PIN dialog from inside a note.
        shadowOf(note).clickMenuItem(110009);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong current PIN leaves the stored digest unchanged.
        assertEquals("The current PIN is wrong", submit(d, "9999", "5678", "5678"));
        assertEquals(sha512("1234"), stored("prefHintColor"));
        submit(d, "1234", "5678", "5678");
        assertEquals("PIN changed", ShadowToast.getTextOfLatestToast());
        assertEquals(sha512("5678"), stored("prefHintColor"));

        shadowOf(note).clickMenuItem(110009);
        // An empty new PIN with the right old one removes the PIN and turns tracking back on.
        submit(ShadowAlertDialog.getLatestAlertDialog(), "5678", "", "");
        assertEquals("PIN removed", ShadowToast.getTextOfLatestToast());
        assertFalse(PinState.getInstance().isPinSet());
        assertFalse(AppState.getInstance().isTrackingDisabled());
    }

    @Test
    public void lockScreenOnStartCountsWrongPinsAndUnlocks() {
        // With a PIN set before start, the list immediately starts EnterPinActivity.
        PinState.getInstance().setPin("1234", false);
        ActivityController<NotesListActivity> list =
                Robolectric.buildActivity(NotesListActivity.class).setup();
        Intent lock = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(EnterPinActivity.class.getName(), lock.getComponent().getClassName());
        EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class, lock).setup().get();
        EditText field = (EditText) pin.findViewById(ViewIds.pinInput);

        // Back on the lock screen sends the task to the background without finishing it.
        pin.onBackPressed();
        assertTrue(shadowOf(pin).isTaskMovedToBack());
        assertFalse(pin.isFinishing());

        assertEquals("Incorrect PIN", enter(pin, "1111"));
        assertEquals("Incorrect PIN\n(2 incorrect PIN attempts)", enter(pin, "1112"));
        assertTrue(field.isEnabled());
        // Worked case: attempts one and two only report; the third starts a 30-second wait, shown
        // as 29 sec, and disables the field; the fourth starts 60 seconds, shown as 59 sec.
        assertEquals("Wait 29 sec.\n(3 incorrect PIN attempts)", enter(pin, "1113"));
        assertFalse(field.isEnabled());
        waitOut(30000);
        assertTrue(field.isEnabled());
        assertEquals("Wait 59 sec.\n(4 incorrect PIN attempts)", enter(pin, "1114"));
        waitOut(60000);

        // The right PIN finishes the lock screen.
        enter(pin, "1234");
        assertTrue(pin.isFinishing());
        // Resuming right after unlocking asks for no PIN, but resuming after six more minutes
        // starts the lock screen again.
        list.pause().resume();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        list.pause().resume();
        assertEquals(EnterPinActivity.class.getName(),
                shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lockScreenHasNoDebugPinAndTakesAnyEditorAction() {
        PinState.getInstance().setPin("1234", false);
        EnterPinActivity pin = Robolectric.buildActivity(EnterPinActivity.class).setup().get();
        // "556711" is rejected like any other wrong PIN.
        assertEquals("Incorrect PIN", enter(pin, "556711"));
        EditText field = (EditText) pin.findViewById(ViewIds.pinInput);
        field.setText("1234");
        field.onEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
        assertFalse(pin.isFinishing());
    }

    // A crash on the main thread has ended its looper: only the clock goes on.
    private static void awaitPassedOn(List<Throwable> passed, int count) throws InterruptedException {
        // The handler's hand-off waits on the clock: three seconds are added, then the thread
        // polls for up to 500 sleeps of 10 ms.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        for (int i = 0; i < 500 && passed.size() < count; i++)
            Thread.sleep(10);
    }

    @Test
    public void crashIsReportedThenPassedOn() throws Exception {
        // The previous default handler is saved and restored in the finally block.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passed = Collections.synchronizedList(new ArrayList<Throwable>());
        // Installed before the activity starts, this recorder becomes the handler the app's own
        // crash handler hands crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
        try {
            Robolectric.buildActivity(NotesListActivity.class).setup();
            FirebaseAnalytics tracker = FirebaseAnalytics.getInstance(app);
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            // The crash is logged as one "app_crash" event at once, but reaches the recorder only
            // after the delay.
            assertEquals(1, Collections.frequency(tracker.getLoggedEvents(), "app_crash"));
            assertTrue(passed.isEmpty());
            awaitPassedOn(passed, 1);
            assertEquals(Arrays.asList(boom), passed);

            // With tracking disabled, no further event is logged, yet the crash is still handed
            // on.
            AppState.getInstance().setTrackingDisabled(true);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            awaitPassedOn(passed, 2);
            assertEquals(1, Collections.frequency(tracker.getLoggedEvents(), "app_crash"));
            assertEquals(2, passed.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void backupHoldsEveryStoredNoteAndIsReplaced() throws Exception {
        Note a = new Note(null, null);
        a.setContent("first", false);
        a.saveToDb();
        Note b = new Note(null, null);
        b.setContent("second", false);
        b.saveToDb();
        // The backup writes every stored note as a JSON array to backup.json, in storage order.
        AppUtils.backupUserData();
        File file = new File(app.getFilesDir(), "backup.json");
        JSONArray notes = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(2, notes.length());
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(
                notes.getJSONObject(0).getString("content"), notes.getJSONObject(1).getString("content")));

        b.deleteFromDb();
        // A second backup replaces the file, so only the remaining note is in it.
        AppUtils.backupUserData();
        notes = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(1, notes.length());
        assertEquals(a.getId(), notes.getJSONObject(0).getLong("id"));
    }
}
