package vn.me.mesdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONObject;

import vn.me.mesdk.OnCompleteListener;
import vn.me.mesdk.Preference;
import vn.me.mesdk.social.facebook.FaceBookUtils;

/**
 * Helpers shared by the SDK (and by the app, whose own Utilities extends this class).
 * The HTTP helpers run the request on a background thread and always deliver their result on the
 * main looper, so callbacks may touch the UI.
 */
public class Utilities {

	private static final String TAG = "Utilities";
	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;
	/**
	 * Value of ANDROID_ID shared by many devices of one buggy Android 2.2 build; not an id.
	 */
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * URL-encodes the value as UTF-8 ("a b&c" gives "a+b%26c"); null gives "".
	 */
	public static String encodeParam(String param) {
		if (param == null) {
			return "";
		}
		try {
			return URLEncoder.encode(param, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			return param;
		}
	}

	/**
	 * The versionName of this app, or "" when it cannot be read.
	 */
	public static String getVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "getVersion: " + e.getMessage());
		}
		return "";
	}

	/**
	 * ANDROID_ID when the device has a usable one; otherwise a random UUID made once and kept in
	 * Preference, so the same id is returned on every later call.
	 */
	public static String getDeviceID(Context context) {
		String androidId = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.e(TAG, "getDeviceID: " + e.getMessage());
		}
		if (!isNullOrEmpty(androidId) && !BROKEN_ANDROID_ID.equals(androidId)) {
			return androidId;
		}
		Preference preference = Preference.getInstance(context);
		String udid = preference.getDeviceUDID();
		if (isNullOrEmpty(udid)) {
			udid = UUID.randomUUID().toString();
			preference.saveDeviceUDID(udid);
		}
		return udid;
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * The application label shown in the launcher.
	 */
	public static String getAppName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		CharSequence label = context.getPackageManager().getApplicationLabel(applicationInfo);
		return label != null ? label.toString() : "";
	}

	/**
	 * The name of the current network operator, or "" when there is no telephony.
	 */
	public static String getCarrier(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return "";
		}
		String name = telephonyManager.getNetworkOperatorName();
		return name != null ? name : "";
	}

	/**
	 * MD5 of the UTF-8 bytes, as 32 lower-case hex digits; null is hashed as "".
	 */
	public static String md5(String s) {
		if (s == null) {
			s = "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(s.getBytes(CHARSET));
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				hex.append(Character.forDigit((b >> 4) & 0xF, 16));
				hex.append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Decodes the query of what follows the app id in a WebDialog redirect, e.g.
	 * "://?method=login&access_token=a%20b" gives method=login, access_token="a b".
	 * The query is the text after the first '?' (or after '#' when there is no '?', or the whole
	 * text when there is neither), up to a following '#'. Pairs without '=' are skipped.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (isNullOrEmpty(s)) {
			return params;
		}
		String query = s;
		int start = s.indexOf('?');
		if (start < 0) {
			start = s.indexOf('#');
		}
		if (start >= 0) {
			query = s.substring(start + 1);
		}
		int fragment = query.indexOf('#');
		if (fragment >= 0) {
			query = query.substring(0, fragment);
		}
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String name = decodeParam(pair.substring(0, eq));
			String value = decodeParam(pair.substring(eq + 1));
			params.putString(name, value);
		}
		return params;
	}

	private static String decodeParam(String s) {
		try {
			return URLDecoder.decode(s, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// A malformed escape such as "%zz" is kept as it came.
			return s;
		}
	}

	/**
	 * GETs the url on a background thread. On the main looper, the listener then gets the fields
	 * of the JSON object the server answered with, each as a string (nested objects and arrays
	 * as their JSON text), or null and the error: an IOException for an HTTP status outside
	 * 2xx or a failed connection, a JSONException when the answer is not a JSON object.
	 * The listener may be null.
	 */
	public static void sendHttpRequest(final String url, final OnCompleteListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle values = null;
				Exception error = null;
				try {
					String answer = request(url, "GET", null);
					values = jsonToBundle(new JSONObject(answer));
				} catch (Exception e) {
					Log.e(TAG, "sendHttpRequest " + url + ": " + e);
					error = e;
				}
				final Bundle result = values;
				final Exception failure = error;
				if (listener != null) {
					runOnMainLooper(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(result, failure);
						}
					});
				}
			}
		}, "Utilities.sendHttpRequest").start();
	}

	/**
	 * GETs the url on a background thread. On the main looper, the listener then gets onSucceed
	 * with the answer's text (a String), or onFailed with the Exception. The listener may be null.
	 */
	public static void sendHttpRequest(final String url, final FaceBookUtils.IFaceBookListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String answer = request(url, "GET", null);
					deliver(listener, true, answer);
				} catch (Exception e) {
					Log.e(TAG, "sendHttpRequest " + url + ": " + e);
					deliver(listener, false, e);
				}
			}
		}, "Utilities.sendHttpRequest").start();
	}

	/**
	 * POSTs the bytes as the request body (application/octet-stream) on a background thread. On
	 * the main looper, the listener then gets onSucceed with the answer's text (a String), or
	 * onFailed with the Exception. The listener may be null.
	 */
	public static void upload(final String url, final byte[] data, final FaceBookUtils.IFaceBookListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String answer = request(url, "POST", data != null ? data : new byte[0]);
					deliver(listener, true, answer);
				} catch (Exception e) {
					Log.e(TAG, "upload " + url + ": " + e);
					deliver(listener, false, e);
				}
			}
		}, "Utilities.upload").start();
	}

	private static void deliver(final FaceBookUtils.IFaceBookListener listener, final boolean succeed, final Object data) {
		if (listener == null) {
			return;
		}
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				if (succeed) {
					listener.onSucceed(data);
				} else {
					listener.onFailed(data);
				}
			}
		});
	}

	private static void runOnMainLooper(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * Runs one request and returns the answer's body as UTF-8 text; a status outside 2xx throws.
	 */
	private static String request(String url, String method, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/octet-stream");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), CHARSET);
	}

	private static Bundle jsonToBundle(JSONObject json) {
		Bundle bundle = new Bundle();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.opt(key);
			bundle.putString(key, (value == null || value == JSONObject.NULL) ? null : value.toString());
		}
		return bundle;
	}
}
