/*
 * Keeps the app-wide note lists and app-level helpers for an Android notes app. One instance is
 * stored in a static field during onCreate, and the static helpers that touch note state reach it
 * through getApp(). At start-up it installs a crash reporter, reads the screen density, sets up
 * preference, PIN and note storage, then loads every stored note into an ordered full list and
 * builds a visible list from it. Once onboarding is done, locked notes are left out of the visible
 * list, and in PIN mode that list is sorted by preview text. The add, move, store, bring-to-front
 * and remove operations edit the full list first and then rebuild or patch the visible list. The
 * rest builds dialogs (tip, help, how-to, about, delete, rating, donation) that log analytics
 * events, and tracks the current activity so a notes list screen can be told to refresh.
 */
package com.bellatix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

import app.core.Analytics;
import app.core.AppState;
import app.core.PinState;
import app.core.PreferenceCache;
import app.model.Note;
import model.NoteStore;

public class PtApplication extends Application {

    public interface Task
    {
        public void run();
    }

    /**
     * Reports an uncaught exception to analytics, then hands it on to the handler that was the
     * default before this one was installed.
     */
    public static class CrashHandler implements Thread.UncaughtExceptionHandler
    {
        private final Application app;
        private Thread.UncaughtExceptionHandler previousHandler;

        /**
         * If the current default is already a CrashHandler, its saved handler is taken instead, so
         * installing a second time does not chain one CrashHandler behind another and report the
         * same crash twice.
         */
        public CrashHandler(Application application) {
            this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (this.previousHandler instanceof CrashHandler) {
                this.previousHandler = ((CrashHandler)this.previousHandler).getPreviousHandler();
            }
            this.app = application;
        }

