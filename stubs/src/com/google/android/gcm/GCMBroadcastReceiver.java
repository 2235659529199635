// Stand-in for the GCM client library's GCMBroadcastReceiver, the receiver side of a push service
// that can't be had here: it hands each GCM broadcast it gets (REGISTRATION or RECEIVE) to the
// app's GCMBaseIntentService by starting that service with the same intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes GCM broadcasts on to the intent service that getGCMIntentServiceClassName names.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    /**
     * Names the service to start; by default the app package plus ".GCMIntentService".
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
