/*
 * Keeps the app's settings in the private "WifiShare" shared preferences: a splash-seen flag, the
 * last known location, the search radius, and the Facebook id and name. init must run before
 * getInstance, which throws until it has; later init calls keep the first context. Every save
 * commits synchronously before it returns.
 */
package vn.me.wifishare;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;

import vn.me.wifishare.model.FacebookInfo;
import vn.me.wifishare.util.LocationUtils;

public class WifiPreference {
	private static final String MY_LOCATION_TIME = "MY_LOCATION_TIME";
	private static final String MY_LOCATION_LATITUDE = "MY_LOCATION_LATITUDE";
	private static final String MY_LOCATION_LONGITUDE = "MY_LOCATION_LONGITUDE";
	private static final String MY_LOCATION_PROVIDER = "MY_LOCATION_PROVIDER";
	private static final String MY_LOCATION_ACCURACY = "MY_LOCATION_ACCURACY";
	private static final String CURRENT_RADIUS = "CURRENT_RADIUS";
	private static final String FACEBOOK_ID = "FACEBOOK_ID";
	private static final String FACEBOOK_NAME = "FACEBOOK_NAME";
	private static final String READ_SPLASH = "READ_SPLASH";
	private SharedPreferences pref = null;
	/**
	 * Static and used only as the sign that init has run.
	 */
	private static Context mContext;
	private static WifiPreference instance = null;

	private WifiPreference(Context context) {
		mContext = context;
		pref = context.getSharedPreferences("WifiShare", Context.MODE_PRIVATE);
	}
	
	/**
	 * Not synchronized: it creates the instance only if none exists yet.
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new WifiPreference(context);
		}
	}

	public static synchronized WifiPreference getInstance() {
		if (mContext == null) {
			throw new NullPointerException("WifiPreference haven't init yet!");
		}
		return instance;
	}
	
	public void setReadSplash() {
		Editor editor = pref.edit();
		editor.putBoolean(READ_SPLASH, true);
		editor.commit();
	}
	
	public boolean isReadSplash() {
		return pref.getBoolean(READ_SPLASH, false);
	}
	
	/**
	 * Latitude and longitude are stored as floats, so about seven significant digits survive. For
	 * example, 10.7626225 reads back near 10.762622.
	 */
	public void saveMyLocation(Location myLocation) {
		Editor editor = pref.edit();
		editor.putLong(MY_LOCATION_TIME, myLocation.getTime());
		editor.putFloat(MY_LOCATION_LATITUDE, (float) myLocation.getLatitude());
		editor.putFloat(MY_LOCATION_LONGITUDE, (float) myLocation.getLongitude());
		editor.putString(MY_LOCATION_PROVIDER, myLocation.getProvider());
		editor.putFloat(MY_LOCATION_ACCURACY, myLocation.getAccuracy());
		editor.commit();
	}
	
	/**
	 * With no context, no newer fix is looked up and the stored values are returned as they are.
	 */
	public Location getMyLocation() {
		return getMyLocation(null);
	}
	
	public Location getMyLocation(Context context) {
		// With nothing saved, this gives latitude and longitude of -1, time 0, a null provider and
		// accuracy 0. A Location object is still returned, never null.
		float latitude = pref.getFloat(MY_LOCATION_LATITUDE, -1);
		float longitude = pref.getFloat(MY_LOCATION_LONGITUDE, -1);
		long time = pref.getLong(MY_LOCATION_TIME, 0);
		String provider = pref.getString(MY_LOCATION_PROVIDER, null);
		float accuracy = pref.getFloat(MY_LOCATION_ACCURACY, 0);
		Location storedLocation = new Location(provider);
		storedLocation.setLatitude(latitude);
		storedLocation.setLongitude(longitude);
		storedLocation.setTime(time);
		storedLocation.setAccuracy(accuracy);
		Location lastKnownLocation;
		if (context != null) {
			lastKnownLocation = LocationUtils.getLastLocation(context);
			if (lastKnownLocation != null) {
				// A last-known fix that LocationUtils judges better than the stored one is saved
				// first, so later calls without a context also return it.
				if (LocationUtils.isBetterLocation(lastKnownLocation, storedLocation)) {
					saveMyLocation(lastKnownLocation);
					return lastKnownLocation;
				}
			}
		}
		return storedLocation;
	}
	
	public void saveCurrentRadius(float radius) {
		Editor editor = pref.edit();
		editor.putFloat(CURRENT_RADIUS, radius);
		editor.commit();
	}
	
	public float getCurrentRadius() {
		// Gives 0 when no radius has been saved.
		return pref.getFloat(CURRENT_RADIUS, 0);
	}
	
	/**
	 * The id and the name are stored; the avatar is not.
	 */
	public void saveFacebookInfo(FacebookInfo facebookInfo) {
		Editor editor = pref.edit();
		editor.putString(FACEBOOK_ID, facebookInfo.facebookID);
		editor.putString(FACEBOOK_NAME, facebookInfo.facebookName);
		editor.commit();
	}
	
	public FacebookInfo getFacebookInfo() {
		FacebookInfo fbInfo = new FacebookInfo();
		// Without a saved id or name these give empty strings, not null.
		fbInfo.facebookID = pref.getString(FACEBOOK_ID, "");
		fbInfo.facebookName = pref.getString(FACEBOOK_NAME, "");
		return fbInfo;
	}
}
