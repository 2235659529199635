/*
 * Tests MapActivity's jobs, each reached by opening the map from the scan screen. These cover map
 * and action bar set-up, locating from a live fix or a saved spot, loading hotspot markers from
 * the server or the database as the camera moves, and refresh within five kilometres. They also
 * cover the scanned-hotspot count, the detail panel with its closing rules, clusters with the
 * select dialog, background address lookup, reporting, and going back to the scan screen. Helpers
 * from MapTestBase drive the camera and the network and find markers by hotspot id. later advances
 * the main looper's clock so delayed tasks run, while idle runs only the ones already due.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ListView;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.WifiShareServer;
import vn.me.wifishare.ui.MarkerSelectFragmentDialog;

/**
 * MapActivity's jobs, each through the screen as the user reaches it from the scan screen, with
 * the map, location and Facebook stand-ins and the replacement server. Every test keeps to its own
 * patch of the map, since the server keeps its hotspots across tests.
 */
public class MapActivityTest extends MapTestBase {

	/**
	 * Moves the main looper's clock forward, running every task due within that time.
	 */
	private static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Allows 1e-5 degrees on the target and 1e-3 on the zoom.
	 */
	private void assertCamera(double lat, double lon, float zoom) {
		LatLng target = map.getCameraPosition().target;
		assertEquals(lat, target.latitude, 1e-5);
		assertEquals(lon, target.longitude, 1e-5);
		assertEquals(zoom, map.getCameraPosition().zoom, 1e-3);
	}

