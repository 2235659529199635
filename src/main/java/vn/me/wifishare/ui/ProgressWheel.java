package vn.me.wifishare.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * An endless busy indicator: an arc spinning around a full circle (the rim), for as long as the
 * view is shown. It draws in the largest square that fits inside the padding.
 */
public class ProgressWheel extends View {

	/**
	 * Sizes in dp, converted with the screen density in the constructor.
	 */
	private static final float RIM_WIDTH_DP = 3f;
	private static final float BAR_WIDTH_DP = 3f;
	private static final float DEFAULT_SIZE_DP = 24f;

	/**
	 * Length of the spinning arc, and its speed in degrees per second.
	 */
	private static final float BAR_LENGTH = 90f;
	private static final float SPIN_SPEED = 270f;
	/**
	 * About 60 frames a second.
	 */
	private static final long FRAME_DELAY = 16L;

	private int barColor = 0xFF33B5E5;
	private int rimColor = 0x44000000;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleBounds = new RectF();
	private final int defaultSize;

	private float rimWidth;
	private float barWidth;
	/**
	 * Start angle of the arc, in degrees.
	 */
	private float angle = 0f;
	private long lastFrameTime = -1;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);

		float density = context.getResources().getDisplayMetrics().density;
		rimWidth = RIM_WIDTH_DP * density;
		barWidth = BAR_WIDTH_DP * density;
		defaultSize = (int) (DEFAULT_SIZE_DP * density + 0.5f);

		setupPaints();
	}

	/**
	 * Color of the full circle behind the spinning arc, as ARGB.
	 */
	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
		setupPaints();
		invalidate();
	}

	private void setupPaints() {
		barPaint.setColor(barColor);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		rimPaint.setColor(rimColor);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(defaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(defaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setupBounds(w, h);
	}

	/**
	 * Centres the largest square within the padding, inset by half the stroke so the strokes are
	 * not clipped.
	 */
	private void setupBounds(int width, int height) {
		int contentWidth = width - getPaddingLeft() - getPaddingRight();
		int contentHeight = height - getPaddingTop() - getPaddingBottom();
		float size = Math.min(contentWidth, contentHeight);
		float left = getPaddingLeft() + (contentWidth - size) / 2f;
		float top = getPaddingTop() + (contentHeight - size) / 2f;
		float inset = Math.max(rimWidth, barWidth) / 2f;
		circleBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawArc(circleBounds, 0, 360, false, rimPaint);

		// The arc advances by the time since the last frame, so its speed does not depend on
		// the frame rate.
		long now = SystemClock.uptimeMillis();
		if (lastFrameTime >= 0) {
			angle = (angle + SPIN_SPEED * (now - lastFrameTime) / 1000f) % 360f;
		}
		lastFrameTime = now;

		canvas.drawArc(circleBounds, angle - 90, BAR_LENGTH, false, barPaint);

		// Only a visible wheel keeps asking for frames; a hidden one is not drawn, which stops the
		// loop until it is shown again.
		if (isShown()) {
			postInvalidateDelayed(FRAME_DELAY);
		} else {
			lastFrameTime = -1;
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Restart the timing so a wheel shown again does not jump by the time it was hidden.
		lastFrameTime = -1;
		if (visibility == VISIBLE) {
			invalidate();
		}
	}
}
