/*
 * Runs NetworkService against the stub WifiShareServer. Each test launches the app, seeds the
 * server and calls one NetworkService method with a Result, then waits until that Result is done.
 * The assertions check three things: what reached the callback, what the server recorded, and what
 * the app's SQLite database holds. The helpers db(), device() and await() read the shared server
 * and the application's database handler, so they only work after startApp has run.
 */
package vn.me.wifishare.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

import stubserver.WifiShareServer;
import vn.me.wifishare.HostTestBase;
import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.WifiShareDatabaseHandler;
import vn.me.wifishare.WifiShareHelper;
import vn.me.wifishare.model.UserWifiActive;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiListCommand;
import vn.me.wifishare.util.Utilities;

public class NetworkServiceTest extends HostTestBase {

	/** What one call handed to its callback. */
	static class Result implements NetworkService.NetworkCallback, NetworkService.NetworkProgressCallback {
		/**
		 * Progress updates are appended here in arrival order, so index 0 is the first wifi
		 * reported.
		 */
		final List<Wifi> wifis = new ArrayList<>();
		/**
		 * Both onSuccess and onFail set done, so await returns on either outcome, and failed tells
		 * the two apart.
		 */
		volatile boolean done, failed;
		volatile Object response;
		/**
		 * Stays -1 until success and then holds how many progress updates came before it, so a
		 * test can check that every wifi was reported before onSuccess.
		 */
		volatile int wifisAtSuccess = -1;

		/**
		 * The cast means a progress value that is not a Wifi would throw inside the callback.
		 */
		@Override public void onProgressUpdate(Object wifi) { wifis.add((Wifi) wifi); }
		@Override public void onSuccess(Object r) { response = r; wifisAtSuccess = wifis.size(); done = true; }
		/**
		 * On failure, response holds the Throwable itself, and refusedRequestsReachOnFail reads
		 * its message.
		 */
		@Override public void onFail(Throwable e) { response = e; failed = true; done = true; }
	}

	private Activity activity;

	@Before
	public void startApp() throws Exception {
		// Every test starts from a launched app whose startup has finished, so the device ID and
		// keys exist before any NetworkService call.
		activity = launch();
		waitForStartUp();
	}

	private static WifiShareDatabaseHandler db() {
		return WifiShareApplication.databaseHandler;
	}

	private static WifiShareServer.Device device() {
		// The server's record for the device ID the app stored, giving the key, secret key and
		// score the server holds for this device.
		return server.devices().get(db().getDeviceID());
	}

	private static Result await(Result r) throws Exception {
		// Polls through the base class until either callback has run.
		waitFor("the callback", () -> r.done);
		return r;
	}

	/**
	 * Asks for radius 1 around (latitude, -140), and each test seeds its wifis at the latitude it
	 * fetches.
	 */
	private Result fetch(double latitude) throws Exception {
		WifiListCommand command = new WifiListCommand();
		command.setLatitude(latitude);
		command.setLongitude(-140);
		command.setRadius(1);
		Result r = new Result();
		NetworkService.getWifiData(activity, command, r);
		return await(r);
	}

