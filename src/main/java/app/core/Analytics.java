/*
 * Writes each reported error to the Android log and, once init has stored a FirebaseAnalytics
 * instance, also sends it as an app_crash or app_exception event carrying the throwable's class
 * name and message. Both steps swallow any Throwable, so callers never see a failure.
 */
package app.core;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs errors locally and, once initialised and unless tracking is disabled, sends them as
 * events. Never throws.
 */
public class Analytics {

    public enum TrackerKind { APP }

    private static Application app;
    private static FirebaseAnalytics tracker;

    public static void init(Application application) {
        app = application;
        tracker = FirebaseAnalytics.getInstance(application);
    }

    public static void logException(Exception e) {
        handleError(TrackerKind.APP, app, e, false);
    }

    public static void handleError(TrackerKind kind, Application application, Throwable e, boolean fatal) {
        try {
            Log.e("Analytics", kind + (fatal ? " crash" : " exception"), e);
        } catch (Throwable t) {
        }
        try {
            // Before init there is no tracker, so only the log line is written.
            if (tracker == null) return;
            AppState state = AppState.getInstance();
            // A missing AppState counts as tracking allowed; only an explicit disabled setting
            // stops the event.
            if (state != null && state.isTrackingDisabled()) return;
            Bundle params = new Bundle();
            params.putString("exception", e == null ? "null" : e.getClass().getName());
            params.putString("message", e == null ? "" : String.valueOf(e.getMessage()));
            tracker.logEvent(fatal ? "app_crash" : "app_exception", params);
        } catch (Throwable t) {
        }
    }
}
