/*
 * Integer codes for the security kinds that WifiScanResult.refreshWifiState switches on, with OPEN
 * as -1.
 */
package vn.me.wifishare.constant;

/**
 * class define security mode
 */
public class SecurityMode {
	public static final int WEP = 0;
	public static final int PSK = 1;
	public static final int OPEN = -1;
	public static final int EAP = 2;
	public static final int MAX_SIGNAL = 4;
}
