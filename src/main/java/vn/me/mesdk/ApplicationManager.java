package vn.me.mesdk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Answers questions about the apps installed on the device. One instance is kept, bound to the
 * application context of the first caller.
 */
public class ApplicationManager {

	private static ApplicationManager instance;
	private static final Object mLock = new Object();

	private final Context context;

	private ApplicationManager(Context context) {
		Context appContext = context.getApplicationContext();
		this.context = appContext != null ? appContext : context;
	}

	public static ApplicationManager getInstance(Context context) {
		synchronized (mLock) {
			if (instance == null) {
				instance = new ApplicationManager(context);
			}
			return instance;
		}
	}

	/**
	 * Whether a package with this name is installed; null or empty names are never installed.
	 */
	public boolean isExistApp(String packageName) {
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
