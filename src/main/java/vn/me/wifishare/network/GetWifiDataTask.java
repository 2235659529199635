package vn.me.wifishare.network;

import android.content.Context;
import android.os.AsyncTask;

import vn.me.wifishare.model.WifiListCommand;

class GetWifiDataTask extends AsyncTask<Void, Integer, Void> {
    int page = 0;

    private final Context context;
    private final WifiListCommand wifiList;
    private final NetworkService.NetworkProgressCallback callback;

    GetWifiDataTask(Context context, WifiListCommand wifiList, NetworkService.NetworkProgressCallback callback) {
        this.context = context;
        this.wifiList = wifiList;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        NetworkService.doGetWifiData(context, wifiList, page, new WifiPageCallback(this, callback, context, wifiList));
        return null;
    }
}
