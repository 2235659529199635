package vn.me.mesdk;

import com.google.android.gcm.GCMRegistrar;

import vn.me.wifishare.HostTestBase;
import vn.me.wifishare.WifiShareApplication;

/** Tests of the SDK's push and floating button, after the app's start-up push registration. */
public abstract class MoboTestBase extends HostTestBase {

	/** Waits until the app's start-up push registration has called back, and returns its id. */
	protected static String waitForPushRegistration() throws Exception {
		waitFor("push registration handed to the app", () -> {
			String id = GCMRegistrar.getRegistrationId(app());
			return !id.isEmpty() && WifiShareApplication.databaseHandler.isOpen()
					&& id.equals(WifiShareApplication.databaseHandler.getGCMID());
		});
		return GCMRegistrar.getRegistrationId(app());
	}
}
