package vn.me.wifishare.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * enableNetwork(id, true) disables every other saved network so the chosen one is joined. This
 * undoes that once the network state next changes: a receiver on the application context
 * re-enables all saved networks (without disabling any) on the first NETWORK_STATE_CHANGED_ACTION
 * after schedule, and unregisters itself.
 */
public class ReenableAllApsWhenNetworkStateChanged {

	/**
	 * Call before enableNetwork(id, true). The state already reported when the receiver registers
	 * (the sticky broadcast) is not a change and is skipped. Each call adds its own one-shot
	 * receiver.
	 */
	public static void schedule(Context context) {
		final Context appContext = context.getApplicationContext() != null ? context
				.getApplicationContext() : context;

		BroadcastReceiver receiver = new BroadcastReceiver() {
			private boolean done = false;

			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (done || isInitialStickyBroadcast()
						|| !WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					return;
				}
				done = true;
				try {
					appContext.unregisterReceiver(this);
				} catch (IllegalArgumentException e) {
					// already unregistered
				}
				reenableAllAps(appContext);
			}
		};

		appContext.registerReceiver(receiver, new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	private static void reenableAllAps(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
		if (configurations != null) {
			for (WifiConfiguration config : configurations) {
				// false: enabling one network must not disable the others again.
				wifiManager.enableNetwork(config.networkId, false);
			}
		}
	}
}
