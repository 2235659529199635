/*
 * Simulates pushed messages end to end: a RECEIVE broadcast for the app's package reaches the
 * app's receiver, which starts WifiShareGCMIntentService. The test builds and runs that service
 * itself and waits until it stops itself. The push helper then expects at most one notification
 * carrying the pushed text and returns the intent a tap would start, or null when nothing was
 * posted. Type 1 opens ScanWifiActivity with a big picture, type 2 opens the game or its store
 * page, type 3 opens a link, and malformed data or an unknown type posts nothing.
 */
package vn.me.mesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import vn.me.wifishare.ScanWifiActivity;
import vn.me.wifishare.pushnotification.WifiShareGCMIntentService;

/** A pushed message: GCM's RECEIVE broadcast, the app's receiver, its GCMIntentService, one notification. */
public class PushMessageTest extends MoboTestBase {

	private static final String GAME = "vn.me.somegame";

	/**
	 * The app's start-up push registration must finish first; idling then drains work it queued on
	 * the main looper.
	 */
	@Before
	public void registered() throws Exception {
		waitForPushRegistration();
		idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Pushes the message as GCM would and waits until the push service has handled it. */
	private Intent push(String type, String data) throws Exception {
		Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
				.addCategory(app().getPackageName()).putExtra("message", "Msg " + type)
				.putExtra("type", type).putExtra("data", data);
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Notifications were cancelled just before this, so any notification counted after the
		// push belongs to this message alone.
		app().sendBroadcast(receive);
		// The broadcast is delivered on the main looper; idling it runs the receiver, which starts
		// the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(WifiShareGCMIntentService.class.getName(), started.getComponent().getClassName());
		// The started intent is only recorded, so the service is built from it and given one start
		// command here.
		IntentService service = Robolectric.buildService(WifiShareGCMIntentService.class, started)
				.create().startCommand(0, 1).get();
		// IntentService handles the message on its worker thread and stops itself once done, which
		// is what the wait polls.
		waitFor("message handled", () -> shadowOf(service).isStoppedBySelf());
		// No notification means the message was dropped; returning null lets
		// badMessagesPostNothing assert exactly that.
		if (notifications().getAllNotifications().isEmpty()) return null;
		assertEquals(1, notifications().getAllNotifications().size());
		Notification n = notifications().getNotification(0);
		assertEquals("Msg " + type, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent's saved intent is the one a tap on the notification would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void messageOpensTheAppWithItsBigPicture() throws Exception {
		// The data is a JSON array; for type 1 its second element is the picture URL, served by
		// the test server.
		Intent open = push("1", "[\"\", \"" + server.baseUrl() + "/share/image.png\"]");
		assertEquals(ScanWifiActivity.class.getName(), open.getComponent().getClassName());
		assertNotNull(notifications().getNotification(0).extras.get(Notification.EXTRA_PICTURE));
	}

	@Test
	public void gameAndLinkMessagesOpenTheirPages() throws Exception {
		// the device's browser, not the stock one
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
		// A browser handling http and https VIEW intents is registered, so link intents can be
		// checked to resolve to it.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		web.addDataScheme("https");
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);

		// For type 2 the array holds the game's package and a link; while the game has no launcher
		// activity, an https link opens in the browser.
		String https = "https://127.0.0.1/somegame";
		Intent download = push("2", "[\"\", \"" + GAME + "\", \"" + https + "\"]");
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(https, download.getDataString());
		assertEquals(browser.getClassName(), download.resolveActivityInfo(app().getPackageManager(), 0).name);
		assertNull(notifications().getNotification(0).extras.get(Notification.EXTRA_PICTURE));
		assertEquals("market://details?id=" + GAME, push("2", "[\"\", \"" + GAME + "\", \"http://x\"]").getDataString());

		// Once the game has a launcher activity, the same message opens the game itself.
		ComponentName game = new ComponentName(GAME, GAME + ".Main");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(game, launcher);
		assertEquals(game, push("2", "[\"\", \"" + GAME + "\", \"" + https + "\"]").getComponent());

		// A picture that can't be fetched is left out.
		Intent link = push("3", "[\"\", \"http://127.0.0.1/news\", \"" + server.baseUrl() + "/share/none.png\"]");
		// For type 3 the second element is the link and the third a picture; none.png is not
		// served, so no picture is attached.
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://127.0.0.1/news", link.getDataString());
		assertEquals(browser.getClassName(), link.resolveActivityInfo(app().getPackageManager(), 0).name);
		assertNull(notifications().getNotification(0).extras.get(Notification.EXTRA_PICTURE));
	}

	@Test
	public void badMessagesPostNothing() throws Exception {
		// Non-JSON data, null data, a type 2 array without its link, a type 3 array without its
		// link, and the unknown type 9 each post nothing.
		assertNull(push("1", "not json"));
		assertNull(push("1", null));
		assertNull(push("2", "[\"\", \"" + GAME + "\"]"));
		assertNull(push("3", "[\"\"]"));
		assertNull(push("9", "[\"\", \"http://127.0.0.1/\"]"));
	}
}
