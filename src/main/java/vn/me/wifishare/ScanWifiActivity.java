/*
 * The launcher and main screen: lists the hotspots around, each with its state, and acts on a
 * tapped row by that state (join, ask for a password or a login, or share the connected network's
 * password). The list is filled by a scan on every resume. The first start opens the splash until
 * it has been read, and a "connected with" notification brings the user here with that network as
 * JSON under noti_add_wifi, which opens the add network dialog for it.
 */
package vn.me.wifishare;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;

import java.util.List;

import vn.me.wifishare.adapter.HotspotAdapter;
import vn.me.wifishare.constant.SecurityMode;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.splash.SplashActivity;
import vn.me.wifishare.util.DialogUtil;
import vn.me.wifishare.util.StringUtils;
import vn.me.wifishare.util.WifiUtil;

public class ScanWifiActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = "ScanWifiActivity";

	/**
	 * Extra of the "connected with" notification: the Gson JSON of the network's WifiInfo.
	 */
	private static final String EXTRA_NOTI_ADD_WIFI = "noti_add_wifi";

	/**
	 * Public so the add network dialog can refresh the list after a password was shared.
	 */
	public HotspotAdapter adapter;
	private ListView lvHotspot;
	private Button btnMap;

	/**
	 * Puts the scanned hotspots in the list; WifiScanReceiver calls it on the main thread.
	 */
	private final WifiScanReceiver.OnScanWifiResult onScanWifiResult = new WifiScanReceiver.OnScanWifiResult() {

		@Override
		public void onScanComplete(List<WifiScanResult> result) {
			adapter.setScanResult(result);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Re-sorts the list when a connection ends one way or the other, so the joined network moves
	 * up with its new state.
	 */
	private final WifiConnectionReceiver.OnWifiConnected onWifiConnected = new WifiConnectionReceiver.OnWifiConnected() {

		@Override
		public void onConnecting(String message) {
		}

		@Override
		public void onConnectedSuccess() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onConnectedFail(String message) {
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_wifi);

		lvHotspot = (ListView) findViewById(R.id.scan_lvHotspot);
		btnMap = (Button) findViewById(R.id.scan_btnMap);

		adapter = new HotspotAdapter(this);
		lvHotspot.setAdapter(adapter);
		lvHotspot.setOnItemClickListener(this);
		btnMap.setOnClickListener(this);

		if (!WifiPreference.getInstance().isReadSplash()) {
			startActivity(new Intent(this, SplashActivity.class));
		}

		showNotificationNetwork(getIntent());
	}

	/**
	 * Registers the shared scan receiver before scanning, as MapActivity does; onPause
	 * unregisters it, so only the screen in front gets scan results.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		WifiShareApplication.currentActivity = this;
		WifiConnectionReceiver.registerWifiConnectionListener(onWifiConnected);
		WifiUtil.registerScanReceiver(getApplicationContext(),
				WifiScanReceiver.getInstance());
		scanWifi();
	}

	@Override
	protected void onPause() {
		WifiConnectionReceiver.unregisterWifiConnectionListener(onWifiConnected);
		WifiUtil.unRegisterScanReceiver(getApplicationContext(),
				WifiScanReceiver.getInstance());
		super.onPause();
	}

	/**
	 * WifiUtil.scanWifi waits while Wi-Fi is turning on, so it runs off the main thread; the
	 * result still comes back on the main thread through the scan receiver.
	 */
	private void scanWifi() {
		final Context context = getApplicationContext();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				WifiUtil.scanWifi(context, onScanWifiResult);
				return null;
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scan_btnMap:
			// MapActivity's start-scan button finishes it, which comes back here.
			startActivity(new Intent(this, MapActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WifiScanResult hotspot = (WifiScanResult) adapter.getItem(position);
		if (hotspot == null) {
			return;
		}

		switch (hotspot.getState()) {
		case WifiScanResult.STATE_CONNECTABLE:
			connectToHotspot(hotspot);
			break;
		case WifiScanResult.STATE_AUTHEN_REQUIRE:
			DialogUtil.showAddNetworkDialog(this, hotspot.getData(), null);
			break;
		case WifiScanResult.STATE_LOGIN_REQUIRE:
			DialogUtil.showAddNetWorkEAPDialog(this, hotspot.getData(), null);
			break;
		case WifiScanResult.STATE_SHAREABLE: {
			// The row is the connected network; its WifiInfo lets the dialog share the password.
			WifiInfo info = WifiUtil.getCurrentConnectedWifiInfo(this);
			if (info != null) {
				DialogUtil.showAddNetworkDialog(this, info, null);
			}
			break;
		}
		default:
			// Connected, sharing, connecting or failed: nothing to do.
			break;
		}
	}

	/**
	 * Joins a hotspot that needs no password from the user: an open network with none, a
	 * protected one with the password saved in the local table, else in the server table (its
	 * confirmed password, else the unconfirmed one). A protected network with no saved entry
	 * (its row state was computed before the entry was removed) asks for the password instead.
	 */
	private void connectToHotspot(WifiScanResult hotspot) {
		ScanResult scanResult = hotspot.getData();
		int securityMode = WifiUtil.getSecurityMode(scanResult.capabilities);

		Wifi wifi;
		if (securityMode == SecurityMode.OPEN) {
			wifi = new Wifi();
			wifi.setWifiName(scanResult.SSID);
			wifi.setWifiId(scanResult.BSSID.toUpperCase());
		} else {
			wifi = WifiUtil.getLocalSavedWifi(this, scanResult.BSSID, scanResult.SSID);
			if (wifi == null) {
				wifi = WifiUtil.getServerSavedWifi(this, scanResult.BSSID, scanResult.SSID);
				if (wifi != null && StringUtils.isBlank(wifi.getWifiPassword())) {
					wifi.setWifiPassword(wifi.getUnCheckWifiPassword());
				}
			}
			if (wifi == null) {
				if (securityMode == SecurityMode.EAP) {
					DialogUtil.showAddNetWorkEAPDialog(this, scanResult, null);
				} else {
					DialogUtil.showAddNetworkDialog(this, scanResult, null);
				}
				return;
			}
		}
		// A saved entry may be another access point of the same network; the BSSID lets
		// connectToAP find a configuration saved for this one.
		wifi.setBssid(scanResult.BSSID);

		// Marks the row as connecting until the connection receiver reports the outcome.
		WifiScanResult.connectingWifiBSSID = scanResult.BSSID;
		WifiScanResult.connectingWifiSSID = scanResult.SSID;
		adapter.notifyDataSetChanged();

		WifiUtil.connectToAP(this, wifi, scanResult);
	}

	/**
	 * Opens the add network dialog for the network a "connected with" notification carries, once:
	 * the extra is removed so a recreated screen does not open it again.
	 */
	private void showNotificationNetwork(Intent intent) {
		if (intent == null) {
			return;
		}
		String json = intent.getStringExtra(EXTRA_NOTI_ADD_WIFI);
		if (StringUtils.isBlank(json)) {
			return;
		}
		intent.removeExtra(EXTRA_NOTI_ADD_WIFI);

		WifiInfo info = null;
		try {
			info = new Gson().fromJson(json, WifiInfo.class);
		} catch (Throwable e) {
			Log.e(TAG, "Cannot read the notified network", e);
		}
		if (info != null) {
			DialogUtil.showAddNetworkDialog(this, info, null);
		}
	}
}
