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

	public boolean isConnectState() {
		return connectState;
	}

	public void setConnectState(boolean connectState) {
		this.connectState = connectState;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public int getSignal() {
		return signal;
	}

	public void setSignal(int signal) {
		this.signal = signal;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
