package vn.me.wifishare;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import vn.me.wifishare.util.LocationUtils;

/**
 * Gets one location fix without blocking: asks every enabled provider for updates and delivers
 * the first fix, or the best last known one when the time runs out.
 */
public class LocationService {

	private static LocationService instance;

	public static synchronized LocationService getInstance() {
		if (instance == null) {
			instance = new LocationService();
		}
		return instance;
	}

	/**
	 * Each call is its own request and calls result.gotLocation exactly once, on the main thread:
	 * with the first fix any enabled provider reports, or, after timeout milliseconds without one,
	 * with LocationUtils.getLastLocation, which may be null. When no provider is enabled (or none
	 * may be asked) that last known fix is delivered at once, before this returns. Updates are
	 * removed as soon as the result is delivered.
	 */
	public void getLocationAsync(Context context, int timeout, LocationResult result) {
		new LocationRequest(context.getApplicationContext() != null ? context
				.getApplicationContext() : context, result).start(timeout);
	}

	public interface LocationResult {
		public void gotLocation(Location location);
	}

	private static class LocationRequest implements LocationListener, Runnable {
		private final Context context;
		private final LocationResult result;
		private final LocationManager locationManager;
		private final Handler handler = new Handler(Looper.getMainLooper());
		private boolean delivered = false;

		LocationRequest(Context context, LocationResult result) {
			this.context = context;
			this.result = result;
			this.locationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		void start(int timeout) {
			List<String> requested = new ArrayList<String>();
			if (locationManager != null) {
				List<String> providers = locationManager.getProviders(true);
				if (providers != null) {
					for (String provider : providers) {
						try {
							locationManager.requestLocationUpdates(provider, 0, 0, this,
									Looper.getMainLooper());
							requested.add(provider);
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (requested.isEmpty()) {
				// Nothing can report a new fix, so there is no point in waiting.
				run();
			} else {
				handler.postDelayed(this, timeout);
			}
		}

		/**
		 * The timeout: gives up waiting and delivers the last known fix.
		 */
		@Override
		public void run() {
			deliver(LocationUtils.getLastLocation(context));
		}

		private synchronized void deliver(Location location) {
			if (delivered) {
				return;
			}
			delivered = true;
			handler.removeCallbacks(this);
			if (locationManager != null) {
				try {
					locationManager.removeUpdates(this);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
			if (result != null) {
				result.gotLocation(location);
			}
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				deliver(location);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
