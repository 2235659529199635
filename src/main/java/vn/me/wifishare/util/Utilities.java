package vn.me.wifishare.util;

/**
 * The app's helpers. isNullOrEmpty and getDeviceID come from the SDK's Utilities; this class adds
 * the MD5 name the network code uses.
 */
public class Utilities extends vn.me.mesdk.utils.Utilities {

	/**
	 * MD5 of the text, as 32 lower-case hex digits; used for the request token,
	 * MD5(data + secretKey).
	 */
	public static String getMD5(String text) {
		return md5(text);
	}
}
