/*
 * Shows the preference screen from the settings XML as a fragment laid over the activity's
 * content, on the back stack so back closes it, and opens the activity's PIN dialog when the pin
 * entry is tapped. When the fragment is destroyed it re-enables the host's menu. A NoteActivity
 * then reapplies text size, typeface and colours, and a NotesListActivity refreshes its list, so
 * changed settings take effect at once.
 */
package app.core;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.bellatix.android.BaseActivity;
import com.bellatix.android.NoteActivity;
import com.bellatix.android.NotesListActivity;

/**
 * The settings, shown over the current screen; AppState reads what they store.
 */
public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = "settings";

    /**
     * Each call adds another fragment under the same tag; the tag is what lets closeSettings find
     * it.
     */
    public static void openSettings(Activity activity) {
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, new SettingsFragment(), TAG)
                .addToBackStack(TAG)
                .commit();
    }

    // Does nothing when the settings are not shown.
    public static void closeSettings(Activity activity) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        // popBackStackImmediate pops the top back-stack entry, which is the settings as long as
        // nothing else was pushed after them.
        if (fragmentManager.findFragmentByTag(TAG) != null)
            fragmentManager.popBackStackImmediate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(com.bellatix.android.R.xml.settings);
        // findPreference returns null when the XML has no pin entry, so this key must match the
        // settings resource.
        findPreference("pin").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((BaseActivity) getActivity()).showPinDialog();
                return true;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The screen below shows through otherwise, and must not take the touches.
        view.setBackgroundColor(Color.WHITE);
        view.setClickable(true);
    }

    // Runs however the settings were closed, back included.
    @Override
    public void onDestroy() {
        super.onDestroy();
        Activity activity = getActivity();
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).setMenuEnabled(true);
        if (activity instanceof NoteActivity) {
            ((NoteActivity) activity).updateTextSize();
            ((NoteActivity) activity).updateTypeface();
            ((NoteActivity) activity).updateBackgroundColors();
        } else if (activity instanceof NotesListActivity) {
            ((NotesListActivity) activity).refreshList();
        }
    }
}
