package vn.me.mesdk.gui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import vn.me.mesdk.Mobo;
import vn.me.mesdk.Preference;
import vn.me.mesdk.Protocol;
import vn.me.mobosdk.R;

/**
 * The floating ME button, shown by METouchService in its own window above the app. Dragging moves
 * it and stores its place in Preference; a tap opens or closes the panel beside it, whose entries
 * open the home, forum, notice and Facebook pages through TouchActivity.
 */
public class METouchView extends FrameLayout {

	/**
	 * When set, the button settles at the nearer side of the screen after each drag.
	 */
	public static boolean isEnableDocking = false;

	private WindowManager windowManager;
	private WindowManager.LayoutParams params;

	private View panel;
	private WindowManager.LayoutParams panelParams;

	private int touchSlop;
	private float downRawX;
	private float downRawY;
	private int downX;
	private int downY;
	private boolean isDragging = false;

	public METouchView(Context context) {
		super(context);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater.from(context).inflate(R.layout.touch_dot_view, this, true);
		ImageView ivIcon = (ImageView) findViewById(R.id.top_view_icon);
		ivIcon.setImageResource(R.drawable.me_button);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// The window starts where the button was last left.
		params = createWindowParams(context);
		Preference preference = Preference.getInstance(context);
		params.x = Math.max(0, preference.getMETouchPositionX());
		params.y = Math.max(0, preference.getMETouchPositionY());
	}

	/**
	 * Parameters of a small window over other apps, placed by x and y from the top left corner:
	 * TYPE_PHONE for apps targeting an SDK before 26 (this app targets 16), and
	 * TYPE_APPLICATION_OVERLAY where the system requires it.
	 */
	@SuppressWarnings("deprecation")
	public static WindowManager.LayoutParams createWindowParams(Context context) {
		int type = WindowManager.LayoutParams.TYPE_PHONE;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
			type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		}
		WindowManager.LayoutParams p = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		p.gravity = Gravity.TOP | Gravity.LEFT;
		return p;
	}

	/**
	 * The parameters to add this view to the WindowManager with; drags update them.
	 */
	public WindowManager.LayoutParams getWindowParams() {
		return params;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The whole button drags and taps as one, whatever its children would do with touches.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downRawX = event.getRawX();
			downRawY = event.getRawY();
			downX = params.x;
			downY = params.y;
			isDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE: {
			float dx = event.getRawX() - downRawX;
			float dy = event.getRawY() - downRawY;
			// Small moves of a finger that taps are not drags.
			if (!isDragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
				isDragging = true;
				closePanel();
			}
			if (isDragging) {
				moveTo(downX + Math.round(dx), downY + Math.round(dy));
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
			if (isDragging) {
				endDrag();
			} else {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (isDragging) {
				endDrag();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean performClick() {
		super.performClick();
		togglePanel();
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		closePanel();
		super.onDetachedFromWindow();
	}

	private void endDrag() {
		isDragging = false;
		if (isEnableDocking) {
			dock();
		}
		Preference.getInstance(getContext()).setMETouchPosition(params.x, params.y);
	}

	/**
	 * Moves the window, keeping the whole button on the screen.
	 */
	private void moveTo(int x, int y) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		params.x = clamp(x, metrics.widthPixels - getWidth());
		params.y = clamp(y, metrics.heightPixels - getHeight());
		updateWindow();
	}

	/**
	 * Puts the button against the left or right edge, whichever its centre is nearer to.
	 */
	private void dock() {
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		if (params.x + getWidth() / 2 < screenWidth / 2) {
			params.x = 0;
		} else {
			params.x = Math.max(0, screenWidth - getWidth());
		}
		updateWindow();
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, Math.max(0, max)));
	}

	private void updateWindow() {
		// Only a view that the WindowManager holds can be relaid out.
		if (getParent() != null) {
			windowManager.updateViewLayout(this, params);
		}
	}

	private void togglePanel() {
		if (panel != null) {
			closePanel();
		} else {
			openPanel();
		}
	}

	/**
	 * Shows the panel in a window of its own beside the button, on the side with more room.
	 */
	private void openPanel() {
		if (panel != null) {
			return;
		}
		View v = LayoutInflater.from(getContext()).inflate(R.layout.touch_panel_view, null);
		v.findViewById(R.id.touch_panel_tvHome).setOnClickListener(panelClickListener);
		v.findViewById(R.id.touch_panel_tvForum).setOnClickListener(panelClickListener);
		v.findViewById(R.id.touch_panel_tvNotice).setOnClickListener(panelClickListener);
		v.findViewById(R.id.touch_panel_tvFacebook).setOnClickListener(panelClickListener);

		panelParams = createWindowParams(getContext());
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		if (params.x + getWidth() / 2 < screenWidth / 2) {
			panelParams.x = params.x + getWidth();
		} else {
			v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			panelParams.x = Math.max(0, params.x - v.getMeasuredWidth());
		}
		panelParams.y = params.y;
		windowManager.addView(v, panelParams);
		panel = v;
	}

	/**
	 * Removes the panel's window, if the panel is open.
	 */
	public void closePanel() {
		if (panel == null) {
			return;
		}
		View v = panel;
		panel = null;
		if (v.getParent() != null) {
			windowManager.removeView(v);
		}
	}

	private final View.OnClickListener panelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			closePanel();
			switch (v.getId()) {
			case R.id.touch_panel_tvHome:
				Mobo.openWebTouchActivity(Protocol.getURLProtocol(Protocol.HOME), Mobo.sessionInfo);
				break;
			case R.id.touch_panel_tvForum:
				Mobo.openWebTouchActivity(Protocol.getURLProtocol(Protocol.FORUM), Mobo.sessionInfo);
				break;
			case R.id.touch_panel_tvNotice:
				Mobo.openWebTouchActivity(Protocol.getURLProtocol(Protocol.NOTICE), Mobo.sessionInfo);
				break;
			case R.id.touch_panel_tvFacebook:
				Mobo.openFacebookTouchActivity();
				break;
			default:
				break;
			}
		}
	};
}
