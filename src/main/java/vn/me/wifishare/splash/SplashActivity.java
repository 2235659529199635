/*
 * Hosts the four-page splash pager and obtains one location fix for the sync page. onCreate builds
 * the location client, the location request and the pager. onStart connects the client when Google
 * Play services reports success, onConnected asks for high-accuracy updates, and the first
 * onLocationChanged saves the fix to WifiPreference and disconnects. onStop also removes updates
 * and disconnects, so no updates outlive the visible activity. The activity also holds the
 * isDataSynched flag that PageSyncFragment reads and sets.
 */
package vn.me.wifishare.splash;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

import vn.me.wifishare.BaseActivity;
import vn.me.wifishare.R;
import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.ui.CirclePageIndicator;

public class SplashActivity extends BaseActivity implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	// Update frequency in milliseconds
	private static final long UPDATE_INTERVAL = 5000L;
	// A fast frequency ceiling in milliseconds
	private static final long FASTEST_INTERVAL = 1000L;

	/**
	 * Built once in onCreate and reused for every connection.
	 */
	private LocationRequest locationRequest;
	private LocationClient locationClient;

	private CirclePageIndicator indicator;
	private ViewPager pager;
	private SplashPagerAdapter adapter;
	
	private ArrayList<Fragment> pages;
	/**
	 * Kept only in memory, so a recreated activity lets the user sync again.
	 */
	private boolean isDataSynched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		initLocation();
		initUI();

	}

	private void initLocation() {
		locationClient = new LocationClient(this, this, this);
		initLocationRequest();
	}

	private void initUI() {

		initFragments();
		pager = (ViewPager) findViewById(R.id.splash_pager);
		adapter = new SplashPagerAdapter(getSupportFragmentManager());
		adapter.setPages(pages);
		pager.setAdapter(adapter);

		indicator = (CirclePageIndicator) findViewById(R.id.splash_indicator);
		indicator.setViewPager(pager);
	}

	/**
	 * The order of additions here is the page order: hello, warning, sync, thank.
	 */
	private void initFragments() {
		pages = new ArrayList<Fragment>();

		pages.add(new PageHelloFragment());
		pages.add(new PageWarningFragment());
		pages.add(new PageSyncFragment());
		pages.add(new PageThankFragment());

	}
	
	public void setDataSynched(){
		isDataSynched = true;
	}
	
	public boolean isDataSynched(){
		return isDataSynched;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Without Play services the client never connects, so no location is saved and
		// onLocationChanged never runs.
		if (isGooglePlayServiceAvailable()) {
			locationClient.connect();
		}

		// Google Analytic
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		// removeLocationUpdates is called only on a connected client, while disconnect runs either
		// way.
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
		}
		locationClient.disconnect();

		super.onStop();

		// Google Analytic
		EasyTracker.getInstance(this).activityStop(this);
	}

	private void initLocationRequest() {
		// Create the LocationRequest object
		locationRequest = LocationRequest.create();
		// Use high accuracy
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the update interval to 5 seconds
		locationRequest.setInterval(UPDATE_INTERVAL);
		// Set the fastest update interval to 1 second
		locationRequest.setFastestInterval(FASTEST_INTERVAL);
	}

	private boolean isGooglePlayServiceAvailable() {
		return GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

		// A resolvable failure opens the Play services resolution screen under
		// CONNECTION_FAILURE_RESOLUTION_REQUEST, whose result onActivityResult handles. Any other
		// failure shows a long toast saying location services are unavailable.
		if (connectionResult.hasResolution()) {
			try {
				// Start an Activity that tries to resolve the error
				connectionResult
						.startResolutionForResult(
								this,
								SplashActivity.CONNECTION_FAILURE_RESOLUTION_REQUEST);
				/*
				 * Thrown if Google Play services canceled the original
				 * PendingIntent
				 */
			} catch (IntentSender.SendIntentException e) {
				// Log the error
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"Sorry. Location services not available to you",
					Toast.LENGTH_LONG).show();
		}

	}

	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	/**
	 * Requests updates only once the client reports connected, and every later connect from
	 * onStart or onActivityResult passes through here again.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		locationClient.requestLocationUpdates(locationRequest, this);

	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Holds the last fix received, which is also persisted through WifiPreference.
	 */
	private Location myLocation;

	@Override
	public void onLocationChanged(Location location) {
		// One fix is enough: after it is saved, updates are removed and the client disconnected,
		// so further fixes arrive only after another connect from onStart.
		myLocation = location;
		WifiPreference.getInstance().saveMyLocation(myLocation);
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
		}
		locationClient.disconnect();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Decide what to do based on the original request code
		switch (requestCode) {

		case CONNECTION_FAILURE_RESOLUTION_REQUEST:
			/*
			 * If the result code is Activity.RESULT_OK, try to connect again
			 */
			switch (resultCode) {
			// Only RESULT_OK retries the connection, and any other result leaves the client
			// disconnected.
			case Activity.RESULT_OK:
				locationClient.connect();
				break;
			}

		}
	}

	@Override
	protected void onResume() {
		// Publishes this activity as WifiShareApplication.currentActivity each time it resumes.
		WifiShareApplication.currentActivity = this;
		super.onResume();
	}

}
