/*
 * Persists settings in one private SharedPreferences file: app and device identifiers, game and
 * mobo access tokens with their expiry, server id, host and port, notification text, and the ME
 * touch position and assistive-touch flag. One shared instance is created by init or
 * getInstance(Context), and the no-argument getInstance returns it only after one of those has
 * run. Each setter writes its key and calls commit, so the value is on disk before the setter
 * returns. Each getter reads its key and falls back to a fixed default when the key is absent.
 */
package vn.me.mesdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store data
 */
public class Preference {

	/**
	 * Keys are short numeric strings, and each value must stay unique in the file, since two
	 * fields with the same value would read and overwrite one entry. Changing a value leaves data
	 * already stored under the old key unreachable.
	 */
	final String KEY_APP_ID = "1";
	final String KEY_TOKEN = "2";
	final String KEY_EXPIRES = "3";
	private static final String PREF_REG_NOTI_ID = "4";
	final String KEY_MOBO_TOKEN = "5";
	final String KEY_MOBO_EXPIRES = "6";
	final String KEY_DEVICE_UDID = "7";
	
	final String KEY_SERVER_ID = "8";
	final String KEY_CURRENT_HOST = "9";
	final String KEY_CURRENT_PORT = "10";
	final String KEY_LOCAL_NOTI_TEXT = "11";
	
	final String KEY_LOCAL_NOTIFICATION_STRING = "15";
	final String KEY_ME_TOUCH_POS_X = "16";
	final String KEY_ME_TOUCH_POS_Y = "17";
	private static final String KEY_ME_TOUCH_ENABLED = "18";
	
	/**
	 * Set once, under mLock, by init or getInstance(Context), and never reset.
	 */
	private static Preference instance;

	private SharedPreferences sharedPreferences = null;
	/**
	 * Static and assigned only by the constructor, so it keeps the first caller's context for the
	 * life of the process; the no-argument getInstance uses it only as a check that the instance
	 * was built.
	 */
	private static Context mContext;
	/**
	 * Guards creation so that two threads cannot each build their own instance.
	 */
	private static Object mLock = new Object();

	private Preference(Context context) {
		mContext = context;
		sharedPreferences = context.getSharedPreferences("vn.me.mobo.sdk",
				Context.MODE_PRIVATE);
	}

	/**
	 * Behaves like getInstance(Context) without returning the instance; once an instance exists, a
	 * later call with another context has no effect.
	 */
	public static void init(Context context) {
		synchronized (mLock) {
			if (instance == null)
				instance = new Preference(context);
			return;
		}
	}

	public static Preference getInstance(Context context) {
		synchronized (mLock) {
			if (instance == null) {
				instance = new Preference(context);
			}

			return instance;
		}
	}

	/**
	 * Reads instance without taking mLock. Throws NullPointerException when neither init nor
	 * getInstance(Context) has run yet.
	 */
	public static Preference getInstance() {
		if (mContext == null) throw new NullPointerException("Preference is not intit. Context = null!");
		return instance;
	}
	
	public void setRegNotifyID(String regID){
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(PREF_REG_NOTI_ID, regID);
		editor.commit();
	}
	
	public String getRegNotifyID(){
		return sharedPreferences.getString(PREF_REG_NOTI_ID, null);
	}

