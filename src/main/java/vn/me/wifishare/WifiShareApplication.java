/*
 * Sets up the app when its process starts, and holds static state that the screens share. onCreate
 * prepares preferences, the Mobo config and the database handler, then queues a background task.
 * That task creates and opens the database, generates a device ID once, registers for push
 * notifications, registers the Wi-Fi receivers and loads saved Facebook info. shareFacebook and
 * getFacebookInfo are static and work through currentActivity, so a live activity must be stored
 * there before either is called.
 */
package vn.me.wifishare;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import vn.me.mesdk.IPushNotificationCallback;
import vn.me.mesdk.Mobo;
import vn.me.mesdk.social.facebook.FaceBookUtils;
import vn.me.wifishare.model.FacebookInfo;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.pushnotification.WifiShareLocalPushService;
import vn.me.wifishare.util.DialogUtil;
import vn.me.wifishare.util.Utilities;
import vn.me.wifishare.util.WifiUtil;

public class WifiShareApplication extends Application {

	/**
	 * Assigned in onCreate before the background task is queued, so the task and the static
	 * methods all use the same handler. Database calls work only after that task has created and
	 * opened the file.
	 */
	public static WifiShareDatabaseHandler databaseHandler;
	/**
	 * Used by shareFacebook and getFacebookInfo for dialogs, string resources and network calls,
	 * so it must point at a live activity before they run.
	 */
	public static Activity currentActivity = null;
	public static Address currentAddress;
	public static String currentAddressString;
	/**
	 * Starts empty, is replaced by the stored value in the background task, and gets its ID and
	 * name filled in by getFacebookInfo.
	 */
	public static FacebookInfo facebookInfo = new FacebookInfo();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Initialized first because the background task later reads Facebook info through
		// WifiPreference.getInstance().
		WifiPreference.init(getApplicationContext());
		
