package vn.me.wifishare.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import vn.me.wifishare.WifiConnectionReceiver;
import vn.me.wifishare.WifiScanReceiver;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.constant.SecurityMode;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiScanResult;

public class WifiUtil {

	private static final String TAG = "WifiUtils";

	private static final int MAX_PRIORITY = 99999;

	private static boolean isScanReceiverRegistered = false;
	private static boolean isConnectionReceiverRegistered = false;

	public static final ConfigurationSecurities ConfigSec = ConfigurationSecurities
			.newInstance();

	/**
	 * Checks and changes the password for an existing configuration.
	 * 
	 * @param wifiManager
	 *            the wifi manager
	 * @param config
	 *            the wifi configuration existing
	 * @param password
	 *            the password
	 * @param maxOpenNetworksAllowed
	 *            the max number of open networks allowed
	 */
	public static boolean changePasswordAndConnect(Context ctx,
			WifiManager wifiManager, WifiConfiguration config, String password,
			int maxOpenNetworksAllowed) {
		ConfigSec.setupSecurity(config, ConfigSec.getWifiConfigurationSecurity(config),
				password);
		
		boolean isConnected = false;
		
		int networkId = wifiManager.updateNetwork(config);
		if (networkId == -1) {
			isConnected = false;
		}else {
			// Disconnects first so the connect below joins again with the updated credentials.
			wifiManager.disconnect();
			isConnected = connectToConfiguredNetwork(ctx, wifiManager, config, true);
		}
		
		return isConnected;

	}

	/**
	 * It will add a configuration for the network with the given password (or
	 * any security configuration), then change the priority up to highest make
	 * it the first to connect, then save the configuration to
	 * wpa_supplicant.conf
	 * 
	 * @param wifiManager
	 *            the wifi manager
	 * @param scanResult
	 *            Access Point to connect to
	 * @param password
	 *            for the network
	 * @param maxOpenNetworksAllowed
	 *            Max number of open networks allowed
	 */
	public static boolean connectToNewNetwork(Context ctx,
			WifiManager wifiManager, ScanResult scanResult, String password,
			int maxOpenNetworksAllowed) {

		boolean isConnected = false;

		// get the security type of the scanResult
		String security = ConfigSec.getScanResultSecurity(scanResult);
		// If this is an open network, make sure there aren't too many saved
		// already.
		if (ConfigSec.isOpenNetwork(security)) {
			checkForExcessOpenNetworkAndSave(wifiManager, maxOpenNetworksAllowed);
		}

		// Build a new configuration for this scanResult.
		WifiConfiguration newConfiguration = new WifiConfiguration();
		// SSIDs in the supplicant are stored quoted; setting the BSSID pins the config to this one
		// access point.
		newConfiguration.SSID = convertToQuotedString(scanResult.SSID);
		newConfiguration.BSSID = scanResult.BSSID;

		ConfigSec.setupSecurity(newConfiguration, security, password);

		// add the new configuration
		int networkId = -1;
		try {
			networkId = wifiManager.addNetwork(newConfiguration);
		} catch (NullPointerException e) {
			Log.e(TAG, "Weird!! Really!! What's wrong??", e);
		}

		if (networkId == -1) {
			isConnected = false;
		} else if (!wifiManager.saveConfiguration()) {
			isConnected = false;
		} else {
			// Retrieve the saved configuration back from the supplicant.
			newConfiguration = getWifiConfiguration(wifiManager,
					newConfiguration, security);
			if (newConfiguration != null) {
				isConnected = connectToConfiguredNetwork(ctx, wifiManager, newConfiguration, true);
			}
		}

		return isConnected;
	}

