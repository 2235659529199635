/*
 * Stand-in for the v7 appcompat ActionBar, which no served jar has: each call is handed on to the
 * platform action bar of the activity (Activity.getActionBar()). When the activity has none, for
 * example under a theme without an action bar, the calls do nothing, except that the custom view
 * is still held so getCustomView() returns it.
 */
package android.support.v7.app;

import android.app.Activity;
import android.view.View;

public class ActionBar {
    public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

    private final Activity activity;
    private View customView;

    ActionBar(Activity activity) {
        this.activity = activity;
    }

    public void setDisplayOptions(int options) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayOptions(options);
        }
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    public void setCustomView(View view, LayoutParams layoutParams) {
        customView = view;
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setCustomView(view, layoutParams);
        }
    }

    public View getCustomView() {
        return customView;
    }

    public void setIcon(int resId) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setIcon(resId);
        }
    }

    public void setLogo(int resId) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setLogo(resId);
        }
    }

    public static class LayoutParams extends android.app.ActionBar.LayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
