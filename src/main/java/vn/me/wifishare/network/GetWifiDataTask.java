/*
 * Starts the paged download of the wifi list: doInBackground requests the current page through
 * NetworkService.doGetWifiData with a WifiPageCallback, which increments page and requests again
 * after each non-empty page.
 */
package vn.me.wifishare.network;

import android.content.Context;
import android.os.AsyncTask;

import vn.me.wifishare.model.WifiListCommand;

class GetWifiDataTask extends AsyncTask<Void, Integer, Void> {
    /**
     * Starts at 0; WifiPageCallback increments it directly.
     */
    int page = 0;

    private final Context context;
    private final WifiListCommand wifiListCommand;
    private final NetworkService.NetworkProgressCallback callback;

    GetWifiDataTask(Context context, WifiListCommand wifiListCommand, NetworkService.NetworkProgressCallback callback) {
        this.context = context;
        this.wifiListCommand = wifiListCommand;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        NetworkService.doGetWifiData(context, wifiListCommand, page, new WifiPageCallback(this, callback, context, wifiListCommand));
        return null;
    }
}
