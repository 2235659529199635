/*
 * Runs Mobo's sign-in flows against the portal server. Tokens are saved in Preference, the login
 * and account pages show as WebDialogs, and redirects are fed to those dialogs as the portal's
 * answers. Answers are read from results, whose size shows how many times a flow answered. Several
 * tests chain steps, so each step relies on the tokens the step before it stored.
 */
package vn.me.mesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.utils.Utilities;

/** Sign-in, the account page and sign-out, as the app calls them. */
public class MoboLoginTest extends SdkTestBase {

	@Test
	public void initConfigurationsReadsTheManifestAndTheLanguageReachesThePages() throws Exception {
		System.clearProperty("mobo.appdomain"); // the host's override of the portal
		// Without the property, the app domain, app id and sender id come from the manifest.
		Mobo.initConfigurations(a, true);
		assertEquals("mobo.wifishare.example", Mobo.appDomain);
		assertEquals("wifishare", Mobo.moboAppID);
		assertEquals("wifishare-sender", Mobo.notificationSenderId);
		// With the property set, initConfigurations uses the portal's domain instead.
		System.setProperty("mobo.appdomain", portal.appDomain());
		Mobo.initConfigurations(a, true);
		assertEquals(portal.appDomain(), Mobo.appDomain);
		assertTrue(Mobo.isAllowNativeUI);
		assertSame(a, Mobo.getContext());
		// getAccessToken returns the stored Mobo token; its space becomes + in the home page URL.
		Preference.getInstance(a).saveMoboAccessToken(AccessToken.create("m 1", 0));
		assertEquals("m 1", Mobo.getAccessToken());
		// The language set here reaches the page as lang=en; the login page elsewhere shows
		// lang=vi.
		Mobo.setLanguage("en");
		Mobo.openHome("i");
		assertTrue(url(web()).startsWith("http://" + portal.appDomain()
				+ "/?control=general&func=home&lang=en&client_id=wifishare&access_token=m+1&"));
	}