	@Test
	public void setsUpActionBarMapOnceAndItsControls() throws Exception {
		openMap();
		View bar = activity.getSupportActionBar().getCustomView();
		assertTrue(bar.findViewById(R.id.bar_top_ivRefresh).hasOnClickListeners());
		assertTrue(bar.findViewById(R.id.bar_top_ivMenu).hasOnClickListeners());
		assertTrue(map.isMyLocationEnabled());
		assertFalse(map.getUiSettings().isZoomControlsEnabled());
		assertFalse(map.getUiSettings().isMyLocationButtonEnabled());

		// A full pause-to-resume cycle must not add a second map: the container keeps one child
		// and the fragment keeps the same map object.
		controller.pause().stop().restart().resume();
		idle();
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.map_container)).getChildCount());
		assertSame(map, ((SupportMapFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("MapActivity_MAP")).getExtendedMap());
	}

	@Test
	public void locatesAtTheCurrentFixAndLoadsItsHotspotsFromTheServer() throws Exception {
		server.addWifi("02:00:00:00:02:01", "Near fix", "pw", 12.1001, 108.1001, "");
		// The fix is simulated before the map opens, so the first locate can use it.
		shadowOf(locationManager()).simulateLocation(fix(12.10, 108.10));
		openMap();
		// Right after opening, the camera is still at zoom 2; locating is delayed.
		assertEquals(2f, map.getCameraPosition().zoom, 0);

		// After 1.5 s the camera is on the fix at zoom 17 and hotspots there are loaded.
		later(1500);
		assertCamera(12.10, 108.10, 17);
		waitForMarker("02:00:00:00:02:01");

		// After panning away, the my-location button returns to the fix at zoom 17.
		moveCamera(-40, -60, 5);
		activity.findViewById(R.id.map_btnMyLocation).performClick();
		idle();
		assertCamera(12.10, 108.10, 17);
	}

	@Test
	public void locatesAtTheSavedSpotAndLoadsFromTheDatabaseWhenOffline() throws Exception {
		WifiPreference.getInstance().saveMyLocation(fix(12.30, 108.30));
		openMap();
		// networkDown reads the current activity, which is null until a screen is up, so it comes
		// after openMap.
		networkDown();
		// The hotspot is in the database only, so its marker proves the offline load.
		storeWifi("02:00:00:00:03:01", "Stored", "pw", 12.3001, 108.3001);

		later(1500);
		assertCamera(12.30, 108.30, 17);
		waitForMarker("02:00:00:00:03:01");
	}

	@Test
	public void myLocationButtonStartsLocatingWhenNoSpotIsKnown() throws Exception {
		openMap();
		later(1500); // nothing saved (-1) and no fix: the camera stays
		assertEquals(2f, map.getCameraPosition().zoom, 0);
		later(2000); // that request gives up
		// No location listener remains once the request has given up.
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

		activity.findViewById(R.id.map_btnMyLocation).performClick();
		// The button registers a listener again, and the fix it gets is used by the next tap.
		assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		shadowOf(locationManager()).simulateLocation(fix(12.50, 108.50));
		idle();
		activity.findViewById(R.id.map_btnMyLocation).performClick();
		idle();
		assertCamera(12.50, 108.50, 17);
	}

	@Test
	public void keepsOneMarkerPerHotspotAndDropsOneLoadedOutsideTheScreen() throws Exception {
		String one = "02:00:00:00:05:01", two = "02:00:00:00:05:02";
		server.addWifi(one, "One", "pw", 12.70, 108.70, "");
		openMap();
		moveCamera(12.70, 108.70, 17); // none on screen: the server is asked
		waitForMarker(one);
		storeWifi(two, "Two", "pw", 12.7002, 108.6998);
		moveCamera(12.70, 108.70, 17); // one on screen: the database gives both again
		waitForMarker(two);
		// The database returned "one" again, but it still has a single marker.
		assertEquals(2, map.getMarkers().size());

		// "one" just west of the screen, still inside the radius the server is asked for
		LatLngBounds screen = map.getProjection().getVisibleRegion().latLngBounds;
		// With screen width w the new centre is 0.6w east, so the left edge is 0.1w east of 108.70
		// and "one" lies just outside it.
		moveCamera(12.70, 108.70 + 0.6 * (screen.northeast.longitude - screen.southwest.longitude), 17);
		waitFor("marker of the hotspot off screen removed", () -> marker(one) == null);
		assertNotNull(marker(two));
	}

	@Test
	public void cameraMovesLoadFromTheDatabaseBelowTenOnScreenAndDropOffScreenMarkersAbove500() throws Exception {
		openMap();
		networkDown();
		for (int i = 0; i < 260; i++) {
			// 260 hotspots form a 13 by 20 grid, rows i/20 from -6 to 6 and columns i%20 from -10
			// to 9, 0.0001 degrees apart, one grid per patch.
			double dLat = (i / 20 - 6) * 0.0001, dLon = (i % 20 - 10) * 0.0001;
			storeWifi(String.format("02:00:00:06:%02X:%02X", 1, i), "A" + i, "", 13.10 + dLat, 109.10 + dLon);
			storeWifi(String.format("02:00:00:06:%02X:%02X", 2, i), "B" + i, "", 13.30 + dLat, 109.30 + dLon);
		}
		moveCamera(13.10, 109.10, 17);
		waitFor("first patch", () -> map.getMarkers().size() == 260);
		moveCamera(13.30, 109.30, 17);
		waitFor("second patch", () -> map.getMarkers().size() == 520);

		storeWifi("02:00:00:06:03:00", "Late", "", 13.30, 109.30);
		moveCamera(13.30, 109.30, 17); // 260 on screen: no load; 520 tracked: off-screen ones go
		// Lets every earlier AsyncTask finish, so a load, had one started, would have landed
		// before the checks.
		drainTasks();
		assertNull(marker("02:00:00:06:03:00"));
		// Of 520 tracked markers only 20 go, leaving exactly 500, and none of the 260 on screen is
		// among them.
		assertEquals(500, map.getMarkers().size());
		LatLngBounds screen = map.getProjection().getVisibleRegion().latLngBounds;
		int onScreen = 0;
		for (Marker m : map.getMarkers()) {
			if (screen.contains(m.getPosition())) onScreen++;
		}
		assertEquals(260, onScreen);
	}

	@Test
	public void refreshLoadsWithinFiveKilometresWhileTheIconSpinsAndToastsAFailure() throws Exception {
		String here = "02:00:00:00:07:01", near = "02:00:00:00:07:02", far = "02:00:00:00:07:03";
		server.addWifi(here, "Here", "pw", 13.50, 109.50, "");
		// 0.027 degrees of latitude is about 3 km (0.027 × 111 km), and 0.072 is about 8 km.
		server.addWifi(near, "3 km", "pw", 13.527, 109.50, "");
		server.addWifi(far, "8 km", "pw", 13.572, 109.50, "");
		openMap();
		moveCamera(13.50, 109.50, 17);
		waitForMarker(here);
		moveCamera(13.50, 109.50, 10); // all three on screen, one marker: no load from the server

		View refresh = activity.getSupportActionBar().getCustomView().findViewById(R.id.bar_top_ivRefresh);
		refresh.performClick();
		// The refresh icon spins while the load runs.
		assertNotNull(refresh.getAnimation());
		// the main looper's tasks one by one, so that nothing after the near hotspot's has run
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		while (marker(near) == null) {
			assertTrue("near hotspot loaded", System.currentTimeMillis() < end);
			if (main.isIdle()) Thread.sleep(20); else main.runOneTask();
		}
		// The callback that added the near marker has already stopped the spin.
		assertNull(refresh.getAnimation());
		// spinning again: the load's next callback stops it, the far hotspot's or the last one
		refresh.startAnimation(new RotateAnimation(0, 360));
		waitFor("refresh done", () -> refresh.getAnimation() == null);
		// The 8 km hotspot is beyond the five-kilometre refresh and gets no marker.
		assertNull(marker(far));

		networkDown();
		refresh.performClick();
		waitFor("failure toast", () -> activity.getString(R.string.auto_sync_fail)
				.equals(ShadowToast.getTextOfLatestToast()));
		// A failed refresh stops the spin as well as toasting.
		assertNull(refresh.getAnimation());
	}

	@Test
	public void showsTheNumberOfScannedHotspots() throws Exception {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		// Three scan results on the shadow WifiManager; the count label must read "3".
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Cafe", "02:00:00:00:08:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Home", "02:00:00:00:08:02", "[ESS]", -60, 2437),
				ShadowScanResult.newInstance("Office", "02:00:00:00:08:03", "[WPA2-PSK-CCMP][ESS]", -70, 2462)));
		openMap();
		waitFor("hotspot count", () -> text(R.id.map_tvHotspotCount).equals("3"));
	}

	@Test
	public void infoWindowTapShowsTheDetailsThatBackOrAMapTapClose() throws Exception {
		String id = "02:00:00:00:09:01";
		// Epoch milliseconds for the last successful connection and the last update.
		long lastSuccess = 1700000000000L, lastUpdate = 1710000000000L;
		WifiShareServer.Wifi w = server.addWifi(id, "Cafe", "secret1", 13.70, 109.70, "1 Main St");
		w.unCheckPassword = "secret2";
		w.totalActive = 4;
		w.latestActive = lastSuccess;
		w.updatedOn = lastUpdate;
		openMap();
		moveCamera(13.70, 109.70, 17);
		Marker marker = waitForMarker(id);
		View panel = activity.findViewById(R.id.wifi_detail_frame);

		map.performInfoWindowClick(marker);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The expected dates use this pattern in the JVM's default locale and time zone.
		SimpleDateFormat format = new SimpleDateFormat("hh:mm a MM/dd/yyyy");
		assertEquals("1 Main St", text(R.id.tvAddresses));
		assertEquals("secret1", text(R.id.tvActivePassword));
		assertEquals("secret2", text(R.id.tvUpdatedPassword));
		assertEquals("4 active users", text(R.id.tvTotalActive));
		assertEquals("Last successful connection: " + format.format(new Date(lastSuccess)), text(R.id.tvLastSuccess));
		assertEquals("Updated: " + format.format(new Date(lastUpdate)), text(R.id.tvLastUpdate));

		// Back closes the open panel instead of finishing the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(activity.isFinishing());
		map.performInfoWindowClick(marker);
		// With the panel open, a map tap closes it.
		map.performMapClick(marker.getPosition());
		assertEquals(View.GONE, panel.getVisibility());

		// a tap on the panel keeps map taps from closing it; a tap beside it closes it
		map.performInfoWindowClick(marker);
		activity.findViewById(R.id.detailmarker).performClick();
		map.performMapClick(marker.getPosition());
		assertEquals(View.VISIBLE, panel.getVisibility());
		panel.performClick();
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void clusterInfoWindowZoomsInThenOffersTheSelectDialogAtMaximumZoom() throws Exception {
		String alpha = "02:00:00:00:10:01", beta = "02:00:00:00:10:02";
		server.addWifi(alpha, "Alpha", "pa", 13.90, 109.90, "");
		server.addWifi(beta, "Beta", "pb", 13.90, 109.90, "");
		openMap();
		moveCamera(13.90, 109.90, 17);
		waitForMarker(alpha);
		waitForMarker(beta);
		// Two hotspots at the same point show as one displayed cluster marker holding both.
		Marker cluster = map.getDisplayedMarkers().get(0);
		assertEquals(1, map.getDisplayedMarkers().size());
		assertEquals(2, cluster.getMarkers().size());

		map.performInfoWindowClick(cluster);
		idle();
		// The first tap on the cluster only zooms in on it, to 21, without the select dialog.
		assertCamera(13.90, 109.90, 21);
		assertFalse(ShadowDialog.getLatestDialog() instanceof MarkerSelectFragmentDialog);

		// At zoom 21 a second tap opens the select dialog instead.
		map.performInfoWindowClick(map.getDisplayedMarkers().get(0));
		Dialog select = ShadowDialog.getLatestDialog();
		assertTrue(select instanceof MarkerSelectFragmentDialog);
		ListView list = (ListView) ((ViewGroup) select.findViewById(android.R.id.content)).getChildAt(0);
		// The list order is not fixed, so the row titled Beta is looked up.
		int pick = ((Marker) list.getAdapter().getItem(0)).getTitle().equals("Beta") ? 0 : 1;
		list.performItemClick(null, pick, pick);
		assertFalse(select.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_detail_frame).getVisibility());
		// Picking a row closes the dialog and shows that hotspot's details, here Beta's "pb".
		assertEquals("pb", text(R.id.tvActivePassword));
	}

	@Test
	public void markerTapLooksUpTheAddressInTheBackground() throws Exception {
		String id = "02:00:00:00:11:01";
		openMap();
		storeWifi(id, "Nameless", "pw", 14.10, 110.10); // the database keeps no address
		moveCamera(14.10, 110.10, 17);
		Marker marker = waitForMarker(id);
		assertNull(marker.getSnippet());
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "7 Geo Street");
		// The activity's private geoCoder is reached by reflection so its shadow can return a
		// canned address.
		shadowOf((Geocoder) ReflectionHelpers.getField(activity, "geoCoder"))
				.setFromLocation(Arrays.asList(address));

		map.performMarkerClick(marker);
		// The lookup runs in the background, so the snippet is polled.
		waitFor("address", () -> "7 Geo Street".equals(marker.getSnippet()));
		map.performInfoWindowClick(marker);
		assertEquals("7 Geo Street", text(R.id.tvAddresses));
	}

	@Test
	public void reportButtonSendsTheChosenReasonAndToastsTheOutcome() throws Exception {
		String id = "02:00:00:00:12:01";
		server.addWifi(id, "Reported", "pw", 14.30, 110.30, "");
		openMap();
		moveCamera(14.30, 110.30, 17);
		Marker marker = waitForMarker(id);
		map.performInfoWindowClick(marker);
		activity.findViewById(R.id.btnReport).performClick();
		// The report button closes the detail panel before the reasons dialog shows.
		assertEquals(View.GONE, activity.findViewById(R.id.wifi_detail_frame).getVisibility());

		ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.lvReportErrorContent);
		String reason = (String) reasons.getAdapter().getItem(0);
		reasons.performItemClick(null, 0, 0);
		String device = WifiShareApplication.databaseHandler.getDeviceID();
		// The server records a report as "<device id>: <reason>".
		waitFor("report on the server", () -> server.wifi(id).reports.contains(device + ": " + reason));
		waitFor("toast", () -> activity.getString(R.string.succ_reported).equals(ShadowToast.getTextOfLatestToast()));

		networkDown();
		map.performInfoWindowClick(marker);
		activity.findViewById(R.id.btnReport).performClick();
		reasons = ShadowDialog.getLatestDialog().findViewById(R.id.lvReportErrorContent);
		reasons.performItemClick(null, 1, 1);
		// Checked without waiting: the failure toast is already shown when the click returns.
		assertEquals(activity.getString(R.string.fail_reported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startScanReturnsToTheScanScreen() throws Exception {
		openMap();
		activity.findViewById(R.id.map_btnStartScan).performClick();
		// The map finishes instead of starting a new scan screen.
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
