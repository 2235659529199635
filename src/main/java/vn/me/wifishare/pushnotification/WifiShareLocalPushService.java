/*
 * Runs as a started service that watches connectivity changes while it is alive. It registers its
 * receiver in onCreate and removes it in onDestroy, so the two calls stay paired. Each
 * CONNECTIVITY_ACTION broadcast reads the Wi-Fi network state and logs it. Two helpers work on the
 * current Wi-Fi connection: one checks whether the local database lacks it, and the other builds a
 * tap-to-open notification that carries that network as JSON.
 */
package vn.me.wifishare.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;

import vn.me.wifishare.R;
import vn.me.wifishare.ScanWifiActivity;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.util.WifiUtil;

public class WifiShareLocalPushService extends Service {

	/**
	 * Held so that onDestroy unregisters the same instance that onCreate registered.
	 */
	private LocalPushConnectionReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();

		receiver = new LocalPushConnectionReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);

	}

	/**
	 * Returns null, so clients cannot bind to this service and it runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class LocalPushConnectionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

				// Asks for the Wi-Fi network specifically rather than the active one, so the
				// logged state is the Wi-Fi state even while another network carries traffic.
				NetworkInfo wifiNetworkInfo = ((ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				Log.d("connectstate", wifiNetworkInfo.getState().toString());
				
				switch (wifiNetworkInfo.getState()) {
				
				case CONNECTED:

					break;
				case SUSPENDED:

					break;
				case CONNECTING:

					break;
				case DISCONNECTED:

					break;
				case DISCONNECTING:

					break;
				case UNKNOWN:

					break;
				default:
					break;
				}

			}

		}

	}

	/**
	 * Returns the current Wi-Fi info only when a connection exists and getWifiServer finds no
	 * entry for its BSSID. It returns null both when nothing is connected and when a matching
	 * entry is found.
	 */
	private WifiInfo getCurrentWifiNotSavedOnServer() {
		WifiInfo info = WifiUtil.getCurrentConnectedWifiInfo(this);
		if (info == null) {
			return null;
		} else {
			Wifi matchedWifi = WifiShareApplication.databaseHandler
					.getWifiServer(info.getBSSID());
			if (matchedWifi != null) {
				return null;
			} else {
				return info;
			}
		}
	}

	private void generatePushNotification(WifiInfo info) {

		CharSequence contentTitle = getString(R.string.app_name);
		CharSequence contentText = getString(R.string.connected_with,
				info.getSSID());
		int icon = R.drawable.ic_launcher;

		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// set up the notification
		Notification notification = new Notification(icon, contentText, when);

		// attaching data to notification
		Gson gson = new Gson();
		// The whole WifiInfo is serialized with Gson and attached to the ScanWifiActivity intent
		// under the key noti_add_wifi.
		String addWifi = gson.toJson(info);

		Intent notificationIntent = new Intent(this, ScanWifiActivity.class);
		notificationIntent.putExtra("noti_add_wifi", addWifi);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		// set up the content view
		notification.setLatestEventInfo(this, contentTitle, contentText,
				pendingIntent);

		// Auto-cancel removes the notification once it is tapped, and the fixed NOTIFICATION_ID
		// makes each new notification replace the previous one.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// display the notification
		notificationManager.notify(WifiShareGCMConstants.NOTIFICATION_ID,
				notification);

	}

}
