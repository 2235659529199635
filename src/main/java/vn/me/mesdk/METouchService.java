package vn.me.mesdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import vn.me.mesdk.gui.METouchView;

/**
 * Keeps the floating ME button on the screen while it runs: Mobo.showMEButton starts it and
 * Mobo.hideMEButton stops it.
 */
public class METouchService extends Service {

	private static final String TAG = "METouchService";

	private WindowManager windowManager;
	private METouchView touchView;

	@Override
	public void onCreate() {
		super.onCreate();
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		METouchView view = new METouchView(this);
		try {
			windowManager.addView(view, view.getWindowParams());
			touchView = view;
		} catch (RuntimeException e) {
			// E.g. the user has not allowed this app to draw over other apps.
			Log.e(TAG, "Cannot show the ME button: " + e);
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (touchView != null) {
			touchView.closePanel();
			windowManager.removeView(touchView);
			touchView = null;
		}
		super.onDestroy();
	}
}
