/*
 * Turns a wifi scan broadcast into one list for a single listener. It reads the scan results and
 * saved configurations, sorts the results by signal, attaches each network's saved configuration
 * and keeps one entry per SSID. The listener is cleared after one delivery, so every
 * setScanListener call gets at most one result, and scans with no listener set are dropped. When
 * getConfiguredNetworks returns null, nothing is delivered and the listener stays set.
 */
package vn.me.wifishare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.util.StringUtils;

public class WifiScanReceiver extends BroadcastReceiver {

	private static WifiScanReceiver instance;
	/**
	 * Used only once: it is set by setScanListener and cleared after one delivery.
	 */
	private OnScanWifiResult scanListener;

	public static synchronized WifiScanReceiver getInstance() {
		if (instance == null) {
			instance = new WifiScanReceiver();
		}
		return instance;
	}

	public WifiScanReceiver() {
	}

	public void setScanListener(OnScanWifiResult listener) {
		scanListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's action is not checked, so any broadcast this receiver gets starts the
		// processing.
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> wifiScanList = wifiManager.getScanResults();
		Log.e("WifiScanReceiver", "Chui vao findBestAPList");
		findBestAPList(wifiScanList, wifiManager
				.getConfiguredNetworks());
	}

	private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};

	private void findBestAPList(final List<ScanResult> wifiScanList,
			List<WifiConfiguration> configWifi) {
		if (configWifi != null) {
			/* covert scan result to wifi scan result */
			List<WifiScanResult> convertedResults = new ArrayList<WifiScanResult>();
			// This sorts by signal level descending, strongest first, and it changes the list
			// passed in.
			Collections.sort(wifiScanList, new Comparator<ScanResult>() {
				@Override
				public int compare(ScanResult lhs, ScanResult rhs) {
					// For example, levels -70, -40 and -55 end up in the order -40, -55, -70.
					return (lhs.level > rhs.level ? -1
							: (lhs.level == rhs.level ? 0 : 1));
				}
			});
			ArrayList<String> ssids = new ArrayList<String>();
			for (ScanResult scanResult : wifiScanList) {
				WifiScanResult wifiRes = new WifiScanResult(scanResult);
				for (WifiConfiguration config : configWifi) {
					if (StringUtils.equalsIgnoreCase(config.SSID, "\""
							+ scanResult.SSID + "\"")) {
						wifiRes.loadConfig(config);
						// The first matching saved configuration wins, unlike updateAccessPoints
						// in WifiConnectionReceiver, where the last match wins.
						break;
					}
				}
				// Only the first entry for each SSID is kept, so after the sort the strongest access
				// point of a network represents it.
				if (!ssids.contains(scanResult.SSID)) {
					convertedResults.add(wifiRes);
					ssids.add(scanResult.SSID);
				}

			}

			/* end convert */
			if (scanListener != null) {
				scanListener.onScanComplete(convertedResults);
				// Cleared so that later scans reach no one until setScanListener is called again.
				scanListener = null;
			}
		}
	}

	public interface OnScanWifiResult {
		public void onScanComplete(List<WifiScanResult> result);
	}
}
