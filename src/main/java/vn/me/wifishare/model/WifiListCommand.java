package vn.me.wifishare.model;

/**
 * Data of a WIFI_LIST request: the hotspots within radius km of a point, one page at a time.
 */
public class WifiListCommand {
	private double latitude;
	private double longitude;
	/**
	 * In kilometres.
	 */
	private float radius;
	/**
	 * Zero based; set by the request task before each page is asked for.
	 */
	private int page;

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

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
