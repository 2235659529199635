/*
 * A static Android SDK facade: initConfigurations reads the app id, domain and push sender id from
 * manifest meta-data and keeps a Context, and many later calls use that stored context and app id.
 * Most entry points build a portal URL from stored tokens, channel, language and device data, then
 * open it in a WebDialog or a TouchActivity. Login runs through openActiveSession or the
 * account-chooser and browser dialogs. Their results reach handleWebDialogResult, which saves
 * tokens, host, port and server id, updates the single activeSession and fires the one-shot
 * loginCallBack. Push registration goes through GCMRegistrar and can report the registration id to
 * the portal.
 */
package vn.me.mesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.AppEventsLogger;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;

import vn.me.mesdk.dialog.fragment.DialogController;
import vn.me.mesdk.dialog.fragment.MoboDialog;
import vn.me.mesdk.gui.METouchView;
import vn.me.mesdk.gui.TouchActivity;
import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.localnotify.NotificationSender;
import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.mesdk.utils.Utilities;

public class Mobo {
	
	private final static String TAG = "MOBO";
	
	/**
	 * Package and activity of an external client app; openActiveSession launches this activity for
	 * SSO login, but only when the package is installed.
	 */
	private final static String MOBO_PACKAGE = "vn.me.mobo";
	private final static String MOBO_LOGIN_ACTIVITY = "vn.me.mobo.LoginActivity";
	
	/**
	 * Sent both as the "requestCode" extra and as the startActivityForResult code, so the calling
	 * activity's onActivityResult receives the login result under this value.
	 */
	public static final int REQUEST_CODE_LOGIN = 100;
	public static final int REQUEST_CODE_REGISTER = 101;

	/** Base of the portal's photo upload; the system property mobo.upload.url points it elsewhere. */
	private static final String UPLOAD_URL = System.getProperty("mobo.upload.url", "http://fb.sdkportal.example/");


	/**
	 * Taken from the system property mobo.appdomain when it is set, otherwise from the manifest
	 * meta-data; it is null when neither exists.
	 */
	public static String appDomain; 
	/**
	 * Sent as the client id in every portal URL; filled by initConfigurations, or lazily by
	 * getMoboAppID only while it is still null.
	 */
	public static String moboAppID;
	public static String notificationSenderId;
	/**
	 * The Context given to initConfigurations. openNativeBrowser casts it to Activity, so the
	 * login and register flows need an Activity here.
	 */
	private static Context context;
	/**
	 * The first argument of every Protocol URL template built in this class; setLanguage replaces
	 * it.
	 */
	public static String lang = "vi";
	/**
	 * Overwritten by openPayment, showMEButton and registerPushNotification; sendNotificationID
	 * later puts it into its URL without encodeParam.
	 */
	public static String sessionInfo;
	public static boolean isAllowNativeUI = false;
	
	/**
	 * The manifest must declare an application meta-data block: getApplicationInfo fills metaData
	 * only when meta-data exists, and a null metaData makes the next line throw
	 * NullPointerException. NameNotFoundException passes to the caller.
	 */
	public static void initConfigurations(Context activity, boolean isUseNativeUI)
			throws PackageManager.NameNotFoundException {
		ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(
				activity.getPackageName(), PackageManager.GET_META_DATA);
		moboAppID = ai.metaData.getString("vn.me.mobo.ApplicationId");
		appDomain = System.getProperty("mobo.appdomain", ai.metaData.getString("vn.me.mobo.appdomain"));
		notificationSenderId = ai.metaData.getString("vn.me.notification.key");
		isAllowNativeUI = isUseNativeUI;
		context = activity;
	}
	
	public static Context getContext() {
		return context;
	}
	
	public static void setLanguage(String locale) {
		lang = locale;
	}
	
	/**
	 * Returns the stored mobo token, not the game token that openActiveSession and
	 * handleWebDialogResult save separately.
	 */
	public static String getAccessToken() {
		return Preference.getInstance(context).getMoboAccessToken().getToken();
	}
	
	/**
	 * The callback is stored as loginCallBack before the chooser opens, so handleWebDialogResult
	 * can fire it once a valid_type "2" result arrives.
	 */
	public static void changeAccount(final String scope, OnCompleteListener callBack) {
		String token = Preference.getInstance(context).getMoboAccessToken().getToken();
		loginCallBack = callBack;
		openChooseAccountWebDialog(context, token, scope);
	}
	
	/**
	 * Sends a logout request and clears the stored game and mobo access tokens.
	 */
	public static void closeAndClearTokenInformation(Context context) {
		// With a null context the whole method does nothing: no request is sent and no token is
		// cleared.
		if (context != null) {
			Log.i(TAG, "closeAndClearTokenInformation");
			String channel = MgoSDKProperties.getInstance().getChannel();
			String moboToken = Preference.getInstance(context).getMoboToken();
			// The template is filled by position: language, app id, encoded mobo token, encoded
			// channel, version, device id, info (null here), package name and GCM registration id.
			// openPayment, openActiveSession, sendNotificationID and the openHome family pass the
			// same nine values in this order.
			String url = String.format(
					Protocol.getURLProtocol(Protocol.LOGOUT), lang, moboAppID,
					Utilities.encodeParam(moboToken),
					Utilities.encodeParam(channel),
					Utilities.getVersion(context),
					Utilities.getDeviceID(context),
					null,
					Utilities.getPackageName(context),
					GCMRegistrar.getRegistrationId(context));
			// The listener only logs the response. The local tokens below are cleared whatever the
			// server answers.
			Utilities.sendHttpRequest(url, new OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, Exception error) {
					Log.d("Mobo", "Logout complete " + values);
				}
				
			});
			// An AccessToken made with no arguments overwrites the stored game token, the stored
			// mobo token and the session token. Later calls to openActiveSession therefore find no
			// stored login.
			AccessToken accessToken = AccessToken.create();
			Preference.getInstance(context).saveAccessToken(accessToken);
			Preference.getInstance(context).saveMoboAccessToken(accessToken);
			