	@Test
	public void wifiListPagesUntilAnEmptyPageStoringWifisAsSentAndHandingThemOnDecrypted() throws Exception {
		// One more wifi than a page holds, so the client must ask for at least a second page
		// before the count at success can reach count.
		int count = WifiShareServer.PAGE_SIZE + 1;
		for (int i = 0; i < count; i++) {
			// %02X gives two hex digits, which keeps the ids distinct for up to 256 wifis.
			server.addWifi(String.format("02:00:00:00:00:%02X", i), "Cafe " + i, "pw " + i, 10.5, -140, "");
		}
		// Only the first wifi gets an unchecked password, which is checked both in the callback
		// and in the stored row.
		server.wifi("02:00:00:00:00:00").unCheckPassword = "new pw";

		Result r = fetch(10.5);

		assertFalse(r.failed);
		// Every seeded wifi was handed to onProgressUpdate before onSuccess ran.
		assertEquals(count, r.wifisAtSuccess);
		for (Wifi wifi : r.wifis) {
			WifiShareServer.Wifi sent = server.wifi(wifi.getWifiId());
			assertEquals(sent.name, wifi.getWifiName());
			assertEquals(sent.password, wifi.getWifiPassword());
			assertEquals(sent.unCheckPassword, wifi.getUnCheckWifiPassword());
		}
		// The callback got the plain values, while the stored columns must equal
		// WifiShareServer.encrypt with the key the server holds for this device.
		String key = device().key;
		// Opens the database file directly and read-only, so the columns are read as stored,
		// without going through WifiShareDatabaseHandler.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app().getDatabasePath(WifiShareHelper.DATABASE_NAME).getPath(),
				null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = raw.rawQuery("SELECT wifi_name, wifi_password, unchecked_wifi_password FROM wifi_server WHERE wifi_id = ?",
				new String[] {"02:00:00:00:00:00"})) {
			assertTrue(c.moveToFirst());
			assertEquals(WifiShareServer.encrypt(key, "Cafe 0"), c.getString(0));
			assertEquals(WifiShareServer.encrypt(key, "pw 0"), c.getString(1));
			assertEquals(WifiShareServer.encrypt(key, "new pw"), c.getString(2));
		} finally {
			raw.close();
		}
	}

	@Test
	public void aNamelessWifiKeepsNoOtherFromBeingStored() throws Exception {
		// A wifi with an empty name and password is seeded first; both are still counted at
		// success, and the named one must still be stored.
		server.addWifi("02:00:00:00:06:00", "", "", 14.5, -140, "");
		server.addWifi("02:00:00:00:06:01", "Park", "trees", 14.5, -140, "");

		Result r = fetch(14.5);

		assertEquals(2, r.wifisAtSuccess);
		assertEquals("Park", db().getWifiServer("02:00:00:00:06:01").getWifiName());
	}

	@Test
	public void aChangedKeyIsStoredAndUsedSoTheNextRegistrationKeepsTheWifis() throws Exception {
		// The device holds the key it had before the server changed it, and looks a network up with it.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(app().getDatabasePath(WifiShareHelper.DATABASE_NAME).getPath(),
				null, SQLiteDatabase.OPEN_READWRITE);
		// Overwrites the stored key with "old", so it no longer matches the key the server holds
		// for the device.
		raw.execSQL("UPDATE user_info SET encryption_key = ?", new Object[] {"old"});
		raw.close();
		assertFalse(db().isSavedWifiServer("02:00:00:00:07:00", "Station"));

		// With a null callback there is nothing to await, so the test polls until the stored key
		// equals the server's.
		NetworkService.sendClientInfo(activity, null);
		waitFor("the new key", () -> device().key.equals(db().getEncryptionKey()));
		server.addWifi("02:00:00:00:07:00", "Station", "trains", 15.5, -140, "");
		// A fetch after the key update must yield the readable name.
		assertEquals("Station", fetch(15.5).wifis.get(0).getWifiName());
		Result again = new Result();
		NetworkService.sendClientInfo(activity, again);
		assertFalse(await(again).failed);
		// After a second registration with the same device, the stored wifi still reads back as
		// "Station".
		assertEquals("Station", db().getWifiServer("02:00:00:00:07:00").getWifiName());
	}

	@Test
	public void aBadTokenResendsClientInfoAndFetchesAgain() throws Exception {
		server.addWifi("02:00:00:00:01:00", "Library", "books", 11.5, -140, "");
		// A stale secret key makes the server refuse the fetch. The client then has to resend
		// client info and fetch again, ending with one wifi and the server's secret key stored.
		db().saveSecretKey("stale");

		Result r = fetch(11.5);

		assertFalse(r.failed);
		assertEquals(1, r.wifisAtSuccess);
		assertEquals("Library", r.wifis.get(0).getWifiName());
		assertEquals(device().secretKey, db().getSecretKey());
	}

	@Test
	public void withoutNetworkEveryCallFails() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) WifiShareApplication.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);

		assertTrue(fetch(10.5).failed);
		Wifi wifi = new Wifi();
		wifi.setWifiId("02:00:00:00:02:00");
		wifi.setWifiName("Nowhere");
		Result add = new Result(), active = new Result(), score = new Result(), share = new Result();
		NetworkService.addWifi(activity, wifi, add, true);
		UserWifiActive activation = new UserWifiActive();
		activation.setWifiId(wifi.getWifiId());
		NetworkService.activeWifi(activation, active);
		NetworkService.getUserPoint(score);
		NetworkService.getFacebookShareLink(activity, share);
		// Each of the four other calls must reach onFail.
		for (Result r : new Result[] {add, active, score, share}) {
			assertTrue(await(r).failed);
		}
		// The refused addWifi left no record on the server.
		assertNull(server.wifi(wifi.getWifiId()));
	}

	@Test
	public void addWifiSendsTheSavedLocationAndTheCurrentAddress() throws Exception {
		Location here = new Location("gps");
		here.setLatitude(12.5);
		here.setLongitude(-140.25);
		// Location and address come from WifiPreference and the WifiShareApplication statics, and
		// the server record must carry all of them.
		WifiPreference.getInstance().saveMyLocation(here);
		Address address = new Address(Locale.US);
		address.setCountryName("Vietnam");
		WifiShareApplication.currentAddress = address;
		WifiShareApplication.currentAddressString = "1 Trang Tien, Ha Noi";
		Wifi wifi = new Wifi();
		wifi.setWifiId("02:00:00:00:03:00");
		wifi.setWifiName("Home");
		wifi.setWifiPassword("secret");

		Result r = new Result();
		NetworkService.addWifi(activity, wifi, r, true);

		// "Wifi shared" is the server's success message, passed on to onSuccess unchanged.
		assertEquals("Wifi shared", await(r).response);
		WifiShareServer.Wifi stored = server.wifi("02:00:00:00:03:00");
		assertEquals("secret", stored.password);
		assertTrue(stored.shared);
		assertEquals(12.5, stored.latitude, 0);
		assertEquals(-140.25, stored.longitude, 0);
		assertEquals("1 Trang Tien, Ha Noi", stored.address);
		assertEquals("Vietnam", stored.country);
	}

	@Test
	public void refusedRequestsReachOnFail() throws Exception {
		Wifi nameless = new Wifi();
		nameless.setWifiId("02:00:00:00:04:00");
		nameless.setWifiName("");
		Result add = new Result();
		// A wifi with an empty name is refused.
		NetworkService.addWifi(activity, nameless, add, true);
		UserWifiActive unknown = new UserWifiActive();
		unknown.setWifiId("02:00:00:00:04:01");
		unknown.setConnectState(true);
		Result active = new Result();
		NetworkService.activeWifi(unknown, active);

		assertTrue(await(add).failed);
		assertTrue(await(active).failed);
		// An id the server has not seen fails with the server's message as the Throwable's
		// message.
		assertEquals("Unknown wifi", ((Throwable) active.response).getMessage());
	}

	@Test
	public void activationAndReportReachTheServerAndScoreFollows() throws Exception {
		WifiShareServer.Wifi seeded = server.addWifi("02:00:00:00:05:00", "Office", "work", 13.5, -140, "");
		UserWifiActive activation = new UserWifiActive();
		activation.setWifiId(seeded.wifiId);
		activation.setConnectState(true);
		UserWifiActive report = new UserWifiActive();
		report.setWifiId(seeded.wifiId);
		// A UserWifiActive with a message is sent as a report, while the one with a connect state
		// is an activation.
		report.setMsg("Wrong password");

		Result activated = new Result(), reported = new Result();
		NetworkService.activeWifi(activation, activated);
		NetworkService.activeWifi(report, reported);

		assertEquals("Wifi activated", await(activated).response);
		assertEquals("Report received", await(reported).response);
		// Only the activation counts toward totalActive.
		assertEquals(1, seeded.totalActive);
		assertTrue(seeded.reports.get(0).endsWith("Wrong password"));
		Result score = new Result();
		NetworkService.getUserPoint(score);
		// The score must equal the one the server computes for this device after both calls.
		assertEquals(device().score(), await(score).response);
	}

	@Test
	public void shareLinkStoresLinkAndNameAndKeepsThePicture() throws Exception {
		// Clears the static first, so the last assertion proves this call set it.
		NetworkService.imageShareFacebook = null;
		Result r = new Result();

		NetworkService.getFacebookShareLink(activity, r);

		assertFalse(await(r).failed);
		assertEquals(server.linkShareFacebook(), db().getLinkShareFacebook());
		assertEquals(server.nameShareFacebook(), db().getNameShareFacebook());
		assertEquals(server.imageShareFacebook(), NetworkService.imageShareFacebook);
	}
}
