/*
 * Stand-in for the support library's DrawerLayout, which the r7 jar lacks: a FrameLayout whose
 * children with a horizontal layout_gravity (start, end, left or right) are drawers. A drawer is
 * hidden after inflation until openDrawer shows it. There is no sliding, swiping or shadow.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) != 0) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Accepted for compatibility; the stand-in draws no shadow.
     */
    public void setDrawerShadow(int shadowResId, int gravity) {
    }

    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer != null) {
            drawer.setVisibility(View.VISIBLE);
            drawer.bringToFront();
        }
    }

    /**
     * Returns the child that is a drawer on the given side, or null when there is none.
     */
    private View findDrawer(int gravity) {
        int side = absoluteSide(gravity);
        if (side == 0) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) == side) {
                return child;
            }
        }
        return null;
    }

    /**
     * Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for content.
     */
    private int drawerSide(View child) {
        if (!(child.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return 0;
        }
        return absoluteSide(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity);
    }

    private int absoluteSide(int gravity) {
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT || horizontal == Gravity.RIGHT) {
            return horizontal;
        }
        return 0;
    }
}
