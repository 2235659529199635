package vn.me.wifishare.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One shared hotspot, as stored in the local and server tables and exchanged with the server. The
 * field names are the JSON names: toString gives this object's JSON, which NetworkService sends as
 * WIFI_ADD data and MapActivity parses back from a marker's data.
 */
public class Wifi {

	/**
	 * Coordinates read with optDouble can be NaN, which plain Gson refuses to write; allowing it
	 * keeps toString from throwing.
	 */
	private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	/**
	 * The access point's BSSID, kept upper-case by the callers that save it.
	 */
	private String wifiId;
	private String wifiName;
	private String wifiPassword;
	/**
	 * A password sent by a user that has not been confirmed by a successful connection yet.
	 */
	private String unCheckWifiPassword;
	private String userId;
	private String bssid;
	private double latitude;
	private double longitude;
	private String address;
	private String country;
	private String platform;
	private boolean share;
	private int signal;
	/**
	 * One of the SecurityMode values, as returned by WifiUtil.getSecurityMode (-1 for open).
	 */
	private int securityMode;
	private long totalActive;
	/**
	 * Time of the latest successful connection, in milliseconds since the epoch.
	 */
	private long latestActive;
	/**
	 * Time of the latest password update, in milliseconds since the epoch.
	 */
	private long updatedOn;

	public String getWifiId() {
		return wifiId;
	}

	public void setWifiId(String wifiId) {
		this.wifiId = wifiId;
	}

	public String getWifiName() {
		return wifiName;
	}

	public void setWifiName(String wifiName) {
		this.wifiName = wifiName;
	}

	public String getWifiPassword() {
		return wifiPassword;
	}

	public void setWifiPassword(String wifiPassword) {
		this.wifiPassword = wifiPassword;
	}

	public String getUnCheckWifiPassword() {
		return unCheckWifiPassword;
	}

	public void setUnCheckWifiPassword(String unCheckWifiPassword) {
		this.unCheckWifiPassword = unCheckWifiPassword;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBssid() {
		return bssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setShare(boolean share) {
		this.share = share;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public int getSecurityMode() {
		return securityMode;
	}

	public void setSecurityMode(int securityMode) {
		this.securityMode = securityMode;
	}

	public void setTotalActive(long totalActive) {
		this.totalActive = totalActive;
	}

	public void setLatestActive(long latestActive) {
		this.latestActive = latestActive;
	}

	public void setUpdatedOn(long updatedOn) {
		this.updatedOn = updatedOn;
	}

	/**
	 * The JSON of this wifi; null fields are left out.
	 */
	@Override
	public String toString() {
		return GSON.toJson(this);
	}
}
