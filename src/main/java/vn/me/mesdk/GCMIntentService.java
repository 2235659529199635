/*
 * Receives GCM push events and turns each message into a system notification. The sender id comes
 * from a static field of another class, and registration results go to the static
 * onRegisterCompleted callback. onMessage reads the "message", "type" and "data" extras, parses
 * "data" as a JSON array of links and hands them to displayNotification. That method picks a tap
 * intent by type, may download a big picture, and posts the notification. Failures while parsing
 * or building are caught and logged, so a bad push produces no notification rather than a crash.
 */
package vn.me.mesdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import org.json.JSONArray;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Left null, registration results are only logged.
	 */
	public static IPushNotificationCallback onRegisterCompleted = null;
	@Override
	protected String[] getSenderIds(Context context) {
		return new String[]{Mobo.notificationSenderId};
	}
	@Override
	protected void onError(Context context, String errorId) {
		Log.d("Register Push Notification", errorId);
		if (GCMIntentService.onRegisterCompleted != null) GCMIntentService.onRegisterCompleted.onFail(errorId);
	}
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message"); 
		Log.e("Mobo GCM Service", String.valueOf(message));
		String type = intent.getStringExtra("type");
		try {
				String data = intent.getStringExtra("data");
				// A missing or malformed "data" extra makes parsing throw, so the message is
				// logged and dropped without a notification.
				JSONArray links = new JSONArray(data);
				displayNotification(context, message, type, links);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("GCMBaseIntentService",e.getLocalizedMessage());
		}
	}
	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i("regID", regId);
		if(GCMIntentService.onRegisterCompleted!=null)
		{
			GCMIntentService.onRegisterCompleted.onOK(regId);
		}
		
	}
	
	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.d("Register Push Notification", regId);
	}
	
	
	
	/**
	 * links is read by position and element 0 is never read here. Type "1" uses index 1 as the
	 * picture link. Type "2" uses 1 as a game package, 2 as a download link and 3 as the picture.
	 * Type "3" uses 1 as the link and 2 as the picture.
	 */
	private void displayNotification(Context context, final String message, final String actionType,final JSONArray links) {
		try {
			Intent notificationIntent = null;
			String bigIconLink = null;
			String currentPackageName = "";
			String currentAppName = "";
			// If the own-package lookup fails, the title stays empty and this icon id stays -1 for
			// setSmallIcon below.
			int currentAppIcon = -1;
			try {
				currentPackageName = context.getPackageName();
				ApplicationInfo applicationInformation = context
						.getPackageManager().getApplicationInfo(currentPackageName, 0);
				currentAppIcon = applicationInformation.icon;
				currentAppName = context.getPackageManager()
						.getApplicationLabel(applicationInformation).toString();
			} catch (PackageManager.NameNotFoundException e) {
	
			}
	
			// Any other type value leaves notificationIntent null; setFlags on it below then
			// throws, and the outer catch drops the notification.
			if ("1".equals(actionType)) {
				// open this app
				if (links.length() >= 2) {
					bigIconLink = links.getString(1);
				}
				notificationIntent = context.getPackageManager()
						.getLaunchIntentForPackage(currentPackageName);
			} else if ("2".equals(actionType)) {
				// open the game if installed, otherwise its download page
				String gamePackageName = links.getString(1);
				// getString throws on short arrays, so type "2" needs at least three elements and
				// type "3" at least two, or the outer catch drops the notification.
				String linkDownload = links.getString(2);
				if (isExistApp(context, gamePackageName)) {
					notificationIntent = context.getPackageManager()
							.getLaunchIntentForPackage(gamePackageName);
				} else {
					if (linkDownload.startsWith("https://")) {
						notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkDownload));
						notificationIntent.setComponent(new ComponentName("com.android.browser",
								"com.android.browser.BrowserActivity"));							
						// Without the stock browser, any browser takes the link.
						if (notificationIntent.resolveActivityInfo(context.getPackageManager(), 0) == null)
							notificationIntent.setComponent(null);
					} else {
						notificationIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + gamePackageName));
					}
				}
				// For this type the picture link comes after the package and the download link.
				if (links.length() >= 4) {
					bigIconLink = links.getString(3);
				}
	
			} else if ("3".equals(actionType)) {
				// open a link in the browser
				String link = links.getString(1);
				if (links.length() >= 3) {
					bigIconLink = links.getString(2);
				}
				notificationIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(link));
				notificationIntent.setComponent(new ComponentName("com.android.browser",   
						"com.android.browser.BrowserActivity"));
				if (notificationIntent.resolveActivityInfo(context.getPackageManager(), 0) == null)
					notificationIntent.setComponent(null);
			}
	
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			// Request code 0 with flags 0 means an existing PendingIntent for an equal intent is
			// reused as it is.
			builder.setWhen(System.currentTimeMillis())
					.setTicker(message)
					.setContentTitle(currentAppName)
					.setContentText(message)
					.setContentIntent(
							PendingIntent
									.getActivity(
											context,
											0,
											notificationIntent
													.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
															| Intent.FLAG_ACTIVITY_CLEAR_TOP),
											0)).setAutoCancel(true);
			builder.setSmallIcon(currentAppIcon);
			if (bigIconLink != null) {
				try {
					// The picture is fetched before posting; a failed or null download just leaves
					// the standard layout.
					Bitmap  message_bitmap = ImageDownloader.download(bigIconLink);
					if(message_bitmap!=null)
						builder = builder.setStyle(new NotificationCompat.BigPictureStyle()
	                .bigPicture(message_bitmap));
				} catch (Exception e) {
					
				}		
			}
			
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// The fixed id 0 makes each new push replace the previous notification rather than
			// stack.
			notificationManager.notify(0, builder.getNotification());
	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reports installation by asking PackageManager for the package info and treating
	 * NameNotFoundException as absent.
	 */
	public boolean isExistApp(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}
	
	
}
