/*
 * Tests the map's side bar. The menu icon opens it and it shows the server's score for this
 * device. Logged out, it holds one row that logs in; logged in, it holds two rows, log-out and
 * share-the-app. Signing in also puts the user's name and picture in the side bar. A sign-in made
 * through the share button appears in the menu once the map resumes. Menu rows are read as the
 * list's laid-out children, and toasts and server-driven text are polled through waitFor.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.FacebookServicesServer;

/**
 * The map's side bar: the menu icon opens it, it shows the user's score, and its menu logs in and
 * out of Facebook and shares the app.
 */
public class MapSideBarTest extends MapTestBase {

	/**
	 * The side bar opens on the menu icon; idling lets it lay out before its list is returned.
	 */
	private ListView openSideBar() throws Exception {
		activity.getSupportActionBar().getCustomView().findViewById(R.id.bar_top_ivMenu).performClick();
		idle();
		return (ListView) activity.findViewById(R.id.sidebar_lvMenu);
	}

	/**
	 * Reads a row as a child of the list, so it holds only for rows that are laid out.
	 */
	private static String row(ListView menu, int position) {
		return ((TextView) menu.getChildAt(position)).getText().toString();
	}

	private static void waitForToast(String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuIconOpensTheSideBarWithTheMenuAndTheScore() throws Exception {
		openMap();
		ListView menu = openSideBar();
		assertTrue(menu.isShown());
		// Logged out, the menu holds just the log-in row.
		assertEquals(1, menu.getChildCount());
		assertEquals(activity.getString(R.string.login_fb), row(menu, 0));
		String device = WifiShareApplication.databaseHandler.getDeviceID();
		String score = activity.getString(R.string.score_points, server.devices().get(device).score());
		// The score text is formatted from the server's score for this device, and is polled
		// because it arrives from the server.
		waitFor("score", () -> score.equals(text(R.id.sidebar_tvScore)));
	}

	@Test
	public void facebookRowLogsInAndOutAndTheShareRowSharesTheApp() throws Exception {
		openMap();
		ListView menu = openSideBar();
		menu.getChildAt(0).performClick();
		start(shadowOf(activity).getNextStartedActivity()); // LoginActivity signs in
		waitForToast(activity.getString(R.string.login_fb_succ));
		idle();
		// Signed in, the menu has two rows: log out first, share second.
		assertEquals(2, menu.getChildCount());
		assertEquals(activity.getString(R.string.logout_fb), row(menu, 0));
		assertEquals(activity.getString(R.string.share_app_wifi), row(menu, 1));
		AtomicReference<String> name = new AtomicReference<String>();
		Request.executeMeRequestAsync(Session.getActiveSession(), (me, response) -> name.set(me.getName()));
		waitFor("the signed-in user", () -> name.get() != null);
		waitFor("name in the side bar", () -> name.get().equals(text(R.id.sidebar_tvName)));
		Drawable avatar = ((ImageView) activity.findViewById(R.id.sidebar_ivAvatar)).getDrawable();
		// The avatar is a bitmap PICTURE_SIZE wide, the size of the picture the Facebook
		// replacement server serves.
		assertEquals("the user's picture", FacebookServicesServer.PICTURE_SIZE,
				((BitmapDrawable) avatar).getBitmap().getWidth());

		menu.getChildAt(1).performClick();
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed instanceof WebDialog);
		List<String> texts = texts(feed);
		// Sharing the app uses the app-name string and a fixed link, unlike the map's share
		// button.
		assertTrue(texts.toString(), texts.contains("name: " + activity.getString(R.string.app_wifi_free)));
		assertTrue(texts.contains("link: http://app.example/"));
		feed.getWindow().getDecorView().findViewWithTag("share").performClick();
		waitFor("thanks", () -> texts(ShadowDialog.getLatestDialog())
				.contains(activity.getString(R.string.share_app_wifi_succ)));

		menu.getChildAt(0).performClick();
		waitForToast(activity.getString(R.string.logout_fb_succ));
		idle();
		// Logging out brings the menu back to one log-in row.
		assertEquals(1, menu.getChildCount());
		assertEquals(activity.getString(R.string.login_fb), row(menu, 0));
	}

	@Test
	public void signingInThroughShareShowsOnTheMenuWhenTheMapResumes() throws Exception {
		openMap();
		activity.findViewById(R.id.map_btnShare).performClick();
		// The map is paused while LoginActivity signs in and resumed afterwards, so the rows come
		// from what the map reads when it resumes.
		controller.pause();
		start(shadowOf(activity).getNextStartedActivity()); // LoginActivity signs in
		waitFor("signed in", () -> Session.getActiveSession() != null && Session.getActiveSession().isOpened());
		controller.resume();
		ListView menu = openSideBar();
		assertEquals(2, menu.getChildCount());
		assertEquals(activity.getString(R.string.logout_fb), row(menu, 0));
		assertEquals(activity.getString(R.string.share_app_wifi), row(menu, 1));
	}
}
