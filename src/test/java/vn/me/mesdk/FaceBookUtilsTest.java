/*
 * Drives FaceBookUtils and Mobo's Facebook calls under Robolectric. A call that needs a session
 * queues LoginActivity, and signIn runs it and lets it settle. The test then reads the listener's
 * answer from Rec and the requests that the facebook server recorded. Rec counts both callbacks
 * together, so a test can tell that a call answered exactly once, by success or by failure. The
 * active Session carries over between calls in a test, so the order matters: sign in first, then
 * make the calls that reuse or renew its token.
 */
package vn.me.mesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.FacebookServicesServer;
import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.mesdk.social.facebook.PhotoParameterBuilder;
import vn.me.mesdk.utils.Utilities;
import vn.me.mobosdk.R;

/**
 * The Facebook helpers through the Facebook stand-in, the Facebook services' replacement server and
 * the portal's Facebook pages.
 */
public class FaceBookUtilsTest extends SdkTestBase {

	/** Records what a Facebook call answered. */
	static class Rec implements FaceBookUtils.IFaceBookListener {
		/**
		 * Only the last answer of each kind is kept, and calls counts successes and failures
		 * together, so 1 means a single answer in all.
		 */
		Object ok, failed;
		int calls;

		public void onSucceed(Object data) { ok = data; calls++; }

		public void onFailed(Object data) { failed = data; calls++; }
	}

	/** The sign-in the SDK asked for: LoginActivity, which the device starts. */
	private LoginActivity signIn() throws Exception {
		// Takes the intent the SDK queued on the shadow and hands it to start. The cast holds only
		// if the next started activity is LoginActivity, and idle lets the sign-in finish before
		// anything is checked.
		LoginActivity login = (LoginActivity) start(shadowOf(a).getNextStartedActivity());
		idle();
		return login;
	}

	@Test
	public void signInThroughLoginActivityThenTheOpenSession() throws Exception {
		// The test starts with no Facebook session, so getAccessToken has to go through
		// LoginActivity.
		assertFalse(FaceBookUtils.isLoggedIn());
		Rec r = new Rec();
		FaceBookUtils.getAccessToken(a, r);
		LoginActivity login = signIn();
		assertTrue(FaceBookUtils.isLoggedIn());
		String token = Session.getActiveSession().getAccessToken();
		// The success payload is an array with the token first and then the activity the call
		// ended on, here the LoginActivity that signIn ran, which finishes afterwards.
		assertEquals(token, ((Object[]) r.ok)[0]);
		assertSame(login, ((Object[]) r.ok)[1]);
		assertTrue(login.isFinishing());

		// With the session now open, a second getAccessToken answers straight away without a
		// sign-in, and the caller is in the second slot.
		Rec direct = new Rec();
		FaceBookUtils.getAccessToken(a, direct);
		assertArrayEquals(new Object[] {token, a}, (Object[]) direct.ok);
		// Reuses direct: once idle runs the request, the user info overwrites its ok.
		FaceBookUtils.getCurrentLoginFBUserInfo(direct);
		idle();
		assertNotNull(((GraphUser) direct.ok).getId());

		// Asking for one more permission renews the session's token, so the later steps compare
		// against renewed, not token.
		FaceBookUtils.requestPermission(a, "email");
		idle();
		assertTrue(Session.getActiveSession().getPermissions().contains("email"));
		String renewed = Session.getActiveSession().getAccessToken();
		assertNotEquals(token, renewed);

		// as after a restart: a session built from the saved sign-in opens without asking
		Session.setActiveSession(new Session.Builder(a).build());
		// With a session built from the saved sign-in, doLogin answers the plain token string and
		// starts no activity.
		Rec restored = new Rec();
		FaceBookUtils.doLogin(a, restored);
		idle();
		assertEquals(renewed, restored.ok);
		assertNull(shadowOf(a).getNextStartedActivity());

		// logout must answer once; which callback it uses is not checked.
		Rec out = new Rec();
		FaceBookUtils.logout(out);
		idle();
		assertEquals(1, out.calls);
		assertFalse(FaceBookUtils.isLoggedIn());
	}

