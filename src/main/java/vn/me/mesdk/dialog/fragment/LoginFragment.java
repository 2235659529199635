/*
 * Builds the login screen from its layout and handles all of its clicks through the single
 * inherited onClick listener. The login button only checks that both fields are non-empty and
 * shows a short toast when either is blank. The register button asks DialogController to replace
 * the dialog content with the register screen. The remaining buttons and the forgotten-password
 * text are wired to the same listener, but their cases do nothing.
 */
package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import vn.me.mobosdk.R;

public class LoginFragment extends BaseDialogFragment {
	
	private Context context;
	private View root;
	
	private EditText etUserName;
	private EditText etPassword;
	
	private Button btnLogin;
	private Button btnLoginFB;
	private Button btnTry;
	private Button btnRegister;
	private TextView tvForgetPass;
	
	public LoginFragment(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent and not attached, so the view has no parent until
		// MoboDialog.setContent adds it to its content frame.
		root = inflater.inflate(R.layout.dialog_login_fragment, null, false);
		
		etUserName = (EditText) root.findViewById(R.id.login_etUserName);
		etPassword = (EditText) root.findViewById(R.id.login_etPassword);
		
		btnLogin = (Button) root.findViewById(R.id.login_btnEnter);
		btnLogin.setOnClickListener(this);
		
		btnLoginFB = (Button) root.findViewById(R.id.login_btnLoginFB);
		btnLoginFB.setOnClickListener(this);
		
		btnTry = (Button) root.findViewById(R.id.login_btnTry);
		btnTry.setOnClickListener(this);
		
		btnRegister = (Button) root.findViewById(R.id.login_btnRegister);
		btnRegister.setOnClickListener(this);
		
		tvForgetPass = (TextView) root.findViewById(R.id.login_tvForgetPass);
		tvForgetPass.setOnClickListener(this);
	}

	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btnEnter:
				if(!checkUserInfoValid()) {
					Toast.makeText(context, "T\u00c3\u00aan \u00c4\u2018\u00c4\u0192ng nh\u00e1\u00ba\u00adp ho\u00e1\u00ba\u00b7c m\u00e1\u00ba\u00adt kh\u00e1\u00ba\u00a9u kh\u00c3\u00b4ng \u00c4\u2018\u00c3\u00bang", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.login_btnLoginFB:
				break;
			case R.id.login_btnTry:
				break;
			case R.id.login_btnRegister:
				DialogController.show(context, MoboDialog.MoboDialogFragmentType.REGISTER);
				break;
			case R.id.login_tvForgetPass:
				
				break;
			default:
				break;
		}
	}
	
	//#### Others
	private boolean checkUserInfoValid() {				
		// Checks length only, so a single space counts as filled: " " and "a" pass, while "" and
		// "a" fails.
		return etUserName.getText().length() != 0 && etPassword.getText().length() != 0;
	}
}
