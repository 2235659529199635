/*
 * Resumes the wifi download after client info has been resent: on success it calls
 * NetworkService.getWifiData again, which starts a fresh GetWifiDataTask from page 0, and on
 * failure it passes the error to the original progress callback.
 */
package vn.me.wifishare.network;

import android.content.Context;

import vn.me.wifishare.model.WifiListCommand;

class NextPageCallback implements NetworkService.NetworkCallback {
    final WifiPageCallback pageCallback;
    private final Context context;
    private final WifiListCommand wifiListCommand;
    private final NetworkService.NetworkProgressCallback callback;

    NextPageCallback(WifiPageCallback pageCallback, Context context, WifiListCommand wifiListCommand, NetworkService.NetworkProgressCallback callback) {
        this.pageCallback = pageCallback;
        this.context = context;
        this.wifiListCommand = wifiListCommand;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Object response) {
        // The response is ignored; only the fact of success matters.
        NetworkService.getWifiData(context, wifiListCommand, callback);
    }

    @Override
    public void onFail(Throwable e) {
        if (callback != null)
            callback.onFail(e);
    }
}
