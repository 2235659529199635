package vn.me.wifishare;

import android.support.v7.app.ActionBarActivity;

/**
 * Common base of the app's screens: an ActionBarActivity, so each has getSupportFragmentManager
 * and getSupportActionBar.
 */
public class BaseActivity extends ActionBarActivity {
}
