/*
 * Builds a single-button message dialog body from the OK layout. setExtra with a Bundle sets the
 * title and message, and pressing OK hides the current dialog and then runs the optional callback
 * from setOnOkClickListener.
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

public class OkDialogFragment extends BaseDialogFragment {
	private Context context;
	private View root;
	private TextView tvTitle, tvMessage;
	private Button btnOK;
	
	private DialogButtonClickCallback onOK;
	
	public OkDialogFragment(Context context) {
		this.context = context;
		root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_ok, null, false);
        tvTitle = (TextView) root.findViewById(R.id.ok_tvTitle);
        tvMessage = (TextView) root.findViewById(R.id.ok_tvMessage);
        btnOK = (Button) root.findViewById(R.id.ok_btnOK);
        // Hides the dialog first, then runs the stored callback with null data if one is set.
        btnOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogUtil.hideCurrentDialog();
				if (onOK != null)
					onOK.onClick(null);
			}
		});
	}
	
	public void setOnOkClickListener(DialogButtonClickCallback onOK) {
		this.onOK = onOK;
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
