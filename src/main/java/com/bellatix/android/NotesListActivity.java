/*
 * Shows the application's visible notes as colored rows, narrowed to the notes whose content
 * contains the search text while search is active. onCreate binds the activity to the
 * application's shared list and builds an adapter over a separate filtered copy. It also wires the
 * list, the search box and the close button. refreshList recomputes the filtered copy and runs
 * after the changes made here. The options and context menus add, open, move, recolor, rename and
 * delete notes through the application object, and their dialogs are kept in currentDialog so
 * onStop can dismiss them. onResume sends the user to the PIN screen first when one is required.
 */
package com.bellatix.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.core.AppState;
import app.core.PinState;
import app.core.SettingsFragment;
import app.model.Note;

import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

/**
 * The main screen: the visible notes, filtered by the search bar while it is shown.
 */
public class NotesListActivity extends BaseActivity {

    /**
     * Passed to the delete dialog; its onComplete here refilters the rows.
     */
    public interface Completion {
        void onComplete();
    }

    // The trimmed search text while the search bar is shown, else empty. NoteActivity reads it.
    public static String searchQuery = "";

    // Set at creation: the app was started at least 5 times and the rating dialog was last shown
    // over 7 days ago, or never.
    private static boolean ratingPending = false;

    /**
     * Last dialog tracked by this screen; styleDialog dismisses it before tracking a new one, and
     * onStop dismisses it if it is still showing.
     */
    AlertDialog currentDialog;

    /**
     * The menu passed to onCreateOptionsMenu, returned by getOptionsMenu; null until the menu is
     * first created.
     */
    private Menu optionsMenu;

    // PtApplication's visible list itself; its methods keep it current.
    private ArrayList<Note> notes;
    /**
     * Rows the adapter draws: the notes of notes that match the query, in the same order. The
     * adapter holds this very instance, so it is cleared and refilled, never replaced.
     */
    private final ArrayList<Note> shownNotes = new ArrayList<Note>();
    private ArrayAdapter<Note> adapter;
    /**
     * Note whose row was long-pressed; set in onCreateContextMenu and used by
     * onContextItemSelected for the chosen action.
     */
    private Note contextNote;

    /**
     * Lets other screens cancel the pending rating prompt, so onBackPressed no longer takes its
     * first branch.
     */
    public static void clearRatingPending() {
        ratingPending = false;
    }

