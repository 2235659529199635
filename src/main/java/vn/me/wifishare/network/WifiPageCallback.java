package vn.me.wifishare.network;

import android.content.Context;

import vn.me.wifishare.model.WifiListCommand;

class WifiPageCallback implements NetworkService.NetworkProgressCallback {
    final GetWifiDataTask task;
    private final NetworkService.NetworkProgressCallback callback;
    private final Context context;
    private final WifiListCommand wifiList;

    WifiPageCallback(GetWifiDataTask task, NetworkService.NetworkProgressCallback callback, Context context, WifiListCommand wifiList) {
        this.task = task;
        this.callback = callback;
        this.context = context;
        this.wifiList = wifiList;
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
                NetworkService.doGetWifiData(context, wifiList, task.page, this);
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
        if (e instanceof RuntimeException) {
            NetworkService.sendClientInfo(context, new NextPageCallback(this, context, wifiList, callback));
        } else {
            if (callback != null)
                callback.onFail(e);
        }
        task.cancel(true);
    }
}