			getActiveSession().setAccessToken(accessToken);
		}
	}

	/**
	 * The single shared session. Login results, openPayment, openPaymentWebDialog and
	 * openActiveSession put the current token on it.
	 */
	private final static MgoSession activeSession = new MgoSession();

	public static MgoSession getActiveSession() {
		return activeSession;
	}

	/**
	 * Decodes the file as ARGB_8888 and re-encodes it as JPEG at quality 100, so any alpha channel
	 * is lost. Returns null when BitmapFactory cannot decode the path.
	 */
	public static byte[] getImageFromFile(String photoPath){
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    Bitmap bitmap = BitmapFactory.decodeFile(photoPath, options);
	    if (bitmap == null) return null;
	 
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100 /*100%*/, bos);
	    return bos.toByteArray();
	}
	
	/**
	 * One-shot login callback, set by changeAccount, mapTryAccount, openActiveSessionNative and
	 * the login-dialog branch of openActiveSession. handleWebDialogResult calls it only for a
	 * valid_type "2" result and then clears it.
	 */
	public static OnCompleteListener loginCallBack = null;
	
	/**
	 * Dispatches on the dialog result bundle, and does nothing when values is null. A "method" of
	 * login or register opens a new browser dialog. Otherwise valid_type "1" stores a mobo token
	 * and reopens the account chooser, while valid_type "2" completes the login. The flow can loop
	 * through the chooser several times before a type "2" arrives.
	 */
	private static void handleWebDialogResult(Context activity, Bundle values, String scope, String channel, Exception error, String appID){
		if (values != null) {
			String method = values.getString("method");
			if ("login".equals(method)) {
				LoginActivity.lastActivity = activity;
				// Only channel goes through encodeParam; appID and scope are appended exactly as
				// they are.
				String loginURL = "http://id.sdkportal.example/oauth.html?client_id=" + appID + "&scope=" + scope + "&channel=" + Utilities.encodeParam(channel) + "&lite=1";
				openNativeBrowser(loginURL, scope);
				return;
			} else if ("register".equals(method)) {
				String signature = values.getString("signature");
				String registerURL = "http://id.sdkportal.example/oauth.html?client_id=" + appID + "&scope=" + scope
						+ "&channel=" + Utilities.encodeParam(channel) + "&register=1";
				// The register URL always carries register=1 and lite=1. The signature parameter
				// is added last, and only when the bundle's signature is non-empty.
				registerURL += "&lite=1";
				if (!Utilities.isNullOrEmpty(signature)) {
					registerURL += "&signature=" + Utilities.encodeParam(signature);
				}
				openNativeBrowser(registerURL, scope);
				return;
			} else {
				String type = values.getString("valid_type");
				// A type "1" result carries only the mobo token; it is saved and the chooser is
				// reopened with it, and loginCallBack is not touched yet.
				if ("1".equals(type)) {
					final AccessToken accessToken = AccessToken.create(values);
					Preference.getInstance(activity).saveMoboAccessToken(accessToken);
					openChooseAccountWebDialog(activity, accessToken.getToken(), scope);
				}else if ("2".equals(type) ) {
					final String moboToken = values.getString("mobo_access_token");
					final String gameToken = values.getString("access_token");
					final String expireTime = values.getString("expires");
					// Expiry defaults to 0 when "expires" is missing or not numeric. For example
					// "3600" gives 3600, while null or "abc" throws NumberFormatException, which
					// is swallowed, leaving 0.
					long expireTimeLong = 0;
					try {
						expireTimeLong = Long.valueOf(expireTime);
					} catch (Exception e) {
					}
					// Both tokens get the same expiry taken from the single "expires" field.
					AccessToken gameAccessToken = AccessToken.create(gameToken, expireTimeLong);
					AccessToken moboAccessToken = AccessToken.create(moboToken, expireTimeLong);
					Preference.getInstance(activity).saveAccessToken(gameAccessToken);
					Preference.getInstance(activity).saveMoboAccessToken(moboAccessToken);

					// Host, port and server id are persisted so that openActiveSession can hand
					// them back later without showing a dialog.
					String host = values.getString("ip");
					String port = values.getString("port");
					String serverid = values.getString("server_id");
					Preference.getInstance(activity).saveHost(host);
					Preference.getInstance(activity).savePort(port);
					Preference.getInstance(activity).saveServerId(serverid);

					getActiveSession().setAccessToken(gameAccessToken);
					// Cleared after one call, so a later result from another dialog cannot fire
					// the same callback twice.
					if (loginCallBack != null) {
						loginCallBack.onComplete(values, error);	
						loginCallBack = null;
					}
				}
			}
		}
	}
	
	/**
	 * Returns false only when the package manager throws NameNotFoundException for the package.
	 * openActiveSession checks installation through ApplicationManager instead.
	 */
	public static boolean isExistApp(String packageName, Activity activity) {
		PackageManager pm = activity.getPackageManager();
		boolean app_installed = false;
		try
		{
		    pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		    app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e )
		{
		    app_installed = false;
		}
		return app_installed;
	}
	
	/**
	 * onOK becomes loginCallBack and fires when the register flow ends with a valid_type "2"
	 * result. The scope passed to the dialog is null.
	 */
	public static void mapTryAccount(String signature, OnCompleteListener onOK) {
		String channel = MgoSDKProperties.getInstance().getChannel();
		String registerURL = "http://id.sdkportal.example/oauth.html?client_id=" + moboAppID + "&channel=" + Utilities.encodeParam(channel) + "&register=1&signature="+ Utilities.encodeParam(signature);
		loginCallBack = onOK;
		openNativeBrowser(registerURL, null);
	}
	
	/**
	 * The listener hands the static context, not the activity parameter, to handleWebDialogResult.
	 * The parameter only supplies the device id and the dialog's owner.
	 */
	private static void openChooseAccountWebDialog(Context activity, String moboToken, final String scope) {
		final String deviceUID = Utilities.getDeviceID(activity);
		String channel = MgoSDKProperties.getInstance().getChannel();
		String characterURl = "http://service.sdkportal.example/account/" + "?access_token=" 
				+ Utilities.encodeParam(moboToken)
				+ "&device_id=" + Utilities.encodeParam(deviceUID) + "&platform=ANDROID"
				+ "&channel=" + Utilities.encodeParam(channel);
		WebDialog webDialog = new WebDialog(activity);
		
		{
			webDialog.setURL(characterURl);
			webDialog.setOnCompleteListener(new OnCompleteListener() {

				@Override
				public void onComplete(Bundle values, Exception error) {
					String channel = MgoSDKProperties.getInstance().getChannel();
					handleWebDialogResult(context, values, scope, channel, error, moboAppID);
				}
			});
			webDialog.show();
		}
	}
	
	private static void openNativeBrowser(final String link, final String scope) {
		// Uses the static context for both the dialog and the result handler, whatever activity
		// started the flow.
		final WebDialog webDialog = new WebDialog(context, true);
		{
			webDialog.setURL(link);
			webDialog.setOnCompleteListener(new OnCompleteListener() {

				@Override
				public void onComplete(Bundle bundle, Exception error) {
					String channel = MgoSDKProperties.getInstance().getChannel();
					handleWebDialogResult(context, bundle, scope, channel, error, moboAppID);
				}
			});
			// Fails with ClassCastException if initConfigurations received a non-Activity context.
			// Posting show to the UI thread lets this method run from any thread, including dialog
			// callbacks.
			final Activity activity = (Activity) context;
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webDialog.show();
				}
			});
		}
	}
	
	/**
	 * Shows the network dialog instead when offline. The game token goes onto the session only
	 * when it is valid, but the payment URL itself carries the mobo token.
	 */
	public static void openPayment(String info) {
		sessionInfo = info;
		if (!checkNetworkConnected()) {
			showNetworkConnectionDialog();	
		} else {
			AccessToken gameToken = Preference.getInstance(context).getAccessToken();
			if (gameToken.isValid()) {
				getActiveSession().setAccessToken(gameToken);
			}
			String channel = MgoSDKProperties.getInstance().getChannel();
			AccessToken moboAccessToken = Preference.getInstance(context).getMoboAccessToken();
			String url = String.format(
								Protocol.getURLProtocol(Protocol.PAYMENT), lang, moboAppID,
								Utilities.encodeParam(moboAccessToken.getToken()),
								Utilities.encodeParam(channel),
								Utilities.getVersion(context),
								Utilities.getDeviceID(context),
								Utilities.encodeParam(info),
								Utilities.getPackageName(context),
								GCMRegistrar.getRegistrationId(context));
			WebDialog paymentDialog = new WebDialog(context);
			// Unspecified soft-input state lets the system decide whether the keyboard appears for
			// the payment page's fields.
			paymentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
			paymentDialog.setURL(url);
			paymentDialog.setOnCompleteListener(new OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, Exception error) {
					// A null bundle is ignored, and any exception from handlePayment is swallowed,
					// so the caller gets no failure signal.
					if (values != null) {
						try {
							PaymentService.getInstance(context).handlePayment(values);
						} catch (Exception e) {
							
						}
					}
				}
			});
			paymentDialog.show();	
		}
	}
	
	public static void openPaymentNative(Activity activity) {
		DialogController.show(activity, MoboDialog.MoboDialogFragmentType.PAYMENT);
	}
	
	/**
	 * Unlike openPayment, this puts the game token in the URL even when it is not valid, and
	 * builds the URL here rather than from Protocol. transaction_id, server and carrier are
	 * appended without encodeParam.
	 */
	public static void openPaymentWebDialog(final Activity activity, String transaction_id, String server) {
		AccessToken gameToken = Preference.getInstance(activity).getAccessToken();
		if (gameToken.isValid()) {
			getActiveSession().setAccessToken(gameToken);
		}
		String channel = MgoSDKProperties.getInstance().getChannel();
		String url = "http://service.sdkportal.example/payment/?access_token=" 
				+ Utilities.encodeParam(gameToken.getToken()) 
				+ "&channel=" + Utilities.encodeParam(channel)
				+ "&transaction_id=" + transaction_id
				+ "&server=" + server
				+ "&carrier=" + Utilities.getCarrier(activity)
				+ "&version=" + Utilities.encodeParam(Utilities.getVersion(activity))
				+ "&package_name=" + Utilities.encodeParam(Utilities.getPackageName(activity))
				+ "&platform=ANDROID";
		
		WebDialog paymentDialog = new WebDialog(activity);
		paymentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
		paymentDialog.setURL(url);
		paymentDialog.setOnCompleteListener(new OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, Exception error) {
				if (values != null) {
					try {
						PaymentService.getInstance(activity).handlePayment(values);
					} catch (Exception e) {
						
					}
				}
			}
		});
		paymentDialog.show();

	}

	METouchService mService;

	/**
	 * WEBVIEW by default. When it is SSO and the client app is missing, neither branch of
	 * openActiveSession runs and the callback is never called.
	 */
	public static SessionLoginBehavior sessionLoginBehavior = SessionLoginBehavior.WEBVIEW;
	/**
	 * Tries three paths in order. With SSO it launches the installed client app and the result
	 * returns through onActivityResult. With WEBVIEW and a valid stored game token it answers at
	 * once from cached values. Otherwise it shows a login dialog when there is no mobo token, or
	 * returns the stored mobo token.
	 */
	public static void openActiveSession(final Activity activity, final OnCompleteListener callback) {
		boolean haveMoboClient = ApplicationManager.getInstance(activity.getApplicationContext()).isExistApp(MOBO_PACKAGE);
		if (sessionLoginBehavior == SessionLoginBehavior.SSO && haveMoboClient) {
			Intent myIntent = new Intent();
			myIntent.setClassName(MOBO_PACKAGE, MOBO_LOGIN_ACTIVITY);
			myIntent.putExtra("requestCode", REQUEST_CODE_LOGIN);
			myIntent.putExtra("appId", moboAppID);
			myIntent.putExtra("deviceId", Utilities.getDeviceID(activity));
			myIntent.putExtra("channel", MgoSDKProperties.getInstance().getChannel());
			try {
				activity.startActivityForResult(myIntent, REQUEST_CODE_LOGIN);
			} catch (Exception e) {
				// Launch failures, such as a missing activity, are only printed; the callback is
				// not notified.
				e.printStackTrace();
			}
		} else if (sessionLoginBehavior == SessionLoginBehavior.WEBVIEW){
			AccessToken gameToken = Preference.getInstance(activity).getAccessToken();
			// A valid stored game token short-circuits login: the callback runs synchronously with
			// the cached host, port, server id and token, and no network call is made.
			if (gameToken.isValid()) {
				getActiveSession().setAccessToken(gameToken);
				if (callback != null) {
					Bundle b = new Bundle();
					b.putString(OnCompleteListener.HOST, Preference.getInstance(activity).getHost());
					b.putString(OnCompleteListener.PORT, Preference.getInstance(activity).getPort());
					b.putString(OnCompleteListener.SERVER_ID, Preference.getInstance(activity).getServerId());
					b.putString(OnCompleteListener.GAME_ACCESS_TOKEN, gameToken.getToken());
					callback.onComplete(b, null);
				}
			} else {
				String channel = MgoSDKProperties.getInstance().getChannel();
				AccessToken moboAccessToken = Preference.getInstance(activity).getMoboAccessToken();
				final String moboToken = moboAccessToken.getToken();
				// The URL is built on both branches but only the dialog branch below uses it.
				String url = String.format(
									Protocol.getURLProtocol(Protocol.LOGIN), lang, moboAppID,
									Utilities.encodeParam(moboToken),
									Utilities.encodeParam(channel),
									Utilities.getVersion(activity),
									Utilities.getDeviceID(activity),
									null,
									Utilities.getPackageName(activity),
									GCMRegistrar.getRegistrationId(activity));
				if (moboToken == null || moboToken.length() == 0) {
					loginCallBack = callback;
					WebDialog login = new WebDialog(activity, false);
					login.setURL(url);
					login.setOnCompleteListener(new OnCompleteListener() {
						public void onComplete(Bundle values, Exception error) {
							Log.d(TAG, "OnComplete");
							// Only a method of "authorized" is handled. It saves the mobo token
							// with expiry -1, puts it on the session and calls callback directly,
							// while loginCallBack stays set. Any other method leaves the callback
							// uncalled.
							String method = values.getString("method");
							if ("authorized".equals(method)) {
								AccessToken moboAccessToken = AccessToken.create(values.getString("access_token"), -1);
								Preference.getInstance(activity).saveMoboAccessToken(moboAccessToken);
								getActiveSession().setAccessToken(moboAccessToken);
								if (callback != null) callback.onComplete(values, error);
							} 
						}
					});
					login.show();
				} else {
					// This branch returns only the mobo token under "access_token", with no host,
					// port or server id, unlike the cached game-token branch.
					Bundle bundle = new Bundle();
					bundle.putString("access_token", moboToken);
					if (callback != null) callback.onComplete(bundle, null);
				}
			}
		} 
	}	
	
	/**
	 * The native LOGIN dialog fragment takes over; callback waits in loginCallBack.
	 */
	public static void openActiveSessionNative(Activity activity, OnCompleteListener callback) {
		loginCallBack = callback;
		DialogController.show(activity, MoboDialog.MoboDialogFragmentType.LOGIN);
	}
	
	public static void processExpiresAccessToken(Activity activity, String appID, String scope, final OnCompleteListener callback) {
		// Sends the logout and empties the stored tokens first, so openActiveSession cannot take
		// the cached-token shortcut and must show a login path.
		closeAndClearTokenInformation(activity);
		openActiveSession(activity, callback);
	}
	
	/**
	 * Stores info for later calls, starts METouchService through the static context, then sets the
	 * docking flag read by METouchView.
	 */
	public static void showMEButton(boolean isDock, String info)
	{	
		sessionInfo = info;
		context.startService(new Intent(context, METouchService.class));
		METouchView.isEnableDocking = isDock;
	}
	
	public static void hideMEButton() {
		context.stopService(new Intent(context, METouchService.class));
	}
	
	/**
	 * Checks the device, the manifest and Play Services in that order, and the first failure
	 * reports to onCompleted.onFail and returns. onCompleted must be non-null, since these paths
	 * and the success paths call it without a check.
	 */
	public static void registerPushNotification(final Context activity, final IPushNotificationCallback onCompleted, String info, final boolean isSendToMobo) {
		Log.d(TAG, "registerPushNotification");
		sessionInfo = info;
		try {
			GCMRegistrar.checkDevice(activity);
		} catch (Exception e) {
			onCompleted.onFail("Device does not support GCM");
			return;
		}
		try {
			GCMRegistrar.checkManifest(activity);
		} catch (Exception e) {
			onCompleted.onFail("Manifest does not configed correctly!");
			return;
		}
		
		// The raw Play Services status code, not a message, is passed as the failure object.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (errorCode != ConnectionResult.SUCCESS) {
			onCompleted.onFail(errorCode);
			return;
		}
		
		// An empty registration id means the device has not registered with GCM yet.
		String regId = GCMRegistrar.getRegistrationId(activity);
		if ("".equals(regId)) { // chua dang ky key neu chua dang ky thi dang ky	
			// This callback is stored in a static field on GCMIntentService before register is
			// called, so the asynchronous registration result can reach it. A second call before
			// that result replaces it.
			GCMIntentService.onRegisterCompleted = new IPushNotificationCallback() {
				@Override
				public void onFail(Object error) {
					if (onCompleted != null) {
						Log.e(TAG, "registerPushNotification Fail.");
						onCompleted.onFail(error);	
					}
				}

				@Override
				public void onOK(String registrationId) {
					Log.e(TAG, "registerPushNotification ok: " + registrationId);
					Preference.getInstance(activity).setRegNotifyID(registrationId);
					if (isSendToMobo) {
						sendNotificationID(activity, onCompleted);
					} else {
						onCompleted.onOK(registrationId);
					}
				}
			};
			GCMRegistrar.register(activity, notificationSenderId);
		} else { // neu da dang ky roi thi lay ve hien thi len
			// da dang ky
			Preference.getInstance(activity).setRegNotifyID(regId);
			if (isSendToMobo) {
				sendNotificationID(activity, onCompleted);
			} else {
				onCompleted.onOK(regId);
			}
		}	
	}

	/**
	 * Reports the current registration id to the portal, with sessionInfo in the info slot. The id
	 * given to onOK is read again from GCMRegistrar when the response arrives.
	 */
	private static void sendNotificationID(final Context activity, final IPushNotificationCallback onCompleted) {
		String moboToken = Preference.getInstance(activity).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String link = String.format(
				Protocol.getURLProtocol(Protocol.SEND_PUSH_NOTIFICATION_TOKEN), lang, moboAppID,
				Utilities.encodeParam(moboToken),
				Utilities.encodeParam(channel),
				Utilities.getVersion(activity),
				Utilities.getDeviceID(activity),
				sessionInfo,
				Utilities.getPackageName(activity),
				GCMRegistrar.getRegistrationId(activity));
		Utilities.sendHttpRequest(link, new OnCompleteListener() {
			
			@Override
			public void onComplete(Bundle values, Exception error) {
				// Success depends only on error being null; the response bundle is not inspected.
				if (error == null) {
					Log.d(TAG, "sendNotificationID is OK");
					onCompleted.onOK(GCMRegistrar.getRegistrationId(activity));	
				} else {
					Log.d(TAG, "sendNotificationID is fail");
					onCompleted.onFail(error);
				}
			}
		});
	}

	/**
	 * Built lazily from the static context and shared by openGeneralWebView, openHome, openForum,
	 * openNotice and openFacebook. Those methods only set its URL; none of them calls show.
	 */
	private static WebDialog webDialog;
	private static WebDialog getWebDialog() {
		if (webDialog == null) {
			webDialog = new WebDialog(context);
		}
		return webDialog;
	}
	
	/**
	 * The parameter named context shadows the static field: Preference and Utilities read from the
	 * parameter, while the shared dialog is built from the static one.
	 */
	public static void openGeneralWebView(String info, Activity context) {
		String moboToken = Preference.getInstance(context).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String protocolUrl = Protocol.getURLProtocol(Protocol.GENERAL);
		String url = String.format(
				protocolUrl, lang, moboAppID,
				Utilities.encodeParam(moboToken),
				Utilities.encodeParam(channel),
				Utilities.getVersion(context),
				Utilities.getDeviceID(context),
				info,
				Utilities.getPackageName(context),
				GCMRegistrar.getRegistrationId(context));	
		getWebDialog().setURL(url);
	}

	/**
	 * Same nine-value template as openGeneralWebView. The Protocol constant picks the page, and
	 * info is inserted unencoded.
	 */
	public static void openHome(String info) {
		String moboToken = Preference.getInstance(context).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String protocolUrl = Protocol.getURLProtocol(Protocol.HOME);
		String url = String.format(
				protocolUrl, lang, moboAppID,
				Utilities.encodeParam(moboToken),
				Utilities.encodeParam(channel),
				Utilities.getVersion(context),
				Utilities.getDeviceID(context),
				info,
				Utilities.getPackageName(context),
				GCMRegistrar.getRegistrationId(context));	
		getWebDialog().setURL(url);
	}
	
	/**
	 * Identical to openHome apart from the FORUM protocol.
	 */
	public static void openForum(String info) {
		String moboToken = Preference.getInstance(context).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String protocolUrl = Protocol.getURLProtocol(Protocol.FORUM);
		String url = String.format(
				protocolUrl, lang, moboAppID,
				Utilities.encodeParam(moboToken),
				Utilities.encodeParam(channel),
				Utilities.getVersion(context),
				Utilities.getDeviceID(context),
				info,
				Utilities.getPackageName(context),
				GCMRegistrar.getRegistrationId(context));	
		getWebDialog().setURL(url);
	}
	
	/**
	 * Identical to openHome apart from the NOTICE protocol.
	 */
	public static void openNotice(String info) {
		String moboToken = Preference.getInstance(context).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String protocolUrl = Protocol.getURLProtocol(Protocol.NOTICE);
		String url = String.format(
				protocolUrl, lang, moboAppID,
				Utilities.encodeParam(moboToken),
				Utilities.encodeParam(channel),
				Utilities.getVersion(context),
				Utilities.getDeviceID(context),
				info,
				Utilities.getPackageName(context),
				GCMRegistrar.getRegistrationId(context));	
		getWebDialog().setURL(url);
	}
	
	/**
	 * Identical to openHome apart from the FACEBOOK protocol.
	 */
	public static void openFacebook(String info) {
		String moboToken = Preference.getInstance(context).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String protocolUrl = Protocol.getURLProtocol(Protocol.FACEBOOK);
		String url = String.format(
				protocolUrl, lang, moboAppID,
				Utilities.encodeParam(moboToken),
				Utilities.encodeParam(channel),
				Utilities.getVersion(context),
				Utilities.getDeviceID(context),
				info,
				Utilities.getPackageName(context),
				GCMRegistrar.getRegistrationId(context));	
		getWebDialog().setURL(url);
	}

	public static void openFacebookNative() {
		openFacebookTouchActivity();
	}
	
	/**
	 * TouchActivity receives action 0 with the protocol template and info. FLAG_ACTIVITY_NEW_TASK
	 * is needed because the static context may not be an Activity.
	 */
	public static void openWebTouchActivity(String protocolUrl, String info) {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 0);
		bundle.putString("protocol", protocolUrl);
		bundle.putString("info", info);
		
		Intent i = new Intent(getContext(), TouchActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		getContext().startActivity(i);
	}
	
	/**
	 * Action 1 carries no other extras; TouchActivity tells the two cases apart by this value.
	 */
	public static void openFacebookTouchActivity() {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 1);
		Intent i = new Intent(getContext(), TouchActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtras(bundle);
		getContext().startActivity(i);
	}
	
	
	/**
	 * Unlike openHome, this encodes version, device id, package name and device token, but still
	 * inserts info as given. The mobo token is read through the static context, and each call
	 * creates and shows a new dialog whose listener does nothing.
	 */
	public static void doOpenFloatingPanelWebView(String protocolUrl, String info, final Activity activity) {
		String moboToken = Preference.getInstance(context).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String version = Utilities.getVersion(activity);
		String deviceID = Utilities.getDeviceID(activity);
		String bundleID = Utilities.getPackageName(activity);
		String deviceToken = GCMRegistrar.getRegistrationId(activity);
		
		String url = String.format(
				protocolUrl, lang, moboAppID,
				Utilities.encodeParam(moboToken),
				Utilities.encodeParam(channel),
				Utilities.encodeParam(version),
				Utilities.encodeParam(deviceID),
				info,
				Utilities.encodeParam(bundleID),
				Utilities.encodeParam(deviceToken));
		
		WebDialog webDialog = new WebDialog(activity);
		{
			webDialog.setURL(url);
			webDialog.setOnCompleteListener(new OnCompleteListener() {
				
				@Override
				public void onComplete(Bundle values, Exception error) {
					
				}
			});
		}
		webDialog.show();
	}

	/**
	 * Stops the floating button service and re-arms the local notification sender through
	 * enableLocalNotification.
	 */
	public static void release() {
		hideMEButton();
		enableLocalNotification(context);
	}
	
	/**
	 * Runs only while moboAppID is null. A missing meta-data block surfaces as
	 * NullPointerException and, like NameNotFoundException, is only logged, leaving the id null.
	 */
	private static void getMoboAppID(Activity activity) {
		if (moboAppID == null) {
			try {
				ApplicationInfo ai = activity.getPackageManager()
						.getApplicationInfo(activity.getPackageName(),
								PackageManager.GET_META_DATA);
				moboAppID = ai.metaData
						.getString("vn.me.mobo.ApplicationId");

			} catch (PackageManager.NameNotFoundException e) {
				Log.e("MgoSDK",
						"Failed to load meta-data, NameNotFound: "
								+ e.getMessage());
			} catch (NullPointerException e) {
				Log.e("MgoSDK",
						"Failed to load meta-data, NullPointer: "
								+ e.getMessage());
			}
		}
	}
	
	/**
	 * Error codes 1 and 2 reopen the account chooser with the stored mobo token; any other code is
	 * ignored.
	 */
	public static void onLoginFail(int errorCode, Activity currentActivity, String scope) {
		switch (errorCode) {
		case 1:
		case 2:
			openChooseAccountWebDialog(currentActivity, Preference.getInstance(currentActivity).getMoboToken(), scope);
			break;
		}
	}
	
	/**
	 * Gets a Facebook token first, then uploads the image bytes to UPLOAD_URL with a signed query
	 * string. The signature is the MD5 of raw values joined in a fixed order. For example mobo
	 * "m", game "g", name "A", id "7", server "1", fb "f" and channel "c" give md5("mgA71fc"),
	 * while the URL carries the encoded values.
	 */
	public static void postPhoto(
			final Activity activity, final String serverID, 
			final String characterID, final String characterName, 
			final byte[] dataFromFileAsByteArray, final FaceBookUtils.IFaceBookListener onCompleted) {
		FaceBookUtils.getAccessToken(activity, new FaceBookUtils.IFaceBookListener() {
			@Override
			public void onSucceed(Object data) {
				// The success payload must be an Object[] holding the Facebook token string at
				// index 0 and the activity that ran the login at index 1.
				String fbtoken = (String) ((Object[])data)[0];
				final Activity loginActivity = (Activity) ((Object[])data)[1];
				
				// A LoginActivity opened for the Facebook login is closed on its UI thread; the
				// upload continues without waiting for it.
				if (loginActivity instanceof LoginActivity) {
					loginActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loginActivity.finish();
						}
					});
				}
				
				String gameToken = Preference.getInstance(loginActivity).getGameToken();
				String moboToken = Preference.getInstance(loginActivity).getMoboToken();
				String channel = MgoSDKProperties.getInstance().getChannel();
				String md5String = moboToken + gameToken + characterName + characterID + serverID + fbtoken + channel;
				String url = UPLOAD_URL + "?control=api&func=upload"
						+ "&app=3t"
						+ "&mobo_access_token=" + Utilities.encodeParam(moboToken)
						+ "&game_access_token=" + Utilities.encodeParam(gameToken)
						+ "&character_name=" + Utilities.encodeParam(characterName)
						+ "&character_id=" + characterID
						+ "&server_id=" + serverID
						+ "&fb_access_token=" + Utilities.encodeParam(fbtoken)
						+ "&channel=" + Utilities.encodeParam(channel)
						+ "&token=" + Utilities.md5(md5String);
	
				Utilities.upload(url, dataFromFileAsByteArray, onCompleted);
			}
			
			@Override
			public void onFailed(Object e) {
				// The failure payload has the same layout, and onCompleted receives the whole
				// array.
				final Activity loginActivity = (Activity) ((Object[])e)[1];
				
				if (loginActivity instanceof LoginActivity) {
					loginActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loginActivity.finish();
						}
					});
				}
				onCompleted.onFailed(e);
			}
		});
	}
	
	/**
	 * Builds the same signed query as postPhoto, Facebook token included, and opens it in a new
	 * web dialog through showWeb.
	 */
	static void facebook(final Activity activity, final String serverID, 
			final String characterID, final String characterName, String fbtoken) {
		
		String gameToken = Preference.getInstance(activity).getGameToken();
		String moboToken = Preference.getInstance(activity).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String md5String = moboToken + gameToken + characterName + characterID + serverID + fbtoken + channel;
		String url = "http://facebook.service.sdkportal.example/?"
				+ "app=3t"
				+ "&mobo_access_token=" + Utilities.encodeParam(moboToken)
				+ "&game_access_token=" + Utilities.encodeParam(gameToken)
				+ "&character_name=" + Utilities.encodeParam(characterName)
				+ "&character_id=" + characterID
				+ "&server_id=" + serverID
				+ "&fb_access_token=" + Utilities.encodeParam(fbtoken)
				+ "&channel=" + Utilities.encodeParam(channel)
				+ "&token=" + Utilities.md5(md5String);
		
		showWeb(url, activity);
	}
	
	/**
	 * On success a LoginActivity is finished first and the page opens in the same UI-thread task.
	 * Exceptions from unexpected payload types are only printed, and failure only closes the login
	 * activity without notifying the caller.
	 */
	public static void facebookWebview(
			final Activity activity, 
			final String serverID, 
			final String characterID, 
			final String characterName) {
		Log.d(TAG, "facebookWebview, serverID: " + serverID);
		FaceBookUtils.getAccessToken(activity, new FaceBookUtils.IFaceBookListener() {
			@Override
			public void onSucceed(Object data) {
				try {
					final String fbtoken = (String) ((Object[])data)[0];
					final Activity loginActivity = (Activity) ((Object[])data)[1];
					
					if (loginActivity instanceof LoginActivity) {
						loginActivity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								loginActivity.finish();
								facebook(activity, serverID, characterID, characterName, fbtoken);
							}
						});
					} else {
						facebook(activity, serverID, characterID, characterName, fbtoken);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailed(Object e) {
				final Activity loginActivity = (Activity) ((Object[])e)[1];
				
				if (loginActivity instanceof LoginActivity) {
					loginActivity.runOnUiThread(new Runnable(){
						@Override
						public void run() {
							loginActivity.finish();
						}
					});
				}
			}
		});
	}
	
	/**
	 * The hash omits the Facebook token: with the example values from postPhoto it covers
	 * "mgA71c".
	 */
	public static void meWebview(
			final Activity activity, 
			final String serverID, 
			final String characterID, 
			final String characterName) {
		Log.d(TAG, "meWebview, serverID: " + serverID);
		String gameToken = Preference.getInstance(activity).getGameToken();
		String moboToken = Preference.getInstance(activity).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String md5String = moboToken + gameToken + characterName + characterID + serverID + channel;
		String url = "http://service.sdkportal.example/social/?"
				+ "app=3t"
				+ "&mobo_access_token=" + Utilities.encodeParam(moboToken)
				+ "&game_access_token=" + Utilities.encodeParam(gameToken)
				+ "&character_name=" + Utilities.encodeParam(characterName)
				+ "&character_id=" + characterID
				+ "&server_id=" + serverID
				+ "&channel=" + Utilities.encodeParam(channel)
				+ "&token=" + Utilities.md5(md5String);
		showWeb(url, activity);
	}

	private static NotificationSender notificationSender;

	/**
	 * The first call only constructs the sender; later calls use the static
	 * updateLocalNotificationText instead.
	 */
	public static void updateLocalNotification() {
		if (notificationSender == null) {
			notificationSender = new NotificationSender();
			Log.d(TAG, "update Local Notification - new and update");
		} else {
			NotificationSender.updateLocalNotificationText();
			Log.d(TAG, "update Local Notification - update");
		}
	}
	
	/**
	 * Creates the sender on first use, then calls setAlarm(false).
	 */
	public static void enableLocalNotification(Context activity) { // de mac dinh
		// enable local notification
		if (notificationSender == null) {
			notificationSender = new NotificationSender();
			Log.d(TAG, "enableLocalNotification - new");
		}
		notificationSender.setAlarm(false);
	}
	
	/**
	 * Creating the sender here lets cancel run even when no notification was ever enabled.
	 */
	public static void disableLocalNotification() {
		if (notificationSender == null) {
			notificationSender = new NotificationSender();
			Log.d(TAG, "disableLocalNotification - new");
		}
		notificationSender.cancel();
	}
	
	/**
	 * Needs the static context. No active network gives false, and a network that is still
	 * connecting counts as connected.
	 */
	public static boolean checkNetworkConnected(){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	public static void showNetworkConnectionDialog(){
		Bundle extras = new Bundle();
		
		extras.putString("title", "Th\u00c3\u00b4ng B\u00c3\u00a1o");
		extras.putString("message", "Kh\u00c3\u00b4ng c\u00c3\u00b3 k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i m\u00e1\u00ba\u00a1ng! B\u00e1\u00ba\u00a1n c\u00c3\u00b3 mu\u00e1\u00bb\u2018n k\u00e1\u00ba\u00bft n\u00e1\u00bb\u2018i kh\u00c3\u00b4ng?");
		
		// Only the yes button has an action, opening the system wireless settings; passing null
		// for no just closes the dialog.
		DialogController.showYesNoDialog(context, extras, new View.OnClickListener() { 
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				context.startActivity(intent);
			}
		}, null); // Here dont need to code when click button no
	}

	/**
	 * Reports app activation to the Facebook app-events logger using the static context.
	 */
	public static void activateFacebookApp() {
		AppEventsLogger.activateApp(context);
	}
	
	/**
	 * Signed like meWebview, without a Facebook token, and shown through showWeb.
	 */
	public static void tutorialWebview(
			final Activity activity, 
			final String serverID, 
			final String characterID, 
			final String characterName) {
		Log.d(TAG, "tutorialWebview, serverID: " + serverID);
		String gameToken = Preference.getInstance(activity).getGameToken();
		String moboToken = Preference.getInstance(activity).getMoboToken();
		String channel = MgoSDKProperties.getInstance().getChannel();
		String md5String = moboToken + gameToken + characterName + characterID + serverID + channel;
		String url = "http://service.sdkportal.example/tutorial/?"
				+ "app=3t"
				+ "&mobo_access_token=" + Utilities.encodeParam(moboToken)
				+ "&game_access_token=" + Utilities.encodeParam(gameToken)
				+ "&character_name=" + Utilities.encodeParam(characterName)
				+ "&character_id=" + characterID
				+ "&server_id=" + serverID
				+ "&channel=" + Utilities.encodeParam(channel)
				+ "&token=" + Utilities.md5(md5String);
		showWeb(url, activity);
	}
	
	/**
	 * Each call creates and shows a new WebDialog on the activity's UI thread, so the Facebook
	 * listeners can call it from any thread.
	 */
	private static void showWeb(final String url, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				WebDialog webDialog = new WebDialog(activity);
				webDialog.setURL(url);
				webDialog.show();
			}
		});
	}
    
    private static void connectTouchService() {
    	
    }
}
