/*
 * Registration screen that collects phone, password and captcha, plus an EULA checkbox. Continue
 * moves to the PIN verification screen only when checkUserInfoValid passes; otherwise a toast is
 * shown. The SMS link switches to SMS registration. The EULA text is wired to the listener, but
 * its case does nothing.
 */
package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import vn.me.mesdk.dialog.fragment.MoboDialog.MoboDialogFragmentType;
import vn.me.mobosdk.R;

public class RegisterFragment extends BaseDialogFragment {

	private Context context;
	private View root;
	
	private EditText etPhone;
	private EditText etPassword;
	private EditText etCaptcha;
	
	private Button btnContinue;
	private TextView tvCreateAccountSMS;
	private TextView tvCaptcha;
	private TextView tvEula;
	private CheckBox chbEula;
	
	public RegisterFragment(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.dialog_register_fragment, null, false);

		// The phone number is read from the view with the register_main_etUserName id.
		etPhone = (EditText) root.findViewById(R.id.register_main_etUserName);
		etPassword = (EditText) root.findViewById(R.id.register_main_etPassword);
		etCaptcha = (EditText) root.findViewById(R.id.register_main_etCapcha);
	
		btnContinue = (Button) root.findViewById(R.id.register_main_btnContinue);
		btnContinue.setOnClickListener(this);
		
		tvCreateAccountSMS = (TextView) root.findViewById(R.id.register_main_tvCreateAccountSMS);
		tvCreateAccountSMS.setOnClickListener(this);
		
		// Not wired to a click. Its current text is the captcha value that the typed entry is
		// compared with.
		tvCaptcha = (TextView) root.findViewById(R.id.register_main_tvCapcha);
		
		tvEula = (TextView) root.findViewById(R.id.register_main_tvEula);
		tvEula.setOnClickListener(this);
		
		chbEula = (CheckBox) root.findViewById(R.id.register_main_chbEula); 
	}

	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_main_tvCreateAccountSMS:
			DialogController.show(context, MoboDialogFragmentType.REGISTER_SMS);
			break;
		case R.id.register_main_tvEula:
			break;
		case R.id.register_main_btnContinue:
			if(!checkUserInfoValid()) {
				Toast.makeText(context, "Th\u00c3\u00b4ng tin nh\u00e1\u00ba\u00adp kh\u00c3\u00b4ng ch\u00c3\u00adnh x\u00c3\u00a1c", Toast.LENGTH_SHORT).show();
			}
			else {
				DialogController.show(context, MoboDialogFragmentType.REGISTER_VERIFY);
			}
			break;
		default:
			break;
		}
	}
	
	private boolean checkUserInfoValid() {
		// All five conditions must hold, evaluated left to right. The captcha match is exact and
		// case-sensitive: with tvCaptcha showing "aB3", typing "ab3" fails. The length check on
		// etCaptcha rejects an empty entry even if tvCaptcha were empty too.
		return (etPhone.getText().length() != 0) &&
				(etPassword.getText().length() != 0) &&
				(etCaptcha.getText().length() != 0) &&
				(etCaptcha.getText().toString().equals(tvCaptcha.getText().toString())) &&
				chbEula.isChecked();
	}

}
