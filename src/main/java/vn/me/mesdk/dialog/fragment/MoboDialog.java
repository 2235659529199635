/*
 * Holds the one dialog window whose content frame is swapped between screens. switchContent builds
 * a fresh screen object for the requested type, hands it the extras and puts its root view into
 * the frame. The show methods then display the dialog only if it is not already visible, so moving
 * between screens reuses the same window. The yes/no variant hides the refresh and close icons and
 * resets the root frame height, while switchContent makes the icons visible again.
 */
package vn.me.mesdk.dialog.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import vn.me.mobosdk.R;

public class MoboDialog  extends Dialog {

	public static enum MoboDialogFragmentType {
		LOGIN, REGISTER, REGISTER_VERIFY, REGISTER_SMS, PAYMENT, PAYMENT_CARD_DETAIL, NONE
	}
	
	public static interface MoboDialogFragmentCallback {
		
	}
	
	private FrameLayout frRoot;
	private FrameLayout frContent;
	
	private ImageView btnRefresh;
	private ImageView btnClose;
	
	private MoboDialogFragmentType currentFragmentType = MoboDialogFragmentType.NONE;

	public MoboDialog(Context context) {
		super(context);
		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_main_layout);
		
		getAndSetupUI();
		initDialogLayout();
	}
	
	private void getAndSetupUI() {
		frRoot = (FrameLayout) this.findViewById(R.id.main_frRoot);
		frContent = (FrameLayout) this.findViewById(R.id.main_frContent);
		
		btnRefresh = (ImageView) this.findViewById(R.id.main_ivRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		btnClose = (ImageView) this.findViewById(R.id.main_ivClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 MoboDialog.this.dismiss();
			}
		});
	}
	
	private void initDialogLayout() {
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Width is 95% of the display width, truncated: a display 1080 px wide gives 1026 px. The
		// height wraps the content.
		int width = (int) (metrics.widthPixels * 0.95f);
		
		this.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
	}
	
	private void setDialogHeight(int pixelHeight) {
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		 
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int width = (int) (metrics.widthPixels * 0.95f);
		
		// Resizes the frRoot view rather than the window, using the same 95% width.
		// showYesNoFragment passes WRAP_CONTENT so the root fits the yes/no content.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, pixelHeight);
				
		frRoot.setLayoutParams(layoutParams);
	}
	
	public MoboDialogFragmentType getCurrentFragmentType() {
		return currentFragmentType;
	}
	
	public void show(MoboDialogFragmentType type) {
		switchContent(type, null);
		if(!this.isShowing())
			this.show();
	}
	
	public void showWithExtras(MoboDialogFragmentType type, Bundle extras) {
		switchContent(type, extras);
		if(!this.isShowing())
			this.show();
	}
	
	public void showYesNoFragment(View.OnClickListener yesListener, View.OnClickListener noListener, Bundle extras) {
		YesNoFragment yesNoFragment = new YesNoFragment(getContext());
		yesNoFragment.setYesNoListener(yesListener, noListener);
		hideRefreshCloseButton();
		yesNoFragment.setExtra(extras);
		setContent(yesNoFragment.getRootView());
		setDialogHeight(LayoutParams.WRAP_CONTENT);
		
		if(!this.isShowing())
			this.show();
	}
	
	private void switchContent(MoboDialogFragmentType type, Bundle extras) {
		showRefreshCloseButton();
		
		BaseDialogFragment f = null;
		View v = null;
		currentFragmentType = type;
		switch (type) {
			case LOGIN:
				// Each call creates a new screen instance, so text typed into an earlier screen is
				// not carried over when navigating back to it.
				f = new LoginFragment(this.getContext());
				v = f.getRootView();
				break;
			case REGISTER:
				f = new RegisterFragment(this.getContext());
				v = f.getRootView();
				break;
			case REGISTER_VERIFY:
				f = new RegisterVerifyFragment(this.getContext());
				v = f.getRootView();
				break;
			case REGISTER_SMS:
				f = new RegisterSMSFragment(this.getContext());
				v = f.getRootView();
				break;
			case PAYMENT:
				f = new PaymentFragment(this.getContext());
				v = f.getRootView();
				break;
			case PAYMENT_CARD_DETAIL:
				f = new PaymentCardDetailFragment(this.getContext());
				v = f.getRootView();
				break;
			default:
				break;
		}
		
		// Extras are applied before the view is attached. show passes null here, so each screen's
		// initAfterSetExtras must accept a null bundle, as PaymentCardDetailFragment does.
		f.setExtra(extras);
		setContent(v);
	}
	
	private void setContent(View v) {
		// Clears the previous screen first so the frame holds a single child at a time.
		frContent.removeAllViews();
		frContent.addView(v);
	}
	
	private void showRefreshCloseButton() {
		btnRefresh.setVisibility(View.VISIBLE);
		btnClose.setVisibility(View.VISIBLE);
	}
	
	private void hideRefreshCloseButton() {
		btnRefresh.setVisibility(View.GONE);
		btnClose.setVisibility(View.GONE);
	}

	private int dpFromPx(final float px) {
		// Divides by screen density and truncates: at density 2.0, 15 px gives 7 dp.
		return (int) (px / getContext().getResources().getDisplayMetrics().density);
	}

	private int pxFromDp(final float dp) {
		// Multiplies by density and truncates: at density 1.5, 11 dp gives 16 px (16.5 truncated).
		return (int)  (dp * getContext().getResources().getDisplayMetrics().density);
	}

}
