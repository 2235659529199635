// Stand-in for Google Analytics v3's EasyTracker, an analytics service that can't be had here; it
// reports and records nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Tracks activity starts and stops for analytics. The stand-in sends nothing anywhere.
 */
public class EasyTracker {

    private static EasyTracker instance;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /** Would report that the activity became visible; the stand-in does nothing. */
    public void activityStart(Activity activity) {
    }

    /** Would report that the activity is no longer visible; the stand-in does nothing. */
    public void activityStop(Activity activity) {
    }
}
