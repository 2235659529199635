/*
 * Wraps the Facebook SDK session and the game service's HTTP API behind static calls that report
 * back through IFaceBookListener. Most public actions start with getAccessToken, which hands an
 * open session's token and the calling Activity to the listener as an Object[], or else starts
 * LoginActivity with the listener stored on it. doLogin and openActiveSession open the shared
 * active Session for publishing with the fixed permissions list, and SessionStatusCallback turns
 * session changes into listener calls. After a token arrives, actions register it with the service
 * through a signed GET URL, then post, show a dialog or run a Graph request, posting dialogs and
 * finish calls with runOnUiThread.
 */
package vn.me.mesdk.social.facebook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import vn.me.mesdk.LoginActivity;
import vn.me.mesdk.Preference;
import vn.me.mesdk.gui.WebDialog;
import vn.me.mesdk.utils.Utilities;

/**
 * Replace facebook id to view
 * "http://graph.facebook.com/1234567/picture?type=large"
 */
public class FaceBookUtils {

	/**
	 * Result sink for every action here; the type of data depends on the call: a token String, an
	 * Object[] of token and Activity, a GraphUser, a Bitmap, a Response, an Exception or null.
	 */
	public interface IFaceBookListener {

		public abstract void onSucceed(Object data);

		public abstract void onFailed(Object data);
	}

	/**
	 * Bases of the game service's Facebook API and of Facebook's profile pictures; the system
	 * properties mobo.api.url and facebook.graph.url point them elsewhere.
	 */
	private static final String API_URL = System.getProperty("mobo.api.url", "http://api.service.example/");
	private static final String GRAPH_URL = System.getProperty("facebook.graph.url", "http://graph.facebook.com/");

	/**
	 * Replaced on every doLogin call, so only the listener of the latest login attempt receives
	 * session state changes.
	 */
	private static SessionStatusCallback statusCallback;
	private static String TAG = "FaceBookUtils";
	/**
	 * Publish permissions requested each time a session is opened here, whether by doLogin
	 * directly or by openActiveSession.
	 */
	private static final List<String> permissions = new ArrayList<String>();

	static {
		permissions.add("publish_stream");
		permissions.add("create_note");
		permissions.add("photo_upload");
		permissions.add("publish_actions");
		permissions.add("share_item");
		permissions.add("status_update");
		permissions.add("user_friends");
		permissions.add("user_likes");
		permissions.add("video_upload");
	}

	/**
	 * Bridges SDK session state changes to one listener; it reads the global active session rather
	 * than the session passed in.
	 */
	private static class SessionStatusCallback implements Session.StatusCallback {

		public FaceBookUtils.IFaceBookListener onComplete;

		public SessionStatusCallback(FaceBookUtils.IFaceBookListener onComplete) {
			this.onComplete = onComplete;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (Session.getActiveSession().isOpened()) {
				if (onComplete != null) {
					onComplete.onSucceed(Session.getActiveSession().getAccessToken());
				}
			} else {
				// Intermediate OPENING notifications and changes without an exception are ignored,
				// so the listener hears about failure only once a real error is reported.
				if (onComplete != null && exception != null && state != SessionState.OPENING) {
					onComplete.onFailed(exception);
				}
			}
		}
	}

	/**
	 * The listener is handed over through a static field on LoginActivity, so a second call before
	 * the first finishes replaces the earlier listener.
	 */
	public static void login(Activity activity, final IFaceBookListener onCompleted) {
        LoginActivity.onLoginFacebookOk = onCompleted;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("type", 1);
        activity.startActivity(intent);
    }

