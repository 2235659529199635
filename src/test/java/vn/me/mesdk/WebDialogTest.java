/*
 * Exercises the SDK's web dialog. Each open call loads a portal URL built from the stored tokens,
 * language, device id and info into the same WebDialog. The social and tutorial pages carry an md5
 * token, refresh and close act on the page and dialog, and a TouchActivity hosting the page
 * finishes when the page is closed. Offline, the same dialog switches to cache-only loading. Other
 * tests close a dialog on the app context before its page starts, and call the JavaScript
 * interface named Android directly.
 */
package vn.me.mesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.utils.Utilities;
import vn.me.mobosdk.R;

/** The portal's pages in the web dialog, its buttons, and the page's JavaScript bridge. */
public class WebDialogTest extends SdkTestBase {

	/**
	 * The query common to every portal page: language vi, client wifishare, mobo token m1,
	 * platform, version, device id and info "i", ending at device_token; only control and func
	 * differ per call.
	 */
	private void assertPage(String call) {
		assertTrue(url(web()), url(web()).startsWith("http://" + portal.appDomain() + "/?control=" + call
				+ "&lang=vi&client_id=wifishare&access_token=m1&channel=&platform=ANDROID&version=1.0&device_id="
				+ Utilities.getDeviceID(a) + "&info=i&bundle_id=vn.me.wifishare&device_token="));
	}

	@Test
	public void pagesLoadInTheWebDialog() throws Exception {
		Preference p = Preference.getInstance(a);
		p.saveMoboAccessToken(AccessToken.create("m1", 0));
		p.saveAccessToken(AccessToken.create("g1", 0));
		Mobo.openGeneralWebView("i", a);
		WebDialog d = web();
		assertTrue(d.isShowing());
		// Online, pages use the default cache mode; the offline step at the end expects
		// LOAD_CACHE_ONLY instead.
		assertEquals(WebSettings.LOAD_DEFAULT, view(d).getSettings().getCacheMode());
		assertPage("general&func=default");
		WebView v = view(d); // the page's own links stay in the page
		// A link on the portal's own domain returns false, so the WebView follows it rather than
		// the SDK taking it, and the dialog stays open.
		assertFalse(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "http://" + portal.appDomain() + "/?x=1"));
		assertTrue(d.isShowing());
		Mobo.openHome("i");
		assertPage("general&func=home");
		Mobo.openForum("i");
		assertPage("general&func=forum");
		Mobo.openNotice("i");
		assertPage("general&func=notice");
		Mobo.openFacebook("i");
		assertPage("facebook&func=event_list");
		// All five open calls reused the one dialog instead of stacking new ones.
		assertSame(d, web());

		// The token is the md5 of the mobo token, game token, character name, character id and
		// server id joined with no separator: "m1"+"g1"+"n 1"+"c1"+"s1".
		String md5 = Utilities.md5("m1g1n 1c1s1");
		Mobo.meWebview(a, "s1", "c1", "n 1");
		assertEquals("http://service.sdkportal.example/social/?app=3t&mobo_access_token=m1&game_access_token=g1"
				+ "&character_name=n+1&character_id=c1&server_id=s1&channel=&token=" + md5, url(web()));
		Mobo.tutorialWebview(a, "s1", "c1", "n 1");
		assertEquals("http://service.sdkportal.example/tutorial/?app=3t&mobo_access_token=m1&game_access_token=g1"
				+ "&character_name=n+1&character_id=c1&server_id=s1&channel=&token=" + md5, url(web()));
		WebDialog tutorial = web();
		// Refresh reloads the page once; close dismisses the dialog but leaves the activity
		// running.
		tutorial.findViewById(R.id.btnRefresh).performClick();
		assertEquals(1, shadowOf(view(tutorial)).getReloadInvocations());
		tutorial.findViewById(R.id.btnClose).performClick();
		assertFalse(tutorial.isShowing());
		assertFalse(a.isFinishing());

		// the ME button's panel: TouchActivity hosts the page and goes with it
		Mobo.openWebTouchActivity(Protocol.getURLProtocol(Protocol.NOTICE), "i");
		// openWebTouchActivity only asks for TouchActivity; starting it here is what shows the
		// page.
		Activity touch = start(shadowOf(a).getNextStartedActivity());
		assertPage("general&func=notice");
		web().findViewById(R.id.btnClose).performClick();
		idle();
		assertTrue(touch.isFinishing());

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, openHome still reuses the open dialog and switches it to cache-only loading.
		shadowOf(cm).setActiveNetworkInfo(null);
		Mobo.openHome("i");
		assertSame(d, web());
		assertEquals(WebSettings.LOAD_CACHE_ONLY, view(d).getSettings().getCacheMode());
	}

	@Test
	public void dialogOnTheAppContextClosesWhileItsPageLoads() throws Exception {
		// Configured on the application context rather than the activity, as the app itself does.
		Mobo.initConfigurations(app(), false); // as the app configures the SDK
		Mobo.openHome("i");
		WebDialog d = web();
		// The first page completes; openForum then begins a second load, and close is pressed
		// before that load starts, yet the dialog must still dismiss.
		shadowOf(view(d)).performSuccessfulPageLoadClientCallbacks();
		Mobo.openForum("i");
		d.findViewById(R.id.btnClose).performClick(); // before the page has started
		idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void javaScriptBridge() throws Exception {
		Mobo.openHome("i");
		WebDialog d = web();
		WebAppInterface js = (WebAppInterface) shadowOf(view(d)).getJavascriptInterface("Android");

		smsService();
		SmsManager sms = SmsManager.getDefault();
		shadowOf(sms).clearLastSentTextMessageParams();
		TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a SIM, confirming the send shows a toast and no SMS is sent.
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		js.sendSMS("8x", "NAP 1");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Please insert SIM Card", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sms).getLastSentTextMessageParams());

		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		js.sendSMS("8x", "NAP 1");
		// sendSMS only asks; nothing is sent until the alert's positive button is pressed.
		assertNull(shadowOf(sms).getLastSentTextMessageParams());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		TextSmsParams sent = shadowOf(sms).getLastSentTextMessageParams();
		assertEquals("8x", sent.getDestinationAddress());
		assertEquals("NAP 1", sent.getText());

		js.openSMSComposer("8y", "b");
		PaymentTest.assertComposer(shadowOf(a).getNextStartedActivity(), "8y", "b");

		js.showAlertDialog("T", "M");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("T", shadowOf(alert).getTitle());
		assertEquals("M", shadowOf(alert).getMessage());

		js.openBrowser("http://x.example/p");
		Intent browse = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://x.example/p"), browse.getData());

		// The native input opens a dialog whose EditText is preset to "old"; Done closes it.
		js.showNativeInput("box", "old");
		idle();
		Dialog input = ShadowDialog.getLatestDialog();
		EditText text = (EditText) ((ViewGroup) input.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("old", text.getText().toString());
		text.setText("new \"one\"");
		text.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(input.isShowing());
		// The edited text is handed back on the WebView's next global layout, as a setText call
		// with the field id and the quotes escaped for JavaScript.
		view(d).getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("javascript:setText(\"box\",\"new \\\"one\\\"\")", url(d));
	}
}
