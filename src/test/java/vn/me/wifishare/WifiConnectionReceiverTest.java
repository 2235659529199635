/*
 * Drives the connection receiver through system broadcasts while the scan screen is open, and
 * records in heard what a registered OnWifiConnected listener is told. One test walks a join
 * through connecting, authenticating, obtaining an address and connected. It checks the listener's
 * messages, the row's status text, progress bar and button, and that a server-saved network is
 * reported active. Other tests cover a failed join, a lost connection, Wi-Fi turned off, a change
 * to the configured networks, a state change while those networks can't be read, and the
 * notification for a network the app doesn't know.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import stubserver.WifiShareServer;
import vn.me.wifishare.WifiConnectionReceiver.OnWifiConnected;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiScanResult;

/** The connection receiver as the app registers it, told by the system's broadcasts. */
public class WifiConnectionReceiverTest extends ScanHostBase {

	private static final String PSK = "[WPA2-PSK-CCMP][ESS]";
	/**
	 * Each listener call appends here in order, so a test compares the whole sequence as one
	 * string.
	 */
	private final List<String> heard = new ArrayList<String>();

	private final OnWifiConnected listener = new OnWifiConnected() {
		public void onConnecting(String message) {
			heard.add(message);
		}

		public void onConnectedSuccess() {
			heard.add("connected");
		}

		// The failure message is dropped; only the fact that a failure happened is recorded.
		public void onConnectedFail(String message) {
			heard.add("failed");
		}
	};

	@Test
	public void connectionStatesReachListenersAndRowsAndASavedNetworkIsReportedActive() throws Exception {
		server.addWifi("AA:06:00:00:00:01", "Home", "pw-home", 0, 0, "");
		// Saved both on the server and locally as server-saved, so the connected event is expected
		// to count as an active use.
		WifiShareApplication.databaseHandler.insertWifiServer(saved("Home", "AA:06:00:00:00:01"));
		int id = configure("Home");
		scanFinds(ap("Home", "aa:06:00:00:00:01", PSK, -40), ap("Open", "aa:06:00:00:00:02", "[ESS]", -60));
		WifiConnectionReceiver.registerWifiConnectionListener(listener);
		joining("Home", "aa:06:00:00:00:01", id);

		networkState(DetailedState.CONNECTING);
		networkState(DetailedState.AUTHENTICATING);
		assertEquals("Authenticating", text(row("Home"), R.id.hotspot_tvFreeInternet));
		assertEquals(View.VISIBLE, row("Home").findViewById(R.id.wattingProgressBar).getVisibility());
		networkState(DetailedState.OBTAINING_IPADDR);
		assertEquals("Obtaining IP address", text(row("Home"), R.id.hotspot_tvFreeInternet));

		WifiShareServer.Device device = server.devices().get(WifiShareApplication.databaseHandler.getDeviceID());
		// Clearing the device's info lets the later wait prove that client info is sent again on
		// connect.
		device.info = new LinkedHashMap<String, Object>();
		deviceOn("Home", "aa:06:00:00:00:01", id);
		networkState(DetailedState.CONNECTED);
		assertEquals("[" + app().getString(R.string.connecting) + ", " + app().getString(R.string.connecting_authen)
				+ ", " + app().getString(R.string.connecting_obtainign_ip) + ", connected]", heard.toString());
		// Once connected, Home is expected at the top of the list.
		View home = rows().get(0);
		assertEquals("Connected", text(home, R.id.hotspot_btnRight));
		assertEquals(app().getColor(R.color.green_dialog_button_normal),
				((ColorDrawable) home.findViewById(R.id.hotspot_btnRight).getBackground()).getColor());
		waitFor("reported active", () -> server.wifi("AA:06:00:00:00:01").totalActive == 1);
		waitFor("client info sent", () -> !device.info.isEmpty());
		// A network the app already knows raises no connected-with notification.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void connectionLossIsReportedToListenersOnlyWhenNoJoinIsPending() throws Exception {
		scanFinds(ap("Open", "aa:06:00:00:00:03", "[ESS]", -60));
		WifiConnectionReceiver.registerWifiConnectionListener(listener);
		networkState(DetailedState.DISCONNECTED);
		// With no join pending, a disconnect reaches the listener as a failure.
		assertEquals("[failed]", heard.toString());
		tapRow("Open");
		networkState(DetailedState.DISCONNECTED);
		// After the tap a join is pending, so this second disconnect adds nothing to heard.
		assertEquals("[failed]", heard.toString());
	}

