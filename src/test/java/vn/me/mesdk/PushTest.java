/*
 * Checks push registration. At start-up the app registers through GCM, and GCMRegistrar and
 * Preference then hold the same id. A later call while registered answers onOK at once. Clearing
 * GCM's preferences forces a new id, which is sent to the portal before the callback. A broken
 * appDomain makes that send end in onFail.
 */
package vn.me.mesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

import vn.me.mesdk.utils.Utilities;

public class PushTest extends MoboTestBase {

	static class Result implements IPushNotificationCallback {
		/**
		 * Volatile because the callback may land on another thread while waitFor polls done.
		 */
		volatile String ok;
		volatile Object fail;

		public void onOK(String regId) { ok = regId; }

		public void onFail(Object e) { fail = e; }

		boolean done() { return ok != null || fail != null; }
	}

	@Test
	public void appStartRegistersThroughGcmServiceAndStoresTheId() throws Exception {
		// WifiShareApplication.onCreate: Mobo.registerPushNotification(app, callback, null, false)
		String id = waitForPushRegistration();
		assertEquals(id, Preference.getInstance(app()).getRegNotifyID());
	}

	@Test
	public void registeredAnswersAtOnceAndSendingToMoboStoresOrFails() throws Exception {
		String first = waitForPushRegistration();
		Result now = new Result();
		// Already registered, so onOK is set before the call returns, without waiting.
		Mobo.registerPushNotification(app(), now, null, false);
		assertEquals(first, now.ok);

		// Not registered, sent to Mobo: a new id reaches the portal before the callback.
		app().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
		Result sent = new Result();
		Mobo.registerPushNotification(app(), sent, "s1", true);
		waitFor("sent", sent::done);
		String id = GCMRegistrar.getRegistrationId(app());
		assertTrue(!id.isEmpty() && !id.equals(first));
		assertEquals(id, sent.ok);
		assertEquals(id, Preference.getInstance(app()).getRegNotifyID());
		// The portal's session for this device holds the new id as its device token.
		assertEquals(id, portal.session(Utilities.getDeviceID(app())).deviceToken);

		// This path does not exist on the portal, so the send fails and onFail receives the error
		// instead of onOK.
		Mobo.appDomain = portal.appDomain() + "/gone";
		Result failed = new Result();
		Mobo.registerPushNotification(app(), failed, "s1", true);
		waitFor("failed send", failed::done);
		assertNull(failed.ok);
		assertNotNull(failed.fail);
	}
}
