/*
 * Two-button confirmation content. The constructor inflates the layout and makes this fragment the
 * click listener for both buttons, and setYesNoListener stores the callbacks. Optional "title" and
 * "message" Bundle entries replace the layout's texts.
 */
package vn.me.wifishare.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import vn.me.wifishare.R;
import vn.me.wifishare.ui.WifiShareDialog.DialogButtonClickCallback;
import vn.me.wifishare.util.DialogUtil;

public class YesNoFragment extends BaseDialogFragment {
	private Context context;
	private View root;
	
	private Button btnOk;
	private Button btnCancel;
	private DialogButtonClickCallback onYes, onNo;
	
	public YesNoFragment(Context context) {
		this.context = context;
		root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.dialog_yes_no, null, false);
		
		btnOk = (Button) root.findViewById(R.id.yes_no_btnOk);
		btnOk.setOnClickListener(this);
		btnCancel = (Button) root.findViewById(R.id.yes_no_btnCancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public View getRootView() {
		return root;
	}
	
	/**
	 * Either callback may be null; a click on that button then only closes the dialog.
	 */
	public void setYesNoListener(DialogButtonClickCallback onYes, DialogButtonClickCallback onNo){
		this.onYes = onYes;
		this.onNo = onNo;
	}

	@Override
	protected void initAfterSetExtras() {
		if (extras != null) {
			// The extras must be a Bundle; a missing key leaves the layout's text as it is.
			Bundle bundle = (Bundle) extras;
			String title = bundle.getString("title");
			if (title != null) {
				TextView tvTitle = (TextView) root.findViewById(R.id.yes_no_tvTitle);
				tvTitle.setText(title);
			}
			String message = bundle.getString("message");
			if (message != null) {
				TextView tvContent = (TextView) root.findViewById(R.id.yes_no_tvContent);
				tvContent.setText(message);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yes_no_btnOk:
			// The newest tracked dialog is dismissed before the callback runs, so a dialog that
			// the callback opens is not the one closed. The callback receives the clicked button
			// view.
			DialogUtil.hideCurrentDialog();
			if(onYes != null){
				onYes.onClick(v);
			}
			break;
			
		case R.id.yes_no_btnCancel:
			DialogUtil.hideCurrentDialog();
			if(onNo != null){
				onNo.onClick(v);
			}
			break;
		}
	}
}
