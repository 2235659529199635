/*
 * Row data: type picks the tap action, and the SMS fields are used by type 2.
 */
package vn.me.mesdk.dialog.fragment;

public class PaymentItemDataHolder {

	public int type;
	
	public String title;
	public String desSMS;
	public String desPhone;
}
