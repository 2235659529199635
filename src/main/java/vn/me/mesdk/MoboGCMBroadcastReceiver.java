/*
 * GCM receiver that routes incoming GCM intents to GCMIntentService, named by its fully qualified
 * class name string.
 */
package vn.me.mesdk;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MoboGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "vn.me.mesdk.GCMIntentService";
	}
}
