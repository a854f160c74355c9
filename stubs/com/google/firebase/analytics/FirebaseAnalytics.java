// Stands in for the Firebase analytics client: events are kept in memory and written to the log,
// nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context context;
    private final List<String> events = new ArrayList<String>();

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    // One instance per application.
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<String>(events);
    }
}