		// A NameNotFoundException is only printed, and startup continues without the config.
		try {
			Mobo.initConfigurations(getApplicationContext(), false);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		databaseHandler = new WifiShareDatabaseHandler(getApplicationContext());
		// The database work and receiver registration run off the main thread, and onCreate
		// returns without waiting for them to finish.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The database must be created before open() is called, so that the file exists
				// when it is opened.
				databaseHandler.createDatabase(WifiShareHelper.DATABASE_NAME); // neu chua co database thi se tao database tren android
				databaseHandler.open(); // mo database de cho cac giao dich database khac
				{ // neu device id chua duoc sinh ra thi sinh ra
					// The ID is generated only while none is stored, so later launches keep the
					// first one.
					if (Utilities.isNullOrEmpty(databaseHandler.getDeviceID())) {
						String deviceID = Utilities.getDeviceID(getApplicationContext());
						databaseHandler.saveDeviceID(deviceID); // luu vao db
					}
				}
				{ // dang ky sinh ra 1 cai GCM ID
					// Both callbacks send the client info, so the server hears from the app
					// whether or not registration succeeds. Only the success path saves the
					// returned ID, and it does so before sending.
					Mobo.registerPushNotification(getApplicationContext(), new IPushNotificationCallback() {
						@Override
						public void onOK(String data) {
							databaseHandler.saveGCMID(data); // neu thang GCM ok thi moi save vao database
							// gui thong tin client len server
							NetworkService.sendClientInfo(getApplicationContext(), null);
						}

						@Override
						public void onFail(Object data) {
							Log.e("WifiShare", data.toString());
							// gui thong tin client len server
							NetworkService.sendClientInfo(getApplicationContext(), null);
						}
					}, null, false);
				}
				WifiUtil.registerWifiConnectionReceiver(getApplicationContext(), WifiConnectionReceiver.getInstance());
				WifiUtil.registerScanReceiver(getApplicationContext(), WifiScanReceiver.getInstance());
				
				// Replaces the empty FacebookInfo from the field initializer with the one stored
				// in preferences.
				facebookInfo = WifiPreference.getInstance().getFacebookInfo();
				return null;
			}
		};
		task.execute();
		// Started right after the task is queued, without waiting for it to finish.
		startService(new Intent(this, WifiShareLocalPushService.class));
	}
	
	
	/**
	 * Shows a wait dialog and asks the server for a share link. Both outcomes close that dialog
	 * and open a feed dialog built from the name and link stored in the database.
	 */
	public static void shareFacebook() {
		DialogUtil.showWaitDialog(currentActivity, currentActivity.getString(R.string.watting),true);
		NetworkService.getFacebookShareLink(currentActivity, new NetworkService.NetworkCallback() {
			
			@Override
			public void onSuccess(Object data) {
				DialogUtil.hideAllDialogs();
				Bundle params = new Bundle();
		    	params.putString("name", databaseHandler.getNameShareFacebook());
		    	params.putString("link", databaseHandler.getLinkShareFacebook());
		    	// Only the success path adds a picture; it takes the URL held in
		    	// NetworkService.imageShareFacebook, and the callback's data argument is not read.
		    	params.putString("picture",NetworkService.imageShareFacebook);
		    	WebDialog dialog =
	                    (new WebDialog.FeedDialogBuilder(currentActivity,
	                            Session.getActiveSession(),
	                            params))
	                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                        @Override
	                        public void onComplete(Bundle values,
	                            FacebookException error) {
	                            // Only a completion without error shows the success dialog; if an
	                            // error is reported, nothing is shown.
	                            if (error == null) {
	                            	DialogUtil.showOkDialog(currentActivity, currentActivity.getString(R.string.happy), currentActivity.getString(R.string.share_app_wifi_succ), null);
	                            }
	                        }

	                    })
	                    .build();
				dialog.show();
			}
			
			@Override
			public void onFail(Throwable error) {
				// On failure, the name and link previously stored in the database are used
				// instead.
				String linkShare = WifiShareApplication.databaseHandler.getLinkShareFacebook();
				String nameShare = WifiShareApplication.databaseHandler.getNameShareFacebook();
				// Only the name gets a default; a null link goes into the bundle as it is.
				if(nameShare == null) {
					nameShare = currentActivity.getString(R.string.used_wifi_around);
				}
				Bundle params = new Bundle();
				params.putString("name", nameShare);
				params.putString("link", linkShare);
				DialogUtil.hideAllDialogs();
				WebDialog dialog =
	                    (new WebDialog.FeedDialogBuilder(currentActivity,
	                            Session.getActiveSession(),
	                            params))
	                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                        @Override
	                        public void onComplete(Bundle values,
	                            FacebookException error) {
	                            if (error == null) {
	                            	DialogUtil.showOkDialog(currentActivity, currentActivity.getString(R.string.happy), currentActivity.getString(R.string.share_app_wifi_succ), null);
	                            }
	                        }

	                    })
	                    .build();
				dialog.show();
			}
		});
	}
	
	/**
	 * Fetches the logged-in user, copies the ID and name into the shared facebookInfo, saves it to
	 * preferences, then sends the client info again. A failure is only logged.
	 */
	public static void getFacebookInfo() {
		FaceBookUtils.getCurrentLoginFBUserInfo(new FaceBookUtils.IFaceBookListener() {
			
			@Override
			public void onSucceed(Object user) {
				// Assumes the listener delivers a GraphUser; any other type throws
				// ClassCastException.
				GraphUser graphUser = (GraphUser) user;
				facebookInfo.facebookID = graphUser.getId();
				facebookInfo.facebookName = graphUser.getName();
				WifiPreference.getInstance().saveFacebookInfo(facebookInfo);
				NetworkService.sendClientInfo(currentActivity, null);
			}
			
			@Override
			public void onFailed(Object error) {
				Log.e(this.getClass().getSimpleName(), "Khong lay duoc thong tin facebook");
			}
			
		});
	}
}