    /**
     * Reads the search box only while search is active; otherwise it filters with an empty query,
     * which keeps every note. Either way searchQuery ends up holding the trimmed text NoteActivity
     * will read.
     */
    public void refreshList() {
        searchQuery = "";
        if (PtApplication.getApp().isSearchActive())
            searchQuery = ((EditText) findViewById(ViewIds.note_search_box)).getText().toString().trim();
        // Matching ignores case: both the query and each note's content are lowercased.
        String query = searchQuery.toLowerCase();

        // position is 1 + the index of the first match, 0 without a match or query.
        shownNotes.clear();
        for (Note note : notes) {
            // For the query "milk" and the content "Buy milk", indexOf gives 4 and position 5;
            // content without milk gives -1 + 1 = 0, and the note is left out.
            note.position = query.length() == 0 ? 0 : note.getContent(false).toLowerCase().indexOf(query) + 1;
            if (query.length() == 0 || note.position > 0)
                shownNotes.add(note);
        }
        // The list was changed in place, so the adapter must be told to redraw.
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the visible list from the notes already loaded (after a rename the order can change
     * in pin mode); loading again would list every note twice.
     */
    public void rebuildList(boolean refresh) {
        PtApplication.getApp().updateVisibleNotes();
        // Without refresh, the filtered rows keep their old order until the next refreshList.
        if (refresh)
            refreshList();
    }

    /**
     * Same as refreshList.
     */
    public void refreshCurrentView() {
        refreshList();
    }

    private void openNote(Note note) {
        Intent intent = new Intent(this, NoteActivity.class);
        // The extra is the note's index in the application's note list, not its row in the
        // filtered view, which is why a new note is added before it is opened.
        intent.putExtra("row_index", PtApplication.getApp().indexOfNote(note));
        startActivity(intent);
    }

    @Override
    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    @Override
    public void styleDialog(AlertDialog dialog) {
        // The previous dialog is dismissed if it is still on screen, and then the given one
        // becomes the tracked dialog; the given dialog is not shown here.
        if (this.currentDialog != null && this.currentDialog.isShowing())
            this.currentDialog.dismiss();

        this.currentDialog = dialog;
    }

    @Override
    public void onBackPressed() {
        // Open settings sit on the fragment back stack; back closes them first and does nothing
        // else.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            SettingsFragment.closeSettings(this);
            return;
        }

        // Current year in the device's time zone, used to build this year's key.
        Time t = new Time(Time.getCurrentTimezone());
        t.setToNow();
        // A pending rating prompt comes first. Otherwise the prompt is shown unless this year's
        // stored value is 99, and only in that case does back leave the screen.
        if (ratingPending) {
            PtApplication.showRatingDialog(this, true, false);
        } else if (AppState.getInstance().getInt("dwnsy49sazs" + t.year, 0) != 99) {
            PtApplication.showRatingDialog(this, true, true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.notesList);

        int timesCreated = AppState.getInstance().getInt("NUM_TIMES_APPLICATION_CREATED", 0);
        long lastRatingTime = AppState.getInstance().getLong("ltafd", 0);
        // 7L * 24 * 60 * 60 * 1000 is 604,800,000 ms, seven days. A missing time reads as 0, so
        // the elapsed time is the whole clock value and the check passes once the count reaches 5.
        ratingPending = timesCreated >= 5 && System.currentTimeMillis() - lastRatingTime > 7L * 24 * 60 * 60 * 1000;

        // Keeps the application's list itself. Nothing in onCreate calls refreshList, so
        // shownNotes starts empty and is filled by later refreshes.
        notes = PtApplication.getApp().updateVisibleNotes();

        // The how-to sets the onboarding flag, after which locked notes are hidden.
        if (!AppState.getInstance().isOnboardingDone())
            PtApplication.showHowToDialog(this);
        PtApplication.showDialogForCode(this, timesCreated);

        // Resource id 0 is passed because getView builds each row itself as a plain TextView.
        adapter = new ArrayAdapter<Note>(this, 0, shownNotes) {
            @Override
            public View getView(int position, View recycledView, ViewGroup parent) {
                TextView row = (TextView) recycledView;
                // Only fresh rows get padding: 10 scaled by dpToPixels(false), truncated to whole
                // pixels; recycled rows keep the padding they already have.
                if (row == null) {
                    row = new TextView(NotesListActivity.this);
                    int padding = (int) (10 * dpToPixels(false));
                    row.setPadding(padding, padding, padding, padding);
                }
                Note note = getItem(position);
                row.setText(note.toSpanned());
                // Both branches set the background and the text color, so a recycled row never
                // keeps the previous note's colors; the dark theme uses fixed colors instead of
                // the note's own.
                if (PtApplication.getApp().isDarkTheme()) {
                    row.setBackgroundColor(0xFF333333);
                    row.setTextColor(0xFFDDDDDD);
                } else {
                    row.setBackgroundColor(note.getColor());
                    row.setTextColor(Color.BLACK);
                }
                return row;
            }
        };

        ListView listView = (ListView) findViewById(ViewIds.notes_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts in shownNotes, the filtered rows, not in notes.
                openNote(shownNotes.get(position));
            }
        });
        // A long press on a row now builds the context menu below.
        registerForContextMenu(listView);