	/**
	 * It will change the configuration priority up to highest make it the first
	 * to connect, then save the configuration to wpa_supplicant.conf.
	 * 
	 * @param wifimanager
	 *            the wifimanager
	 * @param config
	 *            the configuration that will be made highest priority
	 * 
	 */
	public static boolean connectToConfiguredNetwork(final Context ctx, WifiManager wifiManager, WifiConfiguration config, boolean reassociate) {

		boolean isConnected = false;
		String security = ConfigSec.getWifiConfigurationSecurity(config);
		int oldPriority = config.priority;
		// Make it the highest priority.
		int newPriority = getMaxPriority(wifiManager) + 1;
		if (newPriority > MAX_PRIORITY) {
			newPriority = shiftPriorityAndSave(wifiManager);
			// Renumbering rewrote the stored copies, so the local copy is stale and is fetched
			// again before its priority is changed.
			config = getWifiConfiguration(wifiManager, config, security);
			if (config == null) {
				return isConnected;
			}
		}

		// Set highest priority to this configured network
		config.priority = newPriority;
		int networkId = wifiManager.updateNetwork(config);
		if (networkId == -1) {
			return isConnected;
		}

		// Do not disable others
		if (!wifiManager.enableNetwork(networkId, false)) {
			// Only the in-memory copy is restored; an updateNetwork that already went through
			// keeps the new priority.
			config.priority = oldPriority;
			return isConnected;
		}

		if (!wifiManager.saveConfiguration()) {
			config.priority = oldPriority;
			return isConnected;
		}

		// We have to retrieve the updated configuration and save the updated
		// networkId from it.
		config = getWifiConfiguration(wifiManager, config, security);
		if (config == null) {
			return isConnected;
		}

		// Scheduled before the enable below, because enableNetwork with disableOthers true
		// disables every other configured network.
		ReenableAllApsWhenNetworkStateChanged.schedule(ctx);
		
		// Do not disable others, reconnect
		isConnected = wifiManager.enableNetwork(config.networkId, true)
				&& (reassociate ? wifiManager.reassociate() : wifiManager.reconnect());
		
		return isConnected;
	}

	/**
	 * Sorts the {@link WifiConfiguration}s in order of priority.
	 */
	private static void sortByPriority(final List<WifiConfiguration> configurations) {

		Collections.sort(configurations, new Comparator<WifiConfiguration>() {

			@Override
			public int compare(WifiConfiguration object1, WifiConfiguration object2) {
				// Ascending order: lowest priority first.
				return object1.priority - object2.priority;
			}

		});
	}

	/**
	 * Checks for and removes excess open networks, starting from the highest
	 * priority, and saves the configuration if anything was removed.
	 */
	private static boolean checkForExcessOpenNetworkAndSave(WifiManager wifiManager,
			int maxOpenNetworksAllowed) {

		boolean modified = false;
		int openNetworkCount = 0;
		final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		sortByPriority(configurations);

		// Check for excess open networks
		for (int i = configurations.size() - 1; i >= 0; i--) {
			final WifiConfiguration config = configurations.get(i);
			final String security = ConfigSec.getWifiConfigurationSecurity(config);
			if (ConfigSec.isOpenNetwork(security)) {
				// The list is sorted by ascending priority, so this walks from the highest
				// priority down. The count includes the network being checked, so with a limit of
				// 10 the 10th and every lower open network are removed, leaving 9 plus the one
				// about to be added.
				if (++openNetworkCount >= maxOpenNetworksAllowed) {
					modified = true;
					wifiManager.removeNetwork(config.networkId);
				}
			}
		}

		if (modified) {
			return wifiManager.saveConfiguration();
		}

		return true;
	}

	/**
	 * Renumbers the priorities of the configured networks as 0..n-1 in their
	 * current order and saves the result to the supplicant.
	 * 
	 * @return the next highest priority available.
	 */
	private static int shiftPriorityAndSave(WifiManager wifiManager) {
		final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		int size = configurations.size();
		sortByPriority(configurations);
		for (int i = 0; i < size; i++) {
			WifiConfiguration config = configurations.get(i);
			config.priority = i;
			wifiManager.updateNetwork(config);
		}
		wifiManager.saveConfiguration();
		return size;
	}

