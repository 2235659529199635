package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import vn.me.mobosdk.R;

/**
 * Yes/no question for MoboDialog. Title and message come from the "title" and "message" extras;
 * either button closes the dialog, then calls its listener, if one was given.
 */
public class YesNoFragment extends BaseDialogFragment {

	private Context context;
	private View root;
	
	private TextView tvTitle;
	private TextView tvContent;
	private Button btnOk;
	private Button btnCancel;
	
	private View.OnClickListener onYes;
	private View.OnClickListener onNo;
	
	public YesNoFragment(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.dialog_yes_no, null, false);
		
		tvTitle = (TextView) root.findViewById(R.id.yes_no_tvTitle);
		tvContent = (TextView) root.findViewById(R.id.yes_no_tvContent);
		
		btnOk = (Button) root.findViewById(R.id.yes_no_btnOk);
		btnOk.setOnClickListener(this);
		
		btnCancel = (Button) root.findViewById(R.id.yes_no_btnCancel);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public View getRootView() {
		return root;
	}
	
	public void setYesNoListener(View.OnClickListener onYes, View.OnClickListener onNo) {
		this.onYes = onYes;
		this.onNo = onNo;
	}
	
	@Override
	protected void initAfterSetExtras() {
		// A missing extra keeps the layout's own text.
		if (extras != null) {
			String title = extras.getString("title");
			if (title != null) {
				tvTitle.setText(title);
			}
			String message = extras.getString("message");
			if (message != null) {
				tvContent.setText(message);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.yes_no_btnOk:
			// The dialog is closed first, so the listener may open another screen or dialog.
			DialogController.hideCurrentDialog();
			if (onYes != null) {
				onYes.onClick(v);
			}
			break;
		case R.id.yes_no_btnCancel:
			DialogController.hideCurrentDialog();
			if (onNo != null) {
				onNo.onClick(v);
			}
			break;
		default:
			break;
		}
	}
}
