/*
 * Checks the app's start-up work against the stub server. It covers the SDK settings, the device
 * registration whose GCM id, secret key and encryption key are stored in the local database, the
 * two Wi-Fi receivers registered on the application, and the push service logging Wi-Fi changes. A
 * second test drops the GCM registration, blanks the sender key and restarts the app. It expects
 * the client info with a saved Facebook id to reach the server anyway, while the stored device and
 * GCM ids stay unchanged.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import com.google.android.gcm.GCMRegistrar;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.WifiShareServer;
import vn.me.mesdk.Mobo;
import vn.me.wifishare.model.FacebookInfo;
import vn.me.wifishare.util.Utilities;

public class StartUpTest extends HostTestBase {

	private static WifiShareDatabaseHandler db() {
		return WifiShareApplication.databaseHandler;
	}

	private static boolean registered(Object receiver) {
		// Compares by identity against the receivers registered on the application, so it checks
		// those exact singleton instances.
		return shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == receiver);
	}

	private static void startApp() throws Exception {
		launch();
		waitForStartUp();
	}

	@Test
	public void startUpRegistersTheDeviceAndStoresItsKeys() throws Exception {
		startApp();

		assertEquals("wifishare", Mobo.moboAppID);
		assertEquals("wifishare-sender", Mobo.notificationSenderId);
		assertEquals(portal.appDomain(), Mobo.appDomain);

		// The device id is still readable once the GCM id and the keys have been saved.
		String deviceId = db().getDeviceID();
		assertEquals(Utilities.getDeviceID(app()), deviceId);
		String gcmId = GCMRegistrar.getRegistrationId(app());
		assertFalse(gcmId.isEmpty());
		assertEquals(gcmId, db().getGCMID());
		WifiShareServer.Device device = server.devices().get(deviceId);
		assertEquals(gcmId, device.info.get("deviceToken"));
		// The secret key and key the stub server issued for this device are the ones stored
		// locally.
		assertEquals(device.secretKey, db().getSecretKey());
		assertEquals(device.key, db().getEncryptionKey());

		assertTrue(registered(WifiConnectionReceiver.getInstance()));
		assertTrue(registered(WifiScanReceiver.getInstance()));

		// The local push service, started at start-up, logs each Wi-Fi state change.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.DISCONNECTED)));
		waitFor("Wi-Fi state logged", () -> !ShadowLog.getLogsForTag("connectstate").isEmpty());
	}

	@Test
	public void failedPushRegistrationStillSendsClientInfoWithTheSavedFacebookId() throws Exception {
		startApp();
		String deviceId = db().getDeviceID();
		String gcmId = db().getGCMID();

		// GCM drops the registration, the sender key is now blank, and a Facebook id was saved.
		String pkg = app().getPackageName();
		// A GCM registration broadcast carrying the unregistered extra, addressed to the app's own
		// package and category, is expected to clear the stored registration id.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(pkg)
				.addCategory(pkg).putExtra("unregistered", pkg));
		waitFor("unregistered", () -> GCMRegistrar.getRegistrationId(app()).isEmpty());
		// Overwrites the manifest meta-data that holds the sender key with a single space.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo.metaData
				.putString("vn.me.notification.key", " ");
		FacebookInfo facebook = new FacebookInfo();
		// nanoTime makes the id unique to this run.
		facebook.facebookID = "fb-" + System.nanoTime();
		WifiPreference.getInstance().saveFacebookInfo(facebook);
		// With the server's info for the device emptied, any facebookId seen there afterwards must
		// come from the restart.
		server.devices().get(deviceId).info = new LinkedHashMap<>();

		app().onCreate(); // the app starts again

		waitFor("client info after the failed registration",
				() -> facebook.facebookID.equals(server.devices().get(deviceId).info.get("facebookId")));
		assertEquals(facebook.facebookID, WifiShareApplication.facebookInfo.facebookID);
		assertEquals(deviceId, db().getDeviceID());
		assertEquals(gcmId, db().getGCMID());
	}
}
