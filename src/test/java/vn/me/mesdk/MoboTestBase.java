package vn.me.mesdk;

import java.lang.reflect.Field;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;

import vn.me.wifishare.HostTestBase;
import vn.me.wifishare.WifiShareApplication;

/**
 * The SDK keeps singletons (Preference, Mobo's NotificationSender) bound to the first context, as
 * one app process would; Robolectric makes a new application for each test, so they start afresh.
 */
public abstract class MoboTestBase extends HostTestBase {

	@Before
	public void freshSdkSingletons() throws Exception {
		for (Field f : new Field[] { Preference.class.getDeclaredField("instance"),
				Mobo.class.getDeclaredField("notificationSender") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
	}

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
