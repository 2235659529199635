/*
 * Static entry point that keeps one shared MoboDialog and routes every show request to it. It
 * creates the dialog on first use, or when the caller's context is a different object from the one
 * the dialog holds.
 */
package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class DialogController {
	
	private static MoboDialog dialog;
	
	private static void initDialog(Context context) {
		if(dialog == null) {
			dialog = new MoboDialog(context);
		}
		else {
			Context lastContext = dialog.getContext();
			// This is a reference comparison. Screens pass the dialog's own getContext(), so their
			// navigation calls reuse the same dialog and only swap its content.
			if(lastContext != context) {
				dialog = new MoboDialog(context);
			}
		}
	}
	

	public static void show(Context context, MoboDialog.MoboDialogFragmentType type) {
		initDialog(context);
		dialog.show(type);
	}
	
	public static void showYesNoDialog(Context context, Bundle b, View.OnClickListener yesListener, View.OnClickListener noListener) {
		initDialog(context);
		dialog.showYesNoFragment(yesListener, noListener, b);
	}
	
	public static void showWithExtras(Context context, MoboDialog.MoboDialogFragmentType type, Bundle b) {
		initDialog(context);
		dialog.showWithExtras(type, b);
	}
	
	public static void hideCurrentDialog() {
		if(dialog != null)
			dialog.dismiss();
	}
}
