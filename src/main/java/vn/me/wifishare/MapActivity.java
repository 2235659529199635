/*
 * Shows shared wifi hotspots as clustered map markers, with a side menu, Facebook sharing and a
 * detail panel for the hotspot the user picks. onStart builds the map fragment after layout and
 * starts locating once; the found or saved location moves the camera and triggers a load of
 * hotspots, from the server when the network is up and otherwise from the local database. Every
 * loaded Wifi goes through addWifiToMap, which keeps visibleMarkers, a wifiId-to-marker table, in
 * step with the visible region. Camera moves prune that table and reload when few markers remain
 * on screen. Tapping a marker's info window either zooms into a cluster or fills the detail panel
 * from the marker's JSON data.
 */
package vn.me.wifishare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.SupportMapFragment;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.wifishare.adapter.SideBarAdapter;
import vn.me.wifishare.marker.WifiMarkerOption;
import vn.me.wifishare.marker.WifiShareClusterOptionProvider;
import vn.me.wifishare.marker.WifiShareInfoWindowAdapter;
import vn.me.wifishare.model.FacebookInfo;
import vn.me.wifishare.model.SideBarMenuItem;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiListCommand;
import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.ui.MarkerSelectFragmentDialog;
import vn.me.wifishare.util.DialogUtil;
import vn.me.wifishare.util.WifiUtil;

