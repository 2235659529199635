/*
 * Listens for wifi and connectivity broadcasts and refreshes the hotspot rows held by
 * HotspotAdapter with saved configurations and the current connection state. It forwards each step
 * of a connection to listeners kept in a static list that every instance shares. On CONNECTED it
 * reports client info to the server, tells the listeners, may post a notification and reports the
 * network as active when it is a saved wifi server. The pending connect target, held statically in
 * WifiScanResult as connectingWifiSSID and connectingWifiBSSID, is read here to tell a requested
 * join from any other, and is cleared once the attempt ends.
 */
package vn.me.wifishare;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import vn.me.wifishare.adapter.HotspotAdapter;
import vn.me.wifishare.model.UserWifiActive;
import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.util.StringUtils;
import vn.me.wifishare.util.WifiUtil;

public class WifiConnectionReceiver extends BroadcastReceiver {

	/**
	 * Created on first use by getInstance; the constructor is public, so other instances can still
	 * be made.
	 */
	private static WifiConnectionReceiver instance;
	private WifiInfo mLastInfo;
	/**
	 * The last non-null state is kept, so a broadcast that carries no state still updates the rows
	 * with the state seen before.
	 */
	private DetailedState mLastState;
	public static final String CONFIGURED_NETWORKS_CHANGED_ACTION = "android.net.wifi.CONFIGURED_NETWORKS_CHANGE";
    public static final String LINK_CONFIGURATION_CHANGED_ACTION = "android.net.wifi.LINK_CONFIGURATION_CHANGED";
    /**
     * Null until the first registration, so every dispatch loop checks for null first.
     */
    private static List<OnWifiConnected> callbacks;
	
	public static synchronized  WifiConnectionReceiver getInstance() {
		if (instance == null) {
			instance = new WifiConnectionReceiver();
		}
		return instance;
	}
	
	public WifiConnectionReceiver() {
	}
	
