/*
 * Drives the SDK's native sign-in and payment dialog under Robolectric by clicking views by id and
 * reading the screen type that MoboDialog reports. The sign-in test walks from login through the
 * register, verify and SMS-register screens and checks that each incomplete form is refused with a
 * toast. It then shows that a failed game sign-in is answered through the web dialog's redirect to
 * the collect listener. The payment test reopens the list until it has both a card row and an SMS
 * row, then checks the SMS composer and the card detail screen. Every helper reads the field d, so
 * d must be set first.
 */
package vn.me.mesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.me.mesdk.dialog.fragment.MoboDialog;
import vn.me.mesdk.dialog.fragment.MoboDialog.MoboDialogFragmentType;
import vn.me.mesdk.dialog.fragment.PaymentItemDataHolder;
import vn.me.mobosdk.R;

/** The native sign-in and payment screens of MoboDialog. */
public class NativeDialogTest extends SdkTestBase {

	/**
	 * The dialog under test; each test sets it from ShadowDialog.getLatestDialog() before calling
	 * click, type, refused or fillRegister, which all read it.
	 */
	private MoboDialog d;

	private void click(int id) {
		d.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((TextView) d.findViewById(id)).setText(text);
	}

	/** Clicks and expects a toast, the screen staying as it was. */
	private void refused(int id) {
		// The screen type and toast count are taken before the click, so a refusal must show
		// exactly one more toast and no change of screen; a click that moves on or shows no toast
		// fails.
		MoboDialogFragmentType before = d.getCurrentFragmentType();
		int toasts = ShadowToast.shownToastCount();
		click(id);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(before, d.getCurrentFragmentType());
	}

	/**
	 * Fills every field the register screen checks; username and password are fixed, so only the
	 * captcha text and the EULA box vary between calls.
	 */
	private void fillRegister(String captcha, boolean eula) {
		type(R.id.register_main_etUserName, "0900000000");
		type(R.id.register_main_etPassword, "pw");
		type(R.id.register_main_etCapcha, captcha);
		((CheckBox) d.findViewById(R.id.register_main_chbEula)).setChecked(eula);
	}

	@Test
	public void signInAndRegisterScreens() throws Exception {
		Mobo.openActiveSessionNative(a, collect);
		d = (MoboDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(MoboDialogFragmentType.LOGIN, d.getCurrentFragmentType());
		refused(R.id.login_btnEnter);
		click(R.id.login_btnRegister);
		assertEquals(MoboDialogFragmentType.REGISTER, d.getCurrentFragmentType());

		// The captcha as shown; typing it back exactly is what lets Continue pass, and appending
		// "x" makes a wrong answer.
		String shown = ((TextView) d.findViewById(R.id.register_main_tvCapcha)).getText().toString();
		// Empty form, then a wrong captcha with EULA ticked, then the right captcha with EULA
		// unticked: each is refused on its own, so each rule is checked separately.
		refused(R.id.register_main_btnContinue);
		fillRegister(shown + "x", true);
		refused(R.id.register_main_btnContinue);
		fillRegister(shown, false);
		refused(R.id.register_main_btnContinue);
		fillRegister(shown, true);
		click(R.id.register_main_btnContinue);
		assertEquals(MoboDialogFragmentType.REGISTER_VERIFY, d.getCurrentFragmentType());

		// An empty verify screen is refused; after Back the form must be filled and passed again
		// to reach the SMS link.
		refused(R.id.register_verify_btnEnter);
		click(R.id.register_verify_btnBack);
		assertEquals(MoboDialogFragmentType.REGISTER, d.getCurrentFragmentType());
		fillRegister(shown, true);
		click(R.id.register_main_btnContinue);
		click(R.id.register_verify_tvCreateAccountSMS);
		assertEquals(MoboDialogFragmentType.REGISTER_SMS, d.getCurrentFragmentType());
		refused(R.id.register_sms_btnRegister);
		click(R.id.register_sms_tvCreateAccount);
		assertEquals(MoboDialogFragmentType.REGISTER, d.getCurrentFragmentType());
		// Every screen change so far happened inside one dialog; no new dialog was shown.
		assertSame(d, ShadowDialog.getLatestDialog());

		// the game's sign-in fails: the account page's sign-in answers the native caller
		Mobo.onLoginFail(1, a, "s");
		// After onLoginFail the sign-in page redirects with valid_type=2 and the tokens, and the
		// first bundle collected carries the game access token g1.
		redirect(web(), "valid_type=2&access_token=g1&mobo_access_token=m1");
		assertEquals("g1", results.get(0).getString("access_token"));
	}

	/**
	 * Index of the first row whose type matches, or -1 when none does; below, type 1 rows open the
	 * card detail and type 2 rows open the SMS composer.
	 */
	private static int row(ListView list, int type) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((PaymentItemDataHolder) list.getItemAtPosition(i)).type == type) return i;
		}
		return -1;
	}

	@Test
	public void paymentListOpensCardDetailAndTheSmsComposer() throws Exception {
		ListView list;
		do { // the list's rows are drawn at random; open it until it has card and SMS rows
			Mobo.openPaymentNative(a);
			d = (MoboDialog) ShadowDialog.getLatestDialog();
			list = (ListView) d.findViewById(R.id.payment_lvPayment);
		} while (row(list, 1) < 0 || row(list, 2) < 0);
		assertEquals(MoboDialogFragmentType.PAYMENT, d.getCurrentFragmentType());

		// Clicking the SMS row starts a chooser whose wrapped intent must be the composer with
		// that row's own desPhone and desSMS.
		int sms = row(list, 2);
		PaymentItemDataHolder offer = (PaymentItemDataHolder) list.getItemAtPosition(sms);
		list.performItemClick(null, sms, sms);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		PaymentTest.assertComposer((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT), offer.desPhone, offer.desSMS);

		// The card row opens the detail screen titled with the row's title; submitting it empty is
		// refused, and Back returns to the list.
		int card = row(list, 1);
		String provider = ((PaymentItemDataHolder) list.getItemAtPosition(card)).title;
		list.performItemClick(null, card, card);
		assertEquals(MoboDialogFragmentType.PAYMENT_CARD_DETAIL, d.getCurrentFragmentType());
		assertEquals(provider, ((TextView) d.findViewById(R.id.payment_detail_tvTitle)).getText().toString());
		refused(R.id.payment_detail_btnSubmit);
		click(R.id.payment_detail_ivBack);
		assertEquals(MoboDialogFragmentType.PAYMENT, d.getCurrentFragmentType());

		// The close icon dismisses the whole dialog, not just the current screen.
		click(R.id.main_ivClose);
		assertFalse(d.isShowing());
	}
}