	@Test
	public void cancelledSignInFailsTheStoreCallAndThePhotoPost() throws Exception {
		Rec r = new Rec();
		FaceBookUtils.storeFacebookAccessToken(a, "n", "c", "s", r);
		// The activity is only created here, not run through signIn, so the session is still
		// opening when it is closed below.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(a).getNextStartedActivity())
				.create().get();
		Session.getActiveSession().closeAndClearTokenInformation(); // the user backs out
		idle();
		// The cancellation reaches the store listener as a FacebookOperationCanceledException.
		assertTrue(r.failed instanceof FacebookOperationCanceledException);
		assertTrue(login.isFinishing());

		// The closed session makes postPhoto sign in again, and cancelling that sign-in too must
		// answer the photo listener once, with a failure.
		Rec photo = new Rec();
		FaceBookUtils.postPhoto(a, new PhotoParameterBuilder(), photo);
		Robolectric.buildActivity(LoginActivity.class, shadowOf(a).getNextStartedActivity()).create();
		Session.getActiveSession().closeAndClearTokenInformation();
		idle();
		assertEquals(1, photo.calls);
		assertNotNull(photo.failed);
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
		// A photo id is 15 digits; on failure the message shows the value that came back.
		assertTrue(String.valueOf(r.ok), String.valueOf(r.ok).matches("\\d{15}"));

		Rec none = new Rec(); // no photo: Facebook answers an error
		FaceBookUtils.postPhoto(a, new PhotoParameterBuilder(), none);
		idle();
		// The session is open, so there is no sign-in. The error must still answer exactly once,
		// and not as a success.
		assertEquals(1, none.calls);
		assertNull(none.ok);
	}

	/** The activity whose window the dialog shows on. */
	private static Object host(Dialog d) {
		// A dialog's context wraps the activity it shows on; unwrapping it tells LoginActivity
		// apart from the caller.
		return ((ContextWrapper) d.getContext()).getBaseContext();
	}

	/**
	 * Signs in through getAccessToken and returns the new token, for tests that only need an open
	 * session.
	 */
	private String signedIn() throws Exception {
		FaceBookUtils.getAccessToken(a, new Rec());
		signIn();
		return Session.getActiveSession().getAccessToken();
	}

	@Test
	public void sendRequestHandsEachRecipientToThePortal() throws Exception {
		String token = signedIn();
		// sendRequest runs with a Mobo token already saved in Preference.
		Preference.getInstance(a).saveMoboAccessToken(AccessToken.create("m1", 0));
		Rec r = new Rec();
		FaceBookUtils.sendRequest(a, "c1", "n 1", "s1", "T", "M", r);
		// Clicking the view tagged share in the latest dialog sends the request. The answer comes
		// back off the main thread, so the test waits for it.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("share").performClick();
		waitFor("the send_request call", () -> r.ok != null);
		// The newest entry the server recorded must carry the server id, character id, character
		// name and Facebook token; joining them with slashes checks all four in one comparison.
		FacebookServicesServer.Entry sent = facebook.requests().get(facebook.requests().size() - 1);
		assertEquals("s1/c1/n 1/" + token,
				sent.serverId + "/" + sent.characterId + "/" + sent.characterName + "/" + sent.fbToken);
		assertFalse(sent.request.isEmpty());
		// There are three recipients, and each is a 15-digit id.
		assertEquals(3, sent.to.size());
		for (String friend : sent.to) assertTrue(friend, friend.matches("\\d{15}"));

		Rec cancelled = new Rec();
		FaceBookUtils.sendRequest(a, "c1", "n 1", "s1", "T", "M", cancelled);
		// The view tagged cancel makes the listener fail with a
		// FacebookOperationCanceledException.
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("cancel").performClick();
		idle();
		assertTrue(cancelled.failed instanceof FacebookOperationCanceledException);
	}

