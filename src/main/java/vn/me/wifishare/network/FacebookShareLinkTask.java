/*
 * Fetches the share resources from the server in the background. It makes sure a device ID exists,
 * builds a WIFI_RESOURCE message for the android platform, signs it with the secret key and posts
 * it. FacebookShareLinkCallback parses the reply and calls publishResult, and onProgressUpdate
 * then turns 1 into onSuccess(null) and 0 into onFail(null) on the caller's callback.
 */
package vn.me.wifishare.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.WifiResource;
import vn.me.wifishare.util.Utilities;

class FacebookShareLinkTask extends AsyncTask<Void, Integer, Void> {
    private final Context context;
    private final NetworkService.NetworkCallback callback;

    FacebookShareLinkTask(Context context, NetworkService.NetworkCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        WifiResource info = new WifiResource();
        info.setPlatform("android");

        Message message = new Message();
        message.setCommand(Command.WIFI_RESOURCE);
        message.setData(info);

        String deviceID = WifiShareApplication.databaseHandler.getDeviceID();
        // An empty stored ID means none has been generated yet; a new one is derived from the
        // context and saved so later requests reuse it.
        if (deviceID.length() == 0) {
            deviceID = Utilities.getDeviceID(context);
            WifiShareApplication.databaseHandler.saveDeviceID(deviceID);
        }

        String token = Utilities.getMD5(message.toString() + WifiShareApplication.databaseHandler.getSecretKey());

        RequestParams params = new RequestParams();
        params.put("data", message.toString());
        params.put("token", token);
        params.put("device", deviceID);

        Log.d("NetworkService sendClientInfo", message.toString());

        NetworkService.sendMessage(Protocol.SERVER_URL, params, new FacebookShareLinkCallback(this));
        return null;
    }

    // lets the response callback post progress to this task
    void publishResult(Integer... values) {
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only the first published value matters; codes other than 0 and 1 produce no callback.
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
