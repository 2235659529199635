package vn.me.wifishare.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles, one per page of the bound ViewPager, centred in the view; the current page's
 * circle is filled and follows the pager while it is dragged.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	/**
	 * Sizes in dp, converted with the screen density in the constructor.
	 */
	private static final float RADIUS_DP = 4f;
	private static final float STROKE_WIDTH_DP = 1f;

	/**
	 * Grey rims (text_hint) and a dark blue current page (blue_pressed), both readable on the light
	 * window background.
	 */
	private static final int STROKE_COLOR = 0xFF757575;
	private static final int FILL_COLOR = 0xFF0D47A1;

	private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;

	private ViewPager viewPager;
	private OnPageChangeListener listener;
	private int currentPage;
	private float pageOffset;
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);

		float density = context.getResources().getDisplayMetrics().density;
		radius = RADIUS_DP * density;

		paintStroke.setStyle(Paint.Style.STROKE);
		paintStroke.setColor(STROKE_COLOR);
		paintStroke.setStrokeWidth(STROKE_WIDTH_DP * density);
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(FILL_COLOR);
	}

	/**
	 * Zero until a pager with an adapter is bound.
	 */
	private int getPageCount() {
		if (viewPager == null) {
			return 0;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = getPageCount();
		if (count == 0) {
			return;
		}
		if (currentPage >= count) {
			currentPage = count - 1;
		}

		// Circles are one diameter apart, centre to centre three radii.
		float spacing = radius * 3;
		float rowWidth = spacing * (count - 1);
		float firstX = (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f
				+ getPaddingLeft();
		float y = (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f + getPaddingTop();

		for (int i = 0; i < count; i++) {
			canvas.drawCircle(firstX + i * spacing, y, radius, paintStroke);
		}

		float fillX = firstX + (currentPage + pageOffset) * spacing;
		canvas.drawCircle(fillX, y, radius, paintFill);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int desiredWidth = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
				+ Math.max(count - 1, 0) * radius + 1);
		int desiredHeight = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
				resolveSize(desiredHeight, heightMeasureSpec));
	}

	/**
	 * Becomes the pager's page change listener; events are passed on to the listener given to
	 * setOnPageChangeListener.
	 */
	@Override
	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		viewPager = view;
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(this);
			currentPage = viewPager.getCurrentItem();
		}
		pageOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		if (viewPager != null) {
			viewPager.setCurrentItem(item);
		}
		currentPage = item;
		pageOffset = 0;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		scrollState = state;
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	/**
	 * While the pager is scrolling, onPageScrolled already moves the filled circle; a selection
	 * made without scrolling (setCurrentItem without smooth scroll) moves it here.
	 */
	@Override
	public void onPageSelected(int position) {
		if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
			currentPage = position;
			pageOffset = 0;
			invalidate();
		}
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}
}
