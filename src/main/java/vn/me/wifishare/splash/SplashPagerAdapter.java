/*
 * Pages the splash fragments in the order of the list given to setPages.
 */
package vn.me.wifishare.splash;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class SplashPagerAdapter extends FragmentPagerAdapter {

	/**
	 * The caller's list itself, not a copy; null means no pages.
	 */
	private ArrayList<Fragment> pages;

	public SplashPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void setPages(ArrayList<Fragment> pages) {
		this.pages = pages;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public int getCount() {
		return pages == null ? 0 : pages.size();
	}
}
