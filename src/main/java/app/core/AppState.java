package app.core;

import android.content.Context;

/**
 * App-wide state and the user's settings. The settings screen stores list values as strings.
 */
public class AppState extends PreferenceCache {

    private static AppState instance;

    private AppState(Context context) {
        super(context);
    }

    /**
     * Replaces any earlier instance. getInstance returns null until this runs.
     */
    public static PreferenceCache init(Context context) {
        instance = new AppState(context);
        return instance;
    }

    public static AppState getInstance() {
        return instance;
    }

    /**
     * The stored string is parsed. A missing key gives defValue, and so does a non-number: "abc"
     * stored for textSize gives 18.
     */
    private int getIntFromString(String key, int defValue) {
        try {
            return Integer.parseInt(getString(key, "" + defValue));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    // Note text size in sp.
    public int getTextSize() {
        return getIntFromString("textSize", 18);
    }

    // Index into AppResources.fonts.
    public int getFontIndex() {
        return getIntFromString("font", 0);
    }

    public boolean isDarkTheme() {
        return getBoolean("darkTheme", false);
    }

    // Save automatically when leaving a note.
    public boolean isAutoSaveEnabled() {
        return getBoolean("autoSave", true);
    }

    // Close the note after saving.
    public boolean isCloseAfterSave() {
        return getBoolean("closeAfterSave", false);
    }

    // A saved note moves to the top of the list.
    public boolean isMoveToTopOnSave() {
        return getBoolean("moveToTop", true);
    }

    // Set once the how-to dialog was shown.
    public boolean isOnboardingDone() {
        return getBoolean("wasHowToOpened", false);
    }

    public void setTrackingDisabled(boolean disabled) {
        // The value is boxed, so it is never null here and the key is never removed.
        setBoolean("trackingDisabled", Boolean.valueOf(disabled));
    }

    /**
     * Analytics checks this before sending any event. PinState.setPin sets it to true whenever a
     * PIN is set.
     */
    public boolean isTrackingDisabled() {
        return getBoolean("trackingDisabled", false);
    }
}
