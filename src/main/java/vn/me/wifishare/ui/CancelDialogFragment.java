/*
 * Builds a single-button dialog body from the cancel layout. setExtra with a Bundle sets the title
 * and message, and the button hides the current dialog before running the callback given to
 * setOnOkClickListener.
 */
package vn.me.wifishare.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import vn.me.wifishare.R;
import vn.me.wifishare.ui.WifiShareDialog.DialogButtonClickCallback;
import vn.me.wifishare.util.DialogUtil;

public class CancelDialogFragment extends BaseDialogFragment {
	private View root;
	private TextView tvTitle, tvMessage;
	private Button btnCancel;
	
	private DialogButtonClickCallback onCancel;
	
	public CancelDialogFragment(Context context) {
		root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_cancel, null, false);
        tvTitle = (TextView) root.findViewById(R.id.ok_tvTitle);
        tvMessage = (TextView) root.findViewById(R.id.ok_tvMessage);
        btnCancel = (Button) root.findViewById(R.id.ok_btnOK);
        // Hides the dialog first, then runs the stored callback with null data if one is set.
        btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogUtil.hideCurrentDialog();
				if (onCancel != null)
					onCancel.onClick(null);
			}
		});
	}
	
	/**
	 * The callback is stored in onCancel; passing null means the button only hides the dialog.
	 */
	public void setOnOkClickListener(DialogButtonClickCallback onOK) {
		onCancel = onOK;
	}
	
	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	protected void initAfterSetExtras() {
		if (extras != null) {
			// The payload must be a Bundle. Only the "title" and "message" keys are read, and a
			// missing key leaves the layout's text unchanged.
			Bundle bundle = (Bundle) extras;
			String title = bundle.getString("title");
			String message = bundle.getString("message");
			
			if (title != null)
				tvTitle.setText(title);
			if (message != null)
				tvMessage.setText(message);
		}
	}
}
