package vn.me.mesdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import vn.me.mesdk.gui.METouchView;

/**
 * Keeps the floating ME button on the screen while it runs: Mobo.showMEButton starts it and
 * Mobo.hideMEButton stops it. A component that binds gets the running service from the binder.
 */
public class METouchService extends Service {

	private static final String TAG = "METouchService";

	public class METouchBinder extends Binder {
		public METouchService getService() {
			return METouchService.this;
		}
	}

	private final IBinder binder = new METouchBinder();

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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not restarted by the system: the button's pages need the state Mobo was set up with.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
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
