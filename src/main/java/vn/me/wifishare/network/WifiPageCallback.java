/*
 * Drives paging for GetWifiDataTask: each Wifi is forwarded to the caller, a status of 0 (a
 * non-empty page) bumps task.page and requests the next page, and 1 (an empty page) ends with
 * onSuccess(null). For example, pages 0 and 1 with data and an empty page 2 cause three requests
 * before success.
 */
package vn.me.wifishare.network;

import android.content.Context;

import vn.me.wifishare.model.WifiListCommand;

class WifiPageCallback implements NetworkService.NetworkProgressCallback {
    final GetWifiDataTask task;
    private final NetworkService.NetworkProgressCallback callback;
    private final Context context;
    private final WifiListCommand wifiListCommand;

    WifiPageCallback(GetWifiDataTask task, NetworkService.NetworkProgressCallback callback, Context context, WifiListCommand wifiListCommand) {
        this.task = task;
        this.callback = callback;
        this.context = context;
        this.wifiListCommand = wifiListCommand;
    }

    @Override
    public void onProgressUpdate(Object object) {
        if (callback != null)
            callback.onProgressUpdate(object);
    }

    @Override
    public void onSuccess(Object response) {
        int state = (Integer) response;
        switch (state) {
            case 0:
                task.page++;
                NetworkService.doGetWifiData(context, wifiListCommand, task.page, this);
                break;
            case 1:
                if (callback != null)
                    callback.onSuccess(null);
                break;
            default:
        }
    }

    @Override
    public void onFail(Throwable e) {
        // A RuntimeException comes from an unparsable list reply; client info is sent again and
        // NextPageCallback restarts from page 0, while any other error, including null, goes to
        // the caller.
        if (e instanceof RuntimeException) {
            NetworkService.sendClientInfo(context, new NextPageCallback(this, context, wifiListCommand, callback));
        } else {
            if (callback != null)
                callback.onFail(e);
        }
        task.cancel(true);
    }
}
