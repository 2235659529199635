package vn.me.wifishare;

import java.lang.reflect.Field;

import vn.me.wifishare.util.CipherUtil;
import vn.me.wifishare.util.WifiUtil;

/**
 * The app as a new process starts it (use with @Config(application = FreshProcess.class)):
 * Robolectric keeps the app's statics from earlier tests, so the process-wide state that start-up
 * relies on (the receivers' "registered" flags, the cipher's cached key) is cleared first.
 */
public class FreshProcess extends WifiShareApplication {
	@Override
	public void onCreate() {
		try {
			for (Field field : new Field[] {WifiUtil.class.getDeclaredField("isScanReceiverRegistered"),
					WifiUtil.class.getDeclaredField("isConnectionReceiverRegistered"),
					CipherUtil.class.getDeclaredField("isInit")}) {
				field.setAccessible(true);
				field.setBoolean(null, false);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		super.onCreate();
	}
}