	public void saveAppID(String appID) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_APP_ID, appID);
		editor.commit();
	}
	
	public String getAppID() {
		return sharedPreferences.getString(KEY_APP_ID, null);
	}
	
	public void saveDeviceUDID(String UDID) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_DEVICE_UDID, UDID);
		editor.commit();
	}
	
	public String getDeviceUDID() {
		return sharedPreferences.getString(KEY_DEVICE_UDID, null);
	}

	// Save Game Token
	public void saveToken(String token) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_TOKEN, token);
		editor.commit();
	}

	// Save Game Expires
	public void saveExpires(long value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_EXPIRES, value);
		editor.commit();
	}
	
	public String getGameToken() {
		return sharedPreferences.getString(KEY_TOKEN, null);
	}

	public long getExpires() {
		// Returns 0 when no expiry has been saved, for example right after install.
		return sharedPreferences.getLong(KEY_EXPIRES, 0);
	}

	/**
	 * Save GAME access token and expire
	 * 
	 * @param accessToken
	 */
	public void saveAccessToken(AccessToken accessToken) {
		// Token and expiry are written in two separate commits, token first.
		saveToken(accessToken.getToken());
		saveExpires(accessToken.getExpires());
	}

	/**
	 * Get GAME access token and expire
	 */
	public AccessToken getAccessToken() {
		// Entries that are absent reach AccessToken.create as a null token and a 0 expiry.
		return AccessToken.create(getGameToken(), getExpires());
	}

	// Save mobo token
	public void saveMoboToken(String token) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_MOBO_TOKEN, token);
		editor.commit();
	}

	// Save mobo Expires
	public void saveMoboExpires(long value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(KEY_MOBO_EXPIRES, value);
		editor.commit();
	}

	/**
	 * Save MOBO access token and expire
	 * 
	 * @param accessToken
	 */
	public void saveMoboAccessToken(AccessToken accessToken) {
		saveMoboToken(accessToken.getToken());
		saveMoboExpires(accessToken.getExpires());
	}

	/**
	 * Get MOBO token
	 */
	public String getMoboToken() {
		return sharedPreferences.getString(KEY_MOBO_TOKEN, null);
	}

	/**
	 * Get MOBO expire
	 */
	public long getMoboExpires() {
		return sharedPreferences.getLong(KEY_MOBO_EXPIRES, 0);
	}
	
	/**
	 * Get MOBO access token and expire
	 */
	public AccessToken getMoboAccessToken() {
		return AccessToken.create(getMoboToken(), getMoboExpires());
	}
	
	public void saveServerId(String serverId) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_SERVER_ID, serverId);
		editor.commit();
	}
	
	public String getServerId() {
		// Returns "1" until saveServerId stores another value; host and port below likewise fall
		// back to fixed defaults.
		return sharedPreferences.getString(KEY_SERVER_ID, "1");
	}
	
	public String getHost() {
		return sharedPreferences.getString(KEY_CURRENT_HOST, "203.0.113.10");
	}
	
	public void saveHost(String host) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_CURRENT_HOST, host);
		editor.commit();
	}
	
	public String getPort() {
		// The port is stored and returned as a String, so callers must parse it themselves.
		return sharedPreferences.getString(KEY_CURRENT_PORT, "2000");
	}
	
	public void savePort(String port) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_CURRENT_PORT, port);
		editor.commit();
	}
	
	/**
	 * Stored under key "11", apart from setLocalNotificationString, which uses key "15"; neither
	 * call replaces the other's value.
	 */
	public void setNotificationLocal(String json) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_LOCAL_NOTI_TEXT, json);
		editor.commit();
	}
	
	public String getNotificationLocal() {
		return sharedPreferences.getString(KEY_LOCAL_NOTI_TEXT, null);
	}
	
	public void setLocalNotificationString(String localNotificationStringFromServer) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(KEY_LOCAL_NOTIFICATION_STRING, localNotificationStringFromServer);
		editor.commit();
	}
	
	public void saveMETouchPositionX(int x) {
		// The chained edit().putInt().commit() does the same as the three-line editor form used
		// above.
		sharedPreferences.edit().putInt(KEY_ME_TOUCH_POS_X, x).commit();
	}
	
	public int getMETouchPositionX() {
		return sharedPreferences.getInt(KEY_ME_TOUCH_POS_X, 0);
	}
	
	public void saveMETouchPositionY(int y) {
		sharedPreferences.edit().putInt(KEY_ME_TOUCH_POS_Y, y).commit();
	}
	
	public int getMETouchPositionY() {
		return sharedPreferences.getInt(KEY_ME_TOUCH_POS_Y, 0);
	}
	
	/**
	 * Two commits, with X written before Y.
	 */
	public void setMETouchPosition(int x,int y) {
		saveMETouchPositionX(x);
		saveMETouchPositionY(y);
	}
	
	public void saveEnableAssistiveTouch(boolean isEnabled) {
		sharedPreferences.edit().putBoolean(KEY_ME_TOUCH_ENABLED, isEnabled).commit();
	}
	
	public boolean isEnableAssistiveTouch() {
		// Defaults to true, so assistive touch counts as enabled until
		// saveEnableAssistiveTouch(false) is called.
		return sharedPreferences.getBoolean(KEY_ME_TOUCH_ENABLED, true);
	}

	
}
