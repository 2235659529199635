/*
 * Registers this client with the server in the background. doInBackground ensures a device ID
 * exists, then collects the stored GCM ID, the saved location and the Facebook ID into a
 * CLIENT_INFO message and posts it. ClientInfoCallback stores the returned keys and calls
 * publishResult, after which onProgressUpdate reports 1 as onSuccess(null) and 0 as onFail(null).
 */
package vn.me.wifishare.network;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.loopj.android.http.RequestParams;

import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.ClientInfo;
import vn.me.wifishare.util.Utilities;

class SendClientInfoTask extends AsyncTask<Void, Integer, Void> {
    private final Context context;
    private final NetworkService.NetworkCallback callback;

    SendClientInfoTask(Context context, NetworkService.NetworkCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String deviceID = WifiShareApplication.databaseHandler.getDeviceID();
        // An empty stored ID means none exists yet; a new one is derived from the context and
        // saved, so this and later requests send the same value.
        if (deviceID.length() == 0) {
            deviceID = Utilities.getDeviceID(context);
            WifiShareApplication.databaseHandler.saveDeviceID(deviceID);
        }
        String deviceToken = WifiShareApplication.databaseHandler.getGCMID();

        Location location = WifiPreference.getInstance().getMyLocation();

        ClientInfo clientInfo = new ClientInfo();
        clientInfo.setPlatform("android");
        clientInfo.setAgent("android");
        clientInfo.setDevice(deviceID);
        clientInfo.setDeviceToken(deviceToken);
        clientInfo.setLatitude(location.getLatitude());
        clientInfo.setLongitude(location.getLongitude());
        // Reads the Facebook ID from the application's facebookInfo object, which must be set
        // before this task runs.
        clientInfo.setFacebookId(WifiShareApplication.facebookInfo.facebookID);

        Message message = new Message();
        message.setCommand(Command.CLIENT_INFO);
        message.setData(clientInfo);

        RequestParams params = new RequestParams();
        // Only the data field is posted: no token is computed here, and the secret key used for
        // tokens arrives in this request's reply.
        params.put("data", message.toString());

        NetworkService.sendMessage(Protocol.SERVER_URL, params, new ClientInfoCallback(this));
        return null;
    }

    // lets the response callback post progress to this task
    void publishResult(Integer... values) {
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        int result = values[0];
        switch (result) {
            case 1:
                if (callback != null) callback.onSuccess(null);
                break;
            case 0:
                if (callback != null) callback.onFail(null);
                break;
            default:
        }
    }
}
