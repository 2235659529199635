/*
 * Routes GCM broadcasts to WifiShareGCMIntentService by reporting that class's name to the library
 * receiver.
 */
package vn.me.wifishare.pushnotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class WifiShareGCMBroadCastReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return WifiShareGCMIntentService.class.getName();
	}

}
