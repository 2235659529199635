/*
 * Shows a full-screen translucent dialog with a WebView that loads a given URL. When the page
 * navigates to a URL starting with Mobo.moboAppID, it parses the rest into a Bundle and reports it
 * through an OnCompleteListener. setURL stores the URL and calls show, whose super.show runs
 * onCreate on first display; that inflates the layout and assigns webView, so show can then pick a
 * cache mode and load the page. DialogWebViewClient and the chrome client share the loadingDialog
 * field, showing it on page start, updating its message with progress and dismissing it on finish,
 * error or redirect. A WebAppInterface bridge is exposed to page scripts, and text it holds is
 * pushed back into the page on layout passes.
 */
package vn.me.mesdk.gui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.Locale;

import vn.me.mesdk.Mobo;
import vn.me.mesdk.OnCompleteListener;
import vn.me.mesdk.WebAppInterface;
import vn.me.mesdk.utils.Utilities;
import vn.me.mobosdk.R;

public class WebDialog extends Dialog implements DialogInterface.OnDismissListener {
	static final String REDIRECT_URI = "mgoappID://";
	public static String SCHEME = "mgo";
	/**
	 * Name under which webApp is exposed to page JavaScript; it is public and non-final, so it
	 * must be changed before initWebView runs to take effect.
	 */
	public static String JSNAME = "Android";
	private String TAG = "WebDialog";
	private String url;
	protected WebView webView;
	protected OnCompleteListener onCompleteListener;
	protected WebAppInterface webApp;
	protected Context mContext;
	/**
	 * Created lazily by onPageStarted on the first load while the dialog is showing, then reused
	 * for every later load.
	 */
	public ProgressDialog loadingDialog;
	/**
	 * Only initUI reads this; the close button inflated by onCreate is wired regardless of it.
	 */
	public boolean isHideCloseButton = false;

