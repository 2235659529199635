/*
 * A title-less dialog whose single content frame is swapped between fragment-like views. A caller
 * picks a content type, and the matching BaseDialogFragment subclass is built and given its
 * extras. Its root view then goes into the frame, and the dialog is shown if it is not already
 * visible. The window is sized to 95% of the screen width at construction. Yes/no and add-network
 * content goes through showYesNoDialog; OK, wait and report content goes through show and
 * showWithExtras.
 */
package vn.me.wifishare.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import vn.me.wifishare.R;

public class WifiShareDialog extends Dialog {

	private FrameLayout frContent;
	private Context context;

	public static enum DialogFragmentType {
		OK, WAIT, REPORT
	}

	public static enum DialogYesNoFragmentType {
		OK_CANCEL, ADD_NETWORK, ADD_NETWORK_EAP
	}

	public static interface DialogButtonClickCallback {
		/***
		 * callback when a dialog button is clicked, the value differs by case
		 * 
		 * @param val
		 */
		void onClick(Object val);
	}

	/**
	 * Fills this dialog with a two-button type; only OK_CANCEL also sets the content frame's
	 * height to wrap its content. The cast to Activity means the context must be an Activity. The
	 * dialog is not shown while that Activity is finishing or when it is already visible.
	 */
	public void showYesNoDialog(DialogButtonClickCallback onYes,
			DialogButtonClickCallback onNo, Object extras,
			DialogYesNoFragmentType type) {
		BaseDialogFragment fragment = null;
		switch (type) {
		case OK_CANCEL:
			fragment = new YesNoFragment(getContext());
			((YesNoFragment) fragment).setYesNoListener(onYes, onNo);
			setDialogHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			break;
		case ADD_NETWORK:
			fragment = new AddWifiFragment(context);
			((AddWifiFragment) fragment).setButtonClickListener(onYes, onNo);
			break;
		case ADD_NETWORK_EAP:
			fragment = new AddWifiEAPFragment(context);
			((AddWifiEAPFragment) fragment).setButtonClickListener(onYes, onNo);
			break;
		default:
			break;
		}
		fragment.setExtra(extras);
		setContent(fragment.getRootView());
		if (!((Activity) context).isFinishing() && !isShowing()) {
			show();
		}

	}

	public WifiShareDialog(Context context) {
		super(context);
		this.context = context;
		// This must come before setContentView, since a window feature cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_main_layout);
		getAndSetupUI();
		initDialogLayout();
	}

	private void getAndSetupUI() {
		frContent = (FrameLayout) findViewById(R.id.main_frContent);
	}

	private void initDialogLayout() {
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For example, a 1080-pixel-wide screen gives a 1026-pixel dialog, and the height follows
		// the content.
		int width = (int) (metrics.widthPixels * 0.95f);
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void setDialogHeight(int height) {
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = (int) (metrics.widthPixels * 0.95f);
		// This sizes the frame itself rather than the window, so the content keeps the 95% width
		// with the given height.
		frContent.setLayoutParams(new FrameLayout.LayoutParams(width, height));
	}

	private void setContent(View view) {
		// Clearing first keeps exactly one content view in the frame across repeated switches.
		frContent.removeAllViews();
		frContent.addView(view);
	}

	public void show(DialogFragmentType fragmentType) {
		switchContent(fragmentType, null, null);
	}

	public void showWithExtras(DialogFragmentType fragmentType, Object extras,
			DialogButtonClickCallback callback) {
		switchContent(fragmentType, extras, callback);
	}

	private void switchContent(DialogFragmentType fragmentType, Object extras,
			DialogButtonClickCallback callback) {
		View view = null;
		BaseDialogFragment fragment = null;
		switch (fragmentType) {
		case OK:
			fragment = new OkDialogFragment(getContext());
			((OkDialogFragment) fragment).setOnOkClickListener(callback);
			view = fragment.getRootView();
			break;
		case WAIT:
			fragment = new WaitDialogFragment(getContext());
			view = fragment.getRootView();
			break;
		case REPORT:
			fragment = new ReportErrorDialogFragment(getContext());
			view = fragment.getRootView();
			break;
		default:
			break;
		}

		fragment.setExtra(extras);
		setContent(view);
		if (!isShowing()) {
			show();
		}
	}
}
