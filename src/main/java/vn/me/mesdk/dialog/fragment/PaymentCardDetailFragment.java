/*
 * Card entry screen reached from the payment list. It shows the provider name passed in the extras
 * as its title and checks that serial and code are both filled on submit. The back icon returns to
 * the payment list.
 */
package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import vn.me.mesdk.dialog.fragment.MoboDialog.MoboDialogFragmentType;
import vn.me.mobosdk.R;

public class PaymentCardDetailFragment extends BaseDialogFragment{

	private Context context;
	private View root;
	
	private ImageView btnBack;
	
	private EditText etSerial;
	private EditText etCode;
	
	private Button btnSubmit;
	
	public PaymentCardDetailFragment(Context context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.dialog_payment_card_detail_fragment, null, false);
	
		btnBack = (ImageView) root.findViewById(R.id.payment_detail_ivBack);
		btnBack.setOnClickListener(this);
		
		etSerial = (EditText) root.findViewById(R.id.payment_detail_etSerial);
		etCode = (EditText) root.findViewById(R.id.payment_detail_etCode);
	
		btnSubmit = (Button) root.findViewById(R.id.payment_detail_btnSubmit);
		btnSubmit.setOnClickListener(this);
	}

	@Override
	public View getRootView() {
		return root;
	}
	
	@Override
	protected void initAfterSetExtras() {
		// Runs from setExtra. extras is null when the screen is shown through plain show, and a
		// missing provider key leaves the layout's title text in place.
		if(extras != null) {
			String provider = extras.getString("provider");
			if(provider != null) {
				TextView tvTitle = (TextView) root.findViewById(R.id.payment_detail_tvTitle);
				tvTitle.setText(provider);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.payment_detail_btnSubmit:
			if(!checkCardValid()) {
				Toast.makeText(context, "Xin vui l\u00c3\u00b2ng \u00c4\u2018i\u00e1\u00bb\ufffdn \u00c4\u2018\u00e1\u00ba\u00a7y \u00c4\u2018\u00e1\u00bb\u00a7 th\u00c3\u00b4ng tin", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.payment_detail_ivBack:
			// Back builds a new PaymentFragment, so its list is regenerated rather than restored.
			DialogController.show(context, MoboDialogFragmentType.PAYMENT);
			break;
		}
	}
	
	//#### Others
	private boolean checkCardValid() {
		// Both fields must be non-empty; their content is not checked, so any characters pass.
		return (etSerial.getText().length() != 0) && (etCode.getText().length() != 0);
	}
}
