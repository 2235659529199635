package vn.me.mesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.mesdk.social.facebook.PhotoParameterBuilder;
import vn.me.mesdk.utils.Utilities;
import vn.me.mobosdk.R;

/** The Facebook helpers through the Facebook stand-in, and the portal's Facebook pages. */
public class FaceBookUtilsTest extends SdkTestBase {

	/** Records what a Facebook call answered. */
	static class Rec implements FaceBookUtils.IFaceBookListener {
		Object ok, failed;
		int calls;

		public void onSucceed(Object data) { ok = data; calls++; }

		public void onFailed(Object data) { failed = data; calls++; }
	}

	/** The sign-in the SDK asked for: LoginActivity, which the device starts. */
	private LoginActivity signIn() throws Exception {
		LoginActivity login = (LoginActivity) start(shadowOf(a).getNextStartedActivity());
		idle();
		return login;
	}

	/** The SDK's failed calls to hosts out of reach, as Utilities logs them. */
	private static List<String> unreached(String func) {
		List<String> urls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Utilities")) {
			if (item.msg.contains("func=" + func + "&")) urls.add(item.msg);
		}
		return urls;
	}

	@Test
	public void signInThroughLoginActivityThenTheOpenSession() throws Exception {
		assertFalse(FaceBookUtils.isLoggedIn());
		Rec r = new Rec();
		FaceBookUtils.getAccessToken(a, r);
		LoginActivity login = signIn();
		assertTrue(FaceBookUtils.isLoggedIn());
		String token = Session.getActiveSession().getAccessToken();
		assertEquals(token, ((Object[]) r.ok)[0]);
		assertSame(login, ((Object[]) r.ok)[1]);
		assertTrue(login.isFinishing());

		Rec direct = new Rec();
		FaceBookUtils.getAccessToken(a, direct);
		assertArrayEquals(new Object[] {token, a}, (Object[]) direct.ok);
		FaceBookUtils.getCurrentLoginFBUserInfo(direct);
		idle();
		assertNotNull(((GraphUser) direct.ok).getId());

		FaceBookUtils.requestPermission(a, "email");
		idle();
		assertTrue(Session.getActiveSession().getPermissions().contains("email"));
		String renewed = Session.getActiveSession().getAccessToken();
		assertNotEquals(token, renewed);

		// as after a restart: a session built from the saved sign-in opens without asking
		Session.setActiveSession(new Session.Builder(a).build());
		Rec restored = new Rec();
		FaceBookUtils.doLogin(a, restored);
		idle();
		assertEquals(renewed, restored.ok);
		assertNull(shadowOf(a).getNextStartedActivity());

		Rec out = new Rec();
		FaceBookUtils.logout(out);
		idle();
		assertEquals(1, out.calls);
		assertFalse(FaceBookUtils.isLoggedIn());
	}

	@Test
	public void cancelledSignInFailsTheStoreCall() throws Exception {
		Rec r = new Rec();
		FaceBookUtils.storeFacebookAccessToken(a, "n", "c", "s", r);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(a).getNextStartedActivity())
				.create().get();
		Session.getActiveSession().closeAndClearTokenInformation(); // the user backs out
		idle();
		assertTrue(r.failed instanceof FacebookOperationCanceledException);
		assertTrue(login.isFinishing());
	}

	@Test
	public void postPhotoAnswersThePhotoId() throws Exception {
		PhotoParameterBuilder photo = new PhotoParameterBuilder();
		photo.setPhoto(new byte[] {1, 2, 3});
		photo.setCaption("c");
		Rec r = new Rec();
		FaceBookUtils.postPhoto(a, photo, r);
		LoginActivity login = signIn();
		assertTrue(login.isFinishing());
		assertTrue(String.valueOf(r.ok), String.valueOf(r.ok).matches("\\d{15}"));

		Rec none = new Rec(); // no photo: Facebook answers an error
		FaceBookUtils.postPhoto(a, new PhotoParameterBuilder(), none);
		idle();
		assertEquals(1, none.calls);
		assertNull(none.ok);
	}

	/** The activity whose window the dialog shows on. */
	private static Object host(Dialog d) {
		return ((ContextWrapper) d.getContext()).getBaseContext();
	}

	private String signedIn() throws Exception {
		FaceBookUtils.getAccessToken(a, new Rec());
		signIn();
		return Session.getActiveSession().getAccessToken();
	}

	@Test
	public void sendRequestHandsEachRecipientToThePortal() throws Exception {
		String token = signedIn();
		Preference.getInstance(a).saveMoboAccessToken(AccessToken.create("m1", 0));
		Rec r = new Rec();
		FaceBookUtils.sendRequest(a, "c1", "n 1", "s1", "T", "M", r);
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("share").performClick();
		waitFor("the send_request call", () -> r.failed != null);
		assertTrue(r.failed instanceof IOException);
		String url = unreached("send_request").get(0);
		assertTrue(url, url.contains("&mobo_access_token=m1&game_access_token=&character_id=c1&character_name=n+1"
				+ "&server_id=s1&fb_access_token=" + token + "&request="));
		Matcher to = Pattern.compile("&to\\[(\\d+)\\]=\\d{15}").matcher(url);
		for (int i = 0; i < 3; i++) {
			assertTrue(to.find());
			assertEquals(String.valueOf(i), to.group(1));
		}
		assertFalse(to.find());

		Rec cancelled = new Rec();
		FaceBookUtils.sendRequest(a, "c1", "n 1", "s1", "T", "M", cancelled);
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("cancel").performClick();
		idle();
		assertTrue(cancelled.failed instanceof FacebookOperationCanceledException);
	}

	@Test
	public void likePageShowsThePageOverTheSignIn() throws Exception {
		FaceBookUtils.likePage(a, "123", "n", "c", "s");
		LoginActivity login = signIn();
		WebDialog page = web();
		assertEquals("http://touch.facebook.com/pages/x/123", url(page));
		assertSame(login, host(page));
		page.findViewById(R.id.btnClose).performClick();
		idle();
		assertTrue(login.isFinishing());

		FaceBookUtils.likePage(a, "456", "n", "c", "s");
		page = web();
		assertEquals("http://touch.facebook.com/pages/x/456", url(page));
		assertSame(a, host(page));
		page.findViewById(R.id.btnClose).performClick();
		idle();
		assertFalse(a.isFinishing());
		waitFor("both token stores", () -> unreached("store_fb_access_token").size() == 2);
	}

	@Test
	public void portalCallsOutOfReachEndInTheirFailureCallbacks() throws Exception {
		signedIn();
		Rec wall = new Rec(), store = new Rec();
		FaceBookUtils.postWall(a, "n", "c", "s", wall);
		FaceBookUtils.storeFacebookAccessToken(a, "n", "c", "s", store);
		waitFor("the portal calls", () -> wall.failed != null && store.failed != null
				&& unreached("store_fb_access_token").size() == 2);
		assertTrue(wall.failed instanceof IOException);
		assertTrue(store.failed instanceof IOException);
		assertTrue(unreached("post_to_wall").get(0).contains("&character_name=n&token=" + Utilities.md5("n")));
	}

	@Test
	public void moboPostPhotoAndFacebookPage() throws Exception {
		Preference p = Preference.getInstance(a);
		p.saveMoboAccessToken(AccessToken.create("m1", 0));
		p.saveAccessToken(AccessToken.create("g1", 0));
		Rec r = new Rec();
		Mobo.postPhoto(a, "s1", "c1", "n 1", new byte[] {1}, r);
		LoginActivity login = signIn();
		assertTrue(login.isFinishing());
		waitFor("the upload", () -> r.failed != null);
		assertTrue(r.failed instanceof IOException);
		String fb = Session.getActiveSession().getAccessToken();
		assertTrue(unreached("upload").get(0).contains("&fb_access_token=" + fb + "&channel=&token="
				+ Utilities.md5("m1g1n 1c1s1" + fb)));

		Mobo.facebookWebview(a, "s1", "c1", "n 1");
		assertEquals("http://facebook.service.sdkportal.example/?app=3t&mobo_access_token=m1&game_access_token=g1"
				+ "&character_name=n+1&character_id=c1&server_id=s1&fb_access_token=" + fb + "&channel=&token="
				+ Utilities.md5("m1g1n 1c1s1" + fb), url(web()));
		assertSame(a, host(web()));
		Mobo.activateFacebookApp();
	}
}