	/**
	 * Returns the maximum configuration priority in use.
	 * 
	 * @return the maximum configuration priority in use
	 */
	private static int getMaxPriority(WifiManager wifiManager) {
		final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		int pri = 0;
		for (final WifiConfiguration config : configurations) {
			if (config.priority > pri) {
				pri = config.priority;
			}
		}
		return pri;
	}

	/**
	 * <p>
	 * This is an attempt to get only the configuration of the saved Access
	 * Point that you want by using the BSSID and SSID.
	 * </p>
	 * 
	 * <p>
	 * <em>Don't use this for refreshing the WifiConfiguration, instead use:
	 * getWifiConfiguration(WifiConfiguration)</em>
	 * </p>
	 * 
	 * 
	 * @param wifiManager
	 *            the wifi manager
	 * @param hotspotNetwork
	 *            The {@link ScanResult} you want to search for in the
	 *            configurations.
	 * @param hotspotSecurity
	 *            the network capabilities
	 * @return the configuration matching the scanResult given.
	 */
	public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager,
			ScanResult hotspotNetwork, String hotspotSecurity) {

		// An empty or null SSID becomes "" and makes the lookup fail with null.
		final String targetSSID = convertToQuotedString(hotspotNetwork.SSID);
		if (targetSSID.length() == 0) {
			return null;
		}

		final String targetBSSID = hotspotNetwork.BSSID;
		if (targetBSSID == null) {
			return null;
		}

		// Isolate the security out of the network capabilities. E.g.,
		// [WAP2-PSK][ESS]. We only want [WAP2-PSK].
		hotspotSecurity = (hotspotSecurity == null) ? ConfigSec
				.getScanResultSecurity(hotspotNetwork) : hotspotSecurity;

		final List<WifiConfiguration> configurations = wifiManager
				.getConfiguredNetworks();
		if (configurations == null) {
			return null;
		}

		// A linear lookup over the configured networks.
		for (final WifiConfiguration config : configurations) {
			// A stored config without a BSSID matches any access point with the same SSID; one
			// with a BSSID must match exactly.
			if (config.SSID != null && targetSSID.equals(config.SSID)
					&& (config.BSSID == null || targetBSSID.equals(config.BSSID))) {
				final String configSecurity = ConfigSec.getWifiConfigurationSecurity(config);
				if (hotspotSecurity.equals(configSecurity)) {
					return config;
				}
			}
		}

		return null;
	}

	/**
	 * This will return a matching configuration (if one exists) for the
	 * configToFind. A good way to think of this is "I have the most recent copy
	 * of a configuration, but it has been a while since I retrieved it from the
	 * supplicant. Does this still exist?"
	 * 
	 * <p>
	 * This is useful for quickly accessing the most <em>recent</em> copy of the
	 * {@link WifiConfiguration} you're interested in, leaving out all the extra
	 * work associated with getWifiConfiguration(ScanResult).
	 * </p>
	 * 
	 * @param wifiManager
	 *            the Wi-Fi manager
	 * @param configToFind
	 *            the configuration to look for
	 * @return the matching configuration, of null if none exists
	 */
	public static WifiConfiguration getWifiConfiguration(WifiManager wifiManager,
			WifiConfiguration configToFind, String security) {
		final String targetSSID = configToFind.SSID;
		// configToFind.SSID must be non-null here.
		if (targetSSID.length() == 0) {
			return null;
		}

		final String targetBSSID = configToFind.BSSID;
		security = (security == null) ? ConfigSec
				.getWifiConfigurationSecurity(configToFind) : security;
		final List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();

		// Iterate through the list and return the first applicable config.
		for (WifiConfiguration config : configurations) {
			// BSSID is ignored when either side lacks one; SSIDs are compared as stored, so both
			// must be in the same quoted form.
			if ((config.SSID != null && targetSSID.equals(config.SSID))
					&& (config.BSSID == null || targetBSSID == null || targetBSSID
							.equals(config.BSSID))) {
				final String configSecurity = ConfigSec.getWifiConfigurationSecurity(config);
				if (security.equals(configSecurity)) {
					return config;
				}
			}
		}

		return null;
	}

	/**
	 * The wpa_supplicant.conf is a text file, so we need to delineate with
	 * quotes that the SSID is of type string and not Hex, int, double or
	 * anything else. A string that is already wrapped in double quotes is
	 * returned unchanged.
	 * <dl>
	 * <dt>Unconverted example:</dt>
	 * <dd>freeeee""sss%dfsd12335</dd>
	 * <dt>Converted example:</dt>
	 * <dd>"freeeee""sss%dfsd12335"</dd>
	 * </dl>
	 * 
	 * @param string
	 *            the string to convert
	 * @return the string wrapped in double quotes, or "" if it is empty
	 */
	public static String convertToQuotedString(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}

		final int lastPos = string.length() - 1;
		// lastPos > 0 needs at least two characters, so a lone quote character is wrapped rather
		// than returned. Example: abc becomes "abc", while "abc" is unchanged.
		if (lastPos > 0 && (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
			return string;
		}

		return '\"' + string + '\"';
	}

	public static void scanWifi(Context context,
			final WifiScanReceiver.OnScanWifiResult listener) {
		WifiScanReceiver.getInstance().setScanListener(listener);
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// Blocks the calling thread while Wi-Fi changes state, so this should not run on the main
		// thread.
		turnWifiOn(wifiManager);
		
		wifiManager.startScan();
	}

	private static void waitForWifi(WifiManager wifimanager) {
		boolean busy;
		do {
			int wifiState = wifimanager.getWifiState();
			// The loop polls every 2 seconds until the state is neither enabling nor disabling.
			busy = wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_DISABLING;
			if (busy) {
				Log.d("WIFI_ENGINE_V49", "Waiting the wifi change the state...");
				try {
					Thread.sleep(2000L);
				} catch (InterruptedException e) {
				}
			}
		} while (busy);
	}

	// try to make the wifi turn on, return true if succesfully turn otherwise
	// false
	public static boolean turnWifiOn(WifiManager wifimanager) {
		
		// waiting the wifi
		waitForWifi(wifimanager);
		int wifiState = wifimanager.getWifiState();

		// switch on the wifi
		if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
			wifimanager.setWifiEnabled(true);
			// wating the wifi finish the work
			waitForWifi(wifimanager);
		}

		boolean isEnable = wifimanager.isWifiEnabled();
		if (isEnable) {
			Log.d("WIFI_ENGINE_V49", "Wifi is ON!");
		} else {
			Log.d("WIFI_ENGINE_V49", "Wifi is OFF or in an ERROR STATE");
		}

		return isEnable;
	}

	/**
	 * Unlike turnWifiOn, this does not wait first, so a call made while Wi-Fi is enabling or
	 * disabling does not switch it on.
	 */
	public static boolean turnWifiOnWithoutWaiting(WifiManager wifimanager) {
		int wifiState = wifimanager.getWifiState();
		// switch on the wifi
		if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_UNKNOWN) {
			wifimanager.setWifiEnabled(true);
			// wating the wifi finish the work
			waitForWifi(wifimanager);
		}

		boolean isEnable = wifimanager.isWifiEnabled();
		if (isEnable) {
			Log.d("WIFI_ENGINE_V49", "Wifi is ON!");
		} else {
			Log.d("WIFI_ENGINE_V49", "Wifi is OFF or in an ERROR STATE");
		}

		return isEnable;
	}

	public static int connectToAP(Context context, Wifi wifi, ScanResult scanResult) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration localConfig = null;

		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		WifiConfiguration config;
		WifiInfo info;
		for (Iterator<WifiConfiguration> localIterator = configs.iterator(); localIterator
				.hasNext();) {
			config = localIterator.next();
			try {
				// Matches a stored config by BSSID, without regard to case, first against the wifi
				// id and then against its BSSID, or by its quoted SSID, as a network saved in the
				// system's settings has no BSSID; the first match wins.
				if (StringUtils.equalsIgnoreCase(wifi.getWifiId(), config.BSSID)
						|| convertToQuotedString(wifi.getWifiName()).equals(config.SSID)) {
					localConfig = config;
					break;
				} else {
					if (wifi.getBssid() == null) {
						continue;
					}
					if (StringUtils.equalsIgnoreCase(config.BSSID, wifi.getBssid())) {
						localConfig = config;
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (localConfig == null) {
			// 10 is the open-network limit passed on; it only matters for new open networks.
			connectToNewNetwork(context, wifiManager, scanResult, wifi.getWifiPassword(),
					10);
		} else {
			changePasswordAndConnect(context, wifiManager, localConfig,
					wifi.getWifiPassword(), 10);
		}

		NetworkInfo netInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		info = null;
		// This reflects the connection state at the moment of the call, and -1 is returned when
		// Wi-Fi is not connected.
		if (netInfo.isConnected()) {
			info = wifiManager.getConnectionInfo();
		}

		if (info == null) {
			return -1;
		}
		return info.getNetworkId();
	}

	public static void connectToConfiguredAP(Context context, Wifi wifi,
			WifiConnectionReceiver.OnWifiConnected onWifiConnected) {
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration localConfig = null;

		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		WifiConfiguration config;
		// Stored SSIDs are quoted, so the name is wrapped the same way before comparing.
		String formatWifiName = String.format("\"%s\"", wifi.getWifiName());
		int networkId = -1;
		if (configs != null) {
			for (Iterator<WifiConfiguration> localIterator = configs.iterator(); localIterator
					.hasNext();) {
				config = localIterator.next();
				if (wifi.getWifiId().equalsIgnoreCase(config.BSSID)
						|| formatWifiName.equals(config.SSID)) {
					localConfig = config;
					networkId = localConfig.networkId;
					break;
				}
			}
		}
		wifiManager.setWifiEnabled(true);
		// networkId stays -1 when no stored config matched; true disables all other configured
		// networks.
		wifiManager.enableNetwork(networkId, true);
	}

	/**
	 * Get the authentication type of an access point.
	 * 
	 * @param capabilities
	 *            The description for the authentication
	 */
	public static int getSecurityMode(String capabilities) {
		String[] auths = new String[] { "WEP", "PSK", "EAP" };
		// Walks backwards so EAP wins over PSK and PSK over WEP. Returns 2 for EAP, 1 for PSK, 0
		// for WEP, or OPEN when none is found; capabilities must be non-null.
		for (int i = auths.length - 1; i >= 0; i--) {
			if (capabilities.contains(auths[i])) {
				return i;
			}
		}

		return SecurityMode.OPEN;
	}
	

	/**
	 * Check has connected access point before or not
	 * 
	 * @param mac
	 *            w-id
	 */
	public static boolean isSavedWifi(Context context, String mac) {
		return WifiShareApplication.databaseHandler.isSavedWifi(mac);
	}

	/**
	 * Check has connected SSID before or not
	 * 
	 * @param ssid
	 *            the SSID to look for
	 */
	public static boolean isSavedSSID(Context context, String ssid) {
		return WifiShareApplication.databaseHandler.isSavedSSID(ssid);
	}

	public static Wifi getServerSavedWifi(Context context, String mac,
			String SSID) {
		return WifiShareApplication.databaseHandler.findServerSavedWifi(mac,
				SSID);
	}

	public static Wifi getLocalSavedWifi(Context context, String mac,
			String SSID) {
		return WifiShareApplication.databaseHandler.findLocalSavedWifi(mac,
				SSID);
	}

	public static void registerScanReceiver(Context context,
			WifiScanReceiver receiver) {
		// A single static flag covers every receiver and context, so only one scan receiver can be
		// registered at a time. unregisterReceiver throws IllegalArgumentException for a receiver
		// that is not registered, which the flag guards against.
		if (!isScanReceiverRegistered && receiver != null) {
			isScanReceiverRegistered = true;
			IntentFilter wifiScanIntentFilter = new IntentFilter();
			wifiScanIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			context.registerReceiver(receiver, wifiScanIntentFilter);
		}
	}
	
	public static boolean isScanningWifi(){
		return isScanReceiverRegistered;
	}
	
	public static boolean isConnectingWifi(){
		return isConnectionReceiverRegistered;
	}

	public static void unRegisterScanReceiver(Context context,
			WifiScanReceiver receiver) {
		if (isScanReceiverRegistered && receiver != null) {
			isScanReceiverRegistered = false;
			context.unregisterReceiver(receiver);
		}
	}

	public static void registerWifiConnectionReceiver(Context context,
			WifiConnectionReceiver receiver) {
		if (!isConnectionReceiverRegistered && receiver != null) {
			isConnectionReceiverRegistered = true;
			context.registerReceiver(receiver,
					WifiConnectionReceiver.getIntentFilter());
		}
	}

	public static void unRegisterWifiConnectionReceiver(Context context,
			WifiConnectionReceiver receiver) {
		if (isConnectionReceiverRegistered && receiver != null) {
			isConnectionReceiverRegistered = false;
			context.unregisterReceiver(receiver);
		}
	}
	
	public static boolean isWifiConnected(Context context){
		ConnectivityManager connectivitymanager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
		return isConnected(networkinfo);
	}
	
	public static boolean isConnected(NetworkInfo networkinfo)
	{
	    // A connection that is still CONNECTING counts as connected here.
	    return networkinfo != null && networkinfo.getState() != null && networkinfo.getType() == ConnectivityManager.TYPE_WIFI && (networkinfo.getState() == android.net.NetworkInfo.State.CONNECTED || networkinfo.getState() == android.net.NetworkInfo.State.CONNECTING);
	}
	
	public static boolean isWifiOn(Context context){
		WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wifimanager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	public static boolean isConnected(WifiInfo wifiinfo) {
		return
			wifiinfo != null &&
			wifiinfo.getBSSID() != null &&
			!"00:00:00:00:00:00".equals(wifiinfo.getBSSID()) &&
			wifiinfo.getSupplicantState() != null &&
			(wifiinfo.getSupplicantState() == SupplicantState.COMPLETED || isConnecting(wifiinfo.getSupplicantState()));
	}

	private static boolean isConnecting(SupplicantState supplicantstate) {
		// Only association and handshake states return true; COMPLETED and all other states return
		// false.
		switch (supplicantstate){
		case AUTHENTICATING:
			return true;
		case FOUR_WAY_HANDSHAKE:
			return true;
		case GROUP_HANDSHAKE:
			return true;
		case ASSOCIATED:
			return true;
		case ASSOCIATING:
			return true;
		default:
			return false;
		}
	}
	
	public static WifiInfo getCurrentConnectedWifiInfo(Context context){
		WifiInfo wifiInfo = null;
		if (isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
		}
		
		return wifiInfo;
	}
	
	public static Wifi getCurrentConnectedWifi(Context context){
		WifiInfo wifiInfo = getCurrentConnectedWifiInfo(context);
		if (wifiInfo == null) {
			return null;
		}
		return WifiShareApplication.databaseHandler.getLocalSavedWifi(wifiInfo.getBSSID());
	}
	
	public static List<ScanResult> getSameSSIDAccessPoints(String ssid, List<ScanResult> allResults){
		List<ScanResult> scanResults = new ArrayList<ScanResult>();
		for(ScanResult scan : allResults){
			// The match is exact and case-sensitive against the unquoted ScanResult SSID.
			if(ssid.equals(scan.SSID)){
				scanResults.add(scan);
			}
		}
		return scanResults;
	}
	
	public static ScanResult findBestScanResult(List<ScanResult> sResults){
		ScanResult best = null;
		ScanResult candidate = null;
		for(Iterator iterator = sResults.iterator(); iterator.hasNext(); ){
			candidate = (ScanResult)iterator.next();
			// compareSignalLevel is negative when the first level is weaker, so the strongest
			// result is kept. Ties keep the earlier one, and an empty list gives null.
			if(best == null || WifiManager.compareSignalLevel(best.level, candidate.level) < 0){
				best = candidate;
			}
		}
		return best;
	}
	
	public static WifiScanResult findBestScanAP(List<WifiScanResult> sResults){
		WifiScanResult best = null;
		WifiScanResult candidate = null;
		for(Iterator iterator = sResults.iterator(); iterator.hasNext(); ){
			candidate = (WifiScanResult)iterator.next();
			if(best == null || WifiManager.compareSignalLevel(best.getLevel(), candidate.getLevel()) < 0){
				best = candidate;
			}
		}
		return best;
	}
	
	public static void connectToBestConfiguredAP(final Context context, final WifiConnectionReceiver.OnWifiConnected onWifiConnected){
		AsyncTask<Void, Void, Void> task = null;
		if(task != null){
			task.execute();
		} else {
			task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// The scan result arrives later through the receiver callback, not within this
					// background call.
					WifiUtil.scanWifi(context, new WifiScanReceiver.OnScanWifiResult() {
						
						@Override
						public void onScanComplete(List<WifiScanResult> result) {
							WifiManager wifiManager = (WifiManager) context
									.getSystemService(Context.WIFI_SERVICE);
							List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
							List<WifiScanResult> configuredScanResults = new ArrayList<WifiScanResult>();
							for(WifiScanResult scanResult : result){
								String name = String.format("\"%s\"", scanResult.getSSID());
								for (Iterator<WifiConfiguration> localIterator = configs.iterator(); localIterator
										.hasNext();) {
									WifiConfiguration config = localIterator.next();
									// A scan result is added once for each stored config with the
									// same SSID; duplicates do not change which result is
									// strongest.
									if(name.equals(config.SSID)){
										configuredScanResults.add(scanResult);
									}
								}
								
							}
							
							WifiScanResult scanResult = WifiUtil.findBestScanAP(configuredScanResults);
							if(scanResult != null){
								Wifi wifi = new Wifi();
								wifi.setWifiName(scanResult.getSSID());
								wifi.setWifiId(scanResult.getBSSID());
								WifiUtil.connectToConfiguredAP(context, wifi,
										onWifiConnected);
							} else {
								onWifiConnected.onConnectedFail("Wifi not found");
							}
						}
					});
					return null;
				}
			};
			task.execute();
		}
	}
	
	public static int getCurrentConnectWifiSignalLevel(Context context){
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// With 4 levels the result is 0 to 3.
		return WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
	}
	
	public static int getScanWifiSignalLevel(ScanResult scanResult){
		return WifiManager.calculateSignalLevel(scanResult.level, 4);
	}
	
	public static int getWifiSignalStrength(Context context){
		
		// RSSI range and number of levels used for the linear fallback on
		// older platforms.
		int MIN_RSSI = -100;
        int MAX_RSSI = -55;
        int levels = 4;
        
        WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int rssi = info.getRssi();
        int strength = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
            strength = WifiManager.calculateSignalLevel(rssi, levels);
        }else{
            // Linear mapping of -100..-55 dBm onto 0..3. Example: -70 gives (30 * 3) / 45 = 2, and
            // -80 gives 60 / 45 = 1.33, truncated to 1.
            if (rssi <= MIN_RSSI) {
                strength =  0;
            } else if (rssi >= MAX_RSSI) {
                strength =  levels - 1;
            } else {
                float inputRange = (MAX_RSSI - MIN_RSSI);
                float outputRange = (levels - 1);
                if (inputRange != 0)
                    strength =  (int)((float)(rssi - MIN_RSSI) * outputRange / inputRange);
            }
        }
        
        return strength;
	}

}
