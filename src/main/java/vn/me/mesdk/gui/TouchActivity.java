package vn.me.mesdk.gui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import vn.me.mesdk.Mobo;
import vn.me.mesdk.Protocol;

/**
 * Translucent host for the web panels opened from the ME button. Extra "action" 0 opens the page
 * whose URL format is in the "protocol" extra, with the "info" extra; action 1 opens the Facebook
 * page. The WebDialog finishes this activity when it is dismissed; with no page to show, the
 * activity finishes at once.
 */
public class TouchActivity extends Activity {

	private static final String TAG = "TouchActivity";

	private static final int ACTION_WEB = 0;
	private static final int ACTION_FACEBOOK = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
			return;
		}
		String info = extras.containsKey("info") ? extras.getString("info") : Mobo.sessionInfo;
		String protocolUrl = null;
		switch (extras.getInt("action", -1)) {
		case ACTION_WEB:
			protocolUrl = extras.getString("protocol");
			break;
		case ACTION_FACEBOOK:
			protocolUrl = Protocol.getURLProtocol(Protocol.FACEBOOK);
			break;
		default:
			break;
		}
		if (protocolUrl == null) {
			finish();
			return;
		}
		try {
			Mobo.doOpenFloatingPanelWebView(protocolUrl, info, this);
		} catch (Exception e) {
			// Without its dialog this invisible activity would only block the screen.
			Log.e(TAG, "Cannot open " + protocolUrl + ": " + e);
			finish();
		}
	}
}
