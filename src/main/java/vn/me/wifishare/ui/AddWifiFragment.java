/*
 * Builds the dialog body for entering a network password, joining the network and then offering to
 * share it. setExtra accepts either a ScanResult from a scan or a WifiInfo for a current
 * connection; either one fills a template Wifi held in the wifi field and sets the SSID label.
 * Connect copies that template, the typed password and the last known location into a fresh Wifi,
 * registers a one-shot connection listener, asks WifiUtil to join, closes the dialog and runs the
 * optional onConnect callback. Once the connection is confirmed on the expected access point, the
 * network is saved locally and, if the user agrees, sent to the server, refreshing the scan list
 * on success.
 */
package vn.me.wifishare.ui;

import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import vn.me.wifishare.R;
import vn.me.wifishare.ScanWifiActivity;
import vn.me.wifishare.WifiConnectionReceiver;
import vn.me.wifishare.WifiConnectionReceiver.OnWifiConnected;
import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.constant.SecurityMode;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.network.NetworkService.NetworkCallback;
import vn.me.wifishare.ui.WifiShareDialog.DialogButtonClickCallback;
import vn.me.wifishare.util.DialogUtil;
import vn.me.wifishare.util.WifiUtil;

public class AddWifiFragment extends BaseDialogFragment {
	private Context context;
	private View root;
	private TextView tvSSID;
	private EditText etPassword;
	private Button btnConnect,
				   btnCancel;
	
	/**
	 * Created in the constructor and filled by initAfterSetExtras; onClick and
	 * checkConnectedToPreviousChooseWifi read its name, id and security mode.
	 */
	private Wifi wifi;
	/**
	 * Set only for a ScanResult payload; with a WifiInfo payload it stays null and is passed to
	 * connectToAP as it is.
	 */
	ScanResult scanResult;
	
	private DialogButtonClickCallback onConnect, onCancel;
	
	/**
	 * Inflates the layout with no parent and points both buttons at this object's onClick, so the
	 * view is ready before getRootView is called.
	 */
	public AddWifiFragment(Context context) {
		super();
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.dialog_add_network, null, false);
        
        tvSSID = (TextView) root.findViewById(R.id.add_network_tvSSID);
        etPassword = (EditText) root.findViewById(R.id.add_network_etPassword);
        
        btnConnect = (Button) root.findViewById(R.id.add_network_btnConnect);
        btnConnect.setOnClickListener(this);
        btnCancel = (Button) root.findViewById(R.id.add_network_btnCancel);
		btnCancel.setOnClickListener(this);
		
