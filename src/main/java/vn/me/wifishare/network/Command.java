/*
 * Groups the string values used as command names for Wi-Fi entries (resources, activation, add,
 * list, update, score, remove) and client info; each value is a fixed text constant.
 */
package vn.me.wifishare.network;

public class Command {
	public static final String WIFI_RESOURCE = "WIFI_RESOURCE";
	public static final String WIFI_ACTIVE = "WIFI_ACTIVITI";
	
	public static final String WIFI_ADD = "WIFI_ADD";
	public static final String WIFI_LIST = "WIFI_LIST";
	public static final String WIFI_UPDATE = "WIFI_UPDATE";
	
	public static final String WIFI_SCORE = "WIFI_SCORE";
	
	//Remove wifi
	public static final String WIFI_REMOVE = "WIFI_REMOVE";
	
	public static final String CLIENT_INFO = "CLIENT_INFO";
}
