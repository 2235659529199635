/*
 * Exercises the scan screen end to end. Scan results, together with networks saved in the local
 * database, decide each row's label, button, icons and order. Tapping a row either joins the
 * network at once or opens an add-network dialog, whose password becomes a system Wi-Fi
 * configuration. After a join, the tests send connection broadcasts and follow the share question:
 * yes sends the password to the stub server as shared, no sends it unshared, and a wrong secret
 * key makes the server refuse. Private helpers type into dialogs, fake the device joining, find
 * system configurations by quoted SSID, and read drawable resource ids.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.WifiShareServer;
import vn.me.wifishare.model.Wifi;

/** The scan screen's jobs, from the launcher, with the device played by Robolectric's shadows. */
public class ScanWifiActivityTest extends ScanHostBase {

	/**
	 * Capabilities of a WPA2 personal network, which the screen expects to need a password.
	 */
	private static final String PSK = "[WPA2-PSK-CCMP][ESS]";

	@Test
	public void scanShowsOneRowPerNetworkWithItsStateSortedByState() throws Exception {
		// The BSSID is saved in upper case while the scan reports it in lower case, yet the row is
		// still expected to show Connect with the unlocked icon.
		saveLocal("Saved", "AA:01:00:00:00:05", "pw-saved");
		deviceOn("Cafe", "aa:01:00:00:00:01", 0);
		// Seven results cover five SSIDs. The two Home and the two Cafe access points each fold
		// into one row, as the five-row expectation below shows.
		scanFinds(ap("Home", "aa:01:00:00:00:02", PSK, -40), ap("Open", "aa:01:00:00:00:03", "[ESS]", -80),
				ap("Office", "aa:01:00:00:00:04", "[WPA2-EAP-CCMP][ESS]", -60),
				ap("Saved", "aa:01:00:00:00:05", PSK, -60), ap("Home", "aa:01:00:00:00:06", PSK, -70),
				ap("Cafe", "aa:01:00:00:00:01", PSK, -50), ap("Cafe", "aa:01:00:00:00:07", PSK, -30));

		List<String> shown = new ArrayList<String>();
		for (View row : rows()) {
			shown.add(text(row, R.id.hotspot_tvSSID) + ":" + text(row, R.id.hotspot_btnRight) + ":"
					+ text(row, R.id.hotspot_tvFreeInternet));
		}
		// Expected order: the connected Cafe with Share, then the locally saved network, the open
		// one, the enterprise one needing web login, and last the locked Home asking for a
		// password.
		assertEquals("[Cafe:Share:null, Saved:Connect:null, Open:Connect:No password,"
				+ " Office:Log in:Needs web login, Home:Enter password:null]", shown.toString());
		assertEquals(R.drawable.blue_button_selector, background(row("Cafe")));
		assertEquals(R.drawable.orange_button_selector, background(row("Open")));
		assertEquals(R.drawable.gray_button_selector, background(row("Home")));
		assertEquals(R.drawable.hotspot_list_icon_unlocked, icon(row("Saved"), R.id.hotspot_ivLock));
		assertEquals(R.drawable.hotspot_list_password_08, icon(row("Saved"), R.id.hotspot_ivPassword));
		assertEquals(R.drawable.hotspot_list_icon_locked, icon(row("Home"), R.id.hotspot_ivLock));
		assertEquals(R.drawable.hotspot_list_password_00, icon(row("Home"), R.id.hotspot_ivPassword));
		assertEquals(View.GONE, row("Open").findViewById(R.id.hotspot_ivLock).getVisibility());
		TextView home = (TextView) row("Home").findViewById(R.id.hotspot_tvSSID);
		// Home's two access points are at -40 and -70, and its row is expected to show the
		// stronger one's signal level of 3.
		assertEquals("the strongest access point stands for the network", 3,
				((LevelListDrawable) home.getCompoundDrawables()[0]).getLevel());
	}