        public Thread.UncaughtExceptionHandler getPreviousHandler() {
            return this.previousHandler;
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable throwable) {
            // A failure while reporting is swallowed so that the crash still reaches the previous
            // handler below.
            try {
                Analytics.handleError(Analytics.TrackerKind.APP, this.app, throwable, true);
            }
            catch (Exception ex) {}
            HandlerThread reportThread = new HandlerThread("crash-report");
            reportThread.start();
            Handler handler = new Handler(reportThread.getLooper());
            // The three-second delay gives the analytics report time to go out before the previous
            // handler ends the process. It runs on a thread of its own, since a crash on the main
            // thread has ended the main looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CrashHandler.this.previousHandler.uncaughtException(thread, throwable);
                }
            }, 3000L);
        }
    }

    private static PtApplication instance;

    private Activity currentActivity = null;
    /**
     * Holds every loaded note in display order, with index 0 at the top of the list; this is the
     * list that the ordering times are rewritten against.
     */
    private final ArrayList<Note> allNotes = new ArrayList<Note>();
    /**
     * Holds the part of allNotes that the list screen shows. It is rebuilt from allNotes by
     * updateVisibleNotes, and addNote and removeFirstHidden also patch it directly.
     */
    private final ArrayList<Note> visibleNotes = new ArrayList<Note>();
    private volatile boolean searchActive;
    /**
     * Set when the visible list was empty before a change; consumeRefreshPending reads it once and
     * clears it.
     */
    private boolean refreshPending = false;
    private DonationHelper donationHelper = null;

    /**
     * Read by getGeneration and raised by one on each call to setSearchActive.
     */
    private volatile int generation = 0;

    /**
     * Only dialog code 33 shows anything, the tip dialog; any other code returns without effect.
     */
    public static void showDialogForCode(final Activity a, final int dialogCode) {
        if (dialogCode == 33) {
            View content = View.inflate( a, LayoutIds.textDialog, null );
            TextView messageView = (TextView)content.findViewById( ViewIds.messageView );
            messageView.setText( Html.fromHtml( a.getString( StringIds.tipMessage ) ) );
            messageView.setMovementMethod( LinkMovementMethod.getInstance() );

            AlertDialog d = new AlertDialog.Builder( a ).setTitle( StringIds.tipTitle ).setView( content ).setPositiveButton( StringIds.tipOk, null ).show();
            // Centres the title by looking up the platform's "alertTitle" view by name. If that
            // lookup finds nothing, the null check or the catch leaves the title as it is.
            try {
                int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
                TextView title = (TextView)d.findViewById(titleId);
                if (title != null) title.setGravity(Gravity.CENTER);
            } catch (Exception e) {}
        }
    }

    /**
     * Sends one analytics exception for each repeated note id, first in allNotes and then in
     * visibleNotes. Each report carries the ids seen up to that point, and the visibleNotes report
     * also carries the full-list ids and the store's id list for comparison.
     */
    public static void checkDuplicateIds() {
        HashSet<Long> ids = new HashSet<Long>();
        for (final Note note: PtApplication.getApp().allNotes) {
            final long id = note.getId();
            if (ids.contains(id)) {
                Analytics.logException( new RuntimeException("Found duplicate ID in allNotes! "+id+" "+ids) );
            }
            ids.add(id);
        }

        HashSet<Long> visibleIds = new HashSet<Long>();
        for (final Note note: PtApplication.getApp().visibleNotes) {
            final long id = note.getId();
            if (visibleIds.contains(id)) {
                Analytics.logException( new RuntimeException("Found duplicate ID in visibleNotes!"+id+" "+visibleIds+" "+ids+" "+NoteStore.getInstance().getNoteIdList()) );
            }
            visibleIds.add(id);
        }
    }

    /**
     * Sorts visibleNotes by preview text. Only updateVisibleNotes calls it, and only when PIN mode
     * is on.
     */
    private synchronized void sortVisibleNotes() {
        Collections.sort( visibleNotes, new Comparator<Note>() {
            private int compareNotes(Note note1, Note note2)
            {
                String s1 = note1.getPreviewText();
                String s2 = note2.getPreviewText();
                // notes starting with '<' go after all other notes
                if ((s1.length()!=0) && (s2.length()!=0) && (s1.charAt( 0 ) == '<') != (s2.charAt( 0 ) == '<'))
                {
                    if (s1.charAt( 0 ) == '<')
                    {
                        return 1;
                    }
                    else
                    {
                        return -1;
                    }
                }
                else
                {
                    return s1.compareToIgnoreCase( s2 );
                }
            }

            @Override
            public int compare(Note n1, Note n2) { return compareNotes(n1, n2); }
        });
    }

    /**
     * Pixels per density-independent pixel. It keeps the default of 1.5 until onCreate replaces it
     * with the value measured from the display.
     */
    private static float density = 1.5f;

    private void initNotes() {
        loadNotes();
    }

    public static float getDensity() {
        return density;
    }

    public static PtApplication getApp() {
        return instance;
    }

    /**
     * Creates the helper on first use and keeps it on the application instance, so every later
     * call gets the same one.
     */
    public static DonationHelper getDonationHelper() {
        if (PtApplication.getApp().donationHelper==null) {
            PtApplication.getApp().donationHelper = new DonationHelper();
        }

        return PtApplication.getApp().donationHelper;
    }

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    /**
     * Deletes a note, either at once or after the user confirms, and then calls completion if one
     * was given.
     */
    public AlertDialog showDeleteDialog( final Activity activity, final Note n, boolean showConfirmation, final NotesListActivity.Completion completion)
    {
        DialogInterface.OnClickListener doDelete = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {
                removeNote( n );
                if (completion!=null) completion.onComplete();
            }
        };

        // Without confirmation the delete runs at once and null is returned, so callers must not
        // assume a dialog exists.
        if (!showConfirmation) {
            doDelete.onClick( null, 0 );
            return null;
        }

        AlertDialog.Builder b = new AlertDialog.Builder( activity );
        b.setTitle( activity.getString( StringIds.deleteTitle ));
        // The note text is HTML-encoded before it goes into the HTML message, so markup in a note
        // shows as plain text instead of being rendered.
        b.setMessage( Html.fromHtml( "Are you sure you want to delete following note from this device:<br/><br/> <small>"+TextUtils.htmlEncode(n.toSpanned().toString())+"</small><br/>" ) );
        b.setPositiveButton( StringIds.deleteConfirm, doDelete );
        b.setNegativeButton( StringIds.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int which )
            {

            }
        } );
        AlertDialog d = b.create();
        d.show();
        return d;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set first, because the static helpers called below (loadNotes among them) reach
        // the application through getApp().
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Converting 1 dip gives the pixel count of one dp on this display, for example 2.0 on a
        // screen at twice the baseline density.
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, this.getResources().getDisplayMetrics());

        // The preference, PIN and note stores are set up before initNotes, because loading reads
        // ids from NoteStore and updateVisibleNotes reads AppState and PinState.
        PreferenceCache preferenceCache = AppState.init(getApplicationContext());
        PinState.getOrCreate(getApplicationContext());
        NoteStore.init(getApplicationContext());

        initNotes();

        // Counts how many times the application process has been created; the stored value goes up
        // by one on every start.
        int times = preferenceCache.getInt("NUM_TIMES_APPLICATION_CREATED", 0);
        if (!PinState.isEmulator()) Analytics.init(this);
        int newTimes = times + 1;
        preferenceCache.setInt( "NUM_TIMES_APPLICATION_CREATED", newTimes );
    }

    public boolean isNetworkConnected() {
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // No active network, or one that is not connected, both count as offline.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Puts n at the top of allNotes, removing any earlier copy first, then updates the visible
     * list. When refresh is true and the current activity is the notes list, that list is redrawn.
     */
    public void addNote(Note n, boolean refresh) {
        if (visibleNotes.size()==0) {
            refreshPending = true;
        }

        // List removal goes by equals, so this drops a copy already in the lists before the note
        // is put back at the top.
        allNotes.remove(n);
        visibleNotes.remove(n);

        // A second copy still present after one removal means the note was in the list twice. Both
        // copies go and the fact is reported before the single re-insert below.
        if (allNotes.contains(n)) {
            allNotes.remove(n);
            visibleNotes.remove(n);
            Analytics.logException( new RuntimeException("Same note added twice in the adapter!") );
        }

        allNotes.add(0, n);
        // In PIN mode the whole visible list is rebuilt, so it gets its preview sort. Otherwise
        // the note goes straight to the top, following the same hide-locked-after-onboarding rule
        // that updateVisibleNotes applies.
        if (PinState.getInstance().isPinModeEnabled()) {
            updateVisibleNotes();
        } else if (!n.isLocked() || !AppState.getInstance().isOnboardingDone()) {
            visibleNotes.add(0, n);
        }

        if (refresh) {
            Activity a = currentActivity;
            if (a!=null && a instanceof NotesListActivity) {
                ((NotesListActivity) a).refreshList();
            }
        }
    }

    public boolean isSearchActive() {
        return searchActive;
    }

    /**
     * Removes the first locked note from the visible list, if there is one. It returns false only
     * when onboarding is not finished, which is when locked notes are still shown.
     */
    public synchronized boolean removeFirstHidden() {
        if (!AppState.getInstance().isOnboardingDone()) {
            return false;
        }

        Note n = null;
        for (Note nN: visibleNotes) {
            if (nN.isLocked()) { n = nN; break; }
        }

        if (n!=null) visibleNotes.remove(n);

        return true;
    }

    /**
     * Deletes the note from storage only if it was saved, then removes it from both lists.
     */
    public synchronized void removeNote(Note n) {
        if (n.isSaved()) n.deleteFromDb();
        allNotes.remove(n);
        visibleNotes.remove(n);
    }

    /**
     * Moves n to the top of allNotes and rebuilds the visible list. Unlike addNote, this does not
     * check for duplicates.
     */
    public synchronized void bringToFront(Note n) {
        if (visibleNotes.size()==0) refreshPending = true;

        allNotes.remove(n);
        visibleNotes.remove(n);
        allNotes.add(0, n);
        updateVisibleNotes();
    }

    /**
     * Moves n to position newPos in the visible list, maps that to a position in allNotes, and
     * gives n an ordering time that keeps allNotes ordered.
     */
    public synchronized void moveNote(Note n, int newPos) {
        int newPosReal = newPos;

        // skip the hidden notes that lie before the target position
        if (AppState.getInstance().isOnboardingDone()) {
            for (int i = 0; i <= newPosReal; i++) {
                if (allNotes.get( i ).isLocked()) newPosReal++;
            }
        }

        // A target past the end, or a note not in the list, is reported and the move is dropped.
        if ((newPosReal>=allNotes.size()) || (allNotes.indexOf(n)==-1))
        {
            try {
                Analytics.logException( new IllegalStateException("Moving failed, size=" + allNotes.size() + ", pos=" + newPosReal) );
            } catch (Exception ex) { }
            return;
        }


        if (newPosReal == allNotes.indexOf(n)) return;
        if (allNotes.size()<2) return;

        // The list counts as sorted only if each ordering time is more than 1 above the next one
        // and every time from index 1 onward is positive. This leaves room for a midpoint strictly
        // between two neighbours.
        boolean sorted = true;
        for (int i=1; i<allNotes.size(); i++) {
            if (allNotes.get( i-1 ).getOrderingTime()<=allNotes.get( i ).getOrderingTime()+1) sorted = false;
            if (allNotes.get( i ).getOrderingTime()<=0) sorted = false;
        }

        allNotes.remove( n );
        allNotes.add( newPosReal, n );

        if (sorted) {
            // Top gets the current time. Bottom gets one hour less than the note now above it.
            // Anywhere else gets the average of its two neighbours, for example 98 between 100 and
            // 96.
            if (newPosReal==0) {
                long now = System.currentTimeMillis();
                n.setOrderingTime( now, true);
            } else if (newPosReal == allNotes.size()-1) {
                n.setOrderingTime( ((Note)allNotes.get( allNotes.size()-2 )).getOrderingTime() - 60*60*1000, true);
            } else {
                n.setOrderingTime((allNotes.get(newPosReal - 1).getOrderingTime() + allNotes.get(newPosReal + 1).getOrderingTime()) / 2, true);
            }
        } else {
            // Otherwise every note is renumbered, counting down from one hour before now. With
            // four notes and a base of 1,000,000 the times become 1,000,000, 750,000, 500,000 and
            // 250,000, which makes the list sorted for the next move.
            long now = System.currentTimeMillis();
            now = now - 60*60*1000;
            for (int i=0; i<allNotes.size(); i++) {
                allNotes.get( i ).setOrderingTime( now * (allNotes.size() - i) / allNotes.size(), true);
            }
        }

        updateVisibleNotes();
    }

    /**
     * The note is saved back first; it goes back to the top of the lists only when saved notes move
     * to the top.
     */
    public synchronized void storeNote(Note n) {
        n.saveToDb();

        if (visibleNotes.size()==0) refreshPending = true;

        if (AppState.getInstance().isMoveToTopOnSave()) {
            addNote(n, false);
        }
    }

    /**
     * Calls the hidden setOptionalIconsVisible(true) by reflection, but only on a menu whose class
     * simple name is "MenuBuilder". Any reflection failure is logged and the menu is left as it
     * is.
     */
    public static void forceOptionalIconsVisible(Menu menu) {
        if (menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                Method m = null;
                try {
                    m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                    Analytics.logException(e);
                }
            }
        }
    }

    public static void forceIconsForMenu(int featureId, Menu menu) {
        // Applies only to the action bar's menu.
        if (featureId!=Window.FEATURE_ACTION_BAR) return;

        if (menu!=null) {
            forceOptionalIconsVisible( menu );
        }
    }

    /**
     * Reads every stored note's JSON by id, builds the notes, and sorts them with Note's natural
     * ordering. They are appended to both lists, and updateVisibleNotes then rebuilds the visible
     * one from the full list.
     */
    public static void loadNotes() {
        ArrayList<Note> allNotes = PtApplication.getApp().allNotes;
        ArrayList<Note> visibleNotes = PtApplication.getApp().visibleNotes;

        long[] ids = NoteStore.getInstance().getNoteIds();
        Note[] notesArray = new Note[ids.length];
        for (int i=0; i<ids.length; i++) {
            String savedCurrentText = NoteStore.getInstance().loadNoteJson( ids[i] );
            Note n = new Note( null, savedCurrentText );
            notesArray[i] = n;
        }

        Arrays.sort(notesArray);
        for (Note n: notesArray) {
            allNotes.add( n );
            visibleNotes.add( n );
        }

        PtApplication.getApp().updateVisibleNotes();
        // Redraws the list if a notes list screen is already showing when loading ends.
        if ((PtApplication.getApp().currentActivity!=null) && (PtApplication.getApp().currentActivity instanceof NotesListActivity)) ((NotesListActivity)PtApplication.getApp().currentActivity).refreshList();

        try {
            checkDuplicateIds();
        } catch (Exception ex) {
            Analytics.logException(ex);
        }
    }

    /**
     * Rebuilds visibleNotes from allNotes in allNotes order, leaving locked notes out once
     * onboarding is done, then sorts the result by preview text in PIN mode. It returns the list
     * itself, not a copy.
     */
    public synchronized ArrayList<Note> updateVisibleNotes() {
        boolean hideLocked = AppState.getInstance().isOnboardingDone();

        boolean wasEmpty = visibleNotes.size()==0;
        visibleNotes.clear();
        for (Note n: allNotes) {
            if (!(n.isLocked() && hideLocked)) {
                visibleNotes.add(n);
            }
        }
        // Only a change from empty to non-empty raises the refresh flag; clearing or shrinking the
        // list does not.
        if (wasEmpty && visibleNotes.size()>0) refreshPending = true;

        if (PinState.getInstance().isPinModeEnabled()) sortVisibleNotes();

        return visibleNotes;
    }

    public static void showHelpDialog( Activity a ) {
        View content = View.inflate( a, LayoutIds.textDialog, null );
        TextView messageView = (TextView)content.findViewById( ViewIds.messageView );
        messageView.setText( Html.fromHtml( a.getString( StringIds.helpHtml ) ) );
        messageView.setMovementMethod( LinkMovementMethod.getInstance() );

        AlertDialog d = new AlertDialog.Builder( a ).setTitle( StringIds.helpTitle ).setView( content ).setPositiveButton( StringIds.okLabel, null ).show();
        try {
            int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = (TextView)d.findViewById(titleId);
            if (title != null) title.setGravity(Gravity.CENTER);
        } catch (Exception e) {}
    }

    public static void showHowToDialog( final Activity a ) {
        // Records that the how-to dialog has been opened before it is built.
        AppState.getInstance().setBoolean( "wasHowToOpened", Boolean.TRUE );

        View content = View.inflate( a, LayoutIds.howToDialog, null );
        TextView messageView = (TextView)content.findViewById( ViewIds.howToMessage );
        messageView.setText( StringIds.howToMessage );

        AlertDialog d = new AlertDialog.Builder( a ).setTitle( StringIds.howToTitle ).setView( content ).setPositiveButton( StringIds.howToOk, null ).show();
        try {
            int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = (TextView)d.findViewById(titleId);
            if (title != null) title.setGravity(Gravity.CENTER);
        } catch (Exception e) {}
    }

    public static void showAboutDialog( Activity a ) {
        View content = View.inflate( a, LayoutIds.textDialog, null );
        TextView messageView = (TextView)content.findViewById( ViewIds.messageView );
        messageView.setText( Html.fromHtml( a.getString( StringIds.aboutMessage ) ) );

        AlertDialog d = new AlertDialog.Builder( a ).setTitle( StringIds.aboutTitle ).setView( content ).setPositiveButton( StringIds.okLabel, null ).show();
        try {
            int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = (TextView)d.findViewById(titleId);
            if (title != null) title.setGravity(Gravity.CENTER);
        } catch (Exception e) {}
    }

    /**
     * Shows the donation offer. The analytics event name depends on the source: bdl from the
     * rating dialog gives "dialog_<ver>_clicked", for example "dialog_4_clicked". A null bdl gives
     * "dialog_u_clicked", with a new bundle holding the user seed and time.
     */
    public static void showDonationDialog( final Activity a, boolean exiting, Bundle bdl ) {
        // Stays "dialog_err" if logging the first event fails before the name is built.
        String eventName = "dialog_err";
        if (bdl!=null) {
            try {
                FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_clicked", bdl);
                eventName = "dialog_" + bdl.getInt("ver") + "_clicked";
                FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent(eventName, bdl);
            } catch (Exception e) {
                Analytics.logException(e);
            }
        } else {
            bdl = new Bundle();
            bdl.putInt("usId", PinState.getInstance().userSeed);
            bdl.putLong("time", System.currentTimeMillis());

            try {
                eventName = "dialog_u_clicked";
                FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_u_clicked", bdl);
            } catch (Exception ex) {
                Analytics.logException(ex);
            }
        }
        final String eventName2 = eventName;

        View content = View.inflate( a, LayoutIds.donationDialog, null );
        TextView messageView = (TextView)content.findViewById( ViewIds.donationMessage );
        // Exiting callers see message A when the user seed is even and message B when it is odd;
        // all other callers see the default message.
        if (exiting) {
            if (PinState.getInstance().userSeed %2 == 0) {
                messageView.setText( Html.fromHtml( a.getString( StringIds.donationMsgA ) ) );
            } else {
                messageView.setText( Html.fromHtml( a.getString( StringIds.donationMsgB ) ) );
            }
        } else {
            messageView.setText( Html.fromHtml( a.getString( StringIds.donationMsgDefault ) ) );
        }

        messageView.setMovementMethod( LinkMovementMethod.getInstance() );

        TextView donationTextW = (TextView)content.findViewById( ViewIds.donationTextW );
        donationTextW.setText(Html.fromHtml(a.getString( StringIds.donationTextW ) ));

        TextView donationTextX = (TextView)content.findViewById( ViewIds.donationTextX );
        donationTextX.setText(Html.fromHtml(a.getString( StringIds.donationTextX ) ));

        Button donationButton1a = (Button)content.findViewById( ViewIds.tierOneButton1 );
        Button donationButton2a = (Button)content.findViewById( ViewIds.tierOneButton2 );
        Button donationButton3a = (Button)content.findViewById( ViewIds.tierOneButton3 );
        Button donationButton1b = (Button)content.findViewById( ViewIds.tierTwoButton1 );
        Button donationButton2b = (Button)content.findViewById( ViewIds.tierTwoButton2 );
        Button donationButton3b = (Button)content.findViewById( ViewIds.tierTwoButton3 );

        // Each tier has three buttons, labelled from the product ids at indices 0 to 2 of that
        // tier's id array.
        donationButton1a.setText( getDonationHelper().getProductLabel(DonationHelper.tierOneIds[0]));
        donationButton2a.setText( getDonationHelper().getProductLabel(DonationHelper.tierOneIds[1]));
        donationButton3a.setText( getDonationHelper().getProductLabel(DonationHelper.tierOneIds[2]));

        donationButton1b.setText( getDonationHelper().getProductLabel(DonationHelper.tierTwoIds[0]));
        donationButton2b.setText( getDonationHelper().getProductLabel(DonationHelper.tierTwoIds[1]));
        donationButton3b.setText( getDonationHelper().getProductLabel(DonationHelper.tierTwoIds[2]));

        final Bundle bdl2 = bdl;

        // Each purchase button starts the purchase, then logs a general donated event and a
        // donated event named after the source, so an event name from a bundle with ver 4 becomes
        // "dialog_4_clicked_donated". The two logs are guarded apart so one failing does not stop
        // the other.
        donationButton1a.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getDonationHelper().purchase(DonationHelper.tierOneIds[0]);
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_clicked_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent(eventName2 + "_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
            }
        } );

        donationButton2a.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getDonationHelper().purchase(DonationHelper.tierOneIds[1]);
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_clicked_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent(eventName2 + "_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
            }
        } );

        donationButton3a.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getDonationHelper().purchase(DonationHelper.tierOneIds[2]);
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_clicked_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent(eventName2 + "_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
            }
        } );

        donationButton1b.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getDonationHelper().purchase(DonationHelper.tierTwoIds[0]);
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_clicked_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent(eventName2 + "_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
            }
        } );

        donationButton2b.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getDonationHelper().purchase(DonationHelper.tierTwoIds[1]);
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_clicked_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent(eventName2 + "_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
            }
        } );

        donationButton3b.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                getDonationHelper().purchase(DonationHelper.tierTwoIds[2]);
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_clicked_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
                try {
                    FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent(eventName2 + "_donated", bdl2);
                } catch (Exception ex) {
                    Analytics.logException(ex);
                }
            }
        } );

        Button closeButton = (Button)content.findViewById( ViewIds.closeButton );

        final AlertDialog d = new AlertDialog.Builder( a ).setTitle( "" ).setView( content ).show();
        // The donation dialog has no built-in buttons; only this close button dismisses it, and
        // purchase clicks leave it open.
        closeButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                d.dismiss();
            }
        } );
        try {
            int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = (TextView)d.findViewById(titleId);
            if (title != null) title.setGravity(Gravity.CENTER);
        } catch (Exception e) {}
    }

    /**
     * Set to false each time a rating dialog opens, and set to true 1.6 seconds later if an
     * activity is still current.
     */
    static boolean dialogReady = false;
    public static void showRatingDialog( final Activity a, final boolean isExiting, final boolean forceAlternative ) {
        // roll is 0 to 5, so ver starts at 1 to 6. Rolls 0 and 1 are moved to 5 and 6, which
        // leaves ver in 3 to 6, with 5 and 6 twice as likely as 3 and 4. forceAlternative
        // overrides it with 99.
        int roll = (int)(Math.random()*6);
        int ver = roll + 1;
        if (ver<=2) ver = roll + 5;
        if (forceAlternative) ver = 99;
        final int versionCopy = ver;

        dialogReady = false;
        Handler h = new Handler(Looper.getMainLooper());
        // After 1.6 seconds the pending rating flag is cleared and the shown version and time are
        // stored under "lsddid" and "ltafd". Nothing is recorded if no activity is current by
        // then.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PtApplication.getApp().getCurrentActivity()==null) return;
                NotesListActivity.clearRatingPending();
                AppState.getInstance().setInt("lsddid", versionCopy);
                AppState.getInstance().setLong("ltafd", System.currentTimeMillis());
                dialogReady = true;
            }
        }, 1600);

        // This is read now, before the delayed write above runs, so it holds the previous dialog's
        // version, or -1 if none was recorded.
        final int prevVer = AppState.getInstance().getInt("lsddid", -1);
        final Bundle b = new Bundle();
        b.putInt("ver", ver);
        b.putInt("prevVer", prevVer);
        b.putBoolean("isExiting", isExiting);
        b.putBoolean("donDia0", (PinState.getInstance().userSeed%2==0));
        b.putBoolean("isCtrlGr", (PinState.getInstance().userSeed%4<=1));
        b.putInt("usId", PinState.getInstance().userSeed);
        Date date = new Date( System.currentTimeMillis() );
        b.putLong("time", System.currentTimeMillis());
        b.putInt("timeDW", date.getDay());
        b.putInt("timeDM", date.getDate());
        b.putInt("timeHo", date.getHours());
        b.putInt("timeMi", date.getMinutes());
        long now = System.currentTimeMillis();
        // The stored time minus now, in days. A last dialog two days ago gives -2.0, and no stored
        // time gives 0.
        b.putDouble("delayDays", ((double)(AppState.getInstance().getLong("ltafd", now)-now))/(24.0*60.0*60.0*1000.0));

        try {
            FirebaseAnalytics.getInstance( PtApplication.getApp() ).logEvent( "dialog", b );
            FirebaseAnalytics.getInstance(PtApplication.getApp()).logEvent("dialog_"+ver, b);
        } catch (Exception ex) {
            Analytics.logException(ex);
        }

        View content = View.inflate( a, LayoutIds.ratingDialog, null );

        AlertDialog.Builder dBuilder = new AlertDialog.Builder( a );

        // Every value of ver produced above (3 to 6, or 99) enters this branch.
        if (ver!=1 && ver!=2) {
            if (ver==3) dBuilder.setTitle( StringIds.titleStep3 );
            else if (ver==4) dBuilder.setTitle( StringIds.titleStep4 );
            else if (ver==5) dBuilder.setTitle( StringIds.titleStep5 );
            else if (ver==6) dBuilder.setTitle( StringIds.titleStep6 );
            else if (forceAlternative) dBuilder.setTitle( StringIds.titleAlt );


            dBuilder.setView( content );

            if (forceAlternative) {
                ((LinearLayout)content.findViewById( ViewIds.ratingContainer )).setBackgroundColor( 0xFF9FE2BF );
            }

            TextView tV = ((TextView)content.findViewById( ViewIds.ratingMessage ));
            if (ver==3) tV.setText( StringIds.messageStep3 );
            else if (ver==4) tV.setText( StringIds.messageStep4 );
            else if (ver==5) tV.setText( StringIds.messageStep5 );
            else if (ver==6) tV.setText( Html.fromHtml( a.getString( StringIds.messageStep6Html ) ) );
            else if (forceAlternative) tV.setText( Html.fromHtml( a.getString( StringIds.messageDefaultHtml ) ) );
            tV.setMovementMethod( LinkMovementMethod.getInstance() );

            // The positive button says donate in the alternative dialog and rate otherwise. In the
            // alternative dialog it also stores 99 under a key with the current year appended,
            // then opens the donation dialog with this bundle so its events carry ver.
            dBuilder.setPositiveButton( forceAlternative?StringIds.donateLabel:StringIds.rateLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialogInterface, int i )
                {
                    if (forceAlternative) {
                        Time t = new Time( Time.getCurrentTimezone() );
                        t.setToNow();
                        AppState.getInstance().setInt( "dwnsy49sazs" + t.year, 99 );
                    }

                    dialogInterface.dismiss();
                    // The donation dialog is opened on the UI thread through the current activity,
                    // which must not be null at click time.
                    PtApplication.getApp().getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDonationDialog( a, false, b );
                        }
                    });
                }
            } );

            dBuilder.setNegativeButton( forceAlternative?StringIds.okLabel:StringIds.later, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialogInterface, int i )
                {
                    if (forceAlternative) {
                        Time t = new Time( Time.getCurrentTimezone() );
                        t.setToNow();
                        AppState.getInstance().setInt( "dwnsy49sazs" + t.year, 99 );
                    }

                    // The dialog closes on any button press, ready or not, so an exiting caller's
                    // activity is finished with it.
                    if (dialogReady) {
                        dialogInterface.dismiss();
                    }
                    if (isExiting) a.finish();
                }
            } );

            // The dialog cannot be closed with the back button, so only its two buttons close it.
            dBuilder.setCancelable( false );
        }

        AlertDialog d = dBuilder.create();

        // Stored on a notes list activity so the activity can reach the open dialog later.
        if (a instanceof NotesListActivity) {
            ((NotesListActivity)a).currentDialog = d;
        }

        d.show();
        try {
            int titleId = a.getResources().getIdentifier("alertTitle", "id", "android");
            TextView title = (TextView)d.findViewById(titleId);
            if (title != null) title.setGravity(Gravity.CENTER);
        } catch (Exception e) {}
    }

    public boolean isDarkTheme() {
        return AppState.getInstance().isDarkTheme();
    }

    /**
     * Returns null for an index outside allNotes instead of throwing.
     */
    public synchronized Note getNote(int index) {
        if (index<0 || index>=allNotes.size()) {
            return null;
        } else {
            return allNotes.get(index);
        }
    }

    /**
     * Matches by identity (==), unlike the list removals elsewhere, which go by equals; an equal
     * but separate Note object gives -1.
     */
    public synchronized int  indexOfNote(Note n) {
        int index = -1;
        for (int i=0; i<allNotes.size(); i++) {
            if (allNotes.get(i)==n) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns true once per raised flag and clears it, so only one caller acts on each pending
     * refresh.
     */
    public boolean consumeRefreshPending() {
        if (refreshPending) {
            refreshPending = false;
            return true;
        }

        return false;
    }

    public void setCurrentActivity( Activity a )
    {
        currentActivity = a;
    }

    public int getGeneration() {
        return generation;
    }

    /**
     * Each change of the search state bumps the generation, so callers can tell whether a change
     * happened since they last read it.
     */
    public void setSearchActive( boolean b )
    {
        searchActive = b;
        generation++;
    }
}
