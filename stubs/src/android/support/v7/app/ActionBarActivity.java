/*
 * Stand-in for the v7 appcompat ActionBarActivity, which no served jar has: a FragmentActivity
 * whose getSupportActionBar() hands its calls on to the platform action bar.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar supportActionBar;

    /**
     * Never null: when the theme gives the activity no platform action bar, the returned bar
     * accepts every call and does nothing with it.
     */
    public ActionBar getSupportActionBar() {
        if (supportActionBar == null) {
            supportActionBar = new ActionBar(this);
        }
        return supportActionBar;
    }
}