public class MapActivity extends BaseActivity implements
		GoogleMap.OnCameraChangeListener, View.OnClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMapClickListener {

	/**
	 * Request code checked in onActivityResult.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
	private GoogleMap map = null;
	/**
	 * Zoom used whenever the camera is centred on a single location.
	 */
	private static int DEFAULT_ZOOM_LEVEL = 17;
	/**
	 * Zoom from the latest onCameraChange; it stays -1 until the camera has moved once, and
	 * onInfoWindowClick compares it with the map's maximum zoom.
	 */
	private float currentZoomLevel = -1;
	private DrawerLayout sidebar;
	private SideBarAdapter menuAdapter;
	private SupportMapFragment mapFragment;
	private ImageView btnMyLocation;
	private Button btnReport;
	private Button btnShare;
	private Button btnStartScan;
	private ImageView ivAvatar;
	private Location myLocation;
	private FrameLayout detailView;
	private TextView tvHotspotCount;
	AlertDialog enableGPSDialog;
	private ImageView btnRefresh;
	private ImageView btnMenu;
	private Animation rotate;
	private TextView tvAddress;
	private TextView tvActivePassword;
	private TextView tvUpdatePassword;
	private TextView tvTotalActive;
	private TextView tvLastSuccess;
	private TextView tvLastUpdate;
	private Geocoder geoCoder;
	/**
	 * Markers currently placed by this activity, keyed by wifiId so the same hotspot is never
	 * added twice; written by addWifiToMap and pruned in numberOfMarkerVisible.
	 */
	private HashMap<String, Marker> visibleMarkers = new HashMap<String, Marker>();
	/**
	 * Shared by the report button in the detail panel, which reads the wifiId that
	 * showMarkerDetailSpan stored in the button's tag, then hides the panel.
	 */
	private View.OnClickListener onBtnReportClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String wifiId = (String) v.getTag();
			DialogUtil.showReportDialog(MapActivity.this, wifiId);
			detailView.setVisibility(View.GONE);
		}
	};
	LinearLayout detailMarker;
	/**
	 * Guards startGpsListener in onStart so locating starts automatically only once per activity
	 * instance, even though onStart runs again after every stop.
	 */
	private boolean isFirstView = true;
	public TextView tvName;
	public TextView tvScore;
	private ActionBar actionBar;

	/**
	 * Sets up the Geocoder used by onMarkerClick, then inflates the layout and looks up the views;
	 * the map itself is built later, in onStart.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		geoCoder = new Geocoder(this);
		setContentView(R.layout.activity_map);
		onCreateView();
	}

	/**
	 * Posting to detailView defers the map setup until the layout has been attached, and the
	 * further 1500 ms delay lets the map fragment come up before a location is requested; any
	 * error in that step is printed and swallowed so it cannot crash the activity.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Initialise the map once the layout is attached, then start locating
		detailView.post(new Runnable() {

			@Override
			public void run() {
				initGoogleMap();
				detailView.postDelayed(new Runnable() {

					@Override
					public void run() {
						try {
							if (isFirstView) {
								startGpsListener();
								isFirstView = false;
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}, 1500);
			}
		});
		EasyTracker.getInstance(this).activityStart(this);
	}

	/**
	 * Registers the shared scan receiver before scanning so the scan result can be delivered;
	 * onPause unregisters the same instance, so the two calls must stay paired. The side menu is
	 * built here, so it shows a sign-in or sign-out made on another screen.
	 */
	@Override
	protected void onResume() {
		WifiShareApplication.currentActivity = this;
		initMenuListView();
		WifiUtil.registerScanReceiver(getApplicationContext(),
				WifiScanReceiver.getInstance());
		scanWifi();
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	};

	/**
	 * Scans nearby wifi and shows the number of hotspots found.
	 * */
	private void scanWifi() {
		WifiUtil.scanWifi(this, new WifiScanReceiver.OnScanWifiResult() {

			@Override
			public void onScanComplete(List<WifiScanResult> wifiResults) {
				// The count shown is simply the number of scan results, so an empty scan shows 0.
				int hotspotCount = wifiResults.size();
				tvHotspotCount.setText(String.valueOf(hotspotCount));
			}
		});
	}

	/**
	 * Single click handler for the action bar, the map buttons and the detail panel, dispatched by
	 * view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the outer detail frame re-attaches the map click listener that a tap on the
		// inner panel removed, and hides the frame when the panel is showing.
		case R.id.wifi_detail_frame: {
			map.setOnMapClickListener(this);
			if (detailMarker.getVisibility() == View.VISIBLE) {
				detailView.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.bar_top_ivRefresh: {
			// Refresh loads hotspots around the current camera centre; it does nothing before the
			// map exists.
			if (map != null) {
				getWifiDataFromServer(map.getCameraPosition().target.latitude,
						map.getCameraPosition().target.longitude);
			}
			break;
		}
		case R.id.bar_top_ivMenu: {
			sidebar.openDrawer(Gravity.START);
			break;
		}
		case R.id.map_btnMyLocation: {
			// With no known location yet, this starts locating instead of moving the camera.
			if (myLocation != null) {
				Log.d("MapActivity", "myLocation != null");
				moveCameraToLocation(myLocation);
			} else {
				Log.d("MapActivity", "startGpsListener");
				startGpsListener();
			}
			break;
		}
		case R.id.map_btnShare: {
			// When already logged in the share dialog opens here; otherwise sharing is handed to
			// WifiShareApplication after a successful login.
			if (FaceBookUtils.isLoggedIn()) {
				shareFacebook();
			} else {
				FaceBookUtils.login(this, new FaceBookUtils.IFaceBookListener() {

					@Override
					public void onSucceed(Object obj) {
						WifiShareApplication.shareFacebook();
						WifiShareApplication.getFacebookInfo();
					}

					@Override
					public void onFailed(Object obj) {
						Toast.makeText(MapActivity.this,
								MapActivity.this.getString(R.string.login_fb_fail),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			break;
		}
		case R.id.map_btnStartScan: {
			DialogUtil.hideAllDialogs();
			finish();
			break;
		}
		// Tapping inside the panel detaches the map click listener so onMapClick cannot hide the
		// panel in the meantime.
		case R.id.detailmarker: {
			map.setOnMapClickListener(null);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Looks up every view the other methods write to, so it must run before onStart posts the map
	 * setup and before any detail panel is shown.
	 */
	private void onCreateView() {
		btnMyLocation = (ImageView) findViewById(R.id.map_btnMyLocation);
		btnShare = (Button) findViewById(R.id.map_btnShare);
		btnStartScan = (Button) findViewById(R.id.map_btnStartScan);
		detailView = (FrameLayout) findViewById(R.id.wifi_detail_frame);
		detailMarker = (LinearLayout) findViewById(R.id.detailmarker);
		tvHotspotCount = (TextView) findViewById(R.id.map_tvHotspotCount);
		btnReport = (Button) findViewById(R.id.btnReport);
		detailView.setOnClickListener(this);
		detailMarker.setOnClickListener(this);
		btnMyLocation.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		btnStartScan.setOnClickListener(this);

		tvAddress = (TextView) findViewById(R.id.tvAddresses);
		tvTotalActive = (TextView) findViewById(R.id.tvTotalActive);
		tvLastSuccess = (TextView) findViewById(R.id.tvLastSuccess);
		tvActivePassword = (TextView) findViewById(R.id.tvActivePassword);
		tvLastUpdate = (TextView) findViewById(R.id.tvLastUpdate);
		tvUpdatePassword = (TextView) findViewById(R.id.tvUpdatedPassword);

		initActionBar();

		initNavigationDrawer();
	}

	/** config action bar */
	private void initActionBar() {
		// Replaces the standard bar with a custom view that holds the refresh and menu buttons,
		// and blanks the icon and logo so only that view shows.
		actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		this.getSupportActionBar().setDisplayShowTitleEnabled(false);
		View view = getLayoutInflater().inflate(R.layout.bar_top_actionbar,
				null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		btnRefresh = (ImageView) view.findViewById(R.id.bar_top_ivRefresh);
		btnRefresh.setOnClickListener(this);
		btnMenu = (ImageView) view.findViewById(R.id.bar_top_ivMenu);
		btnMenu.setOnClickListener(this);
		actionBar.setCustomView(view, params);
		actionBar.setIcon(android.R.color.transparent);
		actionBar.setLogo(android.R.color.transparent);
	}

	/**
	 * Looks up the avatar, name and score views that the Facebook listener in initMenuListView
	 * writes into, and shows the user's score as the server gives it, with its unit.
	 */
	private void initNavigationDrawer() {
		sidebar = (DrawerLayout) findViewById(R.id.drawer_layout);
		sidebar.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		ivAvatar = (ImageView) findViewById(R.id.sidebar_ivAvatar);
		tvName = (TextView) findViewById(R.id.sidebar_tvName);
		tvScore = (TextView) findViewById(R.id.sidebar_tvScore);
		NetworkService.getUserPoint(new NetworkService.NetworkCallback() {

			@Override
			public void onSuccess(Object point) {
				tvScore.setText(getString(R.string.score_points, point));
			}

			@Override
			public void onFail(Throwable exception) {
			}
		});
	}

	/**
	 * Builds the side menu: the Facebook entry always comes first, its title saying log in or log
	 * out by the current session, and the share entry is added only when logged in.
	 */
	private void initMenuListView() {
		ArrayList<SideBarMenuItem> data = new ArrayList<SideBarMenuItem>();

		SideBarMenuItem fb = new SideBarMenuItem();
		fb.iconResId = R.drawable.sidebar_ico_face;
		fb.action = SideBarAdapter.SideBarAction.FACEBOOK;
		data.add(fb);

		if (!FaceBookUtils.isLoggedIn()) {
			fb.title = getString(R.string.login_fb);
		} else {
			fb.title = getString(R.string.logout_fb);

			SideBarMenuItem shareItem = new SideBarMenuItem();
			shareItem.iconResId = R.drawable.sidebar_ico_share;
			shareItem.title = getString(R.string.share_app_wifi);
			shareItem.action = SideBarAdapter.SideBarAction.SHARE;
			data.add(shareItem);
		}

		menuAdapter = new SideBarAdapter(this);
		menuAdapter.setData(data);
		((ListView) findViewById(R.id.sidebar_lvMenu)).setAdapter(menuAdapter);
		// On a successful Facebook action the result is cast to FacebookInfo and its avatar and
		// name fill the side bar views.
		menuAdapter.setFacebookListener(new FaceBookUtils.IFaceBookListener() {

			@Override
			public void onSucceed(Object t) {
				FacebookInfo facebookInfo = (FacebookInfo) t;
				ivAvatar.setImageBitmap(facebookInfo.facebookAvatar);
				tvName.setText(facebookInfo.facebookName);
			}

			@Override
			public void onFailed(Object obj) {

			}
		});
	}

	/**
	 * Unregisters the scan receiver that onResume registered.
	 */
	@Override
	protected void onPause() {
		WifiUtil.unRegisterScanReceiver(getApplicationContext(),
				WifiScanReceiver.getInstance());
		super.onPause();
	}

	/**
	 * Check if google play service is available.
	 * 
	 * @return status of play service
	 */
	private boolean isGooglePlayServiceAvailable() {
		// Any result other than SUCCESS, including an update being required, counts as
		// unavailable.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		return (resultCode == ConnectionResult.SUCCESS);
	}

	/**
	 * Initialize google map fragment.
	 */
	private void initGoogleMap() {
		// The fragment is looked up by a fixed tag first so that running again on a later onStart
		// reuses the existing fragment instead of adding a second map.
		if (isGooglePlayServiceAvailable()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// Create fragment tag from the activity class.
			String fragmentTag = MapActivity.class.getSimpleName() + "_MAP";
			// Try to find existing instance of fragment.
			mapFragment = (SupportMapFragment) fragmentManager
					.findFragmentByTag(fragmentTag);
			// Check if fragment instance exists.
			if (mapFragment == null) {
				// Create fragment instance and attach to the container view.
				mapFragment = createMapFragment();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				fragmentTransaction.add(R.id.map_container, mapFragment,
						fragmentTag);
				// Allowing state loss lets the commit go through even if it runs after the
				// activity's state has been saved.
				fragmentTransaction.commitAllowingStateLoss();
			}
			// Try to initialize the map if not already.
			getMap();
		} else {
			// On failure the Play Services error dialog for the returned status is shown, and no
			// map is created on this run.
			int checkGooglePlayServices = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (checkGooglePlayServices != ConnectionResult.SUCCESS) {
				// google play services is missing!!!!
				/*
				 * Returns status code indicating whether there was an error.
				 * Can be one of following in ConnectionResult: SUCCESS,
				 * SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED,
				 * SERVICE_DISABLED, SERVICE_INVALID.
				 */
				GooglePlayServicesUtil.getErrorDialog(checkGooglePlayServices,
						this, 1122).show();
			}
			Log.d("MAP", "Google Play Service isn't available!");
		}
	}

	/**
	 * Create and return new supported map fragment instance.
	 * 
	 * @return new map fragment instance
	 */
	protected SupportMapFragment createMapFragment() {
		// Builds the map-extensions fragment whose getExtendedMap supplies the clustering map used
		// throughout.
		return SupportMapFragment.newInstance();
	}

	/**
	 * Turns on clustering for the map; cluster markers get their look from
	 * WifiShareClusterOptionProvider and are the markers that isCluster reports as true in the
	 * click handlers.
	 */
	private void setupClustering() {
		ClusteringSettings settings = new ClusteringSettings();
		settings.addMarkersDynamically(true);
		settings.clusterOptionsProvider(new WifiShareClusterOptionProvider(
				getResources()));
		map.setClustering(settings);
	}

	/**
	 * Asks LocationService for a location with a 2000 value and stores whatever the callback
	 * delivers in myLocation; the code right after the request reads myLocation at once, so it
	 * only sees a location the callback has already delivered.
	 */
	private void startGpsListener() {
		LocationService.getInstance().getLocationAsync(this, 2000,
				new LocationService.LocationResult() {

					@Override
					public void gotLocation(Location location) {
						myLocation = location;
						if (myLocation != null) {
							Log.e("MAP_ACTIVITY", "Tra ve dia chi");
						}
					}
				});
		// Without a current fix, the saved location is used; a saved latitude or longitude of -1
		// is treated as no location, and myLocation is reset to null so the next tap on the
		// location button tries again.
		if (myLocation == null) {
			// Dung vi tri cua lan cuoi cung
			myLocation = WifiPreference.getInstance().getMyLocation(this);

			// Vi tri cua lan dau tien
			if (myLocation.getLatitude() != -1 && myLocation.getLongitude() != -1) {
				moveCameraToLocation(myLocation);
			} else {
				myLocation = null;
			}
		} else {
			// A current fix is saved first so it can serve as the fallback on a later start.
			WifiPreference.getInstance().saveMyLocation(myLocation);
			moveCameraToLocation(myLocation);
		}
	}

	/**
	 * Radius is the km distance from the camera centre to the visible region's north-east corner,
	 * capped at 5; for example 3200 m gives 3.2 and 8000 m gives 5.0.
	 */
	private void getWifiDataFromServer(final double latitude, double longitude) {
		float radius = getScreenRadiusInKm();
		if (radius > 5.0f) {
			radius = 5.0f;
		}

		WifiListCommand wifiListCommand = new WifiListCommand();
		wifiListCommand.setLatitude(latitude);
		wifiListCommand.setLongitude(longitude);
		wifiListCommand.setRadius(radius);

		// The rotation animation is loaded once and reused; it spins the refresh icon until the
		// first progress update, success or failure clears it.
		if (rotate == null) {
			rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
		}
		btnRefresh.startAnimation(rotate);
		NetworkService.getWifiData(this, wifiListCommand, new NetworkService.NetworkProgressCallback() {

			@Override
			public void onProgressUpdate(Object callbackData) {
				btnRefresh.clearAnimation();
				if (callbackData != null) {
					Wifi w = (Wifi) callbackData;
					// Them vao map
					addWifiToMap(w);
				}
			}

			@Override
			public void onSuccess(Object callbackData) {
				btnRefresh.clearAnimation();
				isFinishing();
			}

			@Override
			public void onFail(Throwable ex) {
				btnRefresh.clearAnimation();
				// The failure toast is skipped when the activity is already finishing.
				if (!isFinishing()) {
					Toast.makeText(MapActivity.this,
							getString(R.string.auto_sync_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Move camera to the location specified.
	 * 
	 * @param location
	 *            location to animate camera to
	 */
	private boolean moveCameraToLocation(Location location) {
		// Returns true only when a map was available and the camera animation was started; a null
		// location or any error thrown on the way leaves it false.
		boolean result = false;
		if (location != null) {
			try {
				// Check if we are able to get the map.
				if (map == null) {
					map = getMap();
				}
				// Check if we are able to get the map.
				if (map != null) {
					// Animate the map to the specified location.
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(
							new LatLng(location.getLatitude(), location
									.getLongitude()), DEFAULT_ZOOM_LEVEL));

					/* Refresh map with data from internet */
					if (NetworkService.isNetworkAvailable()) {
						Log.e("MAP_ACTIVITY", "Tra ve dia chi");
						getWifiDataFromServer(location.getLatitude(),
								location.getLongitude());
					} else {
						/* Lay data tu local */
						WifiShareApplication.databaseHandler
								.getWifisServerAsync(
										new WifiShareDatabaseHandler.DatabaseProgressUpdateCallback() {

											@Override
											public void onProgress(
													Object callbackData) {
												Wifi w = (Wifi) callbackData;
												addWifiToMap(w);
											}

											@Override
											public void onComplete(
													Object callbackData) {
											}
										},
										map.getProjection()
												.getVisibleRegion().latLngBounds);
					}

					result = true;
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Move camera to show the bounds specified.
	 * 
	 * @param bounds
	 *            bounds to animate camera to
	 */
	private void moveCameraToBounds(LatLngBounds bounds) {
		// Check if we are able to get the map.
		if (map == null) {
			map = getMap();
		}
		// Check if we are able to get the map.
		if (map != null) {
			// Animate the map to the specified bounds.
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		}
	}

	/**
	 * Manage the result of sub activities started for result.
	 * 
	 * @param requestCode
	 *            activity request code
	 * @param resultCode
	 *            activity result code
	 * @param data
	 *            result intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only CONNECTION_FAILURE_RESOLUTION_REQUEST is matched, and its result triggers no
		// action.
		switch (requestCode) {
		case CONNECTION_FAILURE_RESOLUTION_REQUEST:
			switch (resultCode) {
			case Activity.RESULT_OK:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open detail panel; only a second press leaves the activity.
		if (detailView.getVisibility() == View.VISIBLE) {
			detailView.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}

	/**
	 * Counts tracked markers inside the visible bounds and, while more than 500 are tracked, also
	 * removes off-screen ones from both the map and the table. Example: 600 tracked with 550 off
	 * screen removes 100 off-screen markers and stops at 500. Keys are copied to an array first so
	 * removing entries cannot break the loop.
	 */
	private synchronized int numberOfMarkerVisible() {
		LatLngBounds bound = getMap().getProjection().getVisibleRegion().latLngBounds;
		String[] keys = new String[visibleMarkers.size()];
		visibleMarkers.keySet().toArray(keys);
		int result = 0;
		for (int i = 0; i < keys.length; i++) {
			if (bound.contains(visibleMarkers.get(keys[i]).getPosition())) {
				result++;
			} else {
				if (visibleMarkers.size() > 500) {
					visibleMarkers.get(keys[i]).remove();
					visibleMarkers.remove(keys[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Clears everything drawn on the map but leaves visibleMarkers as it is.
	 */
	public void clearOnScreenMarkers() {
		if (map != null) {
			map.clear();
		}
	}

	/**
	 * Fetch wifi list from the server.
	 */
	private void getWifiDataOnCameraChange() {
		// Check google map instance.
		if (map == null) {
			getMap();
		}

		// Unlike getWifiDataFromServer, the radius here is sent without the 5 km cap.
		WifiListCommand command = new WifiListCommand();
		command.setLatitude(map.getCameraPosition().target.latitude);
		command.setLongitude(map.getCameraPosition().target.longitude);
		command.setRadius(getScreenRadiusInKm());

		NetworkService.getWifiData(this, command, new NetworkService.NetworkProgressCallback() {

			@Override
			public void onSuccess(Object callbackData) {

			}

			@Override
			public void onProgressUpdate(Object callbackData) {
				Wifi w = (Wifi) callbackData;
				addWifiToMap(w);
			}

			// When the server call fails, the local database fills the current visible bounds
			// instead.
			@Override
			public void onFail(Throwable ex) {
				/* Lay data tu local */
				WifiShareApplication.databaseHandler.getWifisServerAsync(
						new WifiShareDatabaseHandler.DatabaseProgressUpdateCallback() {

							@Override
							public void onProgress(Object callbackData) {
								Wifi w = (Wifi) callbackData;
								addWifiToMap(w);
							}

							@Override
							public void onComplete(Object callbackData) {
							}
						}, map.getProjection().getVisibleRegion().latLngBounds);
			}
		});
	}

	@SuppressWarnings("unused")
	private boolean isVisibleOnScreen(double latitude, double longitude) {
		if (map == null) {
			getMap();
		}

		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

		return bounds.contains(new LatLng(latitude, longitude));
	}

	/**
	 * Get map instance creating it if necessary.
	 * 
	 * @return map instance
	 */
	private GoogleMap getMap() {
		if (map == null) {
			map = mapFragment.getExtendedMap();
			if (map != null) {
				map.setMyLocationEnabled(true);
				map.getUiSettings().setZoomControlsEnabled(false);
				map.getUiSettings().setMyLocationButtonEnabled(false);
				map.setOnCameraChangeListener(this);
				map.setOnMapClickListener(this);
				map.setOnInfoWindowClickListener(this);
				map.setOnMarkerClickListener(this);
				map.setInfoWindowAdapter(new WifiShareInfoWindowAdapter(this));
				setupClustering();
			}
		}
		return map;
	}

	/**
	 * Returns the distance in metres, taken from the first slot that Location.distanceBetween
	 * fills.
	 */
	private float distanceBetween(double lat1, double lon1, double lat2,
			double lon2) {
		float[] result = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, result);
		return result[0];
	}

	/**
	 * Half-diagonal of the visible region in km: camera target to the north-east corner, divided
	 * by 1000.
	 */
	private float getScreenRadiusInKm() {
		if (map == null) {
			getMap();
		}

		LatLng northEastLocation = map.getProjection().getVisibleRegion().latLngBounds.northeast;
		float distance = distanceBetween(
				map.getCameraPosition().target.latitude,
				map.getCameraPosition().target.longitude,
				northEastLocation.latitude, northEastLocation.longitude);
		return distance / 1000.0f;
	}

	/**
	 * Shows a wait dialog, then requests the share link; both outcomes close the dialogs and open
	 * a Facebook feed dialog for the active session, and a post without error gets a confirmation
	 * shown on the application's current activity.
	 */
	private void shareFacebook() {
		DialogUtil.showWaitDialog(this, getString(R.string.watting), true);
		NetworkService.getFacebookShareLink(this, new NetworkService.NetworkCallback() {

			@Override
			public void onSuccess(Object callbackData) {
				DialogUtil.hideAllDialogs();
				// On success the name and link come from the database handler, plus the picture
				// that NetworkService holds.
				Bundle params = new Bundle();
				params.putString("name",
						WifiShareApplication.databaseHandler.getNameShareFacebook());
				params.putString("link",
						WifiShareApplication.databaseHandler.getLinkShareFacebook());
				params.putString("picture",
						NetworkService.imageShareFacebook);
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
						MapActivity.this, Session.getActiveSession(), params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if (error == null) {
									// When the story is posted,
									// echo it to user.
									String message = getString(R.string.share_app_wifi_succ);
									DialogUtil.showOkDialog(
											WifiShareApplication.currentActivity,
											getString(R.string.happy),
											message, null);
								}

							}
						}).build();
				feedDialog.show();
			}

			@Override
			public void onFail(Throwable ex) {
				// On failure the stored link is still used, a null name is replaced by a default
				// string, and no picture is sent.
				String link = WifiShareApplication.databaseHandler.getLinkShareFacebook();
				String name = WifiShareApplication.databaseHandler.getNameShareFacebook();
				name = name == null ? getString(R.string.used_wifi_around)
						: name;
				Bundle params = new Bundle();
				params.putString("name", name);
				params.putString("link", link);
				DialogUtil.hideAllDialogs();
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
						MapActivity.this, Session.getActiveSession(), params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {

							@Override
							public void onComplete(Bundle values,
									FacebookException error) {
								if (error == null) {
									// When the story is posted,
									// echo it to user.
									String message = getString(R.string.share_app_wifi_succ);
									DialogUtil.showOkDialog(
											WifiShareApplication.currentActivity,
											getString(R.string.happy),
											message, null);
								}

							}
						}).build();
				feedDialog.show();
			}
		});
	}

	/**
	 * On every camera move: fewer than 10 markers on screen loads the visible bounds from the
	 * local database, and exactly 0 with network available also asks the server, so both loads can
	 * run for one move.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		currentZoomLevel = position.zoom;
		/** show data from local */
		int numVisibleMarker = numberOfMarkerVisible();
		if (numVisibleMarker < 10) {
			WifiShareApplication.databaseHandler
					.getWifisServerAsync(new WifiShareDatabaseHandler.DatabaseProgressUpdateCallback() {

						@Override
						public void onProgress(Object callbackData) {
							Wifi w = (Wifi) callbackData;
							addWifiToMap(w);

						}

						@Override
						public void onComplete(Object callbackData) {
						}
					}, getMap().getProjection().getVisibleRegion().latLngBounds);
		}

		/** getWifiDataOnCameraChange if no marker available on screen */

		if (numVisibleMarker == 0 && NetworkService.isNetworkAvailable()) {
			getWifiDataOnCameraChange();
		}

	}

	/**
	 * Synchronized because database and network callbacks both feed in. A Wifi inside the visible
	 * bounds gets a marker unless its wifiId is already tracked; one outside has its tracked
	 * marker removed, so off-screen hotspots do not pile up.
	 */
	private synchronized void addWifiToMap(Wifi w) {
		if (getMap() != null) {
			LatLngBounds bound = map.getProjection().getVisibleRegion().latLngBounds;
			if (bound.contains(new LatLng(w.getLatitude(), w.getLongitude()))) {
				if (!visibleMarkers.containsKey(w.getWifiId())) {
					visibleMarkers.put(w.getWifiId(),
							map.addMarker(getMarkerOptionForWifi(w)));
				}
			} else {
				if (visibleMarkers.containsKey(w.getWifiId())) {
					visibleMarkers.get(w.getWifiId()).remove();
					visibleMarkers.remove(w.getWifiId());
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void addWifisToMap(List<Wifi> list) {
		if (getMap() != null) {
			LatLngBounds bound = map.getProjection().getVisibleRegion().latLngBounds;
			for (Wifi w : list) {
				if (bound.contains(new LatLng(w.getLatitude(), w.getLongitude()))) {
					if (!visibleMarkers.containsKey(w.getWifiId())) {
						visibleMarkers.put(w.getWifiId(),
								map.addMarker(getMarkerOptionForWifi(w)));
					}
				} else {
					if (visibleMarkers.containsKey(w.getWifiId())) {
						visibleMarkers.get(w.getWifiId()).remove();
						visibleMarkers.remove(w.getWifiId());
					}
				}
			}
		}
	}

	/**
	 * The Wifi is attached as the marker's data; showMarkerDetailSpan later parses that data's
	 * string form as JSON.
	 */
	private MarkerOptions getMarkerOptionForWifi(Wifi w) {
		WifiMarkerOption markerOpt = new WifiMarkerOption(w.getLatitude(),
				w.getLongitude());
		markerOpt.setWifiId(w.getWifiId());
		markerOpt.setTitle(w.getWifiName());
		markerOpt.setDes(w.getAddress());
		markerOpt.data(w);
		return markerOpt;
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// For a single marker with no snippet while online, the first address line at the marker
		// is looked up in the background and becomes its snippet; clusters and markers that
		// already have a snippet skip this.
		if (marker != null && !marker.isCluster()) {
			// if address isn't available
			if (marker.getSnippet() == null && NetworkService.isNetworkAvailable()) {
				new AsyncTask<Marker, Void, String>() {

					@Override
					protected String doInBackground(Marker... params) {
						// The lookup returns the first address line, or an empty string when there
						// is no network, no match or an IOException.
						Marker marker = params[0];
						try {
							if (NetworkService.isNetworkAvailable()) {
								List<Address> listAddresses = geoCoder
										.getFromLocation(marker
												.getPosition().latitude,
												marker.getPosition().longitude,
												1);
								if (listAddresses != null
										&& listAddresses.size() > 0) {
									return listAddresses.get(0).getAddressLine(
											0);
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						return "";
					}

					@Override
					protected void onPostExecute(String result) {
						marker.setSnippet(result);
					}

				}.execute(marker);
			}
		}
		// Returning false keeps the map's default marker click behaviour, centring the map and
		// opening the info window.
		return false;
	}

	/**
	 * Tapping a cluster's info window zooms to fit its markers; if the last recorded zoom is
	 * already the maximum, zooming cannot split them, so a list dialog lets the user pick one. A
	 * single marker opens the detail panel directly.
	 */
	@Override
	public void onInfoWindowClick(final Marker marker) {
		if (marker.isCluster()) {
			List<Marker> markers = marker.getMarkers();
			final LatLngBounds.Builder builder = LatLngBounds.builder();
			for (Marker m : markers) {
				builder.include(m.getPosition());
			}
			final LatLngBounds bounds = builder.build();
			moveCameraToBounds(bounds);
			if (currentZoomLevel >= map.getMaxZoomLevel()) {
				showMarkerSelectDialog(markers);
			}
		} else
			showMarkerDetailSpan(marker);
	}

	/**
	 * The chosen marker from the dialog goes to the same detail panel as a direct tap.
	 */
	private void showMarkerSelectDialog(List<Marker> markers) {
		MarkerSelectFragmentDialog dialog = new MarkerSelectFragmentDialog(
				this, markers);
		dialog.setListener(new MarkerSelectFragmentDialog.OnMarkerSelected() {

			@Override
			public void onMarkerSelected(Marker selectedMarker) {
				showMarkerDetailSpan(selectedMarker);
			}
		});
		dialog.show();
	}

	/**
	 * Shows the panel, then parses the marker's data as JSON; a parse failure leaves the panel
	 * visible with its old text, and the report listener is attached either way.
	 */
	private void showMarkerDetailSpan(final Marker marker) {
		detailView.setVisibility(View.VISIBLE);
		try {
			JSONObject jmarker = new JSONObject(marker.getData().toString());
			tvAddress.setText(marker.getSnippet());
			tvActivePassword.setText(jmarker.optString("wifiPassword"));
			tvUpdatePassword.setText(jmarker.optString("unCheckWifiPassword"));
			tvTotalActive.setText(jmarker.optInt("totalActive") + " "
					+ getString(R.string.num_online));
			// Times are formatted as hour, minute, am/pm and month/day/year; a latestActive of 0
			// shows only the label, while updatedOn is always formatted.
			String latestActive = new SimpleDateFormat("hh:mm a MM/dd/yyyy")
					.format(new Date(jmarker.optLong("latestActive")));
			tvLastSuccess.setText(getString(R.string.succ_login_last)
					+ (jmarker.optLong("latestActive") == 0 ? "" : latestActive));
			String updatedOn = new SimpleDateFormat("hh:mm a MM/dd/yyyy")
					.format(new Date(jmarker.optLong("updatedOn")));
			tvLastUpdate.setText(getString(R.string.update) + updatedOn);
			// The wifiId stored here is what onBtnReportClick reads to report this hotspot.
			btnReport.setTag(jmarker.optString("wifiId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		btnReport.setOnClickListener(onBtnReportClick);
	}

	/**
	 * A map tap hides the panel only while the inner panel is visible and the map click listener
	 * is attached.
	 */
	@Override
	public void onMapClick(LatLng point) {
		if (detailMarker.getVisibility() == View.VISIBLE) {
			detailView.setVisibility(View.GONE);
		}
	}

	/**
	 * Callback with a single untyped argument.
	 */
	public interface ActionListener {
		public void actionPerform(Object param);
	}
}
