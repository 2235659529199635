/*
 * Shows the first splash page, which greets the user and says what the app does; its text is all
 * in the layout.
 */
package vn.me.wifishare.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import vn.me.wifishare.R;

public class PageHelloFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.splash_hello, container, false);
	}
}
