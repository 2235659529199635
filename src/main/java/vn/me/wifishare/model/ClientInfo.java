package vn.me.wifishare.model;

/**
 * Data of a CLIENT_INFO request, which registers this device (and its push token, location and
 * Facebook id) with the server.
 */
public class ClientInfo {
	private String platform;
	private String agent;
	private String device;
	private String deviceToken;
	private double latitude;
	private double longitude;
	private String facebookId;

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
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

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
}
