/*
 * Static entry points for showing and hiding the app's dialogs. Each show method builds a new
 * WifiShareDialog, adds it to a shared list and fills it with one content type. A shared dismiss
 * listener removes a dialog from that list, so the list holds the undismissed dialogs in creation
 * order. hideCurrentDialog closes the newest of them, and hideAllDialogs closes every one that is
 * showing. Only showOkDialog clears the existing dialogs first; the other methods stack on top.
 */
package vn.me.wifishare.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.net.wifi.ScanResult;
import android.os.Bundle;

import java.util.ArrayList;

import vn.me.wifishare.ui.WifiShareDialog;
import vn.me.wifishare.ui.WifiShareDialog.DialogButtonClickCallback;
import vn.me.wifishare.ui.WifiShareDialog.DialogFragmentType;
import vn.me.wifishare.ui.WifiShareDialog.DialogYesNoFragmentType;

public class DialogUtil {

	/**
	 * Order matters here, because hideCurrentDialog treats the last element as the current dialog.
	 */
	private static ArrayList<WifiShareDialog> dialogs = new ArrayList<WifiShareDialog>();

	private static final OnDismissListener onDismissDialog = new OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			dialogs.remove(dialog);
		}
	};

	private static WifiShareDialog createNewDialog(Context context) {
		WifiShareDialog dialog = new WifiShareDialog(context);
		// Attaching the listener here is what keeps dismissed dialogs from staying in the list.
		dialog.setOnDismissListener(onDismissDialog);
		dialogs.add(dialog);
		return dialog;
	}

	public static void showOkDialog(Context context, String title,
			String message, DialogButtonClickCallback onOK) {

		// just show 1 dialog at a time
		hideAllDialogs();

		Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("message", message);

		WifiShareDialog dialog = createNewDialog(context);
		dialog.showWithExtras(DialogFragmentType.OK, extras, onOK);
	}

	public static void showReportDialog(Context context, String wifiId) {
		Bundle extras = new Bundle();
		// The report content gets only the network id, under the "wifiId" key, and has no
		// callback.
		extras.putString("wifiId", wifiId);

		WifiShareDialog dialog = createNewDialog(context);
		dialog.showWithExtras(DialogFragmentType.REPORT, extras, null);
	}

	public static void showOkCancelDialog(Context context, String title,
			String message, DialogButtonClickCallback onOK,
			DialogButtonClickCallback onCancel) {

		Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("message", message);

		showYesNoDialog(context, extras, onOK, onCancel,
				DialogYesNoFragmentType.OK_CANCEL);
	}

	public static void showAddNetworkDialog(Context context, Object infoObject,
			DialogButtonClickCallback onConnect) {
		// Add-network dialogs pass the caller's object straight through as extras and have no
		// cancel callback.
		showYesNoDialog(context, infoObject, onConnect, null,
				DialogYesNoFragmentType.ADD_NETWORK);
	}

	public static void showAddNetWorkEAPDialog(Context context,
			ScanResult scanResult, DialogButtonClickCallback onConnect) {
		showYesNoDialog(context, scanResult, onConnect, null,
				DialogYesNoFragmentType.ADD_NETWORK_EAP);
	}

	private static void showYesNoDialog(Context context, Object extras,
			DialogButtonClickCallback onYes, DialogButtonClickCallback onNo,
			DialogYesNoFragmentType type) {

		WifiShareDialog dialog = createNewDialog(context);

		dialog.showYesNoDialog(onYes, onNo, extras, type);
	}

	public static void hideCurrentDialog() {
		try {
			// With an empty list the index is -1 and nothing happens. Errors from dismissing are
			// printed rather than thrown.
			int lastPosition = dialogs.size() - 1;
			if (lastPosition > -1) {
				dialogs.get(lastPosition).dismiss();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void hideAllDialogs() {
		try {
			for (WifiShareDialog dialog : dialogs) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static WifiShareDialog showWaitDialog(Context context,
			String message, boolean isCancelable,
			boolean isCanceledOnTouchOutside) {
		
		WifiShareDialog dialog = createNewDialog(context);
		// Cancel behaviour is set before showing. The returned dialog lets the caller dismiss the
		// wait message when the work ends.
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
		Bundle extras = new Bundle();
		extras.putString("message", message);
		dialog.showWithExtras(DialogFragmentType.WAIT, extras, null);
		return dialog;
	}

	public static Dialog showWaitDialog(Context context, String message,
			boolean isCancelable) {
		WifiShareDialog dialog = createNewDialog(context);
		dialog.setCancelable(isCancelable);
		// This overload ties touch-outside cancelling to the same flag as back-key cancelling.
		dialog.setCanceledOnTouchOutside(isCancelable);
		Bundle extras = new Bundle();
		extras.putString("message", message);
		dialog.showWithExtras(DialogFragmentType.WAIT, extras, null);
		return dialog;
	}
}
