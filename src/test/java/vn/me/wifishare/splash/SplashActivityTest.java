/*
 * Drives the first-run splash that the scan screen starts, using Robolectric. It covers page order
 * and indicator drawing, the location request and its first fix, syncing nearby hotspots from the
 * stub server, and the final start button. splash() builds the activity from the exact intent the
 * scan screen fired. The other helpers move the pager, feed GPS fixes through the shadow
 * LocationManager and read text from the latest dialog. Tests pick the lifecycle steps themselves,
 * through setup() or create/start/resume.
 */
package vn.me.wifishare.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.me.wifishare.HostTestBase;
import vn.me.wifishare.R;
import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;

/** The first run's splash, opened from the scan screen as a first-time user meets it. */
public class SplashActivityTest extends HostTestBase {

	/** Launches the app and builds the splash that the scan screen started. */
	private static ActivityController<SplashActivity> splash() throws Exception {
		Activity scan = launch();
		waitForStartUp();
		Intent next = shadowOf(scan).getNextStartedActivity();
		// Fails early if the scan screen started anything other than the splash.
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		// Returns an unstarted controller, so each test decides how far into the lifecycle to go.
		return Robolectric.buildActivity(SplashActivity.class, next);
	}

	/** Turns the pager to the page and plays the frame that ends its settling. */
	private static void page(Activity activity, int page) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.splash_pager);
		pager.setCurrentItem(page);
		// Advances the main looper's clock by a second so the pager's scroll runs before the
		// settling frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
	}

	private static LocationManager locations() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void awaitRequest() throws Exception {
		// GPS is asked for by high-accuracy requests only.
		waitFor("high-accuracy request",
				() -> !shadowOf(locations()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
	}

	private static void fix(double latitude, double longitude) throws Exception {
		// Waiting for the GPS listener first ensures the simulated location has a receiver.
		awaitRequest();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		shadowOf(locations()).simulateLocation(location);
		// Runs the work the location callback posted, so the saved location and any removal of
		// updates are in place before assertions.
		idle();
	}

	private static String shown(int textId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when the latest dialog is closed or lacks the view, so the assertion fails on
		// a mismatch rather than a NullPointerException.
		TextView text = dialog.isShowing() ? (TextView) dialog.findViewById(textId) : null;
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void pagesInOrderWithTheIndicatorFollowing() throws Exception {
		SplashActivity activity = splash().setup().get();
		Class<?>[] pages = {PageHelloFragment.class, PageWarningFragment.class, PageSyncFragment.class,
				PageThankFragment.class};
		assertEquals(pages.length, ((ViewPager) activity.findViewById(R.id.splash_pager)).getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			page(activity, i);
			// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>",
			// which finds the fragment shown at page i.
			assertEquals(pages[i], activity.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.splash_pager + ":" + i).getClass());
			final List<Float> circles = new ArrayList<Float>();
			final float[] filled = new float[1];
			final int[] colors = new int[2];
			// Draws the indicator onto a recording Canvas. Stroked circles are rims, one per page,
			// with their x recorded; the filled circle marks the current page.
			activity.findViewById(R.id.splash_indicator).draw(new Canvas() {
				@Override
				public void drawCircle(float x, float y, float radius, Paint paint) {
					boolean rim = paint.getStyle() == Paint.Style.STROKE;
					if (rim) circles.add(x);
					else filled[0] = x; // the current page's, drawn last
					// colors[0] ends as the rim colour and colors[1] as the fill colour.
					colors[rim ? 0 : 1] = paint.getColor();
				}
			});
			assertEquals(pages.length, circles.size());
			// The filled dot must sit on the i-th rim, within 0.01 px.
			assertEquals(circles.get(i), filled[0], 0.01f);
			TypedArray theme = activity.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
			int background = theme.getColor(0, 0);
			theme.recycle();
			for (int color : colors) {
				// Both dot colours need a ratio of at least 3 against the theme background.
				assertTrue("the dots show on the background", contrast(color, background) >= 3);
			}
			assertTrue("the current page stands out", contrast(colors[1], colors[0]) >= 1.5);
		}
	}

	private static double contrast(int a, int b) {
		// Adds 0.05 to each relative luminance and divides the larger by the smaller, so white
		// against black gives 1.05 / 0.05 = 21 and equal colours give 1.
		double la = Color.luminance(a) + 0.05, lb = Color.luminance(b) + 0.05;
		return Math.max(la, lb) / Math.min(la, lb);
	}

	@Test
	public void firstFixIsSavedAndEndsTheUpdates() throws Exception {
		splash().setup();
		fix(21.03, 105.85);
		Location saved = WifiPreference.getInstance().getMyLocation();
		assertEquals(21.03, saved.getLatitude(), 1e-4);
		assertEquals(105.85, saved.getLongitude(), 1e-4);
		// After the first fix, no listener is left on any provider.
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void stoppingRemovesTheUpdates() throws Exception {
		ActivityController<SplashActivity> splash = splash().setup();
		awaitRequest();
		splash.stop();
		assertTrue(shadowOf(locations()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void failedConnectionSaysLocationIsNotAvailable() throws Exception {
		// No location service on this device: the client's connection fails without a resolution.
		ActivityController<SplashActivity> splash = splash().create();
		((ShadowContextImpl) Shadow.extract(splash.get().getBaseContext())).removeSystemService(Context.LOCATION_SERVICE);
		splash.start().resume();
		waitFor("toast", () -> "Sorry. Location services not available to you".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void syncFetchesTheHotspotsAroundOnce() throws Exception {
		// The near cafe lies about 0.44 km north of the fix at (10.0, 106.0), and the far one
		// about 3 km north; only the near one may be stored.
		server.addWifi("5A:1C:00:00:00:01", "Near cafe", "pw1", 10.004, 106.0, "");
		server.addWifi("5A:1C:00:00:00:02", "Far cafe", "pw2", 10.027, 106.0, "");
		SplashActivity activity = splash().setup().get();
		fix(10.0, 106.0);
		// Page 2 is PageSyncFragment, which holds the sync button.
		page(activity, 2);
		activity.findViewById(R.id.sync_btnSync).performClick();
		// The click shows the wait dialog with the auto_sync message at once.
		assertEquals(activity.getString(R.string.auto_sync), shown(R.id.wait_tvMessage));
		waitFor("synced", activity::isDataSynched);
		assertEquals(activity.getString(R.string.auto_sync_succ), shown(R.id.ok_tvMessage));
		assertEquals(1f, WifiPreference.getInstance().getCurrentRadius(), 0f);
		assertEquals("Near cafe", WifiShareApplication.databaseHandler.getWifiServer("5A:1C:00:00:00:01").getWifiName());
		assertNull(WifiShareApplication.databaseHandler.getWifiServer("5A:1C:00:00:00:02"));

		activity.findViewById(R.id.sync_btnSync).performClick();
		// A second tap after a successful sync shows the auto_sync_new message.
		assertEquals(activity.getString(R.string.auto_sync_new), shown(R.id.ok_tvMessage));
	}

	@Test
	public void failedSyncClosesTheWaitAndSaysSo() throws Exception {
		SplashActivity activity = splash().setup().get();
		fix(10.0, 106.0);
		page(activity, 2);
		// The network is removed only after the fix and paging, so only the sync request meets it.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		activity.findViewById(R.id.sync_btnSync).performClick();
		// Holds the wait dialog so the test can check that the failure closed it.
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor("failure message", () -> activity.getString(R.string.auto_sync_fail_2).equals(shown(R.id.ok_tvMessage)));
		assertFalse(wait.isShowing());
		assertFalse(activity.isDataSynched());
	}

	@Test
	public void startMarksTheSplashReadWaitsForTheDatabaseAndLaterStartsSkipIt() throws Exception {
		SplashActivity activity = splash().setup().get();
		page(activity, 3);
		// A first start slower than the user: the database is still opening when start is tapped.
		WifiShareApplication.databaseHandler.close();
		// The helper thread reopens the database only after the tap, and waits at most five
		// seconds for it.
		CountDownLatch tapped = new CountDownLatch(1);
		Thread opening = new Thread(() -> {
			try {
				tapped.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			WifiShareApplication.databaseHandler.open();
		});
		opening.start();
		activity.findViewById(R.id.thank_btnStart).performClick();
		// The tap returned while the database was still closed, and the splash was already marked
		// read.
		assertFalse("the tap does not hold the screen", WifiShareApplication.databaseHandler.isOpen());
		assertTrue(WifiPreference.getInstance().isReadSplash());
		// The activity must not finish until the database is open.
		assertFalse(activity.isFinishing());
		tapped.countDown();
		opening.join();
		// Half a second of looper time lets the activity see the reopened database and finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(activity.isFinishing());

		// Launching again starts nothing after the scan screen, because the splash has been read.
		assertNull(shadowOf(launch()).getNextStartedActivity());
	}
}
