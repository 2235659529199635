/*
 * Builds the dialog body for joining an enterprise network (user id plus password) picked from a
 * scan, and runs the connect-then-share flow. The host passes a ScanResult through setExtra, which
 * fills the SSID label. Connect must come after that, because onClick reads scanResult. Connect
 * packs the scan data, the typed credentials and the last known location into a Wifi, registers a
 * one-shot connection listener, asks WifiUtil to join, then closes the dialog and fires the
 * optional onConnect callback. When the connection lands on the chosen access point, the network
 * is saved locally and the user is asked whether to send it to the server too.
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
import vn.me.wifishare.WifiConnectionReceiver;
import vn.me.wifishare.WifiConnectionReceiver.OnWifiConnected;
import vn.me.wifishare.WifiPreference;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.model.Wifi;
import vn.me.wifishare.model.WifiScanResult;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.network.NetworkService.NetworkCallback;
import vn.me.wifishare.ui.WifiShareDialog.DialogButtonClickCallback;
import vn.me.wifishare.util.DialogUtil;
import vn.me.wifishare.util.WifiUtil;

public class AddWifiEAPFragment extends BaseDialogFragment {
	/**
	 * Kept for inflating, string lookups and toasts inside the listener callbacks, which run after
	 * onClick has returned.
	 */
	private Context context;
	private View root;
	private TextView tvSSID;
	private EditText etUserId, 
					 etPassword;
	private Button btnConnect,
				   btnCancel;				   
	
	/**
	 * Set by initAfterSetExtras; stays null until setExtra is called with a non-null payload.
	 */
	private ScanResult scanResult;
	
	/**
	 * Optional callbacks run after the dialog is hidden; either may be null.
	 */
	private DialogButtonClickCallback onConnect, onCancel;
	
	/**
	 * Inflates the layout with no parent and points both buttons at this object's onClick, so the
	 * view is ready before any host calls getRootView.
	 */
	public AddWifiEAPFragment(Context context) {
		super();
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        root = inflater.inflate(R.layout.dialog_add_network_eap, null, false);
        
        tvSSID = (TextView) root.findViewById(R.id.add_network_eap_tvSSID);
        etUserId = (EditText) root.findViewById(R.id.add_network_eap_etUserId);
        etPassword = (EditText) root.findViewById(R.id.add_network_eap_etPassword);
        
        btnConnect = (Button) root.findViewById(R.id.add_network_eap_btnConnect);
        btnConnect.setOnClickListener(this);
        btnCancel = (Button) root.findViewById(R.id.add_network_eap_btnCancel);
		btnCancel.setOnClickListener(this);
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
		// The payload is cast without a type check, so callers must pass a ScanResult.
		if (extras != null) {
			scanResult = (ScanResult) extras;
			tvSSID.setText(scanResult.SSID);
		}
	}
	
	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.add_network_eap_btnConnect:
			// Only the password is checked; an empty password stops here with no message, and an
			// empty user id still goes through.
			if (checkPasswordValid()) {
				final Wifi info = new Wifi();
				info.setWifiName(scanResult.SSID);
				// The BSSID is stored upper-cased as the network id.
				info.setWifiId(scanResult.BSSID.toUpperCase());
				info.setUserId(etUserId.getText().toString());
				info.setWifiPassword(etPassword.getText().toString());
				Location myLocation = WifiPreference.getInstance().getMyLocation();
				if (myLocation != null) {
					info.setLatitude(myLocation.getLatitude());
					info.setLongitude(myLocation.getLongitude());
				}
				// The security mode is derived from the capabilities string of the scan entry.
				info.setSecurityMode(WifiUtil.getSecurityMode(scanResult.capabilities));
				// Marks the network being joined, as AddWifiFragment does.
				WifiScanResult.connectingWifiBSSID = info.getWifiId();
				WifiScanResult.connectingWifiSSID = info.getWifiName();
				
				// The listener removes itself on both success and failure, so it handles one
				// outcome only; connecting progress is ignored.
				WifiConnectionReceiver.registerWifiConnectionListener(new OnWifiConnected() {
					
					@Override
					public void onConnectedSuccess() {
						WifiConnectionReceiver.unregisterWifiConnectionListener(this);
						// A success event may concern a different network, so the current BSSID is
						// compared with the scanned one first; on a mismatch only a disconnect
						// toast is shown and nothing is saved.
						if (!checkConnectedToPreviousChooseWifi()) {
							Toast.makeText(context, context.getString(R.string.disconnect), Toast.LENGTH_SHORT).show();
						}
						else {
							// add wifi to local db
							WifiShareApplication.databaseHandler.insertWifiLocal(info);
							
							// The positive button sends the network to the server under a wait
							// dialog; the negative button still calls addWifi, with no callback
							// and false as the last argument, then closes all dialogs.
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
													
													DialogUtil.showOkDialog(context, 
																			context.getString(R.string.happy), 
																			context.getString(R.string.share_pass_succ), 
																			null);
												}
						
												@Override
												public void onFail(Throwable exception) {
													// Removes the wait dialog before showing the failure
													// message.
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
			
		case R.id.add_network_eap_btnCancel:
			DialogUtil.hideCurrentDialog();
			if (onCancel != null)
				onCancel.onClick(null);
			break;
		}
	}
	
	/**
	 * True only when a network is connected and its BSSID equals the scanned BSSID ignoring case;
	 * with no connection the answer is false.
	 */
	private boolean checkConnectedToPreviousChooseWifi() {
		WifiInfo info = WifiUtil.getCurrentConnectedWifiInfo(context);
		if (info != null)
			return scanResult.BSSID.equalsIgnoreCase(info.getBSSID());
		return false;
	}
	
	private boolean checkPasswordValid() {
		return etPassword.getText().length() != 0;
	}
}
