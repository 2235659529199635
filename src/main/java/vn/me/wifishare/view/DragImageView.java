/*
 * A draggable, tappable image shown as a floating view added directly to an activity's window
 * manager, with one shared instance managed by static methods: show creates and adds it once and
 * makes it visible, hide makes it invisible, and clear removes it. Each touch event first updates
 * the drag state in onTouchEvent, then goes to a gesture detector that sets the scroll flag and
 * sends confirmed single taps to the stored click listener. While the scroll flag is set, move
 * shifts the window layout by raw-coordinate deltas, clamped to the display size.
 */
package vn.me.wifishare.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class DragImageView extends ImageView {
    /**
     * Single shared view; show reuses it until clear sets it back to null.
     */
    private static DragImageView instance;
    private WindowManager windowManager;
    private int windowWidth;
    private int windowHeight;
    private GestureDetectorCompat gesture;
    /**
     * Set by the detector's onScroll and cleared on up or cancel; dragging only happens while it
     * is true.
     */
    protected boolean isScroll;
    private View.OnClickListener clickListener;

    public static void clear(Activity context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // removeView runs only if the view was created; nulling afterwards makes the next show
        // build and add a fresh view.
        if (instance != null) wm.removeView(instance);
        instance = null;
    }

    public static void hide(Activity context) {
        if (instance != null) instance.setVisibility(ImageView.INVISIBLE);
    }

    /**
     * width and height are used only when the view is first created; later calls just make the
     * existing view visible again.
     */
    public static DragImageView show(Activity context, int width, int height) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (instance == null) {
            instance = new DragImageView(context, wm);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.height = height;
            params.width = width;

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.format = PixelFormat.TRANSLUCENT;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            params.y = 100;

            // roughly centered horizontally, near the bottom of the window
            params.x += (instance.windowWidth - width) / 2 - width / 2;
            // Example: a 1920-pixel-tall display and height 200 give y = 100 + 1720 = 1820.
            params.y += instance.windowHeight - height;

            wm.addView(instance, params);
        }
        instance.setVisibility(ImageView.VISIBLE);
        return instance;
    }

    public DragImageView(Context context, WindowManager wm) {
        super(context);

        this.windowManager = wm;
        // The display size must be known before show positions the view and before move clamps it.
        getWindowSize(wm);

        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void getWindowSize(WindowManager wm) {
        Display d = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            d.getSize(size);
            windowWidth = size.x;
            windowHeight = size.y;
        } else {
            windowWidth = d.getWidth();
            windowHeight = d.getHeight();
        }
    }

    private void init() {
        gesture = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector go on to recognise scrolls and taps.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                isScroll = true;
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean handled;
                if (clickListener != null) {
                    clickListener.onClick(DragImageView.this);
                    handled = true;
                } else {
                    handled = super.onSingleTapConfirmed(e);
                }
                return handled;
            }
        }, getHandler());

        this.setScaleType(ScaleType.CENTER_INSIDE);
        this.setAdjustViewBounds(true);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Overridden so clicks come only from the detector's confirmed single tap, which is not
        // reported once a drag has started.
        clickListener = l;
    }

    // last touched x, y
    float startX;
    float startY;
    float lastX;
    float lastY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float currentX = event.getRawX();
        float currentY = event.getRawY();
        float deltaX;
        float deltaY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used so deltas are not skewed by the view itself
                // moving.
                lastX = startX = currentX;
                lastY = startY = currentY;
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX = currentX - lastX;
                deltaY = currentY - lastY;

                // isScroll is set by the detector after this switch, so dragging starts on the
                // next move event; lastX and lastY are still updated so that step starts from the
                // current point.
                if (isScroll) move(deltaX, deltaY);
                lastX = currentX;
                lastY = currentY;
                break;
            // ACTION_UP and ACTION_CANCEL both end the gesture and clear the scroll flag.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isScroll = false;
                break;
        }

        // The gesture detector's result is returned; it claims the down event, so the view keeps
        // receiving the rest of the touch stream.
        return gesture.onTouchEvent(event);
    }

    private void move(float dx, float dy) {
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
        lp.x += dx;
        lp.y += dy;
        // Keeps the view fully on screen: on a 1080-wide display with a 200-wide view, x stays
        // within 0 to 880.
        lp.x = Math.min(Math.max(0, lp.x), windowWidth - this.getWidth());
        lp.y = Math.min(Math.max(0, lp.y), windowHeight - this.getHeight());

        windowManager.updateViewLayout(this, lp);
    }
}