		wifi = new Wifi();
	}
	
	public void setButtonClickListener(DialogButtonClickCallback onConnect, DialogButtonClickCallback onCancel) {
		this.onConnect = onConnect;
		this.onCancel = onCancel;
	}
	
	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	protected void initAfterSetExtras() {
		if (extras != null) {
			// A payload of any other type is ignored, and the template stays empty.
			if (extras instanceof ScanResult) {
				scanResult = (ScanResult) extras;
				wifi.setWifiName(scanResult.SSID);
				// The BSSID is stored upper-cased as the network id.
				wifi.setWifiId(scanResult.BSSID.toUpperCase());
				wifi.setSecurityMode(WifiUtil.getSecurityMode(scanResult.capabilities));
				tvSSID.setText(scanResult.SSID);
			}
			else if (extras instanceof WifiInfo) {
				WifiInfo info = (WifiInfo) extras;
				// WifiInfo.getSSID can return the name wrapped in quotes, unlike ScanResult.SSID, so
				// the quotes are removed from the name that is stored and sent.
				wifi.setWifiName(WifiScanResult.removeDoubleQuotes(info.getSSID()));
				wifi.setWifiId(info.getBSSID().toUpperCase());
				// The label shows the SSID exactly as returned, quotes included.
				tvSSID.setText(info.getSSID());
			}
		}
	}
	
	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.add_network_btnConnect:
			// An open network lets an empty password through.
			if (checkPasswordValid() || (wifi.getSecurityMode() == SecurityMode.OPEN)) {
				// A new Wifi is built so the listener below keeps its own copy of what was typed
				// at click time.
				final Wifi info = new Wifi();
				info.setWifiName(wifi.getWifiName());
				// Ids set by initAfterSetExtras are already upper-case, so upper-casing again
				// leaves them unchanged.
				info.setWifiId(wifi.getWifiId().toUpperCase());
				info.setWifiPassword(etPassword.getText().toString());
				info.setBssid(wifi.getBssid());
				Location myLocation = WifiPreference.getInstance().getMyLocation();
				if (myLocation != null) {
					info.setLatitude(myLocation.getLatitude());
					info.setLongitude(myLocation.getLongitude());
				}
				info.setSecurityMode(wifi.getSecurityMode());
				// Static fields on WifiScanResult record which network is being joined.
				WifiScanResult.connectingWifiBSSID = info.getWifiId();
				WifiScanResult.connectingWifiSSID = info.getWifiName();
				
				// The listener removes itself on both success and failure, so it handles one
				// outcome only; connecting progress is ignored.
				WifiConnectionReceiver.registerWifiConnectionListener(new OnWifiConnected() {
					
					@Override
					public void onConnectedSuccess() {
						WifiConnectionReceiver.unregisterWifiConnectionListener(this);
						// The current BSSID is compared with the template id; on a mismatch only a
						// disconnect toast is shown and nothing is saved.
						if (!checkConnectedToPreviousChooseWifi()) {
							Toast.makeText(context, context.getString(R.string.disconnect), Toast.LENGTH_SHORT).show();
						}
						else {
							// add wifi to local db
							WifiShareApplication.databaseHandler.insertWifiLocal(info);
							
							// The choice dialog is hosted by the current activity, while the later
							// wait and result dialogs use the stored context.
							DialogUtil.showOkCancelDialog(WifiShareApplication.currentActivity, 
									context.getString(R.string.message), 
									context.getString(R.string.connected_with, info.getWifiName()),
									new DialogButtonClickCallback() {
								
										@Override
										public void onClick(Object callbackData) {
											DialogUtil.hideAllDialogs();
											// The wait dialog goes up before the request so the
											// success or failure handler can follow it with its
											// own message.
											DialogUtil.showWaitDialog(context, context.getString(R.string.processing), true);
											
											// add wifi news to server
											NetworkService.addWifi(context, info, new NetworkCallback() {
						
												@Override
												public void onSuccess(Object callbackData) {
													// add to database server
													WifiShareApplication.databaseHandler.insertWifiServer(info);
													
													// The list adapter is told to redraw only when the
													// foreground activity is the scan screen, so that
													// list reflects the save.
													if (WifiShareApplication.currentActivity instanceof ScanWifiActivity) {
														ScanWifiActivity scanActivity = (ScanWifiActivity) WifiShareApplication.currentActivity;
														scanActivity.adapter.notifyDataSetChanged();
													}
													
													DialogUtil.showOkDialog(context, 
																			context.getString(R.string.happy), 
																			context.getString(R.string.share_pass_succ), 
																			null);
												}
						
												@Override
												public void onFail(Throwable exception) {
													DialogUtil.hideCurrentDialog();
													DialogUtil.showOkDialog(context, 
															context.getString(R.string.message), 
															context.getString(R.string.share_pass_fail), 
															null);
												}
											}, true);
										} 
													
									}, new DialogButtonClickCallback() {
														
										@Override
										public void onClick(Object callbackData) {
											// Declining still calls addWifi, with no callback and
											// false as the last argument, then closes all dialogs.
											NetworkService.addWifi(context, info, null, false);
											DialogUtil.hideAllDialogs();
										}
									});
						}
					}
						
					@Override
					public void onConnectedFail(String failReason) {
						WifiConnectionReceiver.unregisterWifiConnectionListener(this);
					}

					@Override
					public void onConnecting(String message) { }
				});
				// The listener is registered before the join request so the outcome of this
				// request can be caught.
				WifiUtil.connectToAP(context, info, scanResult);
				
				// The dialog closes right after the request is made; the result arrives later
				// through the listener.
				DialogUtil.hideCurrentDialog();
				
				if (onConnect != null)
					onConnect.onClick(null);
			}
			break;
			
		case R.id.add_network_btnCancel:
			DialogUtil.hideCurrentDialog();
			if (onCancel != null)
				onCancel.onClick(null);
			break;
		}
	}
	
	/**
	 * Compares with the template id from the payload, ignoring case; with no current connection
	 * the answer is false.
	 */
	private boolean checkConnectedToPreviousChooseWifi() {
		WifiInfo info = WifiUtil.getCurrentConnectedWifiInfo(context);
		if (info != null)
			return wifi.getWifiId().equalsIgnoreCase(info.getBSSID());
		return false;
	}
	
	/**
	 * Only the length is tested, so any non-empty text passes, including spaces.
	 */
	private boolean checkPasswordValid() {
		return etPassword.getText().length() != 0;
	}
}
