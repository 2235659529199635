/*
 * Shared base for the scan-screen tests. Before each test it marks the splash as already read,
 * launches the app, waits for start-up and keeps the resulting ScanWifiActivity in screen. The
 * helpers play the device through Robolectric shadows: scanFinds installs scan results and sends
 * the scan-available broadcast, joining and deviceOn set the connection info, and networkState
 * sends a network-state broadcast. Other helpers read the laid-out list rows, tap a row by SSID,
 * and read or click views in the dialog in front. Each action is followed by idle, so the caller
 * asserts on the screen after the change was handled.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;


/**
 * The scan screen opened from the launcher by a returning user, after the app's start-up work,
 * with the device's Wi-Fi played by Robolectric's shadows.
 */
public abstract class ScanHostBase extends HostTestBase {

	protected ScanWifiActivity screen;

	@Before
	public void openScanScreen() throws Exception {
		// This marks the user as returning, so the launched screen is expected to be the scan
		// screen; the cast below throws ClassCastException if it is any other activity.
		WifiPreference.getInstance().setReadSplash();
		screen = (ScanWifiActivity) launch();
		waitForStartUp();
	}

	protected static WifiManager wifiManager() {
		return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
	}

	protected static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected static ShadowWifiManager wifi() {
		return shadowOf(wifiManager());
	}

	protected static ScanResult ap(String ssid, String bssid, String capabilities, int level) {
		// Every fake access point is on frequency 2412, so results differ only in SSID, BSSID,
		// capabilities and level.
		return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2412);
	}

	/** The device's scan finishes with these results and tells the app so. */
	protected void scanFinds(ScanResult... results) throws Exception {
		wifi().setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
		app().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The method returns only after the adapter holds at least one item, so callers can read
		// rows right away.
		waitFor("scan rows", () -> screen.adapter.getCount() > 0);
	}

	/** The device is joined to this access point and Wi-Fi is the active network. */
	protected static void deviceOn(String ssid, String bssid, int networkId) {
		joining(ssid, bssid, networkId);
		// Unlike joining alone, this also makes Wi-Fi the active, connected network; tests call
		// joining by itself for a join that is still in progress.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The device's Wi-Fi is on its way to this access point. */
	protected static void joining(String ssid, String bssid, int networkId) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = shadowOf(info);
		shadow.setSSID(ssid);
		shadow.setBSSID(bssid);
		shadow.setNetworkId(networkId);
		// The signal is fixed at -50 for every connection the tests fake.
		shadow.setRssi(-50);
		wifi().setConnectionInfo(info);
	}

	/** The system's network-state broadcast for the Wi-Fi network. */
	protected static void networkState(DetailedState state) throws Exception {
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
				ConnectivityManager.TYPE_WIFI, 0, true, state == DetailedState.CONNECTED
						? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING));
		app().sendBroadcast(intent);
		// Runs after the broadcast so the caller sees the state after receivers and the list have
		// handled it.
		idle();
	}

	/** The rows the list shows, top to bottom. */
	protected List<View> rows() throws Exception {
		idle();
		ListView list = (ListView) screen.findViewById(R.id.scan_lvHotspot);
		List<View> rows = new ArrayList<View>();
		// Only the children the ListView has laid out are returned, so rows outside its visible
		// area don't appear here.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	protected View row(String ssid) throws Exception {
		for (View row : rows()) {
			// Matches the exact SSID text, and the first match from the top wins, so with
			// duplicate SSIDs only the upper row is found. A hidden SSID view gives null and never
			// matches.
			if (ssid.equals(text(row, R.id.hotspot_tvSSID))) return row;
		}
		throw new AssertionError("no row " + ssid);
	}

	protected static String text(View root, int id) {
		View view = root.findViewById(id);
		// Gives null both when the view is absent and when it is not VISIBLE, so tests can assert
		// null for a label that isn't shown.
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	protected void tapRow(String ssid) throws Exception {
		ListView list = (ListView) screen.findViewById(R.id.scan_lvHotspot);
		View row = row(ssid);
		// The position is looked up after the list has sorted its rows, so the tap reaches the
		// network by name and not by a fixed index. The same value is passed as both position and
		// id.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		idle();
	}

	/** The dialog in front. */
	protected static Dialog dialog() {
		// getLatestDialog can return a dialog that was already dismissed, hence the isShowing
		// check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("a dialog shows", dialog != null && dialog.isShowing());
		return dialog;
	}

	/** A text of the dialog in front, or null. */
	protected static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), id) : null;
	}

	protected static void click(int id) throws Exception {
		dialog().findViewById(id).performClick();
		idle();
	}
}