	@Test
	public void aFailedJoinIsReportedAndItsRowStopsConnecting() throws Exception {
		scanFinds(ap("Open", "aa:06:00:00:00:0c", "[ESS]", -60));
		WifiConnectionReceiver.registerWifiConnectionListener(listener);
		tapRow("Open");
		assertEquals(View.VISIBLE, row("Open").findViewById(R.id.wattingProgressBar).getVisibility());
		networkState(DetailedState.FAILED);
		assertEquals("[failed]", heard.toString());
		assertEquals(View.GONE, row("Open").findViewById(R.id.wattingProgressBar).getVisibility());
	}

	/** The device's Wi-Fi while it switches: its configured networks can't be had yet. */
	@Implements(WifiManager.class)
	public static class ShadowSwitchingWifiManager extends ShadowWifiManager {
		/**
		 * Static so the test can flip it without a handle on the shadow instance that Robolectric
		 * creates.
		 */
		static volatile boolean switching;

		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Returning null stands for configured networks that can't be read while Wi-Fi
			// switches.
			return switching ? null : super.getConfiguredNetworks();
		}
	}

	@Test
	@Config(shadows = ShadowSwitchingWifiManager.class)
	public void aStateChangeWhileWifiSwitchesStillReachesTheListeners() throws Exception {
		scanFinds(ap("Open", "aa:06:00:00:00:0d", "[ESS]", -60));
		WifiConnectionReceiver.registerWifiConnectionListener(listener);
		ShadowSwitchingWifiManager.switching = true;
		try {
			networkState(DetailedState.CONNECTING);
		} finally {
			// The flag is reset in finally so a failed step can't leave the static flag set for
			// later tests.
			ShadowSwitchingWifiManager.switching = false;
		}
		assertEquals("[" + app().getString(R.string.connecting) + "]", heard.toString());
	}

	@Test
	public void wifiTurnedOffClearsTheList() throws Exception {
		scanFinds(ap("Open", "aa:06:00:00:00:04", "[ESS]", -60));
		wifiManager().setWifiEnabled(false);
		networkState(DetailedState.DISCONNECTED);
		// Turning Wi-Fi off and then sending a disconnect is expected to empty both the adapter
		// and the list.
		assertEquals(0, screen.adapter.getCount());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void configuredNetworkChangeLoadsTheSavedSettingsIntoTheRows() throws Exception {
		scanFinds(ap("Home", "aa:06:00:00:00:05", PSK, -40));
		int id = configure("Home");
		app().sendBroadcast(new Intent(WifiConnectionReceiver.CONFIGURED_NETWORKS_CHANGED_ACTION));
		idle();
		// The first item is expected to carry the configuration the test added, matched by its
		// network id.
		assertEquals(id, ((WifiScanResult) screen.adapter.getItem(0)).getConfig().networkId);
	}

	@Test
	public void unknownNetworkGetsTheConnectedWithNotificationWhoseTapOpensAddNetwork() throws Exception {
		deviceOn("Cafe", "aa:06:00:00:00:09", 3);
		networkState(DetailedState.CONNECTED);
		deviceOn("Bar", "aa:06:00:00:00:0a", 4);
		networkState(DetailedState.CONNECTED);
		// The notification with id 2 is expected to name Bar, the second unknown network joined,
		// with its SSID in quotes.
		Notification notification = shadowOf(notifications()).getNotification(2);
		assertEquals(app().getString(R.string.connected_with, "\"Bar\""), shadowOf(notification).getContentText());
		// Sending the content intent queues an activity; starting it is expected to show the
		// add-network dialog for Bar.
		notification.contentIntent.send();
		start(shadowOf(app()).getNextStartedActivity());
		assertEquals("\"Bar\"", text(dialog().getWindow().getDecorView(), R.id.add_network_tvSSID));
	}

	private static int configure(String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		return wifiManager().addNetwork(config);
	}

	private static Wifi saved(String ssid, String bssid) {
		Wifi wifi = new Wifi();
		wifi.setWifiName(ssid);
		wifi.setWifiId(bssid);
		wifi.setWifiPassword("pw-" + ssid);
		return wifi;
	}
}
