/*
 * Maps each payment row to one of three layouts and fills its text fields. getItemViewType picks
 * the layout from the row's type. getView then inflates that layout, or reuses a recycled view of
 * the same kind, reaching its TextViews through a holder kept in the view's tag. setData swaps the
 * whole list and asks the ListView to redraw.
 */
package vn.me.mesdk.dialog.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import vn.me.mobosdk.R;

/**
 * Rows of the payment list: type 0 is a header, 1 a card provider, 2 an SMS offer with its phone
 * number and message. Any other type is shown as a header.
 */
public class PaymentAdapter extends BaseAdapter {

	private static final int TYPE_HEADER = 0;
	private static final int TYPE_CARD = 1;
	private static final int TYPE_SMS = 2;
	/**
	 * Must equal the number of distinct values getItemViewType returns (0, 1 and 2), because
	 * ListView keeps one recycle pool per view type.
	 */
	private static final int TYPE_COUNT = 3;
	
	private LayoutInflater inflater;
	/**
	 * Starts empty and setData never stores null, so getCount and getItem need no null check.
	 */
	private ArrayList<PaymentItemDataHolder> data = new ArrayList<PaymentItemDataHolder>();
	
	public PaymentAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the rows; null empties the list.
	 */
	public void setData(ArrayList<PaymentItemDataHolder> data) {
		// The caller's list is stored as is, so changing that list later changes the rows this
		// adapter reports.
		this.data = data != null ? data : new ArrayList<PaymentItemDataHolder>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PaymentItemDataHolder getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a place in the list, not a particular
		// row.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = getItem(position).type;
		if (type == TYPE_CARD || type == TYPE_SMS) {
			return type;
		}
		// A row with any other type, such as 5 or -1, falls back to the header layout and shows
		// only its title.
		return TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PaymentItemDataHolder item = getItem(position);
		// ListView only hands back a convertView of the same view type, so its holder matches.
		switch (getItemViewType(position)) {
		case TYPE_CARD: {
			CardHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.payment_list_item_card, parent, false);
				holder = new CardHolder();
				holder.tvCard = (TextView) convertView.findViewById(R.id.payment_list_item_card_tvCard);
				convertView.setTag(holder);
			} else {
				holder = (CardHolder) convertView.getTag();
			}
			holder.tvCard.setText(item.title);
			break;
		}
		case TYPE_SMS: {
			SMSHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.payment_list_item_sms, parent, false);
				holder = new SMSHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.payment_list_item_sms_tvTitle);
				holder.tvPhone = (TextView) convertView.findViewById(R.id.payment_list_item_sms_tvPhone);
				holder.tvSMS = (TextView) convertView.findViewById(R.id.payment_list_item_sms_tvSMS);
				convertView.setTag(holder);
			} else {
				// The tag was set to an SMSHolder when this view was first inflated for an SMS
				// row, so the cast holds.
				holder = (SMSHolder) convertView.getTag();
			}
			holder.tvTitle.setText(item.title);
			holder.tvPhone.setText(item.desPhone);
			holder.tvSMS.setText(item.desSMS);
			break;
		}
		default: {
			HeaderHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.payment_list_item_header, parent, false);
				holder = new HeaderHolder();
				holder.tvContent = (TextView) convertView.findViewById(R.id.payment_list_item_header_tvContent);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			holder.tvContent.setText(item.title);
			break;
		}
		}
		return convertView;
	}
	
	private static class HeaderHolder {
		TextView tvContent;
	}
	
	private static class CardHolder {
		TextView tvCard;
	}
	
	private static class SMSHolder {
		TextView tvTitle;
		TextView tvPhone;
		TextView tvSMS;
	}
}
