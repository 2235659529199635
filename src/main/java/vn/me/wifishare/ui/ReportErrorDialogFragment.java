/*
 * Builds a dialog that lists four fixed problem reasons for a shared network and sends the chosen
 * one to the server. setExtra with a Bundle supplies the network id under "wifiId". Tapping a
 * reason builds a UserWifiActive marked as failed, with that reason text, sends it through
 * NetworkService.activeWifi with toasts for the result, and then closes the dialog. The cancel
 * button only closes it.
 */
package vn.me.wifishare.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import vn.me.wifishare.R;
import vn.me.wifishare.model.UserWifiActive;
import vn.me.wifishare.network.NetworkService;
import vn.me.wifishare.network.NetworkService.NetworkCallback;
import vn.me.wifishare.util.DialogUtil;

public class ReportErrorDialogFragment extends BaseDialogFragment {
	private View root;
	private TextView tvTitle;
	private ListView lvContent;
	private Button btnCancel;
	private ArrayAdapter<String> adapter;
	private String[] contentTexts;
	/**
	 * Replaced by the Bundle value in initAfterSetExtras, which is null when the key is absent.
	 */
	private String wifiId = "";
	
	public ReportErrorDialogFragment(final Context context) {
		// The array order is the row order, and the tapped row's text is sent as the report
		// message.
		contentTexts = new String[]{context.getString(R.string.report_pass_fail),
				context.getString(R.string.report_connect_level),
				context.getString(R.string.report_connect_lag),
				context.getString(R.string.report_change_password)};
		root = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_report_error, null, false);
		tvTitle = (TextView) root.findViewById(R.id.tvReportErrorTitle);
		lvContent = (ListView) root.findViewById(R.id.lvReportErrorContent);
		btnCancel = (Button) root.findViewById(R.id.btnCancelReportError);
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogUtil.hideCurrentDialog();
			}
		});
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contentTexts) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Every row, recycled or new, has its text color forced to black.
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setTextColor(Color.BLACK);
				return v;
			}
		};
		lvContent.setAdapter(adapter);
		lvContent.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The report is built at tap time, so it carries whatever wifiId the last setExtra
				// supplied.
				UserWifiActive active = new UserWifiActive();
				active.setConnectState(false);
				// The message is the localized display string of the row, not a code.
				active.setMsg(contentTexts[position]);
				active.setStatus(false);
				active.setWifiId(wifiId);
				
				NetworkService.activeWifi(active, new NetworkCallback() {
					
					@Override
					public void onSuccess(Object callbackData) {
						Toast.makeText(context, context.getString(R.string.succ_reported), Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFail(Throwable exception) {
						Toast.makeText(context, context.getString(R.string.fail_reported), Toast.LENGTH_SHORT).show();
					}
				});
				
				// The dialog closes right after activeWifi is called; the result toasts use the
				// constructor's context, so they can show after the dialog is gone.
				DialogUtil.hideCurrentDialog();
			}
			
		});
	}
	
	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	protected void initAfterSetExtras() {
		if (extras != null) {
			// The payload must be a Bundle; only its "wifiId" key is read.
			Bundle bundle = (Bundle) extras;
			wifiId = bundle.getString("wifiId");
		}
	}
}