	public WebDialog(Context context, boolean isHideCloseButton) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.isHideCloseButton = isHideCloseButton;
		this.mContext = context;
	}

	public WebDialog(Context context) {
		this(context, false);
		this.mContext = context;
	}

	/**
	 * applyDimension returns a float and the cast truncates, e.g. 23 dp at density 1.5 gives 34.5
	 * and so 34 px.
	 */
	protected int convertDP2Pixel(int dp) {

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext()
				.getResources().getDisplayMetrics());
	}

	/**
	 * Clicking dismisses the dialog, which also triggers onDismiss below.
	 */
	protected ImageView createCloseImage() {
		ImageView crossImageView = new ImageView(getContext());
		View.OnClickListener crossClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		};

		crossImageView.setOnClickListener(crossClickListener);
		Drawable crossDrawable = getContext().getResources().getDrawable(
				R.drawable.close_button_selector);
		crossImageView.setImageDrawable(crossDrawable);

		return crossImageView;
	}

	/**
	 * Reloading restarts the page load, so onPageStarted shows the loading dialog again.
	 */
	protected ImageView createRefreshImage() {
		ImageView refreshImageView = new ImageView(getContext());
		View.OnClickListener refreshClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				webView.reload();
			}
		};

		refreshImageView.setOnClickListener(refreshClickListener);

		Drawable refreshDrawable = getContext().getResources().getDrawable(
				R.drawable.refresh_button_selector);
		refreshImageView.setImageDrawable(refreshDrawable);

		return refreshImageView;
	}

	public class DialogWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// use to make connection dialog dismiss when
			// the page is load from server
			Log.d(TAG, "onPageFinished URL: " + url);
			super.onPageFinished(view, url);
			// isShowing() here is the outer WebDialog's, so the spinner is only touched while the
			// web dialog itself is visible.
			if (loadingDialog != null && loadingDialog.isShowing() && isShowing()) {
				loadingDialog.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(TAG, "onPageStarted URL: " + url);
			// use to make dialog show loading
			if ((loadingDialog == null) && isShowing()) {
				// Title and message start empty; onProgressChanged fills in the percentage. Making
				// it cancelable lets the user close the spinner without closing the web dialog.
				loadingDialog = ProgressDialog.show(getContext(), "", "");
				loadingDialog.setCancelable(true);
			} else if (loadingDialog != null && !loadingDialog.isShowing() && isShowing()) {
				loadingDialog.show();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError URL: " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (loadingDialog != null && loadingDialog.isShowing() && isShowing()) {
				loadingDialog.dismiss();
			}
			Toast.makeText(mContext, "Cannot connect to service",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			Log.d(TAG, "onReceivedSslError URL.");
			// The base WebViewClient handles the error by cancelling the load, so the spinner is
			// closed and a toast shown.
			super.onReceivedSslError(view, handler, error);
			if (loadingDialog != null && loadingDialog.isShowing() && isShowing()) {
				loadingDialog.dismiss();
			}
			Toast.makeText(mContext, "Cannot connect to service",
					Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.d(TAG, "Redirect URL: " + url);

			if (url.toLowerCase(Locale.US).startsWith(
					Mobo.moboAppID.toLowerCase())) {
				Bundle values = Utilities.decodeUrl(url.substring(Mobo.moboAppID.length()));
				Log.d(TAG, "Parse " + url + " to parameter bundle.");
				// The listener gets the values before cookies are synced and the dialog is
				// dismissed.
				sendSuccessToListener(values);
				CookieSyncManager cookieSyncMngr = CookieSyncManager
						.createInstance(getContext().getApplicationContext());
				cookieSyncMngr.sync();
				if (loadingDialog != null && loadingDialog.isShowing() && isShowing()) {
					loadingDialog.dismiss();
				}
				dismiss();
				// Returning true keeps the WebView from trying to load the callback URL; any other
				// URL returns false and loads normally inside the WebView.
				return true;
			}

			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The back key and outside touches cannot close the dialog, leaving the close button or
		// the callback redirect.
		setCancelable(false);
		setContentView(R.layout.webview_layout);
		// Must follow setContentView, because initWebView looks up R.id.webView in the inflated
		// layout.
		initWebView();

		ImageView btnClose = (ImageView) findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		ImageView btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}
		});
		// Registers this dialog's own onDismiss, so any dismissal path can finish a TouchActivity
		// host.
		setOnDismissListener(this);
	}

	private void initWebView() {
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new DialogWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (loadingDialog != null && loadingDialog.isShowing()) {
					// Updates only an already visible spinner; the percentage is the chrome
					// client's 0 to 100 progress.
					loadingDialog.setMessage("\u00c4\ufffdang t\u00e1\u00ba\u00a3i " + newProgress + "% ...");
				}
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Runs on every layout pass of the WebView. For example, pending ID "name" and text It's
		// become javascript:setText("name","It's").
		webView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						if (webApp != null && webApp.getTextStr() != null) {
							System.err.println(" webApp.getTextID() : "
									+ webApp.getTextID()
									+ " webApp.getTextStr()"
									+ webApp.getTextStr());
							// values are quoted as JS string literals so quotes in the text cannot break the script
							webView.loadUrl("javascript:setText("
									+ JSONObject.quote(webApp.getTextID()) + ","
									+ JSONObject.quote(webApp.getTextStr()) + ")");
							// Clearing the text makes each pending value go to the page once
							// instead of on every later layout pass.
							webApp.setTextStr(null);
						}
					}
				});
		webView.getSettings().setSavePassword(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setUseWideViewPort(true);
		// The bridge receives both the context and this WebView and is registered under JSNAME on
		// the next line.
		webApp = new WebAppInterface(mContext, webView);
		webView.addJavascriptInterface(webApp, JSNAME);
		// 5 * 1024 * 1024 = 5,242,880 bytes, stored under the app's cache directory.
		webView.getSettings().setAppCacheMaxSize(5 * 1024 * 1024); // 5MB

		webView.getSettings().setAppCachePath(
				mContext.getCacheDir().getAbsolutePath());

		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
	}

	/**
	 * Builds a code-only layout instead of the inflated XML one, sizing the buttons by the
	 * device's screen-size bucket.
	 */
	protected void initUI() {
		int crossImageWidth = 30;
		int backgroundPadding = 3;
		int refreshSpaceLeft = 0;
		int refreshSpaceTop = 0;

		// Masking keeps only the size bits; XLARGE and undefined sizes fall to the default branch.
		switch ((getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			crossImageWidth = convertDP2Pixel(20);
			backgroundPadding = convertDP2Pixel(3);
			refreshSpaceLeft = convertDP2Pixel(8);
			refreshSpaceTop = convertDP2Pixel(40);
			// The later assignments overwrite the earlier ones, so refresh spacing ends at 0 px in
			// every branch.
			refreshSpaceTop = convertDP2Pixel(0);
			refreshSpaceLeft = convertDP2Pixel(0);
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			crossImageWidth = convertDP2Pixel(23);
			backgroundPadding = convertDP2Pixel(3);
			refreshSpaceLeft = convertDP2Pixel(10);
			refreshSpaceTop = convertDP2Pixel(32);
			refreshSpaceTop = convertDP2Pixel(0);
			refreshSpaceLeft = convertDP2Pixel(0);
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			crossImageWidth = convertDP2Pixel(30);
			backgroundPadding = convertDP2Pixel(3);
			refreshSpaceLeft = convertDP2Pixel(8);
			refreshSpaceTop = convertDP2Pixel(40);
			refreshSpaceTop = convertDP2Pixel(0);
			refreshSpaceLeft = convertDP2Pixel(0);
			break;
		default:
			crossImageWidth = convertDP2Pixel(30);
			backgroundPadding = convertDP2Pixel(3);
			refreshSpaceLeft = convertDP2Pixel(8);
			refreshSpaceTop = convertDP2Pixel(40);
			refreshSpaceTop = convertDP2Pixel(0);
			refreshSpaceLeft = convertDP2Pixel(0);
			break;
		}

		// Create close image
		ImageView crossImageView = createCloseImage();
		// Create refresh image
		ImageView refreshImageView = createRefreshImage();
		// Create the ui elements
		initWebView();

		LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		LinearLayout webViewContainer = new LinearLayout(getContext());
		webViewContainer.addView(webView, webViewLayoutParams);

		// Image layout
		FrameLayout contentFrameLayout = new FrameLayout(getContext());

		// get resources from package
		String pkgName = getContext().getPackageName();
		// getIdentifier returns 0 when the package has no such drawable, so the checks below skip
		// the view.
		int bkg_id = getContext().getResources().getIdentifier("background",
				"drawable", pkgName);
		int title_id = getContext().getResources().getIdentifier("title",
				"drawable", pkgName);

		if (bkg_id > 0) {
			View webBkgView = new View(getContext());
			webBkgView.setBackgroundResource(bkg_id);
			FrameLayout.LayoutParams webBkgParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			webBkgParams.setMargins(backgroundPadding, backgroundPadding,
					backgroundPadding, backgroundPadding);
			contentFrameLayout.addView(webBkgView, webBkgParams);
		}

		if (title_id > 0) {
			ImageView title = new ImageView(getContext());
			// title
			title.setImageResource(title_id);
			FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			titleParams.gravity = Gravity.CENTER_HORIZONTAL;
			titleParams.setMargins(0, refreshSpaceTop, 0, 0);
			title.setLayoutParams(titleParams);
			contentFrameLayout.addView(title);
		}

		
		// FrameLayout draws children in insertion order: background, then title, then web content,
		// with the buttons added last on top.
		contentFrameLayout.addView(webViewContainer);
		
		

		// Layout for cross button
		if(!isHideCloseButton)
		{
			FrameLayout.LayoutParams crossParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
			crossParams.gravity = Gravity.RIGHT;
			crossParams.setMargins(0, refreshSpaceTop , refreshSpaceLeft, 0);
			contentFrameLayout.addView(crossImageView, crossParams);
		}
		
		// Layout for refresh button
		FrameLayout.LayoutParams refreshParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		refreshParams.setMargins(refreshSpaceLeft, refreshSpaceTop, 0, 0);
		refreshParams.gravity = Gravity.LEFT;
		contentFrameLayout.addView(refreshImageView, refreshParams);

		// addContentView adds this tree on top of any existing content rather than replacing it.
		addContentView(contentFrameLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// set full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Delegates to webView, so it only works after onCreate has assigned it, i.e. after the first
	 * show.
	 */
	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reports failure as onComplete(null, e) and does nothing when no listener is set.
	 */
	private void sendErrorToListener(Exception e) {
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(null, e);
		}
	}

	/**
	 * Reports success as onComplete(values, null) and does nothing when no listener is set.
	 */
	private void sendSuccessToListener(Bundle values) {
		if (onCompleteListener != null) {
			onCompleteListener.onComplete(values, null);
		}
	}

	public void setOnCompleteListener(OnCompleteListener completeListener) {
		onCompleteListener = completeListener;
	}

	/**
	 * Showing immediately means the URL is loaded by show() right after it is stored.
	 */
	public void setURL(String url) {
		this.url = url;
		this.show();
	}

	@Override
	public void show() {
		super.show();
		// Offline, the WebView serves pages only from its cache; online, it uses the normal cache
		// rules.
		if (!Mobo.checkNetworkConnected()) {
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		} else {
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		// Runs on every show(), so showing the dialog again reloads the stored URL.
		webView.loadUrl(url);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only a TouchActivity host is finished on dismissal; any other context is left as it is.
		Activity activity = mContext instanceof Activity ? (Activity) mContext : null;
		if (activity != null && activity instanceof TouchActivity) {
			activity.finish();	
		}
	}
}
