/*
 * Static entry points for the app's server calls. Most requests wrap a model object in a Message
 * with a Command, send its JSON text as "data", and add a "token" made from the MD5 of that text
 * plus the stored secret key, along with the stored device ID. sendMessage posts them to
 * Protocol.SERVER_URL and passes the raw reply to a NetworkCallback. Paged and background requests
 * go through AsyncTask subclasses, while addWifi, activeWifi and getUserPoint build and send their
 * request directly. sendClientInfo is the call that stores the secret key and encryption key.
 */
package vn.me.wifishare.network;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.UserWifiActive;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiListCommand;
import vn.me.wifishare.util.Utilities;
import vn.me.wifishare.util.WifiUtil;

public class NetworkService {

    private static final String TAG = "NetworkService";
    /**
     * Filled from the WIFI_RESOURCE reply by FacebookShareLinkCallback; stays null until that
     * request succeeds.
     */
    public static String imageShareFacebook = null;
    /**
     * Sends a WIFI_ADD command with the given wifi to the server.
     * <p/>
     * HTTP POST parameters
     * Name            Type            Comment
     * data            String         JSON message
     * token           String         MD5(data + secretKey)
     * device          String         the device identifier
     */
    public static void addWifi(final Context context, Wifi wifi, final NetworkCallback callback, final boolean isShare) {
        // The server record gets the platform, the current country and address when the
        // application has them, the share flag, the signal level of the connected wifi and the
        // saved location.
        wifi.setPlatform("android");
        if (WifiShareApplication.currentAddress != null)
            wifi.setCountry(WifiShareApplication.currentAddress.getCountryName());
        if (WifiShareApplication.currentAddressString != null)
            wifi.setAddress(WifiShareApplication.currentAddressString);
        wifi.setShare(isShare);
        wifi.setSignal(WifiUtil.getCurrentConnectWifiSignalLevel(context));
        // The location from WifiPreference is read without a null check, so a location must
        // already be stored.
        Location location = WifiPreference.getInstance().getMyLocation();
        wifi.setLatitude(location.getLatitude());
        wifi.setLongitude(location.getLongitude());

        Message message = new Message();
        message.setCommand(Command.WIFI_ADD);
        message.setData(wifi);

        String data = message.toString();
        String token = Utilities.getMD5(data + WifiShareApplication.databaseHandler.getSecretKey());
        String deviceID = WifiShareApplication.databaseHandler.getDeviceID();

        RequestParams params = new RequestParams();
        params.put("data", data);
        params.put("token", token);
        params.put("device", deviceID);

        Log.d("NetworkService add wifi", message.toString());

        sendMessage(Protocol.SERVER_URL, params, new NetworkCallback() {
            @Override
            public void onSuccess(final Object responseObj) {
                try {
                    String response = (String) responseObj;
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject dataObj = jsonObj.getJSONObject("data");
                    // optBoolean returns false when status is missing, so a reply without it is
                    // treated as a failure and onFail gets null rather than an exception.
                    Boolean status = dataObj.optBoolean("status");
                    if (status) {
                        Log.d("NetworkService addWifi success", status.toString());
                        // On success the caller receives the server's msg text, or an empty string
                        // if none is given.
                        if (callback != null)
                            callback.onSuccess(dataObj.optString("msg"));
                    } else {
                        Log.d("NetworkService addWifi fail", status.toString());

                        if (callback != null)
                            callback.onFail(null);
                    }
                } catch (Throwable e) {
                    // a malformed response is a failure
                    if (callback != null)
                        callback.onFail(e);
                }
            }

            @Override
            public void onFail(Throwable exception) {
                Log.d("NetworkService addWifi fail", String.valueOf(exception.getMessage()));
                if (callback != null)
                    callback.onFail(exception);
            }
        });
    }

    /**
     * Get wifi data
     */
    public static void getWifiData(final Context context, final WifiListCommand wifiListCommand, final NetworkProgressCallback callback) {
        // Returns at once; results arrive later through the progress callback as each Wifi, then
        // onSuccess(null) once an empty page is reached.
        new GetWifiDataTask(context, wifiListCommand, callback).execute();
    }

    /**
     * Fetches a single page; used by GetWifiDataTask and WifiPageCallback to walk the pages.
     */
    static void doGetWifiData(final Context context, WifiListCommand wifiListCommand, int page, final NetworkProgressCallback callback) {
        new DoGetWifiDataTask(wifiListCommand, page, callback).execute();
    }