	@Test
	public void tapOnAnOpenOrLocallySavedNetworkJoinsItWithoutAsking() throws Exception {
		saveLocal("Saved", "AA:02:00:00:00:02", "pw-saved");
		scanFinds(ap("Open", "aa:02:00:00:00:01", "[ESS]", -50), ap("Saved", "aa:02:00:00:00:02", PSK, -40));
		tapRow("Open");
		// No dialog has been created at all, since open and locally saved networks join without
		// asking.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(configFor("Open").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		View open = row("Open");
		// While the join runs, the button label is blank, its background is plain orange, and the
		// progress bar shows.
		assertEquals("", text(open, R.id.hotspot_btnRight));
		assertEquals(app().getColor(R.color.orange_normal),
				((ColorDrawable) open.findViewById(R.id.hotspot_btnRight).getBackground()).getColor());
		assertEquals(View.VISIBLE, open.findViewById(R.id.wattingProgressBar).getVisibility());
		// Reuses the network id the app gave the new configuration, so the state broadcast is
		// matched to this row.
		joining("Open", "aa:02:00:00:00:01", configFor("Open").networkId);
		networkState(DetailedState.AUTHENTICATING);
		assertEquals("the row moved up still follows its network", "Authenticating",
				text(row("Open"), R.id.hotspot_tvFreeInternet));

		tapRow("Saved");
		// The system keeps a pre-shared key wrapped in double quotes; here it wraps the locally
		// saved password.
		assertEquals("\"pw-saved\"", configFor("Saved").preSharedKey);
	}

	@Test
	public void serverSavedNetworkJoinsWithItsUncheckedPasswordWhenNoneIsConfirmed() throws Exception {
		// The confirmed password is empty, so the join is expected to fall back to the unchecked
		// password set next.
		Wifi shop = saved("Shop", "AA:02:00:00:00:03", "");
		shop.setUnCheckWifiPassword("pw-unchecked");
		WifiShareApplication.databaseHandler.insertWifiServer(shop);
		scanFinds(ap("Shop", "aa:02:00:00:00:03", PSK, -50));
		tapRow("Shop");
		assertEquals("\"pw-unchecked\"", configFor("Shop").preSharedKey);
	}

	@Test
	public void addPasswordNetworkSavesItAndSharesItOnYes() throws Exception {
		scanFinds(ap("Home", "aa:03:00:00:00:01", PSK, -40));
		tapRow("Home");
		assertEquals("Home", dialogText(R.id.add_network_tvSSID));
		click(R.id.add_network_btnConnect);
		// An empty password keeps the dialog open and adds no configuration to the system.
		assertTrue("an empty password is refused", dialog().isShowing());
		assertTrue(wifiManager().getConfiguredNetworks().isEmpty());

		joinWithPassword("pw-home", "Home", "aa:03:00:00:00:01");
		assertEquals("\"pw-home\"", configFor("Home").preSharedKey);
		assertEquals(app().getString(R.string.connected_with, "Home"), dialogText(R.id.yes_no_tvContent));
		// Until the share is answered, the password is kept as a local saving. After a successful
		// share it is found only among the server-saved networks, as the last asserts show.
		assertEquals("pw-home", WifiShareApplication.databaseHandler.getLocalSavedWifi("AA:03:00:00:00:01").getWifiPassword());
		assertTrue("no second ask by notification", shadowOf(notifications()).getAllNotifications().isEmpty());

		click(R.id.yes_no_btnOk);
		// The test waits for the success message to appear in the OK dialog instead of asserting
		// right after the click.
		waitFor("shared", () -> app().getString(R.string.share_pass_succ).equals(dialogText(R.id.ok_tvMessage)));
		WifiShareServer.Wifi shared = server.wifi("AA:03:00:00:00:01");
		assertTrue(shared.shared);
		assertEquals("pw-home", shared.password);
		assertTrue(WifiShareApplication.databaseHandler.isSavedWifiServer("AA:03:00:00:00:01", "Home"));
		assertNull(WifiShareApplication.databaseHandler.getLocalSavedWifi("AA:03:00:00:00:01"));
	}

