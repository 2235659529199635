// Stand-in for the Facebook SDK 3's AppEventsLogger, which reports app launches to Facebook's
// analytics; the real SDK can't be had here, and this stand-in reports and records nothing.
package com.facebook;

import android.content.Context;

/**
 * App event logging. The stand-in sends no events anywhere.
 */
public class AppEventsLogger {

    private AppEventsLogger() {
    }

    /**
     * Would report that the app was launched; the stand-in does nothing.
     */
    public static void activateApp(Context context) {
    }
}
