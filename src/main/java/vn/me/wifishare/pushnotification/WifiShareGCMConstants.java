/*
 * Holds push constants, including the single id under which every local notification is posted.
 */
package vn.me.wifishare.pushnotification;

public class WifiShareGCMConstants {

	// Sender ID, project no on google api
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	

	public static final int NOTIFICATION_ID = 1000;
}
