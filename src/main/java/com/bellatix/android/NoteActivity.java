/*
 * Runs the editor screen for a single note whose content is split into tabs, with one action bar
 * tab per tab. TabManager keeps the text of every tab in a list, while the edit field holds only
 * the live text of the selected tab. That text is copied back into the list whenever the whole
 * content is needed. ContentWatcher turns on the save menu item once the user edits. saveNote
 * joins all tabs with a separator, writes the result into the Note and stores it through the
 * application. onPause autosaves according to the saveOnPause, skipAutoSave and saveDisabled
 * flags, and the instance-state bundle carries unsaved content, the selected tab and the cursor
 * across recreation.
 */
package com.bellatix.android;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import app.core.Analytics;
import app.core.AppResources;
import app.core.AppState;
import app.core.AppUtils;
import app.core.Crypto;
import app.core.PinState;
import app.core.SettingsFragment;
import app.model.Note;

import res.AnimIds;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class NoteActivity extends BaseActivity {
    /**
     * Bundle keys written in onSaveInstanceState and read back at the start of onCreate.
     */
    private final String menuSaveDisabledKey = "menuSaveDisabled";
    private final String contentKey = "computedNodeContent";
    private final String selectedTabKey = "selectedTabIndex";
    private final String cursorKey = "currentCursorLocation";
    /**
     * Note being edited, fetched from the application by the intent's row index in onCreate; if
     * that lookup returns null the activity finishes before tabs or the editor are set up.
     */
    private volatile Note note;
    private TabManager tabManager;

    private Menu optionsMenu;

    private ActionBar actionBar;

    private NoteEditText noteEditText;

    private ContentWatcher contentWatcher;

    private AlertDialog dialog;

    /**
     * True only when the note was opened both empty and unsaved; saveNote clears it, and onPause
     * uses it to drop a new note that was left nearly blank.
     */
    private boolean newNote = false;
    /**
     * Mirrors whether the delete-tab item is enabled; set in onCreate before the menu exists so
     * onCreateOptionsMenu can apply it.
     */
    private boolean canDeleteTab = false;
    /**
     * Makes the next onPause skip autosave; onPause resets it to false every time it runs.
     */
    private boolean skipAutoSave = false;
    /**
     * False when the user leaves on purpose (back, up, close, delete). onPause then skips its
     * configuration-change shortcut and lets autosave finish the activity.
     */
    private boolean saveOnPause = true;
    /**
     * Starts true so the save item stays greyed until the first edit; kept in step with the save
     * item by disableMenuItem and enableSaveItem.
     */
    private boolean saveDisabled = true;
    /**
     * Static, so it is shared by every instance; onCreate compares against it to log notes opened
     * within 300 ms of each other.
     */
    private static long lastOpenTime = 0;

    /**
     * Set to the current time on every onResume.
     */
    public static long lastResumeTime = 0;

    /**
     * Removes the selected tab from both the action bar and TabManager at the same index, so their
     * positions stay aligned. It then selects the neighbouring tab and rebuilds all tab titles.
     */
    private void deleteCurrentTab() {
        int selTabIndex = actionBar.getSelectedTab().getPosition();
        // Moves to the previous tab, or stays at 0 when the first tab is removed; e.g. deleting
        // index 2 selects 1, and deleting index 0 selects the tab that has become index 0.
        int newSelTabIndex = selTabIndex == 0 ? 0 : selTabIndex - 1;
        actionBar.removeTabAt(selTabIndex);
        tabManager.removeTab(selTabIndex);
        // forceReload is true because selectedTab still holds the removed index; without it the
        // editor text of the deleted tab would be written over whichever tab now sits at that
        // index.
        tabManager.selectTab(newSelTabIndex, true);
        selectTabView(actionBar, newSelTabIndex);
        refreshTabTitles();

        // With a single tab left, the tab bar is hidden and deleting a tab is no longer offered.
        if (tabManager.getTabCount() == 1) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            if (optionsMenu != null)
                disableMenuItem(optionsMenu.findItem(110008));
        }
    }

    /**
     * Greys an item by dropping its icon alpha to 65 of 255, and clears the flag for the save
     * (110001) or delete-tab (110008) item so the flags follow the menu.
     */
    private void disableMenuItem(MenuItem menuItem) {
        menuItem.setEnabled(false);
        menuItem.getIcon().setAlpha(65);
        if (menuItem.getItemId() == 110001)
            saveDisabled = true;
        if (menuItem.getItemId() == 110008)
            canDeleteTab = false;
    }

    /**
     * Enabling the save item here does not clear saveDisabled; enableSaveItem does that itself
     * after calling this.
     */
    private void enableMenuItem(MenuItem menuItem) {
        menuItem.setEnabled(true);
        menuItem.getIcon().setAlpha(255);
        if (menuItem.getItemId() == 110008)
            canDeleteTab = true;
    }

    /**
     * Called on every keystroke through ContentWatcher, so the early return keeps it cheap once
     * save is enabled. The flag only changes once the menu exists.
     */
    private void enableSaveItem() {
        if (!saveDisabled) return;
        if (optionsMenu != null) {
            enableMenuItem(optionsMenu.findItem(110001));
            saveDisabled = false;
        }
    }

    private boolean isSaveDisabled() {
        return saveDisabled;
    }

    /**
     * Recomputes every action bar tab label from the stored tab text; this relies on the action
     * bar and TabManager having the same tabs in the same order.
     */
    private void refreshTabTitles() {
        for (int n = 0; n < tabManager.getTabCount(); n++)
            actionBar.getTabAt(n).setText(tabManager.getTabTitle(n));
    }

    /**
     * Writes all tabs into the note and stores it. finish closes the activity afterwards, and
     * notification shows a toast. Activity is recorded with PinState first, so saving counts as
     * user activity.
     */
    private void saveNote(boolean finish, boolean notification) {
        PinState.getInstance().recordActivity();

        // The check is skipped when TabManager reports -1 as its id.
        if (note.getId() != tabManager.getNoteId() && tabManager.getNoteId() != -1) {
            //this scenario should never happen; the content must not be saved into a different note
            Analytics.logException(new RuntimeException("ERROR CAUGHT - Note unique id " + note.getId() + ", mismatches tabManger's note id " + tabManager.getNoteId()));
            Toast.makeText(getApplicationContext(), StringIds.note_id_mismatch, Toast.LENGTH_LONG).show();
            // The delay lets the toast appear before the Error thrown on the main thread ends the
            // app.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    throw new Error("app crashed, invalid state");
                }
            }, 1000);
        } else {
            try {
                // getContent first copies the editor text into the selected tab, so edits not yet
                // synced into the list are included.
                note.setContent(tabManager.getContent(), false);
                if (AppState.getInstance().isMoveToTopOnSave()) {
                    // Ordering time and the addNote call apply only when saved notes move to the
                    // top. The content itself is always set on the note object.
                    note.setOrderingTime(System.currentTimeMillis(), true);
                    PtApplication.getApp().addNote(note, true);
                }
            } catch (IllegalStateException e) {
                Toast.makeText(getApplicationContext(), StringIds.save_failed, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // This runs even after an id mismatch, but not after a failed save, which stays unsaved.
        PtApplication.getApp().storeNote(note);

        // Once saved, the note no longer counts as new, so onPause will not remove it for being
        // nearly empty.
        newNote = false;
        if (notification) {
            Toast.makeText(getApplicationContext(), StringIds.note_saved, Toast.LENGTH_SHORT).show();
        }
        // Greying the save item also sets saveDisabled, so onPause skips autosave until the next
        // edit.
        if (optionsMenu != null)
            disableMenuItem(optionsMenu.findItem(110001));

        if (finish) {
            // Both flags are set before finish() so the onPause that follows does not save the
            // note a second time.
            saveOnPause = false;
            skipAutoSave = true;
            finish();
        } else {
            refreshTabTitles();
        }
    }

    /**
     * Selects the tab through the public action bar call, then uses reflection on the platform's
     * internal action bar view to set the same index on its tab spinner. Any failure there, such
     * as a missing field or a null member, is swallowed, leaving only the standard selection.
     */
    private void selectTabView(ActionBar actionBar, int tabIndex) {
        try {
            actionBar.setSelectedNavigationItem(tabIndex);
            int actionBarId = getResources().getIdentifier("action_bar", "id", "android");
            View actionBar1 = findViewById(actionBarId);
            // actionBar1 is a com.android.internal.widget.ActionBarView
            // we need to get its member mTabScrollView and then from that get the mTabSpinner
            // and then trigger the selection
            Field tabScrollViewField = actionBar1.getClass().getDeclaredField("mTabScrollView");
            tabScrollViewField.setAccessible(true);
            Object tabScrollView = tabScrollViewField.get(actionBar1);
            if(tabScrollView == null) return;
            Field tabSpinnerField = tabScrollView.getClass().getDeclaredField("mTabSpinner");
            tabSpinnerField.setAccessible(true);
            Object tabSpinner = tabSpinnerField.get(tabScrollView);
            if(tabSpinner == null) return;
            // setSelection(int, boolean) is looked up on the spinner's superclass because
            // getDeclaredMethod does not search inherited methods.
            Method setSelectionMethod = tabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", new Class[] { int.class, boolean.class });
            setSelectionMethod.invoke(tabSpinner, tabIndex, true);
        }catch(Exception e){
            // do nothing - some error occurred
        }
    }

    /**
     * Listens to the note editor. ignoreChanges is set by selectTab while it loads a tab's text,
     * so switching tabs does not count as an edit.
     */
    private class ContentWatcher implements TextWatcher {
        private boolean ignoreChanges = false;
        private boolean pendingTitleUpdate = false;
        public void setIgnoreChanges(boolean ignoreChanges) {
            this.ignoreChanges = ignoreChanges;
        }
        @Override
        public void afterTextChanged(Editable editable) {
            if (!ignoreChanges) {
                enableSaveItem();
            }

            // Runs even while ignoreChanges is set, so loading a tab also refreshes its title from
            // the new text.
            if(pendingTitleUpdate) {
                tabManager.updateTabTitle();
                pendingTitleUpdate = false;
            }
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int i2, int i3) {
            // The title comes from at most the first 200 characters, so only edits starting near
            // the top can change it; e.g. an edit at index 150 refreshes the title, one at 500
            // does not.
            if(start < 201)
                pendingTitleUpdate = true;
            else
                pendingTitleUpdate = false;
        }
    }

    /**
     * Holds the text of each tab. selectedTab is -1 until the first selectTab; after that the
     * editor holds the live text of that tab, which getContent, getSelectedContent and a tab
     * switch copy back into the list.
     */
    private class TabManager {
        private final long noteId;
        private final ArrayList<String> tabs;
        private final String tabSeparator = "-- tab separator --";
        //hex hash of the tab separator text, used to join and split the tabs
        private final String separator;
        private int selectedTab = -1;

        public TabManager(long noteId, String content) {
            this.noteId = noteId;
            String hashedSep = null;
            try {
                hashedSep = Crypto.sha512Hex(tabSeparator);

                // The digest must equal this fixed string; otherwise, or if hashing throws, a
                // toast is shown and the activity finishes.
                if(!hashedSep.equals("f47c13a09bfcad9eb1f81fbf12c04516e0d900e409a74c660f933e69cf93914e16bc9facc7d379a036fe71468bd4504f2a388a0a28a9b727a38ab7843203488c")) {
                    //the hash must match the expected value, otherwise tabs could not be separated reliably
                    throw new Exception();
                }

            } catch (Exception e) {
                Toast.makeText(NoteActivity.this, "ERROR: Device doesn't support encryption mechanisms required by this app!", Toast.LENGTH_LONG).show();
                finish();
            }
            separator = hashedSep;
            tabs = new ArrayList<String>();
            // split treats the separator as a regex, which is literal here because a hex string
            // has only letters and digits. Empty content yields one empty tab, and trailing empty
            // tabs are dropped by String.split.
            for (String tabContent : content.split(separator)) {
                tabs.add(tabContent);
            }
        }

        /**
         * Builds a label from the first 200 characters. It skips leading whitespace, keeps up to
         * the next newline and turns blank text into "Empty Tab". Anything over 20 characters is
         * cut to 18 plus "...", and runs of whitespace collapse to one space.
         */
        private String makeTabTitle(String content) {
            int maxLength = 200;
            String seg = content.length() < maxLength ? content : content.substring(0, maxLength);
            // E.g. "  \nShopping list for the weekend\nmilk" starts at 'S', keeps "Shopping list
            // for the weekend" (29 chars), which is then cut to "Shopping list for ...".
            for (int start = 0; start < seg.length(); start++) {
                if (!Character.isWhitespace(seg.charAt(start))) {
                    int lineEnd = seg.indexOf('\n', start);
                    if (lineEnd == -1) {
                        seg = seg.substring(start, seg.length());
                    } else {
                        seg = seg.substring(start, lineEnd);
                    }
                    break;
                }
            }

            // If every character is whitespace the loop never cuts seg, so this test catches it.
            if (seg.trim().length() == 0) {
                seg = "Empty Tab";
            }

            seg = seg.length() <= 20 ? seg : seg.substring(0, 18) + "...";

            seg = seg.replaceAll("\\s+", " ").trim();
            return seg;
        }

        public void addTab(String content) {
            tabs.add(content);
        }

        /**
         * Tabs are joined with the separator only between entries, so a single-tab note is stored
         * as plain text with no separator.
         */
        public String getContent() {
            if (selectedTab != -1)
                tabs.set(selectedTab, noteEditText.getText().toString());

            StringBuilder result = new StringBuilder();
            for (int index = 0; index < tabs.size(); index++) {
                result.append(tabs.get(index));
                if (index < tabs.size() - 1)
                    result.append(separator);
            }
            return result.toString();
        }

        public String getSelectedContent() {
            if (selectedTab != -1)
                tabs.set(selectedTab, noteEditText.getText().toString());

            return tabs.get(selectedTab);
        }

        public long getNoteId() {
            return noteId;
        }

        public int getTabCount() {
            return tabs.size();
        }

        public int getSelectedTab() {
            return selectedTab;
        }

        public String getTabTitle(int index) {
            return makeTabTitle(tabs.get(index));
        }

        /**
         * Returns 0 before any tab is selected, which onCreate treats as nothing to restore.
         */
        public int getCursorLocation() {
            if (selectedTab == -1) return 0;
            return noteEditText.getSelectionStart();
        }

        public void restoreCursor(final int position) {
            if (selectedTab == -1 || position == 0) return;
            // Posted later rather than set now because selectTab replaces the editor text only
            // when its hide animation ends. The length check skips a position beyond the loaded
            // text.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (noteEditText.length() >= position)
                        noteEditText.setSelection(position);
                }
            }, 300 );
        }

        public void removeTab(int index) {
            tabs.remove(index);
        }

        /**
         * Records the new index at once, but swaps the editor text only after the hide animation.
         * forceReload skips storing the editor text, which is needed when that text does not
         * belong to selectedTab (first load, after a removal).
         */
        public void selectTab(final int tabIndex, boolean forceReload) {
            // Stores the outgoing tab's text and title only for a real switch from a valid index;
            // the bound against the action bar count guards a stale index.
            if (!forceReload && selectedTab >= 0 && selectedTab < actionBar.getTabCount() && selectedTab != tabIndex) {
                tabs.set(selectedTab, noteEditText.getText().toString());
                updateTabTitle();
            }

            selectedTab = tabIndex;
            // Stored on the note so the next onCreate can reopen the same tab through
            // getSelectedTab.
            note.setSelectedTab(tabIndex);
            Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimIds.hide);
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Suppresses the save trigger while the text is replaced programmatically.
                    contentWatcher.setIgnoreChanges(true);
                    try {
                        noteEditText.setText(tabs.get(tabIndex));
                    } catch(IndexOutOfBoundsException e) {
                        //the tab no longer exists: save the note and close it
                        saveNote(true, false);
                        return;
                    }
                    contentWatcher.setIgnoreChanges(false);
                    Animation showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), AnimIds.show);
                    noteEditText.startAnimation(showAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            noteEditText.startAnimation(hideAnimation);
        }

        /**
         * Reads the editor rather than the list, so the label reflects typing not yet copied into
         * tabs.
         */
        public void updateTabTitle() {
            actionBar.getTabAt(selectedTab).setText(makeTabTitle(noteEditText.getText().toString()));
        }
    }

    /**
     * A user tap on a tab switches without forceReload, so the text of the tab being left is kept.
     */
    private class TabSelectionListener implements ActionBar.TabListener {
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
            tabManager.selectTab(tab.getPosition(), false);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        }
    }

    @Override
    public Menu getOptionsMenu() {
        return optionsMenu;
    }

    @Override
    public void styleDialog(AlertDialog dialog) {
        if (this.dialog != null && this.dialog.isShowing())
            this.dialog.dismiss();

        this.dialog = dialog;
    }

    @Override
    public void onBackPressed() {
        // Marks this as an intentional exit, so onPause autosaves (if enabled) and may finish
        // instead of taking the configuration-change path.
        saveOnPause = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //keep the note content out of screenshots and the recent apps preview
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        String currentNoteContent = null;
        int selectedTabIndex = -1, currentCursorLocation = 0;
        if (savedInstanceState != null) {
            // When the key is missing the save item starts enabled.
            saveDisabled = savedInstanceState.getBoolean(menuSaveDisabledKey, false);
            currentNoteContent = savedInstanceState.getString(contentKey, null);
            selectedTabIndex = savedInstanceState.getInt(selectedTabKey, -1);
            currentCursorLocation = savedInstanceState.getInt(cursorKey, 0);
        }
        setContentView(LayoutIds.activity_note);

        actionBar = getActionBar();

        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();

        long openTime = System.currentTimeMillis();

        // Static timestamp, so this catches two opens within 300 ms even across separate
        // instances.
        if (openTime < lastOpenTime + 300) {
            Analytics.logException(new IllegalStateException("opening notes too fast: " + openTime + " " + lastOpenTime));
        }

        lastOpenTime = openTime;

        int rowIndex = i.getIntExtra("row_index", -1);

        note = PtApplication.getApp().getNote(rowIndex);

        if (note == null) {
            finish();
            return;
        }

        long noteId = note.getId();

        if (note.isEmpty() && !note.isSaved()) {
            newNote = true;
        }
        saveOnPause = true;

        noteEditText = (NoteEditText) findViewById(ViewIds.node_edit_text);

        // A restored bundle supplies the full joined text of all tabs, including edits never saved
        // to the note.
        tabManager = (currentNoteContent != null) ? new TabManager(noteId, currentNoteContent) : new TabManager(noteId, note.getContent(false));

        contentWatcher = new ContentWatcher();

        // Read before selectTab(0) below, because selectTab overwrites the note's selected tab.
        int noteTabIndex = note.getSelectedTab();

        // Loads the first tab so selectedTab is valid; the watcher is attached afterwards.
        tabManager.selectTab(0, true);

        noteEditText.addTextChangedListener(contentWatcher);

        if (tabManager.getTabCount() == 1) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            canDeleteTab = false;
        } else {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            canDeleteTab = true;
        }

        //Tabs
        for (int n = 0; n < tabManager.getTabCount(); n++) {
            actionBar.addTab(actionBar.newTab()
                    .setText(tabManager.getTabTitle(n))
                    .setTabListener(new TabSelectionListener()));
        }

        // The bundle's tab index wins only for multi-tab notes; otherwise the note's stored index
        // is used if it is in range. For example, stored index 3 with 2 tabs stays on tab 0.
        if (tabManager.getTabCount() > 1 && selectedTabIndex != -1) {
            tabManager.selectTab(selectedTabIndex, true);
            selectTabView(actionBar, selectedTabIndex);
        } else if (noteTabIndex >= 0 && noteTabIndex < tabManager.getTabCount()) {
            tabManager.selectTab(noteTabIndex, true);
            selectTabView(actionBar, noteTabIndex);
        }

        // A zero cursor is skipped, as restoreCursor ignores it too.
        if (currentCursorLocation > 0) {
            tabManager.restoreCursor(currentCursorLocation);
        }

        //a new, unsaved note: show the keyboard right away
        if(newNote) {
            focusAndShowKeyboard(noteEditText, false);
        }

        findViewById(ViewIds.close_search_bar_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchBarVisible(false, true);
            }
        });

        findViewById(ViewIds.search_box).setPadding(1, 1, 1, 1);

        findViewById(ViewIds.search_box).setBackgroundColor(0xFFBBBBBB);

        ((EditText) findViewById(ViewIds.note_search_box)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSearchTerm();
            }
        });
    }

    /**
     * The dark theme replaces the note's own colour with a fixed dark grey on the editor, scroll
     * view and search panels. Failures are ignored.
     */
    public void updateBackgroundColors() {
        try {
            int color = note.getColor();
            if (PtApplication.getApp().isDarkTheme()) {
                color = 0xFF333333;
            }
            findViewById(ViewIds.node_edit_text).setBackgroundColor(color);
            findViewById(ViewIds.note_scroll_view).setBackgroundColor(color);

            findViewById(ViewIds.search_bar).setBackgroundColor(color);
            findViewById(ViewIds.search_widget_panel).setBackgroundColor(color);
        } catch (Exception e) {
            //ignore for now
        }
    }

    public void updateSearchTerm() {
        String searchTerm = null;
        if(PtApplication.getApp().isSearchActive())
            searchTerm = ((EditText) findViewById(ViewIds.note_search_box)).getText().toString().trim();
        // A blank or trimmed-empty term clears the highlight. The term is read only while
        // isSearchActive() is true.
        if(searchTerm == null || searchTerm.length() == 0) {
            noteEditText.setSearchTerm(null);
        } else {
            noteEditText.setSearchTerm(searchTerm);
        }
    }

    /**
     * Both the editor and the search box take the size from AppState in scaled pixels.
     */
    public void updateTextSize() {
        try {
            ((NoteEditText)findViewById(ViewIds.node_edit_text)).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppState.getInstance().getTextSize());
            ((EditText)findViewById(ViewIds.note_search_box)).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppState.getInstance().getTextSize());
        } catch(Exception e) {
            //ignore for now
        }
    }

    /**
     * The font is picked by index into the AppResources font array. An out-of-range index throws
     * and is caught, leaving the current typeface.
     */
    public void updateTypeface() {
        try {
            if(PtApplication.getApp().isDarkTheme()) {
                ((TextView) findViewById(ViewIds.node_edit_text)).setTextColor(0xffDDDDDD);
            } else {
                ((TextView) findViewById(ViewIds.node_edit_text)).setTextColor(Color.BLACK);
            }
            ((TextView) findViewById(ViewIds.node_edit_text)).setTypeface(AppResources.getInstance().fonts[AppState.getInstance().getFontIndex()]);
            ((EditText) findViewById(ViewIds.note_search_box)).setTypeface(AppResources.getInstance().fonts[AppState.getInstance().getFontIndex()]);
        } catch(Exception e) {
            //ignore for now
        }
    }

    /**
     * Keeps the menu so later code can find items by id. It then applies saveDisabled and
     * canDeleteTab, which may have been set before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        optionsMenu = menu;
        MenuItem saveMenuItem = menu.add(Menu.NONE, 110001, 0, StringIds.menu_save).setIcon(DrawableIds.ic_save).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (saveDisabled) {
            disableMenuItem(saveMenuItem);
        }
        menu.add(Menu.NONE, 110006, 0, StringIds.menu_close).setIcon(DrawableIds.ic_back).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, 110003, 0, StringIds.menu_delete).setIcon(DrawableIds.ic_delete);
        menu.add(Menu.NONE, 110005, 0, StringIds.menu_close).setIcon(DrawableIds.ic_cancel);
        menu.add(Menu.NONE, 110007, 0, StringIds.menu_add_tab).setIcon(DrawableIds.ic_add_tab);
        menu.add(Menu.NONE, 110008, 0, StringIds.menu_delete_tab).setIcon(DrawableIds.ic_delete_tab);
        menu.add(Menu.NONE, 110009, 0, StringIds.menu_set_pin).setIcon(DrawableIds.ic_key);
        // The label shows whether search is active at the time the menu is built.
        menu.add(Menu.NONE, 100008, 0, PtApplication.getApp().isSearchActive() ? StringIds.menu_find_active : StringIds.menu_find).setIcon(DrawableIds.ic_search);
        menu.add(Menu.NONE, 110004, 0, StringIds.menu_share).setIcon(DrawableIds.ic_share);
        menu.add(Menu.NONE, 100001, 0, StringIds.menu_settings).setIcon(DrawableIds.ic_settings);
        menu.add(Menu.NONE, 100003, 0, StringIds.menu_help).setIcon(DrawableIds.ic_help);

        if (canDeleteTab)
            enableMenuItem(optionsMenu.findItem(110008));
        else
            disableMenuItem(optionsMenu.findItem(110008));

        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        PtApplication.forceIconsForMenu(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Dispatches on the item id and returns false for unknown ids so the framework can handle
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        PinState.getInstance().recordActivity();
        if (item.getItemId() == android.R.id.home) {
            // Clearing saveOnPause makes the following onPause autosave and possibly finish rather
            // than skip as a configuration change.
            saveOnPause = false;
            finish();
        } else if (item.getItemId() == 110001) {
            // Closes after saving only when AppState asks for close-after-save.
            saveNote(AppState.getInstance().isCloseAfterSave(), true);
        } else if (item.getItemId() == 110003) {
            // The third argument is true when there are unsaved edits or stored content. On
            // completion, autosave is skipped so the deleted note is not stored again.
            dialog = PtApplication.getApp().showDeleteDialog(this, note, !isSaveDisabled() || !note.getContent(false).isEmpty(), new NotesListActivity.Completion() {
                @Override
                public void onComplete() {
                    skipAutoSave = true;
                    saveOnPause = false;
                    finish();
                }
            });
        } else if (item.getItemId() == 110004) {
            try {
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                // Only the selected tab's text is shared, not the whole note.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, tabManager.getSelectedContent());
                sharingIntent.setType("text/plain");
                startActivity(Intent.createChooser(sharingIntent, getResources().getText(StringIds.share_via)));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), StringIds.share_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == 100001) {
            if (AppState.getInstance().isAutoSaveEnabled()) {
                // Saves before opening settings only when there are pending edits and the note is
                // not an untouched new empty one.
                if (!isSaveDisabled() && (!note.isEmpty() || !newNote)) {
                    saveNote(false, false);
                }
            }
            SettingsFragment.openSettings(this);
            setMenuEnabled(false);
        } else if (item.getItemId() == 100003) {
            PtApplication.showHelpDialog(this);
        } else if (item.getItemId() == 110005 || item.getItemId() == 110006) {
            DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    skipAutoSave = true;
                    saveOnPause = false;
                    finish();
                }
            };

            // With nothing unsaved, the close listener runs directly with a null dialog instead of
            // asking to discard.
            if (isSaveDisabled()) {
                closeListener.onClick(null, 0);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(StringIds.discard_changes_title));
                builder.setMessage(getString(StringIds.discard_changes_message));

                builder.setPositiveButton(StringIds.discard_changes_confirm, closeListener);

                builder.setNegativeButton(StringIds.discard_changes_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog = builder.create();
                dialog.show();
            }
        } else if (item.getItemId() == 100008) {
            boolean visible = findViewById(ViewIds.search_bar).getVisibility() == View.VISIBLE;
            setSearchBarVisible(!visible, true);
        } else if (item.getItemId() == 110009) {
            showPinDialog();
        } else if (item.getItemId() == 110008) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(StringIds.delete_tab_title));
            builder.setMessage(getString(StringIds.delete_tab_message));

            // Deleting a tab changes the note, so the save item is enabled afterwards.
            builder.setPositiveButton(StringIds.delete_tab_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteCurrentTab();
                    enableSaveItem();
                }
            });

            builder.setNegativeButton(StringIds.delete_tab_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            dialog = builder.create();
            dialog.show();
        } else if (item.getItemId() == 110007) {
            // Going from one tab to two switches the action bar into tab mode and offers deleting
            // tabs.
            if (tabManager.getTabCount() == 1) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                enableMenuItem(optionsMenu.findItem(110008));
            }

            ActionBar.Tab newTab = actionBar.newTab()
                    .setTabListener(new TabSelectionListener());
            actionBar.addTab(newTab);
            // A new tab holds a single newline, so its label is "Empty Tab".
            tabManager.addTab("\n");
            newTab.setText(tabManager.getTabTitle(tabManager.getTabCount() - 1));
            // Without forceReload, the text of the tab being left is stored before the new tab is
            // shown.
            tabManager.selectTab(tabManager.getTabCount() - 1, false);

            selectTabView(actionBar, tabManager.getTabCount() - 1);
            enableSaveItem();
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        // saveOnPause is true only when the user did not leave on purpose.
        boolean canAutoSave = saveOnPause;

        // On rotation and similar changes nothing is saved here; onSaveInstanceState carries the
        // content to the new instance.
        if (canAutoSave && isChangingConfigurations()) {
            super.onPause();
            return;
        }

        // Content is trimmed before the check, so e.g. "ok" removes the note while "abc" keeps it.
        if (note.isEmpty() && newNote && tabManager.getContent().trim().length() < 3) {
            //a new note that was left (nearly) empty is removed completely
            PtApplication.getApp().removeNote(note);
            skipAutoSave = true;
        }

        if (!skipAutoSave && AppState.getInstance().isAutoSaveEnabled() && !isSaveDisabled()) {
            // Finishes after the autosave only if close-after-save is set and the exit was
            // intentional; pausing for another app saves but keeps the activity.
            saveNote(AppState.getInstance().isCloseAfterSave() && !canAutoSave, true);
        }
        skipAutoSave = false;
        hideKeyboard();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lastResumeTime = System.currentTimeMillis();
        // When a PIN is required, the PIN screen is started and none of the refreshes below run.
        if (PinState.getInstance().isPinRequired()) {
            startActivity(new Intent(this, EnterPinActivity.class));
            return;
        }

        PinState.getInstance().recordActivity();

        updateTextSize();
        updateTypeface();
        updateBackgroundColors();

        // Math.random() above 0.9 starts a backup on roughly one resume in ten, one second later.
        if (Math.random() > 0.9) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.backupUserData();
                }
            }, 1000);
        }

        // The search bar is shown with the list's query only when search is active, the query is
        // non-empty and the note's position is above 0.
        if(PtApplication.getApp().isSearchActive() && NotesListActivity.searchQuery.length() > 0 && note.position > 0) {
            setSearchBarVisible(true, false);
            ((EditText) findViewById(ViewIds.note_search_box)).setText(NotesListActivity.searchQuery);
        } else {
            setSearchBarVisible(false, false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the joined text of all tabs (including the editor's live text), the selected
        // index and the cursor for onCreate to rebuild.
        outState.putBoolean(menuSaveDisabledKey, saveDisabled);
        outState.putString(contentKey, tabManager.getContent());
        outState.putInt(selectedTabKey, tabManager.getSelectedTab());
        outState.putInt(cursorKey, tabManager.getCursorLocation());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Dismisses the tracked dialog so it does not outlive the hidden activity.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onStop();
    }

}
