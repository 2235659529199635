/*
 * Exercises DragImageView's floating window in one pass. It checks that show adds the view to the
 * activity's window manager at the given size, that hide makes it invisible, and that a second
 * show returns the same view. It then checks that dragging moves the window only within the
 * display, that a tap reaches the click listener, and that clear removes the window. Each touch is
 * dispatched straight to the view, and the main looper is idled afterwards so that posted work
 * lands before the layout params or the click count are read.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import vn.me.wifishare.view.DragImageView;

public class DragImageViewTest extends HostTestBase {

	/**
	 * The views that Robolectric's window manager shadow holds for the activity; a view is in this
	 * list only while it is added as a window.
	 */
	private static List<View> windows(Activity a) {
		return ((ShadowWindowManagerImpl) Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	/** Returns whether the view took the event, as its window asks of it. */
	private static boolean touch(View v, long down, int action, float x, float y) {
		// Every event of one gesture must carry that gesture's down time; after dispatch the event
		// is recycled and the looper idled, so anything the view posted has run before the caller
		// asserts.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		boolean taken = v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
		return taken;
	}

	@Test
	public void showsDragsWithinTheDisplayTapsHidesAndClears() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		DragImageView view = DragImageView.show(activity, 80, 60);
		view.setImageResource(R.drawable.ic_launcher);
		// A one-element array, because the lambda cannot change a local int.
		int[] clicks = { 0 };
		view.setOnClickListener(v -> clicks[0]++);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(windows(activity).contains(view));
		assertEquals(80, view.getWidth());
		assertEquals(60, view.getHeight());

		DragImageView.hide(activity);
		assertEquals(View.INVISIBLE, view.getVisibility());
		// Showing again while a view exists hands back that same instance and makes it visible
		// again.
		assertSame(view, DragImageView.show(activity, 10, 10));
		assertEquals(View.VISIBLE, view.getVisibility());

		// The params object is read once; the drag writes its x and y, so p reflects every later
		// move.
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) view.getLayoutParams();
		long down = SystemClock.uptimeMillis();
		assertTrue("the view takes the rest of the touch", touch(view, down, MotionEvent.ACTION_DOWN, 10, 10));
		touch(view, down, MotionEvent.ACTION_MOVE, 50, 10);
		// A move far up and left past the display is held at the edge, 0,0.
		touch(view, down, MotionEvent.ACTION_MOVE, -100_000, -100_000);
		assertEquals(0, p.x);
		assertEquals(0, p.y);
		// Moving the finger 20 and 30 pixels on from the held point puts the window at 20,30, so
		// the distance dragged past the edge is not carried over.
		touch(view, down, MotionEvent.ACTION_MOVE, -99_980, -99_970);
		assertEquals(20, p.x);
		assertEquals(30, p.y);
		touch(view, down, MotionEvent.ACTION_MOVE, 100_000, 100_000);
		touch(view, down, MotionEvent.ACTION_UP, 100_000, 100_000);
		Point display = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(display);
		// The far bottom-right drag stops at the display size minus 80 by 60, the first show's
		// size, even after show(activity, 10, 10).
		assertEquals(display.x - 80, p.x);
		assertEquals(display.y - 60, p.y);
		// A drag ends without a click.
		assertEquals(0, clicks[0]);

		down = SystemClock.uptimeMillis();
		touch(view, down, MotionEvent.ACTION_DOWN, 20, 20);
		touch(view, down, MotionEvent.ACTION_UP, 20, 20);
		// The count is checked only after the looper's clock passes the double-tap timeout, so a
		// click held back until the tap is confirmed has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		assertEquals(1, clicks[0]);
		// A tap leaves the window where the drag left it.
		assertEquals(display.x - 80, p.x);

		DragImageView.clear(activity);
		assertFalse(windows(activity).contains(view));
	}
}