        findViewById(ViewIds.close_search_bar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchBarVisible(false, true);
            }
        });

        ((EditText) findViewById(ViewIds.note_search_box)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit to the search box refilters at once.
                refreshList();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        menu.add(Menu.NONE, 100010, 0, StringIds.menu_new_note).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The search item's title is chosen once, by whether search is active when the menu is
        // built.
        menu.add(Menu.NONE, 100008, 0, PtApplication.getApp().isSearchActive() ? StringIds.closeSearch : StringIds.search).setIcon(DrawableIds.ic_search);
        menu.add(Menu.NONE, 100001, 0, StringIds.menu_settings).setIcon(DrawableIds.ic_settings);
        menu.add(Menu.NONE, 100003, 0, StringIds.menu_help).setIcon(DrawableIds.ic_help);
        menu.add(Menu.NONE, 100004, 0, StringIds.menu_about);
        menu.add(Menu.NONE, 100005, 0, StringIds.menu_donate);
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        PtApplication.forceIconsForMenu(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice, handled or not, is recorded with PinState before dispatch.
        PinState.getInstance().recordActivity();
        if (item.getItemId() == 100010) {
            // A new empty note is added before openNote looks up its index.
            Note note = new Note(null, null);
            PtApplication.getApp().addNote(note, true);
            openNote(note);
        } else if (item.getItemId() == 100008) {
            // Toggles by the bar's actual visibility rather than by the application's search flag.
            boolean visible = findViewById(ViewIds.search_bar).getVisibility() == View.VISIBLE;
            setSearchBarVisible(!visible, true);
        } else if (item.getItemId() == 100001) {
            SettingsFragment.openSettings(this);
            // The options menu is disabled while settings are open.
            setMenuEnabled(false);
        } else if (item.getItemId() == 100003) {
            PtApplication.showHelpDialog(this);
        } else if (item.getItemId() == 100004) {
            PtApplication.showAboutDialog(this);
        } else if (item.getItemId() == 100005) {
            PtApplication.showDonationDialog(this, false, null);
        } else {
            // Unknown ids return false so other handlers may take them.
            return false;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // menuInfo.position is the row in shownNotes, the filtered rows.
        contextNote = shownNotes.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Moves count in the visible list; the first note has no move up, the last no move down.
        int visiblePosition = notes.indexOf(contextNote);
        menu.add(Menu.NONE, 120001, 0, StringIds.menu_rename);
        menu.add(Menu.NONE, 120002, 0, StringIds.menu_color);
        // With three notes in notes, a note at index 0 gets only move down, one at index 2 only
        // move up, and one at index 1 both; a single note gets neither.
        if (visiblePosition > 0)
            menu.add(Menu.NONE, 120003, 0, StringIds.menu_move_up);
        if (visiblePosition < notes.size() - 1)
            menu.add(Menu.NONE, 120004, 0, StringIds.menu_move_down);
        menu.add(Menu.NONE, 120005, 0, StringIds.menu_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        PinState.getInstance().recordActivity();
        if (item.getItemId() == 120001) {
            // Dialogs are stored in currentDialog so onStop can dismiss them.
            currentDialog = showRenameDialog(contextNote);
        } else if (item.getItemId() == 120002) {
            currentDialog = showColorPicker(contextNote);
        } else if (item.getItemId() == 120003) {
            // Moves the note one place within the visible list, then refilters so the rows follow
            // the new order; the menu offered this move only when that neighbor exists.
            PtApplication.getApp().moveNote(contextNote, notes.indexOf(contextNote) - 1);
            refreshList();
        } else if (item.getItemId() == 120004) {
            PtApplication.getApp().moveNote(contextNote, notes.indexOf(contextNote) + 1);
            refreshList();
        } else if (item.getItemId() == 120005) {
            // The rows are refiltered only when the delete dialog calls back, not right away.
            currentDialog = PtApplication.getApp().showDeleteDialog(this, contextNote, true, new Completion() {
                @Override
                public void onComplete() {
                    refreshList();
                }
            });
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a PIN is required, the PIN screen is started and the rest is skipped, so no
        // activity is recorded and the search bar is not updated.
        if (PinState.getInstance().isPinRequired()) {
            startActivity(new Intent(this, EnterPinActivity.class));
            return;
        }

        PinState.getInstance().recordActivity();

        // The visible list is rebuilt only when consumeRefreshPending returns true.
        if (PtApplication.getApp().consumeRefreshPending())
            PtApplication.getApp().updateVisibleNotes();

        // A note may have closed the search meanwhile; the bar follows it and the list refreshes.
        setSearchBarVisible(PtApplication.getApp().isSearchActive(), false);
    }

    @Override
    protected void onStop() {
        // A dialog that is still showing is dismissed before the screen stops.
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
        super.onStop();
    }

}
