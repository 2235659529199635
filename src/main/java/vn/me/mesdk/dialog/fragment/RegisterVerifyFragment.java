/*
 * PIN verification screen shown after the registration details pass. Enter shows a toast when the
 * PIN field is blank, Back returns to the register screen, and the SMS link switches to SMS
 * registration.
 */
package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import vn.me.mesdk.dialog.fragment.MoboDialog.MoboDialogFragmentType;
import vn.me.mobosdk.R;

public class RegisterVerifyFragment extends BaseDialogFragment {

	private Context context;
	private View root;
	
	private TextView tvCreateAccountSMS;
	private EditText etPinCode;
	private Button btnBack;
	private Button btnEnter;
	
	public RegisterVerifyFragment(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.dialog_register_verify_fragment, null, false);
	
		tvCreateAccountSMS = (TextView) root.findViewById(R.id.register_verify_tvCreateAccountSMS);
		tvCreateAccountSMS.setOnClickListener(this);
		
		etPinCode = (EditText) root.findViewById(R.id.register_verify_etPinCode);
	
		btnBack = (Button) root.findViewById(R.id.register_verify_btnBack);
		btnBack.setOnClickListener(this);
		
		btnEnter = (Button) root.findViewById(R.id.register_verify_btnEnter);
		btnEnter.setOnClickListener(this);
	}

	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_verify_btnEnter:
			// checkPinCodeEmpty is true for a blank field, the opposite sense to the other
			// screens' validity checks, so the toast appears on true.
			if(checkPinCodeEmpty()) {
				Toast.makeText(context, "Xin Vui l\u00c3\u00b2ng nh\u00e1\u00ba\u00adp m\u00c3\u00a3 PIN", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.register_verify_btnBack:
			// Back rebuilds RegisterFragment from scratch, so the details that led here are not
			// restored.
			DialogController.show(context, MoboDialogFragmentType.REGISTER);
			break;
			case R.id.register_verify_tvCreateAccountSMS:
				DialogController.show(context, MoboDialogFragmentType.REGISTER_SMS);
				break;
		}
	}
	
	//### Others
	private boolean checkPinCodeEmpty() {
		// Length zero means empty, so a PIN made of spaces counts as entered.
		return (etPinCode.getText().length() == 0);
	}
}