	@Test
	public void openActiveSessionAnswersFromTheStoredTokens() throws Exception {
		Preference p = Preference.getInstance(a);
		// With only a Mobo token stored, the answer carries it as access_token.
		p.saveMoboAccessToken(AccessToken.create("m1", 0));
		Mobo.openActiveSession(a, collect);
		assertEquals("m1", results.get(0).getString("access_token"));

		// With a game token, host, port and server id stored, the answer carries those instead,
		// and neither call shows a dialog.
		p.saveAccessToken(AccessToken.create("g1", 0));
		p.saveHost("10.0.0.1");
		p.savePort("9000");
		p.saveServerId("7");
		Mobo.openActiveSession(a, collect);
		Bundle b = results.get(1);
		assertEquals("g1", b.getString("access_token"));
		assertEquals("10.0.0.1", b.getString("ip"));
		assertEquals("9000", b.getString("port"));
		assertEquals("7", b.getString("server_id"));
		assertTrue(Mobo.getActiveSession().isOpend());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void openActiveSessionWithoutTokensSignsInOnTheLoginPage() throws Exception {
		// With no token stored, the login page opens with an empty access_token, and nothing
		// answers until the page redirects.
		Mobo.openActiveSession(a, collect);
		WebDialog d = web();
		assertTrue(url(d).startsWith("http://" + portal.appDomain()
				+ "/?control=user&func=authorize&lang=vi&client_id=wifishare&access_token=&"));
		assertTrue(results.isEmpty());
		// The redirect query is decoded, so t%201 is stored as t 1, and the dialog closes.
		assertTrue(redirect(d, "method=authorized&access_token=t%201"));
		assertFalse(d.isShowing());
		assertEquals("t 1", Mobo.getAccessToken());
		assertTrue(Mobo.getActiveSession().isOpend());
		assertEquals("authorized", results.get(0).getString("method"));

		// a caller that wants no answer, on the login page and with the stored token
		Preference.getInstance(a).saveMoboAccessToken(AccessToken.create());
		// With a null callback the sign-in still stores t2. Neither call with null adds to
		// results.
		Mobo.openActiveSession(a, null);
		assertTrue(redirect(web(), "method=authorized&access_token=t2"));
		assertEquals("t2", Mobo.getAccessToken());
		Mobo.openActiveSession(a, null);
		assertEquals(1, results.size());
	}

	@Test
	public void openActiveSessionInSsoModeStartsTheMoboApp() throws Exception {
		// Once a package named vn.me.mobo is installed, SSO starts its LoginActivity for a result
		// with the app id and device id, and shows no page.
		PackageInfo mobo = new PackageInfo();
		mobo.packageName = "vn.me.mobo";
		mobo.applicationInfo = new ApplicationInfo();
		mobo.applicationInfo.packageName = mobo.packageName;
		shadowOf(app().getPackageManager()).installPackage(mobo);
		Mobo.sessionLoginBehavior = SessionLoginBehavior.SSO;
		Mobo.openActiveSession(a, collect);
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Mobo.REQUEST_CODE_LOGIN, started.requestCode);
		assertEquals("vn.me.mobo", started.intent.getComponent().getPackageName());
		assertEquals("vn.me.mobo.LoginActivity", started.intent.getComponent().getClassName());
		assertEquals("wifishare", started.intent.getStringExtra("appId"));
		assertEquals(Utilities.getDeviceID(a), started.intent.getStringExtra("deviceId"));
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void accountPageKeepsTheMoboTokenThenSignsInOnce() throws Exception {
		// With no Mobo token stored, the account page opens with an empty access_token.
		Mobo.changeAccount("s", collect);
		WebDialog d = web();
		assertEquals("http://service.sdkportal.example/account/?access_token=&device_id="
				+ Utilities.getDeviceID(a) + "&platform=ANDROID&channel=", url(d));
		// valid_type=1 only stores the Mobo token and reopens the account page with it, in a new
		// dialog, without answering.
		redirect(d, "valid_type=1&access_token=m2");
		assertEquals("m2", Mobo.getAccessToken());
		WebDialog again = web();
		assertNotSame(d, again);
		assertTrue(url(again).contains("?access_token=m2&"));
		assertTrue(results.isEmpty());

		// valid_type=2 stores the game token, expiry, Mobo token, host, port and server id, opens
		// the session and answers once.
		redirect(again, "valid_type=2&access_token=g2&mobo_access_token=m3&expires=99&ip=10.0.0.2&port=9001&server_id=3");
		Preference p = Preference.getInstance(a);
		assertEquals("g2", p.getGameToken());
		assertEquals(99, p.getExpires());
		assertEquals("m3", p.getMoboToken());
		assertEquals("10.0.0.2", p.getHost());
		assertEquals("9001", p.getPort());
		assertEquals("3", p.getServerId());
		assertTrue(Mobo.getActiveSession().isOpend());
		assertEquals("g2", results.get(0).getString("access_token"));

		// onLoginFail with 2 reopens the account page with the latest Mobo token. Its sign-in
		// stores g3 but does not answer again, so results stays at one.
		Mobo.onLoginFail(2, a, "s");
		assertTrue(url(web()).contains("?access_token=m3&"));
		redirect(web(), "valid_type=2&access_token=g3&mobo_access_token=m4");
		assertEquals("g3", p.getGameToken());
		assertEquals(1, results.size());
	}

	@Test
	public void accountPageMethodsOpenTheLoginAndRegisterPages() throws Exception {
		String oauth = "http://id.sdkportal.example/oauth.html?client_id=wifishare";
		Mobo.changeAccount("s", collect);
		// method=login turns the account page into the login page, with the scope and lite=1.
		redirect(web(), "method=login");
		assertEquals(oauth + "&scope=s&channel=&lite=1", url(web()));
		assertSame(a, LoginActivity.lastActivity);
		redirect(web(), "method=register"); // the login page keeps the app id and scope
		assertEquals(oauth + "&scope=s&channel=&register=1&lite=1", url(web()));

		// onLoginFail with 1 reopens the login page, and a register redirect's signature is passed
		// on still encoded.
		Mobo.onLoginFail(1, a, "s");
		redirect(web(), "method=register&signature=Qk%2Bz%2F8%3D");
		assertEquals(oauth + "&scope=s&channel=&register=1&lite=1&signature=Qk%2Bz%2F8%3D", url(web()));

		// Code 3 opens no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		Mobo.onLoginFail(3, a, "s");
		assertEquals(shown, ShadowDialog.getShownDialogs().size());

		// mapTryAccount opens the register page with the signature, its space encoded as +, and
		// with no scope or lite flag. Its valid_type=2 redirect stores g4 and answers once.
		Mobo.mapTryAccount("a b", collect);
		assertEquals(oauth + "&channel=&register=1&signature=a+b", url(web()));
		redirect(web(), "valid_type=2&access_token=g4&mobo_access_token=m4");
		assertEquals("g4", Preference.getInstance(a).getGameToken());
		assertEquals(1, results.size());
	}

	@Test
	public void signOutTellsThePortalAndClearsTheTokens() throws Exception {
		Preference p = Preference.getInstance(a);
		// A portal session for this device, so that the logout can be seen there.
		String device = storePortalSession();
		p.saveAccessToken(AccessToken.create("g", 0));
		p.saveMoboAccessToken(AccessToken.create("m", 0));
		Mobo.getActiveSession().setAccessToken(p.getAccessToken());
		// Signing out empties both stored tokens, closes the session and logs the device out at
		// the portal in the background.
		Mobo.closeAndClearTokenInformation(a);
		assertEquals("", p.getGameToken());
		assertEquals("", p.getMoboToken());
		assertFalse(Mobo.getActiveSession().isOpend());
		waitFor("the logout at the portal", () -> portal.session(device) == null);

		storePortalSession();
		p.saveAccessToken(AccessToken.create("g", 0));
		// An expired token clears the game token, logs out at the portal and opens the login page
		// without answering.
		Mobo.processExpiresAccessToken(a, "wifishare", "s", collect);
		assertEquals("", p.getGameToken());
		assertTrue(url(web()).contains("/?control=user&func=authorize&"));
		assertTrue(results.isEmpty());
		waitFor("the logout at the portal", () -> portal.session(device) == null);
	}

	/** A session the portal keeps for this device, as a push registration leaves it. */
	private String storePortalSession() throws Exception {
		// Calls the portal's store_device_token directly, as a push registration does, so the
		// portal holds a session keyed by the device id.
		String device = Utilities.getDeviceID(a);
		new URL(portal.baseUrl() + "/?control=notification&func=store_device_token&device_token=t&device_id="
				+ device).openStream().close();
		assertNotNull(portal.session(device));
		return device;
	}
}
