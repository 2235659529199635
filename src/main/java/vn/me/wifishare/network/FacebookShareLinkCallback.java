/*
 * Handles the WIFI_RESOURCE reply: it reads the "data" object, persists the share link and name
 * through the database handler, keeps the image value only in NetworkService.imageShareFacebook,
 * and reports 1 or 0 to the owning FacebookShareLinkTask.
 */
package vn.me.wifishare.network;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import vn.me.wifishare.WifiShareApplication;

class FacebookShareLinkCallback implements NetworkService.NetworkCallback {
    final FacebookShareLinkTask task;

    FacebookShareLinkCallback(FacebookShareLinkTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(final Object responseObj) {
        String response = (String) responseObj;
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONObject dataObj = jsonObj.getJSONObject("data");
            String linkShareFacebook = dataObj.optString("linkShareFacebook");
            String nameShareFacebook = dataObj.optString("nameShareFacebook");
            // Unlike the link and name, the image value is held only in a static field, so it
            // lasts only as long as the process and is not read back from the database.
            NetworkService.imageShareFacebook = dataObj.optString("imageShareFacebook");
            WifiShareApplication.databaseHandler.saveLinkShareFacebook(linkShareFacebook);
            WifiShareApplication.databaseHandler.saveNameShareFacebook(nameShareFacebook);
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
