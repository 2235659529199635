package vn.me.wifishare.model;

/**
 * Data of a WIFI_ACTIVITI request, which tells the server that the user connected to (or left) a
 * shared hotspot; msg and status carry the server's answer.
 */
public class UserWifiActive {
	private String wifiId;
	private boolean connectState;
	private String platform;
	private int signal;
	private String msg;
	private boolean status;

	public String getWifiId() {
		return wifiId;
	}

	public void setWifiId(String wifiId) {
		this.wifiId = wifiId;
	}

	public void setConnectState(boolean connectState) {
		this.connectState = connectState;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