	@Test
	public void declinedShareSendsTheNetworkUnshared() throws Exception {
		scanFinds(ap("Flat", "aa:03:00:00:00:02", PSK, -40));
		tapRow("Flat");
		joinWithPassword("pw-flat", "Flat", "aa:03:00:00:00:02");
		click(R.id.yes_no_btnCancel);
		// Declining closes the question dialog, yet the network still reaches the server with
		// shared false and its password.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		waitFor("sent unshared", () -> server.wifi("AA:03:00:00:00:02") != null);
		assertFalse(server.wifi("AA:03:00:00:00:02").shared);
		assertEquals("pw-flat", server.wifi("AA:03:00:00:00:02").password);
		// A declined share leaves the network out of the server-saved table.
		assertFalse(WifiShareApplication.databaseHandler.isSavedWifiServer("AA:03:00:00:00:02", "Flat"));
	}

	@Test
	public void serverRefusingTheShareSaysShareFailed() throws Exception {
		scanFinds(ap("Loft", "aa:03:00:00:00:03", PSK, -40));
		tapRow("Loft");
		joinWithPassword("pw-loft", "Loft", "aa:03:00:00:00:03");
		// Replacing the stored secret key after the join is expected to make the stub server
		// reject the share, so nothing reaches it and nothing is saved as server-saved.
		WifiShareApplication.databaseHandler.saveSecretKey("not-the-key");
		click(R.id.yes_no_btnOk);
		waitFor("failure", () -> app().getString(R.string.share_pass_fail).equals(dialogText(R.id.ok_tvMessage)));
		assertNull(server.wifi("AA:03:00:00:00:03"));
		assertFalse(WifiShareApplication.databaseHandler.isSavedWifiServer("AA:03:00:00:00:03", "Loft"));
	}

