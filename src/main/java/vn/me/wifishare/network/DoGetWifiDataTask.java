/*
 * Requests one page of the wifi list and relays the outcome to a progress callback. doInBackground
 * sets the page on the shared WifiListCommand, builds a signed WIFI_LIST request and hands it to
 * NetworkService.sendMessage with a WifiListCallback. That callback parses the reply and feeds
 * results back through publishResult. onProgressUpdate then turns each Wifi into a progress update
 * and each integer status into a success or failure call.
 */
package vn.me.wifishare.network;

import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiListCommand;
import vn.me.wifishare.util.Utilities;

class DoGetWifiDataTask extends AsyncTask<Void, Object, Void> {
    private final WifiListCommand wifiListCommand;
    private final int page;
    private final NetworkService.NetworkProgressCallback callback;

    DoGetWifiDataTask(WifiListCommand wifiListCommand, int page, NetworkService.NetworkProgressCallback callback) {
        this.wifiListCommand = wifiListCommand;
        this.page = page;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The command object is shared with the caller, so setting the page here overwrites the
        // value left by the previous page request.
        wifiListCommand.setPage(page);
        Message message = new Message();
        message.setCommand(Command.WIFI_LIST);
        message.setData(wifiListCommand);

        String data = message.toString();
        // The token is the MD5 of the exact data string sent plus the stored secret key, so data
        // must not change after this line.
        String token = Utilities.getMD5(data + WifiShareApplication.databaseHandler.getSecretKey());
        String deviceID = WifiShareApplication.databaseHandler.getDeviceID();

        RequestParams params = new RequestParams();
        params.put("data", data);
        params.put("token", token);
        params.put("device", deviceID);

        Log.d("NetworkService getWifiData", message.toString());

        NetworkService.sendMessage(Protocol.SERVER_URL, params, new WifiListCallback(this, callback));
        return null;
    }

    // lets the response callback post progress to this task
    void publishResult(Object... values) {
        publishProgress(values);
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        // Status mapping: 2 (a non-empty page) becomes onSuccess(0), 3 (an empty page) becomes
        // onSuccess(1), and 0 becomes onFail(null); other integers produce no call.
        Object result = values[0];
        if (result instanceof Wifi) {
            if (callback != null)
                callback.onProgressUpdate(result);
        } else if (result instanceof Integer) {
            switch ((Integer) result) {
                case 2:
                    if (callback != null)
                        callback.onSuccess(0);
                    break;
                case 0:
                    if (callback != null)
                        callback.onFail(null);
                    break;
                case 3:
                    if (callback != null)
                        callback.onSuccess(1);
                    break;
                default:
            }
        }
    }
}
