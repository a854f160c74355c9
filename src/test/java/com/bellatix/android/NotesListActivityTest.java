/*
 * Robolectric tests of the notes list screen, driven the way a user would drive it. Each test
 * stores notes as JSON through Note.saveToDb and loads them with PtApplication.loadNotes. It then
 * launches NotesListActivity and acts through menu item ids, long-press context items, dialogs and
 * the settings fragment. It checks the rendered rows, toasts, dialog titles and what NoteStore
 * holds afterwards. After each UI action the helpers idle the main looper, so posted work runs
 * before any assertion reads the screen.
 */
package com.bellatix.android;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.AppState;
import app.core.PinState;
import app.model.Note;
import model.NoteStore;
import res.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotesListActivityTest {
    /**
     * A note flagged locked, with the lowest ordering time, so it is row 2 whenever it is listed
     * with the two notes at 3000 and 2000.
     */
    private static final String LOCKED = "{id:3,content:'secret',orderingTime:1000,locked:true}";

    /**
     * The text is pasted between single quotes without escaping, so callers pass text with no
     * quote in it; orderingTime decides list position, higher first.
     */
    private static String note(long id, String text, long time) {
        return "{id:" + id + ",content:'" + text + "',orderingTime:" + time + "}";
    }

    // Stores the notes, loads them as start-up does and launches the list (first start: how-to shown).
    private static NotesListActivity launch(String... jsons) {
        // Each note goes straight to the store; the list only sees it after the load below.
        for (String json : jsons)
            new Note(null, json).saveToDb();
        // Loading before start matters: the activity builds its rows from what the application
        // already holds.
        PtApplication.loadNotes();
        return start();
    }

    private static NotesListActivity start() {
        // setup runs create, start and resume; the zero-length idle then runs work those callbacks
        // posted, such as the first-start how-to dialog.
        NotesListActivity a = Robolectric.buildActivity(NotesListActivity.class).setup().get();
        idle(0);
        return a;
    }

    /**
     * Ordering times 3000, 2000 and 1000 give the rows alpha, Beta apples, APPLE pie, with two of
     * them matching "apple" in different case.
     */
    private static NotesListActivity three() {
        return launch(note(1, "alpha", 3000), note(2, "Beta apples", 2000), note(3, "APPLE pie", 1000));
    }

    /**
     * Runs tasks due within the given time, moving the shadow clock forward by that much.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks the adapter for a fresh row view with no recycled view, so it works even for rows that
     * are not laid out.
     */
    private static TextView row(NotesListActivity a, int i) {
        ListView list = a.findViewById(ViewIds.notes_list);
        return (TextView) list.getAdapter().getView(i, null, list);
    }

    private static List<String> rows(NotesListActivity a) {
        List<String> rows = new ArrayList<>();
        // The count is read from the adapter each pass, so it reflects the current filter.
        for (int i = 0; i < ((ListView) a.findViewById(ViewIds.notes_list)).getAdapter().getCount(); i++)
            rows.add(row(a, i).getText().toString());
        return rows;
    }

    /**
     * Item ids used below: 120001 rename, 120002 colour, 120003 move up, 120004 move down, 120005
     * delete. Idling first lays out the list so getChildAt returns a row; the long click sets the
     * context target, and the item is then handed to onContextItemSelected directly.
     */
    private static void longPress(NotesListActivity a, int i, int item) {
        idle(0);
        ((ListView) a.findViewById(ViewIds.notes_list)).getChildAt(i).performLongClick();
        a.onContextItemSelected(new RoboMenuItem(item));
    }

    /**
     * Idling after the click lets the dismissal and any rebuild of the list run before checks.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle(0);
    }

    /**
     * Reads the note back from NoteStore, so assertions see what was persisted rather than the
     * in-memory copy.
     */
    private static Note stored(long id) {
        return new Note(null, NoteStore.getInstance().loadNoteJson(id));
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title() {
        return shadowOf(latest()).getTitle().toString();
    }

    /**
     * The fragment is looked up by the "settings" tag; it is null once the settings are closed.
     */
    private static PreferenceFragment settings(BaseActivity a) {
        idle(0);
        return (PreferenceFragment) a.getFragmentManager().findFragmentByTag("settings");
    }

    // Taps the preference in that row of the settings list.
    private static void tapSetting(BaseActivity a, int i) {
        ((ListView) settings(a).getView().findViewById(android.R.id.list)).performItemClick(null, i, i);
        // Lets the preference's click handler, which may close the settings or open a dialog,
        // finish.
        idle(0);
    }

    @Test
    public void storedNotesAreListedNewestFirst() {
        NotesListActivity a = launch(note(1, "older", 1000), note(2, "newer", 2000));
        // 2000 is above 1000, so "newer" comes first.
        assertEquals(asList("newer", "older"), rows(a));
    }

    @Test
    public void tapOpensThatNote() {
        NotesListActivity a = three();
        ((ListView) a.findViewById(ViewIds.notes_list)).performItemClick(null, 1, 1);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, PtApplication.getApp().getNote(intent.getIntExtra("row_index", -1)).getId());
    }

    @Test
    public void searchFiltersIgnoringCaseUntilClosed() {
        NotesListActivity a = three();
        // Menu item 100008 opens the search bar.
        shadowOf(a).clickMenuItem(100008);
        EditText box = a.findViewById(ViewIds.note_search_box);
        // The query is trimmed before filtering and before being kept in the static searchQuery.
        box.setText(" apple ");
        assertEquals(asList("Beta apples", "APPLE pie"), rows(a));
        assertEquals("apple", NotesListActivity.searchQuery);
        // position is 1 + where the first match starts; NoteActivity reads it.
        assertEquals(6, ((Note) ((ListView) a.findViewById(ViewIds.notes_list)).getItemAtPosition(0)).position);
        // A blank query shows every note again.
        box.setText("  ");
        assertEquals(3, rows(a).size());
        box.setText("alp");
        assertEquals(asList("alpha"), rows(a));
        a.findViewById(ViewIds.close_search_bar_btn).performClick();
        // A second of idling lets delayed work after the close run before visibility is checked.
        idle(1000);
        assertEquals(View.GONE, a.findViewById(ViewIds.search_bar).getVisibility());
        assertEquals(3, rows(a).size());
        assertEquals("", NotesListActivity.searchQuery);
    }

    @Test
    public void renameSavesTrimmedTitleBlankRemovesItLockedRefuses() {
        // Before onboarding is done the locked note is still listed, as row 2.
        NotesListActivity a = launch(note(1, "alpha", 3000), note(2, "beta", 2000), LOCKED);
        // Renaming the locked note only shows a toast, and no dialog is created.
        longPress(a, 2, 120001);
        assertEquals(a.getString(res.StringIds.lockedNoteRename), ShadowToast.getTextOfLatestToast());
        assertNull(a.currentDialog);

        longPress(a, 0, 120001);
        ((EditText) shadowOf(a.currentDialog).getView()).setText("  Shopping  ");
        // The title is trimmed on save, and the row then shows title and content on two lines.
        click(a.currentDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Title saved", ShadowToast.getTextOfLatestToast());
        assertEquals("Shopping", stored(1).getTitle());
        // Onboarding is done now, so the rebuilt list hides the locked note.
        assertEquals(asList("Shopping\nalpha", "beta"), rows(a));

        longPress(a, 0, 120001);
        ((EditText) shadowOf(a.currentDialog).getView()).setText("   ");
        // A blank title removes the title entirely, leaving null in the store.
        click(a.currentDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Title removed", ShadowToast.getTextOfLatestToast());
        assertNull(stored(1).getTitle());
        assertEquals(asList("alpha", "beta"), rows(a));
    }

    @Test
    public void colourPickerRecoloursAndStoresLockedRefuses() {
        NotesListActivity a = launch(note(1, "alpha", 3000), note(2, "beta", 2000), LOCKED);
        longPress(a, 2, 120002);
        assertEquals(a.getString(res.StringIds.lockedNoteColor), ShadowToast.getTextOfLatestToast());
        assertNull(a.currentDialog);

        // Row 1 is beta, note id 2.
        longPress(a, 1, 120002);
        GridView grid = (GridView) shadowOf(a.currentDialog).getView();
        int[] palette = PinState.getInstance().getPalette();
        // The picker grid has one cell per palette colour.
        assertEquals(palette.length, grid.getAdapter().getCount());
        // Picking a cell closes the dialog and applies palette[4] both to the row background and
        // to the stored note.
        grid.performItemClick(null, 4, 4);
        assertFalse(a.currentDialog.isShowing());
        assertEquals(palette[4], ((ColorDrawable) row(a, 1).getBackground()).getColor());
        assertEquals(palette[4], stored(2).getColor());
    }

    @Test
    public void moveUpAndDownKeepOrderAfterRestart() {
        NotesListActivity a = three();
        // Row 2 (APPLE pie) moves up one place, then row 0 (alpha) moves down one.
        longPress(a, 2, 120003);
        assertEquals(asList("alpha", "APPLE pie", "Beta apples"), rows(a));
        longPress(a, 0, 120004);
        assertEquals(asList("APPLE pie", "alpha", "Beta apples"), rows(a));
        // A restart sorts the stored notes by their stored ordering times.
        Note[] restarted = { stored(1), stored(2), stored(3) };
        // Sorting Notes uses their own ordering, so ids 3, 1, 2 show the moves rewrote the stored
        // ordering times.
        Arrays.sort(restarted);
        assertEquals(asList(3L, 1L, 2L), asList(restarted[0].getId(), restarted[1].getId(), restarted[2].getId()));
    }

    @Test
    public void deleteAsksThenRemovesFromListAndStore() {
        NotesListActivity a = three();
        longPress(a, 1, 120005);
        // The negative button cancels, so all three notes remain.
        click(a.currentDialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, rows(a).size());
        longPress(a, 1, 120005);
        click(a.currentDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("alpha", "APPLE pie"), rows(a));
        // The store returns null for a deleted id.
        assertNull(NoteStore.getInstance().loadNoteJson(2));
    }

    @Test
    public void listSettingsStoreDarkThemeAndApplyOnClose() {
        NotesListActivity a = three();
        // Menu item 100001 opens the settings; while they are open, onPrepareOptionsMenu returns
        // false.
        shadowOf(a).clickMenuItem(100001);
        assertFalse(a.onPrepareOptionsMenu(new RoboMenu()));
        // Row 2 of the settings list is the dark-theme switch.
        tapSetting(a, 2);
        // Back closes the settings; the dark row colour 0xFF333333 is only applied then.
        a.onBackPressed();
        assertNull(settings(a));
        assertTrue(a.onPrepareOptionsMenu(new RoboMenu()));
        assertTrue(AppState.getInstance().isDarkTheme());
        assertEquals(0xFF333333, ((ColorDrawable) row(a, 0).getBackground()).getColor());

        // The PIN entry closes the settings and asks for a new PIN.
        shadowOf(a).clickMenuItem(100001);
        // Row 6 is the PIN entry.
        tapSetting(a, 6);
        assertNull(settings(a));
        assertEquals(a.getString(res.StringIds.setPinTitle), title());
    }

    @Test
    public void noteSettingsApplyTextSizeFontAndDarkOnClose() {
        NotesListActivity a = three();
        ((ListView) a.findViewById(ViewIds.notes_list)).performItemClick(null, 0, 0);
        // The note screen is built from the intent the list itself started.
        NoteActivity n = Robolectric.buildActivity(NoteActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        shadowOf(n).clickMenuItem(100001);
        ((ListPreference) settings(n).findPreference("textSize")).setValue("24");
        ((ListPreference) settings(n).findPreference("font")).setValue("2");
        // Text size "24" and font "2" are set on the preferences directly, then dark theme is
        // switched on by its row.
        tapSetting(n, 2);
        // What back does on a device (Robolectric's back only finishes).
        n.getFragmentManager().popBackStackImmediate();
        assertNull(settings(n));
        TextView text = n.findViewById(ViewIds.node_edit_text);
        // The expected size converts 24 sp to pixels with the device's display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, n.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
        assertSame(Typeface.MONOSPACE, text.getTypeface());
        // Dark note colours: background 0xFF333333, text 0xFFDDDDDD.
        assertEquals(0xFF333333, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(0xFFDDDDDD, text.getCurrentTextColor());
    }

    @Test
    public void howToOnFirstStartThenLockedNotesHidden() {
        // On first start the how-to dialog appears and the locked note is still listed.
        NotesListActivity a = launch(note(1, "alpha", 3000), note(2, "beta", 2000), LOCKED);
        assertEquals("Welcome", title());
        AlertDialog howTo = latest();
        assertEquals(3, rows(a).size());
        assertTrue(AppState.getInstance().isOnboardingDone());
        // A second start shows no new dialog, so the latest one is still the how-to, and it hides
        // the locked note.
        NotesListActivity again = start();
        assertSame(howTo, latest());
        assertEquals(asList("alpha", "beta"), rows(again));
    }

    @Test
    public void helpAboutAndTipOn33rdStart() {
        // With the start counter preset to 33, launching shows a Tip dialog.
        AppState.getInstance().setInt("NUM_TIMES_APPLICATION_CREATED", 33);
        NotesListActivity a = three();
        assertEquals("Tip", title());
        // Menu items 100003 and 100004 open Help and About.
        shadowOf(a).clickMenuItem(100003);
        assertEquals("Help", title());
        assertTrue(((TextView) latest().findViewById(ViewIds.messageView)).getText().toString().contains("long-press it to rename"));
        shadowOf(a).clickMenuItem(100004);
        assertEquals("About", title());
    }

    @Test
    public void donationDialogShowsLabelsAndStoreAnswer() {
        NotesListActivity a = three();
        // Menu item 100005 opens the donation dialog with six tier buttons.
        shadowOf(a).clickMenuItem(100005);
        int[] buttons = { ViewIds.tierOneButton1, ViewIds.tierOneButton2, ViewIds.tierOneButton3,
                ViewIds.tierTwoButton1, ViewIds.tierTwoButton2, ViewIds.tierTwoButton3 };
        List<String> labels = new ArrayList<>();
        for (int id : buttons)
            labels.add(((Button) latest().findViewById(id)).getText().toString());
        assertEquals(asList("Small donation 0.99 USD", "Donation 2.99 USD", "Big donation 4.99 USD",
                "Supporter 9.99 USD", "Sponsor 19.99 USD", "Patron 49.99 USD"), labels);
        // Under test the purchase never completes, so the tier button ends in the not-paid toast.
        latest().findViewById(ViewIds.tierTwoButton2).performClick();
        assertEquals("Not paid: the purchase was not completed", ShadowToast.getTextOfLatestToast());
        latest().findViewById(ViewIds.closeButton).performClick();
        assertFalse(latest().isShowing());
    }

    @Test
    public void backOpensRatingPromptsAndLaterLeaves() {
        // With the start counter at 5, back opens a rating dialog instead of leaving.
        AppState.getInstance().setInt("NUM_TIMES_APPLICATION_CREATED", 5);
        NotesListActivity a = three();
        a.onBackPressed();
        assertEquals("Rate", latest().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Before the prompt is ready too, "later" closes it and leaves.
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        // On a fresh start, 1600 ms after back the prompt has stored a positive value under
        // "ltafd".
        a = start();
        a.onBackPressed();
        idle(1600);
        assertTrue(AppState.getInstance().getLong("ltafd", 0) > 0);
        click(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());

        // Not pending any more: the yearly alternative, whose donate button opens the donation dialog.
        a.onBackPressed();
        assertEquals(a.getString(res.StringIds.titleAlt), title());
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        // The key joins a fixed prefix with the current year, so the stored 99 belongs to this
        // year only.
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        assertEquals(99, AppState.getInstance().getInt("dwnsy49sazs" + t.year, 0));
        assertNotNull(latest().findViewById(ViewIds.tierOneButton1));
    }
}