	/**
	 * Picks one of three paths: an open session succeeds at once with its token String, a session
	 * that is neither open nor closed is opened for publishing, and a closed or absent session is
	 * replaced by a new one.
	 */
	public static void doLogin(Activity activity, final IFaceBookListener onCompleted) {
		statusCallback = new SessionStatusCallback(onCompleted);
		Session session = Session.getActiveSession();
		if (session != null) {
			if (session.isOpened()) {
				Log.d(TAG, "session.isOpened()");
				if (onCompleted != null) {
					onCompleted.onSucceed(session.getAccessToken());
				}
			} else if (!session.isOpened() && !session.isClosed()) {
				Log.d(TAG, "!session.isOpened() && !session.isClosed()");
				// SUPPRESS_SSO makes the SDK log in through its own web dialog instead of handing
				// off to another app.
				session.openForPublish(new Session.OpenRequest(activity).setCallback(statusCallback)
						.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO).setPermissions(permissions));
			} else {
				Log.d(TAG, "session != null openActiveSession(activity, statusCallback);");
				openActiveSession(activity, statusCallback);
			}
		} else {
			Log.d(TAG, "session == null openActiveSession(activity, statusCallback);");
			openActiveSession(activity, statusCallback);
		}
	}

	private static void openActiveSession(Activity activity, SessionStatusCallback callback) {
		try {
			Session session = new Session.Builder(activity).build();
			Log.d(TAG, "openActiveSession: Built");
			if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
			}
			// The new session must be active before opening, because SessionStatusCallback reads
			// Session.getActiveSession() rather than its session argument.
			Session.setActiveSession(session);
			session.openForPublish(new Session.OpenRequest(activity).setCallback(statusCallback)
					.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO).setPermissions(permissions));
			Log.d(TAG, "openActiveSession: Go out this function.");
			return;
		} catch (Exception e) {
			e.printStackTrace();
			if (callback.onComplete != null) {
				callback.onComplete.onFailed(e);
			}
		}
	}

	public static void getAccessToken(final Activity activity, final IFaceBookListener onCompleted) {
		if ((Session.getActiveSession() != null) && Session.getActiveSession().isOpened()) {
			if (onCompleted != null) {
				// Index 0 is the token and index 1 the Activity; callers compare index 1 with
				// their own Activity to tell whether another screen was shown in between.
				onCompleted.onSucceed(new Object[] { Session.getActiveSession().getAccessToken(), activity });
			}
		} else {
			FaceBookUtils.login(activity, onCompleted);
		}
	}

	public static void storeFacebookAccessToken(final Activity activity, final String characterName, final String characterID, final String serverID, final IFaceBookListener onCompleted) {
		FaceBookUtils.getAccessToken(activity, new FaceBookUtils.IFaceBookListener() {

			@Override
			public void onSucceed(Object data) {
				// Only the token is needed here; the Activity passed in by the caller is used for
				// the service call.
				String facebookToken = (String) ((Object[]) data)[0];
				doStoreFacebookAccessToken(activity, facebookToken, characterName, characterID, serverID, onCompleted);
			}

			@Override
			public void onFailed(Object data) {
				Exception e = (Exception) ((Object[]) data)[0];
				if (onCompleted != null) {
					onCompleted.onFailed(e);
				}
			}
		});
	}

	private static void doStoreFacebookAccessToken(Activity activity, String facebookToken, String characterName, String characterID, String server_id, final IFaceBookListener onCompleted) {
		String gameToken = Preference.getInstance(activity).getGameToken();
		String moboToken = Preference.getInstance(activity).getMoboToken();

		// Signature input is the plain concatenation, in this order, of mobo token, game token,
		// character name, character id, server id and Facebook token; its MD5 goes out as the
		// token parameter, so the receiving side must join the same values in the same order.
		String md5String = moboToken + gameToken + characterName + characterID + server_id + facebookToken;

		// character_id and server_id are appended without encodeParam, unlike the other values.
		String url = API_URL + "?control=push&func=store_fb_access_token&app=3t" + "&mobo_access_token=" + Utilities.encodeParam(moboToken) + "&game_access_token=" + Utilities.encodeParam(gameToken) + "&character_name=" + Utilities.encodeParam(characterName) + "&character_id=" + characterID + "&server_id=" + server_id + "&fb_access_token=" + Utilities.encodeParam(facebookToken) + "&token=" + Utilities.md5(md5String);
		Utilities.sendHttpRequest(url, onCompleted);
	}

	/**
	 * Requests only the single permission given, and only when the active session has not already
	 * been granted it.
	 */
	public static void requestPermission(Activity activity, String permission) {
		List<String> permissionsIssued = Session.getActiveSession().getPermissions();
		if (!FaceBookUtils.isSubsetOf(permission, permissionsIssued)) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(activity, Arrays.asList(permission));
			Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
		}
	}

	/**
	 * Despite the name, checks a single string for membership in the collection.
	 */
	public static boolean isSubsetOf(String subset, Collection<String> superset) {
		return superset.contains(subset);
	}

	public static boolean isLoggedIn() {
		return ((Session.getActiveSession() != null) && Session.getActiveSession().isOpened());
	}

	/**
	 * The listener is called only when an open session was closed; with no session or a closed one
	 * it is never called.
	 */
	public static void logout(IFaceBookListener onComplete) {
		final Session session = Session.getActiveSession();
		if ((session != null) && session.isOpened()) {
			session.closeAndClearTokenInformation();
			if (onComplete != null) {
				onComplete.onSucceed(null);
			}
		}
	}

	/**
	 * The token is registered with the service with no listener, then the page is shown whether or
	 * not a token was obtained.
	 */
	public static void likePage(final Activity activity, final String pageID, final String characterName,
			final String characterID, final String serverID) {
		getAccessToken(activity, new IFaceBookListener() {

			@Override
			public void onSucceed(Object data) {
				String token = (String) ((Object[]) data)[0];
				Activity currentActivity = (Activity) ((Object[]) data)[1];

				doStoreFacebookAccessToken(currentActivity, token, characterName, characterID, serverID, null);

				// When the current Activity differs from the one passed in, it is finished once
				// the page dialog is dismissed.
				doLikePage(currentActivity, pageID, characterName, characterID, serverID,
						currentActivity != activity);
			}

			@Override
			public void onFailed(Object data) {
				Activity currentActivity = (Activity) ((Object[]) data)[1];

				doLikePage(currentActivity, pageID, characterName, characterID, serverID,
						currentActivity != activity);
			}
		});
	}

	private static void doLikePage(final Activity activity, String pageID, String characterName, String characterID,
			String serverID, boolean isFinishCurrentActivity) {
		// Opens the page on Facebook's mobile site inside the SDK's own WebDialog.
		String uri = "http://touch.facebook.com/pages/x/" + pageID;
		final WebDialog dialog = new WebDialog(activity);
		dialog.setURL(uri);
		if (isFinishCurrentActivity) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dismissed) {
					activity.finish();
				}
			});
		}
		// Showing is posted to the UI thread so this works from listener callbacks whatever thread
		// they run on.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	public static void postWall(final Activity activity, final String characterName, final String characterID, final String server_id, final IFaceBookListener onCompleted) {
		FaceBookUtils.getAccessToken(activity, new FaceBookUtils.IFaceBookListener() {

			public void onSucceed(Object data) {
				// The token is registered first with no listener; the wall post request is then
				// sent independently of that result.
				doStoreFacebookAccessToken(activity, (String) ((Object[]) data)[0], characterName, characterID, server_id, null);

				// The post request is signed only with the MD5 of the character name.
				String md5String = Utilities.md5(characterName);
				String url = API_URL + "?control=facebook&func=post_to_wall&app=3t" + "&character_name=" + Utilities.encodeParam(characterName) + "&token=" + md5String;
				Utilities.sendHttpRequest(url, onCompleted);
			}

			public void onFailed(Object e) {
				if (onCompleted != null)
					onCompleted.onFailed(e);
			}
		});
	}

	public static void postPhoto(final Activity activity, final PhotoParameterBuilder photoParameterBuilder, final IFaceBookListener onComplete) {
		getAccessToken(activity, new IFaceBookListener() {

			@Override
			public void onSucceed(Object data) {
				final Activity currentActivity = (Activity) ((Object[]) data)[1];
				// A LoginActivity opened to obtain the token is closed before the upload starts.
				if (currentActivity instanceof LoginActivity) {
					currentActivity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							currentActivity.finish();
						}
					});
				}
				Request postPhotoTask = new Request(Session.getActiveSession(), "me/photos", photoParameterBuilder.getParameters(), HttpMethod.POST, new Request.Callback() {

					@Override
					public void onCompleted(Response response) {
						// Success is judged only by the presence of a graph object; its id
						// property is passed on, and failure reports null rather than the error.
						if (response.getGraphObject() != null) {
							if (onComplete != null) {
								onComplete.onSucceed(response.getGraphObject().getProperty("id"));
							}
						} else {
							if (onComplete != null) {
								onComplete.onFailed(null);
							}
						}
					}
				});
				postPhotoTask.executeAsync();
			}

			@Override
			public void onFailed(Object e) {
				if (onComplete != null) {
					onComplete.onFailed(e);
				}
			}
		});
	}

	/**
	 * Must be forwarded from the hosting Activity so the active session can complete a login or
	 * permission request; it throws if no session is active.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
	}

	/**
	 * Send a message to friends
	 */
	public static void sendRequest(final Activity activity, final String character_id, final String character_name, final String server_id, final String title, final String message,
			final IFaceBookListener onCompleted) {
		getAccessToken(activity, new IFaceBookListener() {

			@Override
			public void onSucceed(Object data) {
				final String token = (String) ((Object[]) data)[0];
				final Activity currentActivity = (Activity) ((Object[]) data)[1];

				final com.facebook.widget.WebDialog.RequestsDialogBuilder requestsDialogBuilder = new com.facebook.widget.WebDialog.RequestsDialogBuilder(currentActivity, Session.getActiveSession());
				requestsDialogBuilder.setMessage(message);
				requestsDialogBuilder.setTitle(title);
				requestsDialogBuilder.setOnCompleteListener(new com.facebook.widget.WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (values != null) {
							final String request = values.getString("request");
							if (Utilities.isNullOrEmpty(request)) {
								if (onCompleted != null) {
									onCompleted.onFailed(error);
								}
							} else {
								String url = API_URL + "?control=facebook&func=send_request&app=3t"
										+ "&mobo_access_token=" + Utilities.encodeParam(Preference.getInstance(currentActivity).getMoboToken()) + "&game_access_token="
										+ Utilities.encodeParam(Preference.getInstance(currentActivity).getGameToken()) + "&character_id=" + character_id + "&character_name="
										+ Utilities.encodeParam(character_name) + "&server_id=" + server_id
										+ "&fb_access_token=" + Utilities.encodeParam(token) + "&request=" + request;
								// Counts every bundle entry except one as a recipient, for the
								// request key; with request, to[0] and to[1] present the size is 3
								// and the loop appends to[0] and to[1].
								int size = values.size() - 1;
								for (int i = 0; i < size; i++) {
									url += "&to[" + i + "]=" + values.getString("to[" + i + "]");
								}
								Utilities.sendHttpRequest(url, onCompleted);
								// After the service call the method returns, so the failure branch
								// below runs only for a missing request id or a null bundle.
								return;
							}
						} else {
							if (onCompleted != null) {
								onCompleted.onFailed(error);
							}
						}
					}
				});
				currentActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						requestsDialogBuilder.build().show();
					}
				});
			}

			@Override
			public void onFailed(Object e) {
				if (onCompleted != null) {
					onCompleted.onFailed(e);
				}
			}
		});
	}

	/**
	 * Uses the active session as it is; no login is attempted, so with no open session the
	 * listener gets onFailed with the Response.
	 */
	public static void getCurrentLoginFBUserInfo(final IFaceBookListener facebookListener)
	{
		Request.executeMeRequestAsync(Session.getActiveSession(), new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null && facebookListener != null) {
					facebookListener.onSucceed(user);
				} else if (facebookListener != null) {
					facebookListener.onFailed(response);
				}
			}
		});
	}
	
	public static void downloadFacebookAvatar(final String facebookID, final IFaceBookListener listener)
	{
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

			@Override
			public Bitmap doInBackground(Void... params) {
				Bitmap fbAvatarBitmap = null;
				try {
					// The large-picture URL needs only the numeric id; no token is sent.
					URI fbAvatarUrl = new URI(GRAPH_URL + facebookID + "/picture?type=large");
					HttpClient client = new DefaultHttpClient();
					
		            HttpGet request =  new HttpGet();
		            request.setURI(fbAvatarUrl);
		            HttpResponse httpResponse = client.execute(request);		            
		            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		            	fbAvatarBitmap = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
		            } else {
		            	Log.e(TAG, "handleHttpResponse status code : " + httpResponse.getStatusLine().getStatusCode());
		            }
		            // The client is shut down only when execute completes; an exception skips this
		            // line.
		            client.getConnectionManager().shutdown();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				// Null comes back on a non-200 status, an IO error or a bad URI.
				return fbAvatarBitmap;
			}
			
			
			
			@Override
			protected void onPostExecute(Bitmap result) {
				if (listener != null) {
					// onSucceed is the only path: a failed download reaches the listener as a null
					// Bitmap, never through onFailed.
					listener.onSucceed(result);
				}
			}
		};
		task.execute();
	}
}
