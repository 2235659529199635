package vn.me.wifishare.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;

public class LocationUtils {

	private static final long TWO_MINUTES = 2 * 60 * 1000L;

	/**
	 * The newest last known fix over all of LocationManager's providers, enabled or not, or null
	 * when none has one. A provider that refuses the request (missing permission) is skipped.
	 */
	public static Location getLastLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}
		List<String> providers = locationManager.getAllProviders();
		if (providers == null) {
			return null;
		}
		Location newest = null;
		for (String provider : providers) {
			Location location;
			try {
				location = locationManager.getLastKnownLocation(provider);
			} catch (SecurityException e) {
				continue;
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * Whether location should replace current. Any fix beats none, and a null location never wins.
	 * A fix more than two minutes newer wins and one more than two minutes older loses, whatever
	 * their accuracy. Within two minutes, the more accurate one (smaller radius) wins, and an
	 * equally accurate one wins only if it comes from the same provider.
	 */
	public static boolean isBetterLocation(Location location, Location current) {
		if (location == null) {
			return false;
		}
		if (current == null) {
			return true;
		}

		long timeDelta = location.getTime() - current.getTime();
		if (timeDelta > TWO_MINUTES) {
			return true;
		} else if (timeDelta < -TWO_MINUTES) {
			return false;
		}

		float accuracy = location.getAccuracy();
		float currentAccuracy = current.getAccuracy();
		if (accuracy < currentAccuracy) {
			return true;
		}
		return accuracy == currentAccuracy
				&& isSameProvider(location.getProvider(), current.getProvider());
	}

	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
