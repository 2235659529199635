package vn.me.wifishare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import vn.me.wifishare.model.Wifi;

/**
 * Opens MapActivity from the scan screen as a returning user does, and gives the map tests their
 * looks at the map, the dialogs and the host (network, location).
 */
public abstract class MapTestBase extends HostTestBase {

	protected ActivityController<MapActivity> controller;
	protected MapActivity activity;
	protected GoogleMap map;

	/** A returning user (splash read) with no saved location. */
	@Before
	public void returningUser() throws Exception {
		WifiPreference.getInstance().setReadSplash();
		Location none = new Location("gps");
		none.setLatitude(-1);
		none.setLongitude(-1);
		WifiPreference.getInstance().saveMyLocation(none);
	}

	/** Taps the scan screen's map button and opens the map it starts. */
	protected void openMap() throws Exception {
		Activity scan = launch();
		waitForStartUp();
		drainTasks(); // the scan screen's own scan is done before the map asks for one
		scan.findViewById(R.id.scan_btnMap).performClick();
		controller = Robolectric.buildActivity(MapActivity.class,
				shadowOf(scan).getNextStartedActivity()).setup();
		activity = controller.get();
		idle();
		map = ((SupportMapFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("MapActivity_MAP")).getExtendedMap();
	}

	protected static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	protected static LocationManager locationManager() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Takes the network away from the screen that NetworkService asks. */
	protected static void networkDown() {
		shadowOf((ConnectivityManager) WifiShareApplication.currentActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The user pans and zooms the map. */
	protected void moveCamera(double lat, double lon, float zoom) throws Exception {
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
		idle();
	}

	protected Marker marker(String wifiId) {
		for (Marker m : map.getMarkers()) {
			if (wifiId.equalsIgnoreCase(((Wifi) m.getData()).getWifiId())) return m;
		}
		return null;
	}

	protected Marker waitForMarker(final String wifiId) throws Exception {
		waitFor("marker " + wifiId, () -> marker(wifiId) != null);
		return marker(wifiId);
	}

	/** Stores a hotspot in the app's database only, as an earlier download would have. */
	protected static void storeWifi(String wifiId, String name, String password, double lat, double lon) {
		Wifi wifi = new Wifi();
		wifi.setWifiId(wifiId);
		wifi.setWifiName(name);
		wifi.setWifiPassword(password);
		wifi.setUnCheckWifiPassword("");
		wifi.setLatitude(lat);
		wifi.setLongitude(lon);
		WifiShareApplication.databaseHandler.insertWifiServer(wifi);
	}

	/** Waits until every AsyncTask started so far has run (AsyncTask.execute runs them one by one). */
	protected static void drainTasks() throws Exception {
		final AtomicBoolean done = new AtomicBoolean();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				done.set(true);
			}
		}.execute();
		waitFor("earlier tasks", done::get);
	}

	/** Every text the dialog shows. */
	protected static List<String> texts(Dialog dialog) {
		List<String> texts = new ArrayList<String>();
		collect(dialog.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
