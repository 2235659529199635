/*
 * Wraps one Android scan result as a hotspot list entry that tracks SSID, BSSID, security kind,
 * network id, signal and a UI state code. A saved WifiConfiguration can be layered on with
 * loadConfig. refreshWifiState derives the state code from the current connection, the last
 * DetailedState, the static connecting markers shared by all entries, and the saved networks.
 * update feeds connection info in, then redraws through a weakly held view holder. compareTo sorts
 * by state code.
 */
package vn.me.wifishare.model;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.ref.WeakReference;

import vn.me.wifishare.R;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.adapter.HotspotAdapter;
import vn.me.wifishare.constant.SecurityMode;
import vn.me.wifishare.util.StringUtils;
import vn.me.wifishare.util.Summary;
import vn.me.wifishare.util.WifiUtil;

public class WifiScanResult implements Comparable<WifiScanResult> {

	/**
	 * compareTo subtracts these codes, so their numeric order is the sort order: STATE_CONNECTED
	 * (0) first and STATE_FAILED (7) last.
	 */
	public static final short STATE_CONNECTED = 0;
	public static final short STATE_SHAREABLE = 1;
	public static final short STATE_SHARING = 2;
	public static final short STATE_CONNECTING = 3;
	public static final short STATE_CONNECTABLE = 4;
	public static final short STATE_LOGIN_REQUIRE = 5;
	public static final short STATE_AUTHEN_REQUIRE = 6;
	public static final short STATE_FAILED = 7;

	/**
	 * Static and shared by every entry: refreshWifiState marks as connecting any entry whose BSSID
	 * or SSID matches one of these, ignoring case.
	 */
	public static String connectingWifiSSID;
	public static String connectingWifiBSSID;

	private static final int INVALID_NETWORK_ID = -1;
	/**
	 * These codes differ from SecurityMode's (none is 0 here and -1 there, WEP is 1 here and 0
	 * there), so the security field must not be compared with SecurityMode constants.
	 */
	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	public static final int SECURITY_EAP = 3;

	private WifiConfiguration mConfig;

	private int mRssi;

	private WifiInfo mInfo;

	private NetworkInfo.DetailedState mState;

	private ScanResult data;
	
	/**
	 * Defaults to 0, which is STATE_CONNECTED, until refreshWifiState or setState runs.
	 */
	private short state;

	/**
	 * Overrides the identity fields with the saved configuration and strips surrounding quotes
	 * from its SSID. data still holds the scan result, so a null config SSID stored as "" makes
	 * getSSID fall back to the scanned SSID. pskType is not touched here.
	 */
	public void loadConfig(WifiConfiguration config) {
		this.ssid = (config.SSID == null ? "" : removeDoubleQuotes(config.SSID));
		this.bssid = config.BSSID;
		this.security = getSecurity(config);
		this.networkId = config.networkId;
		mRssi = Integer.MAX_VALUE;
		mConfig = config;
	}

	/**
	 * Held weakly, so an entry does not keep a recycled row alive; once that row is collected,
	 * getViewHolder returns null and bindView returns false.
	 */
	private WeakReference<HotspotAdapter.HotspotViewHolder> viewHolder;

	public HotspotAdapter.HotspotViewHolder getViewHolder() {
		return viewHolder == null ? null : viewHolder.get();
	}

	public void setViewHolder(HotspotAdapter.HotspotViewHolder viewHolder) {
		if (viewHolder == null) {
			this.viewHolder = null;
		} else {
			this.viewHolder = new WeakReference<HotspotAdapter.HotspotViewHolder>(viewHolder);
		}
	}

	/**
	 * Takes effect only until loadConfig runs, after which the configuration's networkId wins.
	 */
	public void setNetworkId(int networkId) {
		if (mConfig == null) {
			this.networkId = networkId;
		}
	}

	enum PskType {
		UNKNOWN, WPA, WPA2, WPA_WPA2
	}

	private String ssid;
	private String bssid;
	private int security;
	private boolean wpsAvailable;

	private PskType pskType;

	private int networkId;
	private String stateMessage;

