package vn.me.mesdk;

/**
 * Callback for push registration: onOK gets the registration id, onFail the error id.
 */
public interface IPushNotificationCallback {
	public void onOK(String regId);
	public void onFail(Object e);
}
