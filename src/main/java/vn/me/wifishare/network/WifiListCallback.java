/*
 * Turns one page of the WIFI_LIST reply into Wifi objects for DoGetWifiDataTask. Each entry in
 * data.wifis fills a Wifi that goes to the database handler, and only when that insert reports
 * true are the name and passwords decrypted with CipherUtil and the Wifi published to the task.
 * After the loop status 2 is published, or 3 when the array is empty. A request failure publishes
 * 0, while a malformed reply goes straight to the progress callback as a RuntimeException.
 */
package vn.me.wifishare.network;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.util.CipherUtil;

class WifiListCallback implements NetworkService.NetworkCallback {
    final DoGetWifiDataTask task;
    private final NetworkService.NetworkProgressCallback callback;

    WifiListCallback(DoGetWifiDataTask task, NetworkService.NetworkProgressCallback callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final Object responseObj) {
        String response = (String) responseObj;
        try {
            JSONObject jsonObj = new JSONObject(response);
            JSONObject data = jsonObj.getJSONObject("data");

            JSONArray wifis = data.getJSONArray("wifis");

            int size = wifis.length();
            // The page status depends on the array size, not on how many entries were inserted:
            // e.g. 5 entries with 2 inserted publish 2 Wifis and then status 2, so the next page
            // is still requested.
            if (size != 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject obj = wifis.optJSONObject(i);
                    // Entries that are not JSON objects are skipped silently.
                    if (obj != null) {
                        Wifi wifi = new Wifi();
                        wifi.setWifiName(obj.optString("wifiName"));
                        wifi.setWifiPassword(obj.optString("wifiPassword"));
                        wifi.setWifiId(obj.optString("wifiId"));
                        wifi.setLatitude(obj.optDouble("latitude"));
                        wifi.setLongitude(obj.optDouble("longitude"));
                        wifi.setAddress(obj.optString("address"));
                        wifi.setTotalActive(obj.optLong("totalActive"));
                        wifi.setLatestActive(obj.optLong("latestActive"));
                        wifi.setUpdatedOn(obj.optLong("updatedOn"));
                        wifi.setUnCheckWifiPassword(obj.optString("unCheckWifiPassword"));

                        // The Wifi is handed to the database while its fields still hold the
                        // received, undecrypted values.
                        boolean result = WifiShareApplication.databaseHandler.insertWifiServer(wifi, false);
                        if (result) {
                            String wifiName = "";
                            String wifiPassword = "";
                            String unCheckWifiPassword = "";

                            // decrypt wifi data
                            try {
                                // If one decrypt throws, that field and the ones after it keep the
                                // empty string: a failure on the password leaves the name
                                // decrypted but both passwords empty, and the Wifi is still
                                // published.
                                wifiName = CipherUtil.decrypt(wifi.getWifiName());

                                // Empty passwords are kept empty without calling decrypt.
                                if (wifi.getWifiPassword().length() == 0)
                                    wifiPassword = "";
                                else
                                    wifiPassword = CipherUtil.decrypt(wifi.getWifiPassword());

                                if (wifi.getUnCheckWifiPassword().length() == 0)
                                    unCheckWifiPassword = "";
                                else
                                    unCheckWifiPassword = CipherUtil.decrypt(wifi.getUnCheckWifiPassword());
                            } catch (Exception e1) {
                                Log.d("NetworkService", e1.toString());
                            }

                            wifi.setWifiName(wifiName);
                            wifi.setWifiPassword(wifiPassword);
                            wifi.setUnCheckWifiPassword(unCheckWifiPassword);
                            task.publishResult(wifi);
                        }
                    }
                }
                task.publishResult(2);
            } else {
                task.publishResult(3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // This path bypasses the task and calls the progress callback directly;
            // WifiPageCallback treats the RuntimeException as a cue to resend client info and
            // restart the download.
            if (callback != null)
                callback.onFail(new RuntimeException("fail token"));
        }
    }

    @Override
    public void onFail(Throwable exception) {
        Log.d("NetworkService getWifiData fail", String.valueOf(exception.getMessage()));
        task.publishResult(0);
    }
}