	/**
	 * The only constructor, so data is always set and the getters that read it can rely on it. For
	 * example, "[WPA2-PSK-CCMP][WPS][ESS]" gives PSK, pskType WPA2 and wpsAvailable true. EAP
	 * networks never report WPS, whatever their capabilities say.
	 */
	public WifiScanResult(ScanResult result) {
		this.data = result;
		this.ssid = result.SSID;
		this.bssid = result.BSSID;
		this.security = getSecurity(result);
		this.wpsAvailable = security != SECURITY_EAP && result.capabilities.contains("WPS");
		if (security == SECURITY_PSK) {
			pskType = getPskType(result);
		}
		this.networkId = INVALID_NETWORK_ID;
		this.mRssi = result.level;
		this.data = result;
	}

	public WifiConfiguration getConfig() {
		return mConfig;
	}

	public String getStateMessage() {
		return stateMessage;
	}

	/**
	 * A blank stored SSID, such as one from a configuration without one, falls back to the raw
	 * scan value.
	 */
	public String getSSID() {
		return StringUtils.isBlank(ssid) ? data.SSID : ssid;
	}

	public String getBSSID() {
		return StringUtils.isBlank(bssid) ? data.BSSID : bssid;
	}

	public short getState() {
		return state;
	}

	public void setState(short state) {
		this.state = state;
	}