	@Test
	public void likePageShowsThePageOverTheSignIn() throws Exception {
		// Without a session, likePage signs in first and the page dialog sits on LoginActivity;
		// closing the dialog finishes that activity.
		FaceBookUtils.likePage(a, "123", "n", "c2", "s");
		LoginActivity login = signIn();
		WebDialog page = web();
		assertEquals("http://touch.facebook.com/pages/x/123", url(page));
		assertSame(login, host(page));
		page.findViewById(R.id.btnClose).performClick();
		idle();
		assertTrue(login.isFinishing());

		// Once signed in, the second page opens on the caller, and closing it leaves the caller
		// running.
		FaceBookUtils.likePage(a, "456", "n", "c2", "s");
		page = web();
		assertEquals("http://touch.facebook.com/pages/x/456", url(page));
		assertSame(a, host(page));
		page.findViewById(R.id.btnClose).performClick();
		idle();
		assertFalse(a.isFinishing());
		String token = Session.getActiveSession().getAccessToken();
		// Each likePage stores the Facebook token for server s and character c2, so after two
		// calls the server holds the token twice.
		waitFor("both token stores", () -> facebook.fbTokens("s", "c2").equals(Arrays.asList(token, token)));
	}

	@Test
	public void wallPostAndTokenStoreReachTheService() throws Exception {
		String token = signedIn();
		Rec wall = new Rec(), store = new Rec();
		FaceBookUtils.postWall(a, "n 3", "c3", "s3", wall);
		FaceBookUtils.storeFacebookAccessToken(a, "n 3", "c3", "s3", store);
		// Both calls run in the background, so the wait covers both listeners and both stored
		// tokens before any assertion.
		waitFor("the service calls", () -> wall.ok != null && store.ok != null && facebook.fbTokens("s3", "c3").size() == 2);
		assertEquals(Arrays.asList(token, token), facebook.fbTokens("s3", "c3"));
		assertTrue(facebook.wallPosts().contains("n 3"));
		assertTrue(String.valueOf(wall.ok), String.valueOf(wall.ok).contains("\"status\":true"));
	}

	@Test
	public void moboPostPhotoAndFacebookPage() throws Exception {
		// Both the Mobo and the game token are saved; the webview URL below carries them as m1 and
		// g1.
		Preference p = Preference.getInstance(a);
		p.saveMoboAccessToken(AccessToken.create("m1", 0));
		p.saveAccessToken(AccessToken.create("g1", 0));
		Rec r = new Rec();
		Mobo.postPhoto(a, "s1", "c1", "n 1", new byte[] {1}, r);
		LoginActivity login = signIn();
		assertTrue(login.isFinishing());
		waitFor("the upload", () -> r.ok != null);
		String fb = Session.getActiveSession().getAccessToken();
		// The upload answers with JSON whose id looks up the photo the server received. Its bytes
		// and four fields must match what was passed.
		FacebookServicesServer.Entry photo = facebook.photo(new JSONObject((String) r.ok).getString("id"));
		assertArrayEquals(new byte[] {1}, photo.photo);
		assertEquals("s1/c1/n 1/" + fb,
				photo.serverId + "/" + photo.characterId + "/" + photo.characterName + "/" + photo.fbToken);

		Mobo.facebookWebview(a, "s1", "c1", "n 1");
		// token is the MD5 of the Mobo token, game token, character name, character id, server id
		// and Facebook token joined with no separator, in the same order as their query
		// parameters. The name n 1 keeps its space in the hash but shows as n+1 in the query.
		assertEquals("http://facebook.service.sdkportal.example/?app=3t&mobo_access_token=m1&game_access_token=g1"
				+ "&character_name=n+1&character_id=c1&server_id=s1&fb_access_token=" + fb + "&channel=&token="
				+ Utilities.md5("m1g1n 1c1s1" + fb), url(web()));
		assertSame(a, host(web()));
		// Only called; nothing is asserted about it.
		Mobo.activateFacebookApp();
	}
}
