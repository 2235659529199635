/*
 * Exercises the floating ME button. show asks Mobo for the button, runs the METouchService that
 * Mobo started, and finds the METouchView among the views the window manager holds. Touches go in
 * as raw MotionEvents, and the main looper is drained after each one, so the window position and
 * the place saved in Preference can be checked at once. The panel is a second window, found by its
 * entry ids, and its entries start TouchActivity, whose dialog loads a portal page.
 */
package vn.me.mesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vn.me.mesdk.gui.METouchView;
import vn.me.mesdk.gui.TouchActivity;
import vn.me.mobosdk.R;

/** The floating ME button: Mobo.showMEButton, METouchService, METouchView, its panel and TouchActivity. */
public class METouchTest extends MoboTestBase {

	/**
	 * Each test starts only after the push registration completes and the main looper is idle.
	 */
	@Before
	public void registered() throws Exception {
		waitForPushRegistration();
		idle();
	}

	/**
	 * Every view added through the WindowManager, as the Robolectric shadow records them; the
	 * button and the panel are among them.
	 */
	private static List<View> windows() {
		WindowManager wm = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	private static METouchView button() {
		for (View v : windows()) if (v instanceof METouchView) return (METouchView) v;
		return null;
	}

	/** Shows the button and runs the service that Mobo started, as the device would. */
	private static ServiceController<METouchService> show(boolean dock) throws Exception {
		Mobo.showMEButton(dock, "srv1");
		Intent started = shadowOf(app()).getNextStartedService();
		// The started intent is built into a real service and given a start command, as the system
		// would do after startService.
		ServiceController<METouchService> service = Robolectric.buildService(METouchService.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(button());
		return service;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Coordinates are relative to the view. Each event is recycled after dispatch, and the
		// looper is drained so the move is applied before the next step.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// A midway move and then the end point, before the up that ends the drag at (x1, y1).
		touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	@Test
	public void buttonShowsDragsKeepsItsPlaceAndHides() throws Exception {
		ServiceController<METouchService> service = show(false);
		METouchView button = button();
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) button.getLayoutParams();
		assertEquals(WindowManager.LayoutParams.TYPE_PHONE, p.type);
		assertTrue(button.getWidth() > 0);
		int x = p.x, y = p.y;

		// Dragging by (100, 200) moves the window by the same amount and saves the new x and y.
		drag(button, 10, 10, 110, 210);
		assertEquals(x + 100, p.x);
		assertEquals(y + 200, p.y);
		assertEquals(p.x, Preference.getInstance(app()).getMETouchPositionX());
		assertEquals(p.y, Preference.getInstance(app()).getMETouchPositionY());

		Mobo.hideMEButton();
		// hideMEButton stops the service; destroying the controller here removes the button
		// window.
		assertEquals(METouchService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(button());

		// A fresh show puts the button back at the saved position.
		show(false);
		p = (WindowManager.LayoutParams) button().getLayoutParams();
		assertEquals(x + 100, p.x);
		assertEquals(y + 200, p.y);
	}

	@Test
	public void dockedButtonSettlesAtTheNearerSide() throws Exception {
		show(true);
		METouchView button = button();
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) button.getLayoutParams();
		int screen = app().getResources().getDisplayMetrics().widthPixels;
		// Dragged to 70% of the screen width, the docked button settles at the right edge, at x =
		// screen width minus button width, and that x is saved.
		drag(button, 0, 0, screen * 0.7f, 50);
		assertEquals(screen - button.getWidth(), p.x);
		assertEquals(p.x, Preference.getInstance(app()).getMETouchPositionX());
		// The panel opens on the side with more room.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The panel is the root of the window that holds the home entry.
		View panel = entry(R.id.touch_panel_tvHome).getRootView();
		// At the right edge the panel opens to the left of the button, clamped at 0.
		assertEquals(Math.max(0, p.x - panel.getWidth()), ((WindowManager.LayoutParams) panel.getLayoutParams()).x);
		// Dragged back to the left, the button settles at x = 0 and the panel opens to its right,
		// at x equal to the button's width.
		drag(button, 0, 0, -screen * 0.7f, 50);
		assertEquals(0, p.x);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		panel = entry(R.id.touch_panel_tvHome).getRootView();
		assertEquals(button.getWidth(), ((WindowManager.LayoutParams) panel.getLayoutParams()).x);
	}

	@Test
	public void tapOpensThePanelWhoseEntriesOpenThePages() throws Exception {
		show(false);
		METouchView button = button();
		// A tap, down and up with no movement, opens the panel as a second window; a second tap
		// closes it.
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(2, windows().size());
		assertNotNull(entry(R.id.touch_panel_tvNotice));
		touch(button, MotionEvent.ACTION_DOWN, 5, 5);
		touch(button, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(1, windows().size());

		// The home entry opens a page with func=home and the Facebook entry one with
		// func=event_list. Each URL also carries info=srv1, the server id given to showMEButton.
		String[] pages = { "func=home", "func=event_list" };
		int[] entries = { R.id.touch_panel_tvHome, R.id.touch_panel_tvFacebook };
		for (int i = 0; i < entries.length; i++) {
			button.performClick();
			// Clicking an entry closes the panel and starts TouchActivity, which start runs so its
			// dialog loads the portal page.
			assertTrue(entry(entries[i]).performClick());
			assertNull(entry(entries[i]));
			Intent page = shadowOf(app()).getNextStartedActivity();
			assertEquals(TouchActivity.class.getName(), page.getComponent().getClassName());
			start(page);
			WebView web = findWeb(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			String url = shadowOf(web).getLastLoadedUrl();
			assertTrue(url, url.startsWith(portal.baseUrl() + "/?") && url.contains(pages[i]) && url.contains("info=srv1"));
		}
	}

	/**
	 * Looks for the id in every window; this returns null once the panel is gone.
	 */
	private static View entry(int id) {
		for (View w : windows()) if (w.findViewById(id) != null) return w.findViewById(id);
		return null;
	}

	/**
	 * A depth-first search that returns the first WebView under v, or null.
	 */
	private static WebView findWeb(View v) {
		if (v instanceof WebView) return (WebView) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				WebView w = findWeb(g.getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}
}
