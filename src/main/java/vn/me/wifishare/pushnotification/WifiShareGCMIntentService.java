/*
 * The push service that WifiShareGCMBroadCastReceiver names. The SDK's GCMIntentService already
 * registers with GCM and turns each push message into a notification, so this app's service is
 * that one under the app's own class name.
 */
package vn.me.wifishare.pushnotification;

import vn.me.mesdk.GCMIntentService;

public class WifiShareGCMIntentService extends GCMIntentService {

	/**
	 * The system creates the service from its manifest entry, which needs this public no-argument
	 * constructor.
	 */
	public WifiShareGCMIntentService() {
		super();
	}
}
