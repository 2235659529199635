package vn.me.wifishare.marker;

import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.LatLng;

/**
 * Marker options for one shared hotspot, placed at its coordinates; the title is the network name
 * and the description goes to the snippet.
 */
public class WifiMarkerOption extends MarkerOptions {

	private String wifiId;

	public WifiMarkerOption(double latitude, double longitude) {
		super();
		position(new LatLng(latitude, longitude));
	}

	public String getWifiId() {
		return wifiId;
	}

	public void setWifiId(String wifiId) {
		this.wifiId = wifiId;
	}

	public void setTitle(String title) {
		title(title);
	}

	/**
	 * The description, for example the hotspot's address, shown as the marker's snippet.
	 */
	public void setDes(String des) {
		snippet(des);
	}
}
