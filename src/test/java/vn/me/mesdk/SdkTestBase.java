package vn.me.mesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import vn.me.mesdk.gui.WebDialog;
import vn.me.mobosdk.R;
import vn.me.wifishare.HostTestBase;

/** The launched app with the SDK configured on its activity and no stored sign-in. */
public abstract class SdkTestBase extends HostTestBase {

	protected Activity a;
	protected final List<Bundle> results = new ArrayList<>();
	protected final OnCompleteListener collect = (b, e) -> results.add(b);

	@Before
	public void setUpSdk() throws Exception {
		a = launch();
		waitForStartUp();
		shadowOf(app()).clearNextStartedActivities();
		Mobo.initConfigurations(a, false);
		Mobo.setLanguage("vi");
		Mobo.sessionLoginBehavior = SessionLoginBehavior.WEBVIEW;
		Mobo.loginCallBack = null;
		Preference p = Preference.getInstance(a);
		p.saveAccessToken(AccessToken.create());
		p.saveMoboAccessToken(AccessToken.create());
	}

	/** The device's SMS service, which SmsManager asks for the subscription to split the text for. */
	protected static void smsService() {
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
				(proxy, method, args) -> method.getReturnType() == int.class ? 1
						: method.getReturnType() == boolean.class ? false
						: method.getReturnType() == IBinder.class ? new Binder() : null));
	}

	/** The web dialog shown last. */
	protected static WebDialog web() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof WebDialog) return (WebDialog) shown.get(i);
		}
		throw new AssertionError("no web dialog shown");
	}

	protected static WebView view(WebDialog d) {
		return (WebView) d.findViewById(R.id.webView);
	}

	protected static String url(WebDialog d) {
		return shadowOf(view(d)).getLastLoadedUrl();
	}

	/** The page loads, then redirects to the app id with the query; the SDK's client takes it. */
	protected static boolean redirect(WebDialog d, String query) throws Exception {
		WebView v = view(d);
		WebViewClient client = shadowOf(v).getWebViewClient();
		client.onPageStarted(v, url(d), null);
		client.onPageFinished(v, url(d));
		boolean taken = client.shouldOverrideUrlLoading(v, "wifishare://?" + query);
		idle();
		return taken;
	}
}
