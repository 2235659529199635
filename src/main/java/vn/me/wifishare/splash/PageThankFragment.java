/*
 * Shows the last splash page. Its start button records that the splash was read, then checks again
 * every half second, without blocking the screen, until the application's database handler reports
 * open, and then finishes the hosting activity.
 */
package vn.me.wifishare.splash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import vn.me.wifishare.R;
import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;

public class PageThankFragment extends Fragment {


	private Button btnStart;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.splash_thank, container, false);

		btnStart = (Button) view.findViewById(R.id.thank_btnStart);

		btnStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The preference is written before the wait, so it is set however long the
				// database takes to open.
				WifiPreference.getInstance().setReadSplash();
				// Wait until the database is ready before leaving the splash
				new Runnable() {
					@Override
					public void run() {
						if (!isAdded()) return;
						if (!WifiShareApplication.databaseHandler.isOpen()) {
							v.postDelayed(this, 500);
							return;
						}
						getActivity().finish();
					}
				}.run();
			}
		});

		
		return view;
	}
}
