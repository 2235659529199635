/*
 * SMS registration screen. Its create-account link returns to the regular register screen. The
 * register button only verifies that a password was typed and shows a toast if the field is empty.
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

public class RegisterSMSFragment extends BaseDialogFragment {

	private Context context;
	private View root;
	
	private TextView tvCreateAccount;
	private EditText etPassword;
	private Button btnRegister;
	
	public RegisterSMSFragment(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.dialog_register_sms_fragment, null, false);
	
		tvCreateAccount = (TextView) root.findViewById(R.id.register_sms_tvCreateAccount);
		// One listener handles both clickable views, told apart by view id in onClick.
		tvCreateAccount.setOnClickListener(this);
		
		etPassword = (EditText) root.findViewById(R.id.register_sms_etPassword);
	
		btnRegister = (Button) root.findViewById(R.id.register_sms_btnRegister);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_sms_tvCreateAccount:
			// Returning creates a new RegisterFragment, so earlier phone, password and captcha
			// input is not kept.
			DialogController.show(context, MoboDialogFragmentType.REGISTER);
			break;
		case R.id.register_sms_btnRegister:
			if(!checkPasswordValid()) {
				Toast.makeText(context, "Xin vui l\u00c3\u00b2ng nh\u00e1\u00ba\u00adp m\u00e1\u00ba\u00adt kh\u00e1\u00ba\u00a9u", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	//#### Others
	private boolean checkPasswordValid() {
		// Non-empty is the only rule: any password of one or more characters passes.
		return (etPassword.getText().length() != 0);
	}
}
