package vn.me.wifishare.util;

import android.content.Context;
import android.net.NetworkInfo;

import vn.me.wifishare.R;

/**
 * Gives the text shown for a Wi-Fi connection state.
 */
public class Summary {

	/**
	 * Reads the entry of R.array.wifi_status at the state's ordinal, so the array has one entry per
	 * NetworkInfo.DetailedState in declaration order. Returns null for a null state, and for a
	 * state with no entry or an empty one.
	 */
	public static String get(Context context, NetworkInfo.DetailedState state) {
		if (context == null || state == null) {
			return null;
		}
		String[] formats = context.getResources().getStringArray(R.array.wifi_status);
		int index = state.ordinal();
		if (index >= formats.length || formats[index] == null || formats[index].length() == 0) {
			return null;
		}
		return formats[index];
	}
}