	/**
	 * Matches by BSSID, or else by SSID against the current connection; the SSIDs are compared
	 * quoted, as WifiInfo may return the SSID wrapped in quotes.
	 */
	private boolean isConnectedState(Context context) {
		if (WifiUtil.isWifiConnected(context)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null && (data.BSSID.equalsIgnoreCase(info.getBSSID()) || WifiUtil.convertToQuotedString(data.SSID).equals(WifiUtil.convertToQuotedString(info.getSSID())))) {
				return true;
			}
		}
		return false;
	}

	public String getCapabilities() {
		return data.capabilities;
	}

	public ScanResult getData() {
		return data;
	}

	/**
	 * The checks run in priority order: connected, then a live OBTAINING_IPADDR or AUTHENTICATING
	 * state, then the static connecting markers, then the security kind with saved networks.
	 */
	public void refreshWifiState(Context context) {
		if (mState != null) {
			stateMessage = Summary.get(context, mState);
		} else {
			stateMessage = null;
		}
		if (isConnectedState(context)) {
			// A connected network not saved in the app database becomes shareable, but an entry
			// already set to STATE_SHARING keeps that state across refreshes.
			if (WifiShareApplication.databaseHandler.isSavedWifiServer(data.BSSID, data.SSID)) {
				state = STATE_CONNECTED;
			} else {
				if (state != STATE_SHARING) {
					state = STATE_SHAREABLE;
				} else {
					state = STATE_SHARING;
				}
			}
		} else if (mState != null && (mState == NetworkInfo.DetailedState.OBTAINING_IPADDR || mState == NetworkInfo.DetailedState.AUTHENTICATING)) {
			state = STATE_CONNECTING;
		} else {
			if (StringUtils.equalsIgnoreCase(connectingWifiBSSID, data.BSSID) || StringUtils.equalsIgnoreCase(connectingWifiSSID, data.SSID)) {
				state = STATE_CONNECTING;
			} else {
				// Switches on WifiUtil's SecurityMode code, not on the security field. A code
				// outside these four cases leaves state at its previous value.
				switch (WifiUtil.getSecurityMode(data.capabilities)) {
				case SecurityMode.OPEN:
					state = STATE_CONNECTABLE;
					break;
				case SecurityMode.WEP:
				case SecurityMode.PSK:
					// A WEP or PSK network saved by BSSID or SSID is connectable directly. If
					// unsaved, it needs authentication, while unsaved EAP is marked
					// STATE_LOGIN_REQUIRE instead.
					if (WifiUtil.isSavedWifi(context, data.BSSID) || WifiUtil.isSavedSSID(context, data.SSID)) {
						state = STATE_CONNECTABLE;
					} else {
						state = STATE_AUTHEN_REQUIRE;
					}
					break;
				case SecurityMode.EAP:
					if (WifiUtil.isSavedWifi(context, data.BSSID) || WifiUtil.isSavedSSID(context, data.SSID)) {
						state = STATE_CONNECTABLE;
					} else {
						state = STATE_LOGIN_REQUIRE;
					}
					break;
				}
			}
		}
	}

	/**
	 * Acts only when the info's network id matches this entry, and an entry still at
	 * INVALID_NETWORK_ID never matches. Otherwise it clears info and state only if some were held,
	 * so repeated unrelated updates do nothing.
	 */
	public void update(Context context, WifiInfo info, NetworkInfo.DetailedState state) {
		if (info != null && networkId != INVALID_NETWORK_ID && networkId == info.getNetworkId()) {
			Log.d("wifi", "wifi state #" + getSSID() + " state#" + Summary.get(context, state));
			boolean updated = (mInfo == null);
			this.mRssi = info.getRssi();
			mInfo = info;
			mState = state;
			refreshWifiState(context);
			bindView();
		} else if (mInfo != null) {
			mInfo = null;
			mState = null;
			refreshWifiState(context);
			bindView();
		}
	}

	/**
	 * The order decides mixed strings: WEP wins over PSK, and PSK wins over EAP.
	 */
	private static int getSecurity(ScanResult result) {
		if (result.capabilities.contains("WEP")) {
			return SECURITY_WEP;
		} else if (result.capabilities.contains("PSK")) {
			return SECURITY_PSK;
		} else if (result.capabilities.contains("EAP")) {
			return SECURITY_EAP;
		}
		return SECURITY_NONE;
	}

	/**
	 * "WPA-PSK" is not a substring of "WPA2-PSK", so the two tests are independent.
	 * "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" gives WPA_WPA2.
	 */
	private static PskType getPskType(ScanResult result) {
		boolean wpa = result.capabilities.contains("WPA-PSK");
		boolean wpa2 = result.capabilities.contains("WPA2-PSK");
		if (wpa2 && wpa) {
			return PskType.WPA_WPA2;
		} else if (wpa2) {
			return PskType.WPA2;
		} else if (wpa) {
			return PskType.WPA;
		} else {
			return PskType.UNKNOWN;
		}
	}

	/**
	 * Strips quotes only when both ends have one and the length exceeds 1: "\"Home\"" becomes
	 * "Home", a lone quote is returned unchanged, and two quotes become "". Callers must pass a
	 * non-null string, as loadConfig does.
	 */
	public static String removeDoubleQuotes(String string) {
		int length = string.length();
		if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
			return string.substring(1, length - 1);
		}
		return string;
	}

	/**
	 * Checks PSK key management first, then WPA-EAP or 802.1X, and falls back to WEP only when key
	 * slot 0 is non-null.
	 */
	static int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			return SECURITY_PSK;
		}
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
			return SECURITY_EAP;
		}
		return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
	}

	public String getSecurityString(Context context, boolean concise) {

		String string;
		switch (security) {
		case SECURITY_EAP:
			string = concise ? context.getString(R.string.wifi_security_short_eap) : context.getString(R.string.wifi_security_eap);
			break;
		case SECURITY_PSK:
			// pskType is set only in the scan result constructor, so it is null when a loaded PSK
			// configuration made the entry PSK; that reads as the generic PSK.
			switch (pskType == null ? PskType.UNKNOWN : pskType) {
			case WPA:
				string = concise ? context.getString(R.string.wifi_security_short_wpa) : context.getString(R.string.wifi_security_wpa);
				break;
			case WPA2:
				string = concise ? context.getString(R.string.wifi_security_short_wpa2) : context.getString(R.string.wifi_security_wpa2);
				break;
			case WPA_WPA2:
				string = concise ? context.getString(R.string.wifi_security_short_wpa_wpa2) : context.getString(R.string.wifi_security_wpa_wpa2);
				break;
			case UNKNOWN:
			default:
				string = concise ? context.getString(R.string.wifi_security_short_psk_generic) : context.getString(R.string.wifi_security_psk_generic);
				break;
			}
			break;
		case SECURITY_WEP:
			string = concise ? context.getString(R.string.wifi_security_short_wep) : context.getString(R.string.wifi_security_wep);
			break;
		case SECURITY_NONE:
		default:
			// In concise form, open networks show no label.
			string = concise ? "" : context.getString(R.string.wifi_security_none);
			break;
		}
		return string;
	}

	/**
	 * Reads the scan level, not mRssi, so the RSSI stored by update and loadConfig does not change
	 * it.
	 */
	public int getLevel() {
		return data.level;
	}

	@Override
	public int compareTo(WifiScanResult another) {
		return this.state-another.state;
	}
	/**
	 * Any Throwable from bindHolder is printed and reported as false, so a failed redraw never
	 * reaches update's caller.
	 */
	public boolean bindView() {
		try {
			if (viewHolder != null && viewHolder.get() != null) {
				viewHolder.get().bindHolder();
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}
}