    /**
     * Sends a WIFI_ACTIVITI command for the user's wifi activation.
     * <p/>
     * HTTP POST parameters
     * Name            Type            Comment
     * data            String         JSON message
     * token           String         MD5(data + secretKey)
     * device          String         the device identifier
     */
    public static void activeWifi(UserWifiActive userWifiActive, final NetworkCallback callback) {

        userWifiActive.setPlatform("android");

        Message message = new Message();
        message.setCommand(Command.WIFI_ACTIVE);
        message.setData(userWifiActive);

        String data = message.toString();
        String token = Utilities.getMD5(data + WifiShareApplication.databaseHandler.getSecretKey());
        String deviceID = WifiShareApplication.databaseHandler.getDeviceID();

        RequestParams params = new RequestParams();
        params.put("data", data);
        params.put("token", token);
        params.put("device", deviceID);

        Log.d("NetworkService active wifi", message.toString());

        sendMessage(Protocol.SERVER_URL, params, new NetworkCallback() {
            @Override
            public void onSuccess(final Object responseObj) {
                String response = (String) responseObj;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    JSONObject data = jsonObj.getJSONObject("data");

                    Boolean status = data.optBoolean("status");

                    // A false or missing status becomes onFail with an Exception whose message is
                    // the server's msg text; a true status passes that text to onSuccess.
                    if (status) {
                        Log.d("NetworkService active wifi", status.toString());
                        if (callback != null)
                            callback.onSuccess(data.optString("msg"));
                    } else {
                        Log.d("NetworkService active wifi", status.toString());
                        if (callback != null)
                            callback.onFail(new Exception(data.optString("msg")));
                    }
                } catch (JSONException jsonException) {
                    // The log line joins the parse error and the raw reply so the bad response can
                    // be seen.
                    String text = jsonException.getMessage() + ":" + responseObj.toString();
                    Log.e("NetworkService", text);
                    if (callback != null)
                        callback.onFail(jsonException);
                }
            }

            @Override
            public void onFail(Throwable exception) {
                Log.d("NetworkService active wifi", String.valueOf(exception.getMessage()));
                if (callback != null)
                    callback.onFail(exception);
            }
        });
    }

    /**
     * Sends CLIENT_INFO to the server and stores the returned secret and encryption keys.
     * <p/>
     * HTTP POST parameters
     * Name            Type            Comment
     * data            String         JSON message
     */
    public static void sendClientInfo(final Context context, final NetworkCallback callback) {
        // This request sends only "data", without token or device, and its reply supplies the
        // secret key that other requests hash into their tokens.
        new SendClientInfoTask(context, callback).execute();
    }

    /**
     * Get link share facebook
     * Request command: WIFI_RESOURCE
     * <p/>
     * HTTP POST parameters
     * Name            Type            Comment
     * data            String         JSON message
     * token           String         MD5(data + secretKey)
     * device          String         the device identifier
     * <p/>
     * Response fields: linkShareFacebook, nameShareFacebook, imageShareFacebook
     */
    public static void getFacebookShareLink(final Context context, final NetworkCallback callback) {
        // Result values are not passed on: the callback sees onSuccess(null), and the link, name
        // and image must be read from storage and imageShareFacebook.
        new FacebookShareLinkTask(context, callback).execute();
    }

    /**
     * Check whether network is available or not
     *
     * @return true if network is available
     */
    public static boolean isNetworkAvailable() {
        // Returns false when no activity is current, when there is no active network, or when it
        // is not connected; the current activity only serves as the source of the system service.
        boolean isAvailable = false;
        if (WifiShareApplication.currentActivity != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) WifiShareApplication.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * Send message to server
     */
    public static void sendMessage(String url, RequestParams params, final NetworkCallback callback) {
        // When offline the callback is called at once without a null check, so callers must pass a
        // non-null callback; no HTTP client is created in that case.
        if (!NetworkService.isNetworkAvailable()) {
            callback.onFail(new Throwable("Khong co ket noi internet"));
        } else {
            // Make RESTful webservice call using AsyncHttpClient object
            AsyncHttpClient client = new AsyncHttpClient();
            // 30000 milliseconds, i.e. a 30 second timeout.
            client.setTimeout(30000);
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    if (callback != null)
                        callback.onSuccess(response);
                }

                @Override
                public void onFailure(int statusCode, Header[] header, byte[] bytes, Throwable e) {
                    // Only the Throwable is forwarded; the status code, headers and body of the
                    // failed response are dropped.
                    if (callback != null)
                        callback.onFail(e);
                }
            });
        }
    }

    /**
     * Requests the user's score with a WIFI_SCORE message that has no data set on it.
     */
    public static void getUserPoint(final NetworkCallback callback) {
        Message message = new Message();
        message.setCommand(Command.WIFI_SCORE);
        String data = message.toString();
        String token = Utilities.getMD5(data + WifiShareApplication.databaseHandler.getSecretKey());
        String deviceID = WifiShareApplication.databaseHandler.getDeviceID();

        RequestParams params = new RequestParams();
        params.put("data", data);
        params.put("token", token);
        params.put("device", deviceID);

        sendMessage(Protocol.SERVER_URL, params, new NetworkCallback() {
            @Override
            public void onSuccess(Object responseObj) {
                // With a null callback the reply is not parsed at all.
                if (callback != null) {
                    Long point = null;
                    try {
                        String response = (String) responseObj;
                        JSONObject jsonObj = new JSONObject(response);
                        JSONObject dataObj = jsonObj.getJSONObject("data");
                        // optLong gives 0 when score is absent; if parsing throws, point stays
                        // null and onSuccess(null) is still called, so callers must handle a null
                        // score.
                        point = dataObj.optLong("score");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(point);
                }
            }

            @Override
            public void onFail(Throwable exception) {
                if (callback != null)
                    callback.onFail(exception);
            }
        });
    }
    /**
     * Reply handler for one request; onSuccess receives whatever the sender passes, such as the
     * raw response string from sendMessage, or a msg text or score from the wrappers above.
     */
    public static interface NetworkCallback {
        void onSuccess(Object response);

        void onFail(Throwable exception);
    }
    /**
     * Used for the paged wifi list: onProgressUpdate is called with each decoded Wifi before the
     * final onSuccess or onFail.
     */
    public static interface NetworkProgressCallback {
        void onProgressUpdate(Object object);

        void onSuccess(Object response);

        void onFail(Throwable exception);
    }
}
