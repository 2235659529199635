/*
 * Bridges page scripts to native Android features: a text input docked at the bottom of the
 * screen, sending or composing SMS through PaymentService, alert dialogs, and opening a URL in
 * another app. The native input works through shared state. showNativeInput records the text box
 * id, and when the user presses Done or Next the entered text is stored. Afterwards getTextID and
 * getTextStr report which box the text belongs to and what it is.
 */
package vn.me.mesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

/**
 * This class exposes methods in JavaScript.
 */
public class WebAppInterface {

	/**
	 * Used for dialogs, system services and startActivity; showAlertDialog does nothing unless
	 * this is an Activity.
	 */
	Context context;
	WebView webView;
	/**
	 * Overwritten on every showNativeInput call, before the dialog appears.
	 */
	private String textBoxId;
	
	public WebAppInterface(Context c, WebView webView) {
		context = c;
		this.webView = webView;
	}
	public WebAppInterface(Context c) {
		context = c;
	}
	
	/**
	 * Holds the last text confirmed with Done or Next. It is null until then and stays unchanged
	 * when the dialog is closed with Back.
	 */
	private String textBoxStr;
	private static final String TAG = "WebAppInterface";
	
	public void showNativeInput(final String textboxId, final String initialText) {
		
		setTextID(textboxId);
		
		// The window attributes are changed before the dialog is shown: bottom gravity, and the
		// dim flag cleared so the page behind stays visible and undimmed.
		final Dialog alert = new Dialog(context);
			Window window = alert.getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();

			/* This code will always stick the alertdialog to the bottom of the screen. */
			wlp.gravity = Gravity.BOTTOM;
			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			window.setAttributes(wlp);
			
		// This must run before addContentView, because Android rejects window features requested
		// after content has been added.
		alert.requestWindowFeature(Window.FEATURE_NO_TITLE); //Remove title
		
		final EditText input = new EditText(context) {
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					alert.dismiss();
				}
				return super.onKeyPreIme(keyCode, event);
			}
		};
		
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		input.setSingleLine(true);
		input.clearFocus();
		input.requestFocus();
		
		// Posted so that the keyboard request and the initial text run from the view's queue after
		// the current setup. initialText must not be null, because its length places the cursor at
		// the end; for example, "abc" puts it at position 3.
		input.postDelayed(new Runnable() {
           @Override
           public void run() {
                  InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                  input.setText(initialText);
                  input.setSelection(initialText.length());
           }
    }, 0);
		
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		// The full display width in pixels makes the field span the whole screen.
		int width = display.getWidth();
		
		alert.addContentView(input, new ViewGroup.LayoutParams(
				width, ViewGroup.LayoutParams.WRAP_CONTENT));
		 
		alert.show();
		
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT){ 
	            	
	            	setTextStr(input.getText().toString());
	            	System.err.println("action id: "+ getTextStr());
	            	
					
	            	alert.dismiss();
	            }
	            // Returning false lets the default editor-action handling run as well.
	            return false;
	        }
	    });
		
	    
		
	}
	
	/* Get textbox id. */
	public String getTextID() {
		return textBoxId;
	}
	
	/* Set inputbox id. */
	public void setTextID(String id) {
		this.textBoxId = id;
	}
	
	/* Get value from inputbox native. */
	public String getTextStr() {
		return this.textBoxStr;
	}

	public void setTextStr(final String str) {
		this.textBoxStr = str;
	}
	
	public void sendSMS(String to, String body){
		Log.d(TAG, "sendSMS to: " + to +" with body: " + body);
		PaymentService.getInstance(context).sendSMS(to, body);
	}
	
	public void openSMSComposer(String to, String body){
		Log.d(TAG, "openSMSComposer to: " + to +" with body: " + body);
		PaymentService.getInstance(context).showSMSComposer(to, body);
	}
	
	public void showAlertDialog(final String title, final String message){
		// The dialog is built and shown on the Activity's UI thread.
		if (context instanceof Activity) {
		    ((Activity) context).runOnUiThread(new Runnable() {
		        public void run() {
		            AlertDialog.Builder builder = new AlertDialog.Builder(context);
		            builder.setTitle(title);
		            builder.setMessage(message);
		            builder.create().show();
		        }
		    });
		}
	}
	
	public void openBrowser(String url){
		// If no installed app can view the URL, the ActivityNotFoundException from startActivity
		// propagates to the caller.
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(url));
		context.startActivity( browse );
	}

	
}
