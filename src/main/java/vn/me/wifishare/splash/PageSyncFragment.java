/*
 * Shows the sync page of the splash pager, whose button fetches nearby Wi-Fi data once per
 * SplashActivity instance. A click checks the activity's isDataSynched flag. If the flag is unset,
 * the fragment shows a wait dialog and requests data around the saved location. On success it sets
 * the flag, so later clicks only show the already-synced message.
 */
package vn.me.wifishare.splash;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import vn.me.wifishare.R;
import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.model.WifiListCommand;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.util.DialogUtil;

public class PageSyncFragment extends Fragment {

	private Button btnSync;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.splash_sync, container, false);

		btnSync = (Button) view.findViewById(R.id.sync_btnSync);

		btnSync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The cast requires this fragment to be hosted by SplashActivity, which is where
				// its pager places it.
				if (!((SplashActivity) getActivity()).isDataSynched()) {
					syncData();
				} else {
					DialogUtil
					.showOkDialog(
							getActivity(),
							getString(R.string.message),
							getString(R.string.auto_sync_new),
							null);
				}

			}
		});

		return view;
	}

	private void syncData() {
		DialogUtil.showWaitDialog(getActivity(),
				getString(R.string.auto_sync), true);

		// Relies on a location already saved by SplashActivity.onLocationChanged.
		Location myLocation = WifiPreference.getInstance().getMyLocation();
		float radius = WifiPreference.getInstance().getCurrentRadius();
		// A stored radius of 0 is replaced by 1 and written back, so both this request and later
		// reads use 1.0.
		if (radius == 0) {
			radius = 1f;
			WifiPreference.getInstance().saveCurrentRadius(radius);
		}

		WifiListCommand command = new WifiListCommand();
		command.setLatitude(myLocation.getLatitude());
		command.setLongitude(myLocation.getLongitude());
		command.setRadius(radius);

		NetworkService.getWifiData(getActivity(),command, new NetworkService.NetworkProgressCallback() {

			@Override
			public void onSuccess(Object callbackData) {
				// Any exception while marking the activity or showing the dialog falls back to a
				// short toast.
				try {

					((SplashActivity) getActivity()).setDataSynched();
					DialogUtil
							.showOkDialog(
									getActivity(),
									getString(R.string.message),
									getString(R.string.auto_sync_succ),
									null);
				} catch (Exception e) {
					Toast.makeText(getActivity(), "Data is not ready!",
							Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onProgressUpdate(Object callbackData) {

			}

			@Override
			public void onFail(Throwable exception) {
				// Dismisses the wait dialog before the failure message is shown.
				DialogUtil.hideAllDialogs();
				DialogUtil
						.showOkDialog(
								getActivity(),
								getString(R.string.message),
								getString(R.string.auto_sync_fail_2),
								null);
			}
		});

	}
}
