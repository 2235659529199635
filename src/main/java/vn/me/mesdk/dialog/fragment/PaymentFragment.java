/*
 * Payment list screen: it fills a ListView through PaymentAdapter with 20 generated entries and
 * reacts to item taps by entry type. Type 1 opens the card detail screen, passing the entry title
 * as the provider extra. Type 2 opens an SMS composer prefilled with the entry's phone and
 * message. Type 0 does nothing on tap.
 */
package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Random;

import vn.me.mobosdk.R;

public class PaymentFragment extends BaseDialogFragment{

	private Context context;
	private View root;
	
	private PaymentAdapter paymentAdapter;
	private ListView lvPayment;
	
	public PaymentFragment(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.dialog_payment_fragment, null, false);
	
		paymentAdapter = new PaymentAdapter(context);			
		// Data is loaded into the adapter before the adapter is attached to the list at the end of
		// the constructor.
		paymentAdapter.setData(makeTestData());

		lvPayment = (ListView) root.findViewById(R.id.payment_lvPayment);
		lvPayment.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PaymentItemDataHolder data = paymentAdapter.getItem(position);
				switch (data.type) {
				case 1: // card
					Bundle extras = new Bundle();
					extras.putString("provider", data.title);
					DialogController.showWithExtras(context, MoboDialog.MoboDialogFragmentType.PAYMENT_CARD_DETAIL, extras);
					break;
				case 2: // SMS
					openDefaultSMSComposer(data.desPhone, data.desSMS);
					break;
				default:
					break;
				}
			}
		});
		lvPayment.setAdapter(paymentAdapter);
	}
	
	private ArrayList<PaymentItemDataHolder> makeTestData() {
		ArrayList<PaymentItemDataHolder> rs = new ArrayList<PaymentItemDataHolder>();
		
		Random r = new Random();
		for(int i = 0; i < 20; i++) {
			PaymentItemDataHolder data = new PaymentItemDataHolder();
			// nextInt(3) yields 0, 1 or 2, matching the three cases. Each title suffix from
			// nextInt(10) adds a digit from 0 to 9.
			int type = r.nextInt(3);
			data.type = type;
			switch (type) {
			case 0:
				data.title = "N\u00e1\u00ba\u00a1p th\u00e1\u00ba\u00bb c\u00c3\u00a0o " + r.nextInt(10);
				break;
			case 1:
				data.title = "Th\u00e1\u00ba\u00bb c\u00c3\u00a0o " + r.nextInt(10);
				break;
			case 2:
				data.title = "10.000 VND = 50 V\u00c3\u00a0ng " + r.nextInt(10);
				// Only type 2 entries get desSMS and desPhone. These stay null for types 0 and 1,
				// which never reach the SMS path.
				data.desSMS = "TTT Nap cumosy 12002651 " + r.nextInt(10);
				data.desPhone = "7665 " + r.nextInt(10);
				break;
			default:
				break;
			}
			rs.add(data);
		}
		return rs;
	}
	
	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
	//### Others
	private void openDefaultSMSComposer(String to, String sms) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		// The mms-sms type with the address and sms_body extras asks a messaging app to open a
		// prefilled draft, and createChooser lets the user pick the app.
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", to);
		sendIntent.putExtra("sms_body", sms);
		context.startActivity(Intent.createChooser(sendIntent, "Ch\u00e1\u00bb\ufffdn ph\u00e1\u00ba\u00a7n m\u00e1\u00bb\ufffdm nh\u00e1\u00ba\u00afn tin:"));
	}
}
