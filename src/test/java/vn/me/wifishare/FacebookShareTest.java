/*
 * Tests the map's share button against the replacement servers. With an open session, the feed
 * dialog shows the server's share name, link and picture, and posting is followed by a thanks
 * message. With the network down, it shows the stored link and a default name, and no picture.
 * With no session, the button starts LoginActivity first. After that sign-in the feed dialog
 * opens, and the user's Facebook id and name reach the app's statics, its preferences and the
 * server's device record. Every wait goes through waitFor, which idles the looper and runs started
 * services between checks.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import vn.me.mesdk.LoginActivity;

/**
 * The map's share button: the share link from the server (WIFI_RESOURCE) on the Facebook feed
 * dialog, logging in first through LoginActivity when needed.
 */
public class FacebookShareTest extends MapTestBase {

	/**
	 * Polls until the newest dialog is a WebDialog that is also showing, so a dismissed one is not
	 * returned.
	 */
	private Dialog waitForFeedDialog() throws Exception {
		waitFor("feed dialog", () -> ShadowDialog.getLatestDialog() instanceof WebDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private void logIn() throws Exception {
		// The session is made active before it is opened, so code reading the active session sees
		// this one.
		Session session = new Session.Builder(app()).build();
		Session.setActiveSession(session);
		// Opening finishes asynchronously, hence the poll on isOpened.
		session.openForPublish(new Session.OpenRequest(activity));
		waitFor("session", session::isOpened);
	}

	@Test
	public void sharesTheServersLinkNamePictureAndSaysSoAfterPosting() throws Exception {
		openMap();
		logIn();
		activity.findViewById(R.id.map_btnShare).performClick();
		Dialog feed = waitForFeedDialog();
		List<String> texts = texts(feed);
		// The whole text list is the failure message, showing what the dialog did contain.
		assertTrue(texts.toString(), texts.contains("name: " + server.nameShareFacebook()));
		assertTrue(texts.contains("link: " + server.linkShareFacebook()));
		assertTrue(texts.contains("picture: " + server.imageShareFacebook()));

		// The feed dialog's view tagged "share" posts; the thanks text comes up in a later dialog.
		feed.getWindow().getDecorView().findViewWithTag("share").performClick();
		waitFor("thanks", () -> texts(ShadowDialog.getLatestDialog())
				.contains(activity.getString(R.string.share_app_wifi_succ)));
	}

	@Test
	public void sharesTheStoredLinkWithADefaultNameAndNoPictureWhenTheLinkCannotBeFetched() throws Exception {
		openMap();
		logIn();
		// Taken down before the tap, so fetching the share link fails.
		networkDown();
		activity.findViewById(R.id.map_btnShare).performClick();
		List<String> texts = texts(waitForFeedDialog());
		assertTrue(texts.toString(), texts.contains("name: " + activity.getString(R.string.used_wifi_around)));
		assertTrue(texts.contains("link: " + WifiShareApplication.databaseHandler.getLinkShareFacebook()));
		// No text starting with "picture:" means the feed has no picture entry.
		for (String text : texts) assertFalse(text.startsWith("picture:"));
	}

	@Test
	public void logsInThroughLoginActivityThenSharesAndSendsTheUsersId() throws Exception {
		openMap();
		activity.findViewById(R.id.map_btnShare).performClick();
		// With no active session the tap starts LoginActivity instead of the feed dialog.
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		start(login);
		waitForFeedDialog();

		AtomicReference<String[]> user = new AtomicReference<String[]>();
		// Asks for the signed-in user independently of the app; the callback may come from another
		// thread, so its result goes through an AtomicReference.
		Request.executeMeRequestAsync(Session.getActiveSession(),
				(me, response) -> user.set(new String[] { me.getId(), me.getName() }));
		waitFor("the signed-in user", () -> user.get() != null);
		String id = user.get()[0];
		// The app fetches the user in the background, so its static is polled rather than read
		// once.
		waitFor("user fetched", () -> id.equals(WifiShareApplication.facebookInfo.facebookID));
		assertEquals(user.get()[1], WifiShareApplication.facebookInfo.facebookName);
		assertEquals(id, WifiPreference.getInstance().getFacebookInfo().facebookID);
		String device = WifiShareApplication.databaseHandler.getDeviceID();
		// The user's id has to reach the server's record for this device, under the "facebookId"
		// key of its info.
		waitFor("client info with the user", () -> id.equals(server.devices().get(device).info.get("facebookId")));
	}
}