	@Test
	public void joiningAnotherNetworkSaysDisconnectAndStillReportsTheJoinedOne() throws Exception {
		// Cafe is known both to the stub server and to the server-saved table, so when the device
		// ends up on it, that is expected to be reported as one active use.
		server.addWifi("AA:03:00:00:00:05", "Cafe", "pw-cafe", 0, 0, "");
		WifiShareApplication.databaseHandler.insertWifiServer(saved("Cafe", "AA:03:00:00:00:05", "pw-cafe"));
		scanFinds(ap("Home", "aa:03:00:00:00:04", PSK, -40), ap("Cafe", "aa:03:00:00:00:05", PSK, -40));
		tapRow("Home");
		// The password was typed for Home, but the device joins Cafe; the test expects the
		// disconnect toast and no local saving for Home.
		joinWithPassword("pw-home", "Cafe", "aa:03:00:00:00:05");
		assertEquals(app().getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
		assertNull(WifiShareApplication.databaseHandler.getLocalSavedWifi("AA:03:00:00:00:04"));
		waitFor("reported active", () -> server.wifi("AA:03:00:00:00:05").totalActive == 1);
	}

	@Test
	public void addEnterpriseNetworkWithUserIdAndPasswordAndShareIt() throws Exception {
		scanFinds(ap("Office", "aa:04:00:00:00:01", "[WPA2-EAP-CCMP][ESS]", -40));
		tapRow("Office");
		((EditText) dialog().findViewById(R.id.add_network_eap_etUserId)).setText("alice");
		// Only the user id is filled in, so this first connect must be refused.
		click(R.id.add_network_eap_btnConnect);
		assertTrue("an empty password is refused", dialog().isShowing());
		((EditText) dialog().findViewById(R.id.add_network_eap_etPassword)).setText("pw-office");
		click(R.id.add_network_eap_btnConnect);
		assertTrue(configFor("Office").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
		// A disconnected broadcast comes before the join completes, and the flow is still expected
		// to reach the share question with the user id kept.
		networkState(DetailedState.DISCONNECTED);
		connected("Office", "aa:04:00:00:00:01");
		assertEquals("alice", WifiShareApplication.databaseHandler.getLocalSavedWifi("AA:04:00:00:00:01").getUserId());

		click(R.id.yes_no_btnOk);
		waitFor("shared", () -> app().getString(R.string.share_pass_succ).equals(dialogText(R.id.ok_tvMessage)));
		WifiShareServer.Wifi shared = server.wifi("AA:04:00:00:00:01");
		assertTrue(shared.shared);
		assertEquals("alice", shared.userId);
		assertEquals("pw-office", shared.password);
		assertTrue(WifiShareApplication.databaseHandler.isSavedWifiServer("AA:04:00:00:00:01", "Office"));
	}

	@Test
	public void shareableRowSharesTheConnectedNetworksPassword() throws Exception {
		// A configuration that exists only in the system's settings, with no local or server
		// saving in the app.
		WifiConfiguration own = new WifiConfiguration();
		own.SSID = "\"Cafe\"";
		own.BSSID = null; // saved in the system's settings
		own.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		int id = wifiManager().addNetwork(own);
		deviceOn("Cafe", "aa:05:00:00:00:01", id);
		scanFinds(ap("Cafe", "aa:05:00:00:00:01", PSK, -40));
		// A connected network whose password the app lacks shows Share, and tapping it opens the
		// add-network dialog titled with the system's quoted SSID.
		assertEquals("Share", text(row("Cafe"), R.id.hotspot_btnRight));
		tapRow("Cafe");
		assertEquals("\"Cafe\"", dialogText(R.id.add_network_tvSSID));
		joinWithPassword("pw-cafe", "Cafe", "aa:05:00:00:00:01");
		click(R.id.yes_no_btnOk);
		waitFor("shared", () -> app().getString(R.string.share_pass_succ).equals(dialogText(R.id.ok_tvMessage)));
		assertEquals("pw-cafe", server.wifi("AA:05:00:00:00:01").password);
		assertEquals("Cafe", server.wifi("AA:05:00:00:00:01").name);
		assertEquals("Cafe", WifiShareApplication.databaseHandler.getWifiServer("AA:05:00:00:00:01").getWifiName());
		// Once the share succeeds, the row's label changes from Share to Connected.
		assertEquals("Connected", text(row("Cafe"), R.id.hotspot_btnRight));
	}

	/** Types the password into the add network dialog, connects, and the device joins the given AP. */
	private void joinWithPassword(String password, String joinedSsid, String joinedBssid) throws Exception {
		((EditText) dialog().findViewById(R.id.add_network_etPassword)).setText(password);
		click(R.id.add_network_btnConnect);
		connected(joinedSsid, joinedBssid);
	}

	private void connected(String ssid, String bssid) throws Exception {
		WifiConfiguration config = configFor(ssid);
		// When the app made no configuration for the joined SSID, the fake connection uses network
		// id 7 instead.
		deviceOn(ssid, bssid, config == null ? 7 : config.networkId);
		networkState(DetailedState.CONNECTED);
	}

	private static WifiConfiguration configFor(String ssid) {
		for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
			// Configured networks hold the SSID in double quotes, so the plain name is wrapped
			// before comparing. The method returns null when no such configuration exists.
			if (config.SSID.equals("\"" + ssid + "\"")) return config;
		}
		return null;
	}

	private static Wifi saved(String ssid, String bssid, String password) {
		Wifi wifi = new Wifi();
		wifi.setWifiName(ssid);
		wifi.setWifiId(bssid);
		wifi.setWifiPassword(password);
		return wifi;
	}

	private static void saveLocal(String ssid, String bssid, String password) {
		WifiShareApplication.databaseHandler.insertWifiLocal(saved(ssid, bssid, password));
	}

	private static int background(View row) {
		// The resource id the background was inflated from, as recorded by Robolectric's shadow,
		// lets tests compare selectors by resource.
		return shadowOf(row.findViewById(R.id.hotspot_btnRight).getBackground()).getCreatedFromResId();
	}

	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
