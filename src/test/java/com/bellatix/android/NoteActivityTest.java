/*
 * Drives the notes list and the note screen together under Robolectric. Notes are stored before
 * the list starts, and a row is tapped or the new-note menu item clicked. The note activity is
 * then built from the intent the list started. Each test edits the editor, clicks menu items or
 * dialog buttons and idles the main looper. It then checks tabs, toasts, list rows and the stored
 * JSON. Stored content joins a note's tabs with SEP, while a row shows them joined by newlines.
 */
package com.bellatix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.core.AppState;
import app.core.Crypto;
import app.model.Note;
import model.NoteStore;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {
    /**
     * Separator between tabs in stored content, so expected strings are built as tab + SEP + tab.
     */
    private static final String SEP = Crypto.sha512Hex("-- tab separator --");
    private ActivityController<NotesListActivity> list;
    private ActivityController<NoteActivity> note;

    @Before
    public void reset() {
        // searchQuery is static and would otherwise carry one test's search into the next.
        NotesListActivity.searchQuery = "";
    }

    // Stored before the list starts; the last one stored is the list's first row.
    private Note stored(String text) {
        Note n = new Note(null, null);
        n.setContent(text, false);
        // Saved to the store, then added to the application's list so the list screen shows it.
        n.saveToDb();
        PtApplication.getApp().addNote(n, false);
        return n;
    }

    private static String storedText(long id) {
        String json = NoteStore.getInstance().loadNoteJson(id);
        // Parses the stored JSON back into a Note and returns its content with the tabs still
        // joined by SEP; gives null when the row is gone.
        return json == null ? null : new Note(null, json).getContent(false);
    }

    private static void idle() {
        // Runs main-looper work due within 400 ms, so posted and briefly delayed UI updates happen
        // before the assertions.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    private void startList() {
        list = Robolectric.buildActivity(NotesListActivity.class).setup();
    }

    private ListView rows() {
        return (ListView) list.get().findViewById(ViewIds.notes_list);
    }

    private String row(int i) {
        // Builds the row view through the adapter with no recycled view and reads its text.
        return ((TextView) rows().getAdapter().getView(i, null, rows())).getText().toString();
    }

    // Builds the note screen the list started (menu "new note" or a tapped row).
    private NoteActivity opened() {
        // The list is paused as it would be when another screen covers it, and the note screen
        // gets exactly the intent the list started.
        Intent i = shadowOf(list.get()).getNextStartedActivity();
        list.pause();
        note = Robolectric.buildActivity(NoteActivity.class, i).setup();
        idle();
        return note.get();
    }

    private NoteActivity tap(int row) {
        rows().performItemClick(null, row, 0);
        return opened();
    }

    private NoteActivity newNote() {
        shadowOf(list.get()).clickMenuItem(100010);
        return opened();
    }

    private void leave() {
        // Finishing the note screen and resuming the list reruns the list's onResume before the
        // rows are checked.
        note.pause().stop().destroy();
        list.resume();
    }

    private static EditText view(NoteActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static EditText editor(NoteActivity a) {
        return view(a, ViewIds.node_edit_text);
    }

    private static String text(NoteActivity a) {
        return editor(a).getText().toString();
    }

    private static MenuItem item(NoteActivity a, int id) {
        return shadowOf(a).getOptionsMenu().findItem(id);
    }

    private static void menu(NoteActivity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static int highlights(NoteActivity a) {
        // Highlights are counted as background-color spans over the editor's whole text.
        return editor(a).getText().getSpans(0, editor(a).length(), BackgroundColorSpan.class).length;
    }

    private static String tabTitles(NoteActivity a) {
        ActionBar bar = a.getActionBar();
        String titles = "";
        for (int n = 0; n < bar.getTabCount(); n++)
            titles += bar.getTabAt(n).getText() + "|";
        // Gives the tab titles, each followed by |, then the selected index, such as
        // "Groceries|Empty Tab|0".
        return titles + bar.getSelectedNavigationIndex();
    }

    @Test
    public void newNoteIsSavedAndListed() {
        startList();
        NoteActivity a = newNote();
        assertEquals("", text(a));
        // Save (110001) is disabled until the text changes and again after a successful save.
        assertFalse(item(a, 110001).isEnabled());
        editor(a).setText("Shopping\nmilk");
        assertTrue(item(a, 110001).isEnabled());
        // 110007 adds a tab, so "Call Bob" goes into a second tab.
        menu(a, 110007);
        editor(a).setText("Call Bob");
        menu(a, 110001);
        assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
        assertFalse(item(a, 110001).isEnabled());
        a.onBackPressed();
        leave();
        assertEquals(1, rows().getCount());
        // The row joins both tabs with a newline; storage joins them with SEP.
        assertEquals("Shopping\nmilk\nCall Bob", row(0));
        assertEquals("Shopping\nmilk" + SEP + "Call Bob", storedText(((Note) rows().getItemAtPosition(0)).getId()));
    }

    @Test
    public void nearlyEmptyNewNoteIsRemovedOnLeaving() {
        startList();
        shadowOf(list.get()).clickMenuItem(100010);
        // The new note is listed right away, before its screen opens.
        assertEquals("<empty note>", row(0));
        NoteActivity a = opened();
        editor(a).setText(" a\n ");
        a.onBackPressed();
        leave();
        // " a\n " is treated as nearly empty: on leaving, the note is gone from both the list and
        // the store.
        assertEquals(0, rows().getCount());
        assertEquals(0, NoteStore.getInstance().getNoteIds().length);
    }

    @Test
    public void leavingSavesAutomaticallyAndMovesToTop() {
        Note old = stored("Old\nnote" + SEP + "tab two");
        stored("Recipe\neggs");
        startList();
        // Row 1 is the older note, because the last note stored is row 0; only its first tab is in
        // the editor.
        NoteActivity a = tap(1);
        assertEquals("Old\nnote", text(a));
        editor(a).append("\nedited");
        a.onBackPressed();
        leave();
        // With default settings, back saves the edit and moves the note to the top, and the second
        // tab is kept.
        assertEquals("Old\nnote\nedited", row(0));
        assertEquals("Old\nnote\nedited" + SEP + "tab two", storedText(old.getId()));
    }

    @Test
    public void withoutAutoSaveClosingAsksAndDiscardKeepsStoredText() {
        AppState.getInstance().setBoolean("autoSave", false);
        Note n = stored("Old\nnote" + SEP + "tab two");
        startList();
        NoteActivity a = tap(0);
        editor(a).append("\nedited");
        menu(a, 110005);
        // The negative answer keeps the screen open; the positive answer to 110006 then finishes
        // it without saving.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        menu(a, 110006);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        leave();
        // Discarding leaves the stored text as it was.
        assertEquals("Old\nnote" + SEP + "tab two", storedText(n.getId()));
        assertEquals("Old\nnote\ntab two", row(0));
        // Nothing unsaved: closing needs no answer.
        a = tap(0);
        menu(a, 110006);
        assertTrue(a.isFinishing());
    }

    @Test
    public void closeAfterSaveWithoutMoveToTop() {
        AppState.getInstance().setBoolean("closeAfterSave", true);
        AppState.getInstance().setBoolean("moveToTop", false);
        Note old = stored("Old\nnote" + SEP + "tab two");
        stored("Recipe\neggs");
        startList();
        NoteActivity a = tap(1);
        editor(a).setText("New\ntext");
        menu(a, 110001);
        // closeAfterSave finishes the screen on save; with moveToTop off, the note keeps row 1.
        assertTrue(a.isFinishing());
        leave();
        assertEquals("Recipe\neggs", row(0));
        assertEquals("New\ntext\ntab two", row(1));
        assertEquals("New\ntext" + SEP + "tab two", storedText(old.getId()));
    }

    @Test
    public void failedSaveIsNotReportedAsSaved() {
        // Its setContent throws on every call, so any save of this note fails.
        PtApplication.getApp().addNote(new Note(null, null) {
            @Override
            public void setContent(String content, boolean save) {
                throw new IllegalStateException("no room");
            }
        }, false);
        startList();
        NoteActivity a = tap(0);
        editor(a).setText("Call Bob");
        menu(a, 110001);
        assertEquals("The note could not be saved", ShadowToast.getTextOfLatestToast());
        // The failure toast appears and save stays enabled, so the edit still counts as unsaved.
        assertTrue(item(a, 110001).isEnabled());
    }

    @Test
    public void tabsAreAddedSwitchedDeletedAndRestored() {
        Note n = stored("Groceries\nmilk" + SEP + " \n ");
        startList();
        NoteActivity a = tap(0);
        // A tab holding only whitespace is titled Empty Tab.
        assertEquals("Groceries|Empty Tab|0", tabTitles(a));
        a.getActionBar().getTabAt(1).select();
        idle();
        editor(a).setText("Call Bob\nat 5");
        menu(a, 110007);
        // Adding a tab titles the typed tab by its first line, then appends a new empty tab and
        // selects it; its editor shows "\n".
        assertEquals("Groceries|Call Bob|Empty Tab|2", tabTitles(a));
        assertEquals("\n", text(a));
        a.getActionBar().getTabAt(0).select();
        idle();
        assertEquals("Groceries\nmilk", text(a));
        a.getActionBar().getTabAt(2).select();
        idle();
        menu(a, 110008);
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the selected last tab selects the tab before it.
        assertEquals("Groceries|Call Bob|1", tabTitles(a));
        assertEquals("Call Bob\nat 5", text(a));
        menu(a, 110001);
        assertEquals("Groceries\nmilk" + SEP + "Call Bob\nat 5", storedText(n.getId()));
        a.onBackPressed();
        leave();
        a = tap(0);
        // The tabs and the selected tab survive saving and reopening.
        assertEquals("Groceries|Call Bob|1", tabTitles(a));
        assertEquals("Call Bob\nat 5", text(a));
        // The last tab left cannot be deleted.
        menu(a, 110008);
        press(AlertDialog.BUTTON_POSITIVE);
        // With one tab left, tab navigation is off and tab delete is disabled.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, a.getActionBar().getNavigationMode());
        assertFalse(item(a, 110008).isEnabled());
        assertEquals("Groceries\nmilk", text(a));
    }

    @Test
    public void deleteAsksWhenThereIsContent() {
        Note n = stored("Old\nnote" + SEP + "tab two");
        startList();
        NoteActivity a = tap(0);
        menu(a, 110003);
        // With content present, delete asks first, and the positive answer removes the note from
        // both the list and the store.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        leave();
        assertEquals(0, rows().getCount());
        assertNull(storedText(n.getId()));
        // An untouched new note goes at once.
        a = newNote();
        // No dialog is pressed: the untouched new note is deleted and the screen finishes at once.
        menu(a, 110003);
        assertTrue(a.isFinishing());
        leave();
        assertEquals(0, rows().getCount());
    }

    @Test
    public void deleteWithUnsavedEditStaysDeleted() {
        Note n = stored("Old\nnote");
        startList();
        NoteActivity a = tap(0);
        editor(a).append("\nedited");
        menu(a, 110003);
        press(AlertDialog.BUTTON_POSITIVE);
        leave();
        assertEquals(0, rows().getCount());
        // The unsaved edit is not written back when the deleted note's screen is left.
        assertNull(storedText(n.getId()));
    }

    @Test
    public void shareSendsSelectedTab() {
        stored("Recipe\neggs" + SEP + "flour\nsugar");
        startList();
        NoteActivity a = tap(0);
        a.getActionBar().getTabAt(1).select();
        idle();
        editor(a).append("\nsalt");
        menu(a, 110004);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the selected tab is shared, including its unsaved edit, as text/plain inside a
        // chooser.
        assertEquals("flour\nsugar\nsalt", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void findHighlightsMatchesUntilClosed() {
        stored("Milk and bread\nmore milk" + SEP + "milk");
        startList();
        NoteActivity a = tap(0);
        View bar = a.findViewById(ViewIds.search_bar);
        menu(a, 100008);
        assertEquals(View.VISIBLE, bar.getVisibility());
        view(a, ViewIds.note_search_box).setText("  ");
        // A query of only spaces highlights nothing.
        assertEquals(0, highlights(a));
        view(a, ViewIds.note_search_box).setText("MILK");
        // Matching ignores case and covers only the shown tab: it finds two matches there, and the
        // other tab's "milk" is not counted.
        assertEquals(2, highlights(a));
        a.findViewById(ViewIds.close_search_bar_btn).performClick();
        idle();
        assertEquals(View.GONE, bar.getVisibility());
        // Closing the bar hides it and removes every highlight.
        assertEquals(0, highlights(a));
    }

    @Test
    public void noteOpenedFromListSearchShowsTheQuery() {
        stored("Shopping\nmilk" + SEP + "bread");
        stored("Recipe\neggs" + SEP + "flour");
        startList();
        shadowOf(list.get()).clickMenuItem(100008);
        idle();
        ((EditText) list.get().findViewById(ViewIds.note_search_box)).setText("milk ");
        // The query matches one of the two notes.
        assertEquals(1, rows().getCount());
        NoteActivity a = tap(0);
        assertEquals(View.VISIBLE, a.findViewById(ViewIds.search_bar).getVisibility());
        // The note screen opens with the list's trimmed query in its own search bar and highlights
        // the one match in its shown tab.
        assertEquals("milk", view(a, ViewIds.note_search_box).getText().toString());
        assertEquals(1, highlights(a));
    }

    @Test
    public void recreateKeepsUnsavedTextTabAndCaret() {
        Note n = stored("Recipe\neggs" + SEP + "flour");
        startList();
        NoteActivity a = tap(0);
        a.getActionBar().getTabAt(1).select();
        idle();
        editor(a).setText("flour\nsugar");
        editor(a).setSelection(3);
        a = note.recreate().get();
        idle();
        assertEquals("Recipe|flour|1", tabTitles(a));
        assertEquals("flour\nsugar", text(a));
        // Recreation keeps the selected tab, the unsaved text, the caret position and the enabled
        // save item, while the store still holds the old text.
        assertEquals(3, editor(a).getSelectionStart());
        assertTrue(item(a, 110001).isEnabled());
        assertEquals("Recipe\neggs" + SEP + "flour", storedText(n.getId()));
    }
}
