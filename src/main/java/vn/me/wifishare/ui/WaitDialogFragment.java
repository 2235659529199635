/*
 * Shows a wait message inside the shared dialog. The constructor inflates the layout once, and the
 * text is filled from the "message" entry of a Bundle extra.
 */
package vn.me.wifishare.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import vn.me.wifishare.R;

public class WaitDialogFragment extends BaseDialogFragment {
	private Context context;
	private View root;
	private TextView tvMessage;

	public WaitDialogFragment(Context context) {
		this.context = context;
		// The view is inflated with no parent, so the dialog that hosts it attaches it later.
		root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_wait, null, false);
		tvMessage = (TextView) root.findViewById(R.id.wait_tvMessage);
	}

	@Override
	public View getRootView() {
		return root;
	}

	@Override
	protected void initAfterSetExtras() {
		if (extras != null) {
			String message = ((Bundle) extras).getString("message");
			if (message != null) {
				tvMessage.setText(message);
			}
		}
	}
}
