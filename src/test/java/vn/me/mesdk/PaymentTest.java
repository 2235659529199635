/*
 * Tests the SDK's payment entry points against the portal stub. Offline, openPayment shows a
 * yes/no MoboDialog instead of a page, and its OK button closes it and starts the wireless
 * settings screen. Online, the pay pages load in the web dialog with the stored tokens in the URL.
 * A redirect whose method is pay_sms hands the phone and message to the SMS composer. The bridge's
 * sendSMS path must show one more dialog for each confirmed send. assertComposer is shared with
 * the other SDK tests.
 */
package vn.me.mesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import vn.me.mesdk.dialog.fragment.MoboDialog;
import vn.me.mesdk.gui.WebDialog;
import vn.me.mobosdk.R;

/** Payment: the network check, the portal's pay pages and the SMS composer. */
public class PaymentTest extends SdkTestBase {

	@Test
	public void openPaymentOfflineOffersTheWirelessSettings() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes the SDK treat the device as offline here.
		shadowOf(cm).setActiveNetworkInfo(null);
		Mobo.openPayment("i");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MoboDialog);
		// Nothing starts until the user answers the dialog.
		assertNull(shadowOf(a).getNextStartedActivity());
		d.findViewById(R.id.yes_no_btnOk).performClick();
		assertFalse(d.isShowing());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void payPagesHandOnSmsPaymentsToTheComposer() throws Exception {
		Preference p = Preference.getInstance(a);
		p.saveMoboAccessToken(AccessToken.create("m1", 0));
		// The space in "g 1" checks encoding: it appears as g+1 in the second payment URL, just as
		// info "lv 10" appears as lv+10.
		p.saveAccessToken(AccessToken.create("g 1", 0));
		Mobo.openPayment("lv 10");
		WebDialog d = web();
		assertTrue(url(d).startsWith("http://" + portal.appDomain()
				+ "/?control=payment&func=pay_list&lang=vi&client_id=wifishare&access_token=m1&"));
		assertTrue(url(d).contains("&info=lv+10&"));
		assertTrue(Mobo.getActiveSession().isOpend());
		// NAP%2010 reaches the composer decoded as "NAP 10".
		redirect(d, "method=pay_sms&phone=8x&message=NAP%2010");
		assertComposer(shadowOf(a).getNextStartedActivity(), "8x", "NAP 10");

		Mobo.openPaymentWebDialog(a, "tx1", "s2");
		assertTrue(url(web()).startsWith("http://service.sdkportal.example/payment/?access_token=g+1&channel="
				+ "&transaction_id=tx1&server=s2&carrier="));
		// An empty method starts nothing, so only method=pay_sms leads to the composer; the dialog
		// is then opened again for the pay_sms case.
		redirect(web(), "method=&phone=8y&message=m");
		assertNull(shadowOf(a).getNextStartedActivity());
		Mobo.openPaymentWebDialog(a, "tx1", "s2");
		redirect(web(), "method=pay_sms&phone=8y&message=m");
		assertComposer(shadowOf(a).getNextStartedActivity(), "8y", "m");
	}

	@Test
	public void eachConfirmedSmsPaymentShowsItsResultOnce() throws Exception {
		Mobo.openHome("i");
		WebAppInterface js = (WebAppInterface) shadowOf(view(web())).getJavascriptInterface("Android");
		TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
		// Installs the stub SMS service that SmsManager queries when sending.
		smsService();
		// Two rounds check that a second confirmed send also adds exactly one dialog; each round
		// confirms the alert and then fires the sent PendingIntent with RESULT_OK.
		for (int i = 0; i < 2; i++) {
			js.sendSMS("8x", "NAP 1");
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Counted before the send report, so the result dialog is counted alone.
			int shown = ShadowDialog.getShownDialogs().size();
			// the radio reports the send
			shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(a, Activity.RESULT_OK, null);
			idle();
			assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		}
	}

	/**
	 * The platform's SMS composer form: ACTION_VIEW with the mms-sms type, the number in the
	 * address extra and the text in sms_body.
	 */
	static void assertComposer(Intent sms, String phone, String message) {
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(phone, sms.getStringExtra("address"));
		assertEquals(message, sms.getStringExtra("sms_body"));
	}
}