	/**
	 * Removing before adding keeps each listener in the list at most once, so re-registering moves
	 * it to the end instead of notifying it twice. A copy-on-write list, as listeners unregister
	 * themselves while being told.
	 */
	public static void registerWifiConnectionListener(OnWifiConnected listener) {
		try {
			if (callbacks == null) {
				callbacks = new CopyOnWriteArrayList<OnWifiConnected>();
			}
			callbacks.remove(listener);
			callbacks.add(listener);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Before any registration the list is null and this does nothing.
	 */
	public static void unregisterWifiConnectionListener(OnWifiConnected listener) {
		try {
			if (callbacks != null) {
				callbacks.remove(listener);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Covers connectivity change, network state change and the configured-networks and
	 * link-configuration actions; the scan-results, supplicant-state and error branches of
	 * onReceive are not in this filter.
	 */
	public static IntentFilter getIntentFilter() {
		IntentFilter filter = new IntentFilter();
		//++ Tracking connection
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiConnectionReceiver.CONFIGURED_NETWORKS_CHANGED_ACTION);
		filter.addAction(WifiConnectionReceiver.LINK_CONFIGURATION_CHANGED_ACTION);
		return filter;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure while handling a broadcast is only printed, so one bad extra cannot crash
		// the receiver.
		try {
			String action = intent.getAction();
			// These actions only re-apply saved configurations to the rows; they do not touch the
			// connection state or the listeners.
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)
					|| WifiConnectionReceiver.CONFIGURED_NETWORKS_CHANGED_ACTION.equals(action)
					|| WifiConnectionReceiver.LINK_CONFIGURATION_CHANGED_ACTION.equals(action)) {
				updateAccessPoints(context);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
					|| action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				//connection state changed
				updateAccessPoints(context);
				// The rows get the new state before the switch below tells the listeners, so a
				// listener that redraws the list already sees it.
				updateConnectionState(context,
						((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)).getDetailedState());
				NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (netInfo != null)  {
					// States not listed here, such as IDLE or SCANNING, reach no listener.
					switch (netInfo.getDetailedState()) {
						case OBTAINING_IPADDR :
							if (callbacks != null) {
								for (OnWifiConnected callback : callbacks) {
									callback.onConnecting(context.getString(R.string.connecting_obtainign_ip));
								}
							}
							break;
						case AUTHENTICATING :
							if (callbacks != null) {
								for (OnWifiConnected callback : callbacks) {
									callback.onConnecting(context.getString(R.string.connecting_authen));
								}
							}
							break;
						// A failure that is not a failover ends any pending connect attempt: the
						// pending SSID and BSSID are cleared, so the rows that listeners re-sort no
						// longer show it connecting, and the listeners are told.
						case FAILED :
							if (!netInfo.isFailover()) {
								WifiScanResult.connectingWifiBSSID = null;
								WifiScanResult.connectingWifiSSID = null;
								if (callbacks != null) {
									for (OnWifiConnected callback : callbacks) {
										callback.onConnectedFail(netInfo.getReason());
									}
								}
							} 
							break;
						case CONNECTED :
							NetworkService.sendClientInfo(context, null);
							if (callbacks != null) {
								for (OnWifiConnected callback : callbacks) {
									callback.onConnectedSuccess();
								}
							} 
							// onNetworkConnected compares the current SSID with
							// connectingWifiSSID, so the pending fields must still hold their
							// values when it runs; they are cleared only afterwards.
							onNetworkConnected(context, netInfo);
							WifiScanResult.connectingWifiBSSID = null;
							WifiScanResult.connectingWifiSSID = null;
							break;
						case DISCONNECTED : {
							// A disconnect is treated as part of switching networks when the
							// broadcast flags a failover or a connect attempt is pending. Example:
							// while connectingWifiBSSID holds a value, the first DISCONNECTED
							// clears the pending fields and tells no one; a second DISCONNECTED
							// finds it null and reports onConnectedFail with the reason.
							boolean isFailover = intent.getBooleanExtra("isFailover", false);
							if (isFailover || WifiScanResult.connectingWifiBSSID != null) {
								WifiScanResult.connectingWifiBSSID = null;
								WifiScanResult.connectingWifiSSID = null;
							} else {
								if (callbacks != null) {
									for (OnWifiConnected callback : callbacks) {
										callback.onConnectedFail(netInfo.getReason());
									}
								}
							}
							break;
						}
						case CONNECTING :
							if (callbacks != null) {
								for (OnWifiConnected callback : callbacks) {
									callback.onConnecting(context.getString(R.string.connecting));
								}
							}
							break;
					}
				}
			} else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
				// The supplicant state is turned into a DetailedState; an error here is ignored,
				// leaving the rows as they were.
				try {
					updateConnectionState(context,
							WifiInfo.getDetailedStateOf(intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)));
				} catch (Throwable e) {
				}
			} else if ("android.net.wifi.ERROR".equals(action)) {
				// A missing errorCode reads as 0; only code 1 shows a toast, and every other code
				// is ignored.
				int errorCode = intent.getIntExtra("errorCode", 0);
				switch (errorCode) {
					case 1: 
						Toast.makeText(context, R.string.wifi_wps_overlap_error, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When no current wifi info is found, nothing happens and the pending connect fields keep
	 * their values.
	 */
	public void onNetworkConnected(Context context, NetworkInfo networkInfo) {
		try {
			WifiInfo wInfo = WifiUtil.getCurrentConnectedWifiInfo(context);
			if (wInfo != null) {
				// The notification is shown only for a network that is neither the one being
				// joined on request nor a saved wifi server; the SSIDs are compared quoted, as
				// WifiInfo may wrap its SSID in quotes and a scan result does not.
				if (!WifiUtil.convertToQuotedString(wInfo.getSSID()).equalsIgnoreCase(WifiUtil.convertToQuotedString(WifiScanResult.connectingWifiSSID))
						&& !WifiShareApplication.databaseHandler.isSavedWifiServer(wInfo.getBSSID(), wInfo.getSSID())) {
					generatePushNotification(context, wInfo);
				}
				// The BSSID serves as the wifi id in the active-wifi report, which is sent only
				// for a saved wifi server.
				String bssid = wInfo.getBSSID();
				int connectingWifiSignal = WifiUtil.getWifiSignalStrength(context);
				if (WifiShareApplication.databaseHandler.isSavedWifiServer(bssid, wInfo.getSSID())) {
					sendActiveWifi(bssid, true, connectingWifiSignal);
				}
				WifiScanResult.connectingWifiBSSID = null;
				WifiScanResult.connectingWifiSSID = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The null callback means the server's answer is not handled here.
	 */
	private void sendActiveWifi(String wifiId, boolean isConnected, int connectingWifiSignal) {
		//active wifi
		UserWifiActive userWifiActive = new UserWifiActive();
		userWifiActive.setWifiId(wifiId);
		userWifiActive.setConnectState(isConnected);
		userWifiActive.setPlatform("android");
		userWifiActive.setSignal(connectingWifiSignal);
		NetworkService.activeWifi(userWifiActive, null);
	}

	/**
	 * Tapping the notification opens ScanWifiActivity with the connected WifiInfo as Gson JSON
	 * under "noti_add_wifi". FLAG_AUTO_CANCEL removes the notification once it is tapped.
	 */
	private void generatePushNotification(Context context, WifiInfo wifiInfo) {
		String title = context.getString(R.string.app_name);
		String message = context.getString(R.string.connected_with, wifiInfo.getSSID());
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, message, when);
		Gson gson = new Gson();
		String wifiInfoJson = gson.toJson(wifiInfo);
		Intent notificationIntent = new Intent(context, ScanWifiActivity.class);
		notificationIntent.putExtra("noti_add_wifi", wifiInfoJson);
		// Request code 0 reuses any matching pending intent with this network's extras, and
		// notification id 2 replaces the previous one, so only the latest network is shown.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;  
		mNotificationManager.notify(2, notification);
	}

	/**
	 * Only the enabled, disabled and enabling states are handled; in any other wifi state the rows
	 * keep their current settings.
	 */
	private void updateAccessPoints(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiManager.getWifiState();

		switch (wifiState) {
		case WifiManager.WIFI_STATE_ENABLED:
			// Reload the saved configuration into every listed hotspot with a matching SSID
			List<WifiScanResult> hotslist = HotspotAdapter.getData();
			if (hotslist != null) {
				// getConfiguredNetworks can return null while wifi is changing state; the rows
				// then keep their settings until the next change.
				List<WifiConfiguration> configWifi = wifiManager.getConfiguredNetworks();
				if (configWifi == null) break;
				for (WifiScanResult wifiScanResult : hotslist) {
					// No break here, so when several saved configurations match one SSID, each is
					// loaded in turn and the last one wins.
					for (WifiConfiguration config : configWifi) {
						if (StringUtils.equalsIgnoreCase(config.SSID, "\"" + wifiScanResult.getSSID() + "\"")) {
							wifiScanResult.loadConfig(config);
						}
					}
				}
			}
			break;

		case WifiManager.WIFI_STATE_DISABLED:
		case WifiManager.WIFI_STATE_ENABLING:
			// With wifi off or still starting, the listed hotspots are cleared.
			HotspotAdapter.removeAll();
			break;
		}
	}
	
	private void updateConnectionState(Context context, DetailedState state) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			mLastInfo = wifiManager.getConnectionInfo();
			if (state != null) {
				mLastState = state;
			}
			List<WifiScanResult> data = HotspotAdapter.getData();
			if (data != null) {
				// Walks the rows from last to first and gives each one the same connection info
				// and state.
				for (int i = data.size()-1; i >= 0; i--) {
					data.get(i).update(context, mLastInfo, mLastState);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * onConnecting receives a localized progress message; onConnectedFail receives the reason
	 * string taken from NetworkInfo.
	 */
	public interface OnWifiConnected {
		public void onConnecting(String message);
		public void onConnectedSuccess();
		public void onConnectedFail(String message);
	}
}
