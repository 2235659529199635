/*
 * Short-lived activity that runs FaceBookUtils login when started with an int extra "type" of 1.
 * It passes the result to the static onLoginFacebookOk listener and then finishes. Any other type,
 * or no extras, leaves the activity open doing nothing. onActivityResult forwards every result to
 * FaceBookUtils so the login flow can complete.
 */
package vn.me.mesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import vn.me.mesdk.social.facebook.FaceBookUtils;

public class LoginActivity extends Activity {
	public static Context lastActivity;
	/**
	 * Receives an Object[] of the result and this activity: the token on success, the error on
	 * failure.
	 */
	public static FaceBookUtils.IFaceBookListener onLoginFacebookOk=null;
	public static final int LOGIN_BY_MOBO_APP = 1987;
	public static final String TAG = "LoginActivity";
	String userName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// get bundle extras
		Intent i = getIntent();
		Bundle extras = null;
		int type = 0;
		if (i!=null) 
		{
			extras = i.getExtras();
			if(extras!=null) type = extras.getInt("type");
		}
		
		if (type==1){
			FaceBookUtils.doLogin(this, new FaceBookUtils.IFaceBookListener() {
				
				@Override
				public void onSucceed(Object accessToken) {
					if(LoginActivity.onLoginFacebookOk!=null)
					{
						// The cast throws ClassCastException if the success value is not a String.
						Object objs[] = new Object[]{(String)accessToken,LoginActivity.this};
						LoginActivity.onLoginFacebookOk.onSucceed(objs);
					}
					LoginActivity.this.finish();
					
				}
				
				@Override
				public void onFailed(Object e) {
					if(LoginActivity.onLoginFacebookOk!=null)
					{
						Object objs[] = new Object[]{e,LoginActivity.this};
						LoginActivity.onLoginFacebookOk.onFailed(objs);
					}
					LoginActivity.this.finish();
					
				}
			});
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// The login started in onCreate gets its result only through this forwarding.
		FaceBookUtils.onActivityResult(this, requestCode, resultCode, data);

	}
	
	
	
	
}
