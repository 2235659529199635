/*
 * Handles the server reply to a client-info request: it reads the "data" object, stores its
 * secretKey and key values through the application's database handler, and reports 1 to the owning
 * SendClientInfoTask on success, or 0 when parsing fails or the request itself fails.
 */
package vn.me.wifishare.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import vn.me.wifishare.WifiShareApplication;

class ClientInfoCallback implements NetworkService.NetworkCallback {
    final SendClientInfoTask task;

    ClientInfoCallback(SendClientInfoTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(final Object responseObj) {
        String response = (String) responseObj;
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONObject dataObj = jsonObj.getJSONObject("data");
            // optString yields an empty string when a field is absent, so a reply without these
            // keys still counts as success.
            String secretKey = dataObj.optString("secretKey");
            String key = dataObj.optString("key");
            WifiShareApplication.databaseHandler.saveSecretKey(secretKey);
            WifiShareApplication.databaseHandler.saveEncryptionKey(key);
        } catch (JSONException e) {
            e.printStackTrace();
            task.publishResult(0);
            return;
        }
        task.publishResult(1);
    }

    @Override
    public void onFail(Throwable exception) {
        Log.d("NetworkService sendClientInfo fail", String.valueOf(exception.getMessage()));
        task.publishResult(0);
    }
}
