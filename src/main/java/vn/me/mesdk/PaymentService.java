/*
 * Handles SMS payments through a singleton whose context is replaced on every getInstance call.
 * handlePayment dispatches only the "pay_sms" method: it opens the system SMS composer prefilled
 * with phone and message and registers receivers for SMS_SENT and SMS_DELIVERED broadcasts.
 * sendSMS instead asks for confirmation in a dialog. On OK, doSendSMS checks for a SIM, sends
 * through SmsManager with an SMS_SENT PendingIntent, and shows a result dialog from a one-shot
 * receiver. Dialogs are built on the stored context, so it must be an Activity able to show them.
 */
package vn.me.mesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import vn.me.mesdk.utils.Utilities;

public class PaymentService {

	/**
	 * The single shared instance, holding whichever context the latest getInstance call passed.
	 */
	private static PaymentService paymentService;
	private Context context;
	public final static String TYPE_SMS = "pay_sms";

	private PaymentService(Context context) {
		this.context = context;
	}

	public static PaymentService getInstance(Context context) {
		if (paymentService == null) {
			paymentService = new PaymentService(context);
		}
		// The context is replaced even on an existing instance, so dialogs and receivers use the
		// newest caller's context.
		paymentService.setContext(context);
		return paymentService;
	}

	public void handlePayment(Bundle bundle) throws Exception {
		String method = bundle.getString("method");
		// A missing or empty "method" throws; any other unknown method is ignored silently.
		if (Utilities.isNullOrEmpty(method)) {
			throw new Exception("Method variable is empty or null.");
		}
		if (method.equals(TYPE_SMS)) {
			this.showSMSComposer(bundle.getString("phone"),
					bundle.getString("message"));

		}
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Nothing is sent until the user taps OK, and Cancel just closes the dialog. The dialog text
	 * embeds phoneNumber through its %s placeholder.
	 */
	public void sendSMS(final String phoneNumber, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(Utilities.getAppName(context));
		builder.setMessage(String
				.format("\u00c4\ufffd\u00e1\u00bb\u0192 th\u00e1\u00bb\u00b1c hi\u00e1\u00bb\u2021n ch\u00e1\u00bb\u00a9c n\u00c4\u0192ng n\u00c3\u00a0y ch\u00c6\u00b0\u00c6\u00a1ng tr\u00c3\u00acnh s\u00e1\u00ba\u00bd g\u00e1\u00bb\u00adi tin nh\u00e1\u00ba\u00afn t\u00e1\u00bb\u203ai s\u00e1\u00bb\u2014 %s. B\u00e1\u00ba\u00a1n c\u00c3\u00b3 \u00c4\u2018\u00e1\u00bb\u201cng \u00c3\u00bd kh\u00c3\u00b4ng?",
						phoneNumber));

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Exceptions such as the missing-SIM one are only printed here.
					doSendSMS(phoneNumber, message);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void doSendSMS(String phoneNumber, String message) throws Exception {
		Log.d("MGOSDK", "Start send SMS.");

		TelephonyManager telMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getSimState();
		// Only an absent SIM aborts, with a toast and an exception; other SIM states still attempt
		// the send.
		switch (simState) {
		case TelephonyManager.SIM_STATE_ABSENT: {
			Toast.makeText(this.context, "Please insert SIM Card",
					Toast.LENGTH_SHORT).show();
			throw new Exception("No SIM Card in device");
		}

		}

		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both use request code 0 and flags 0, so repeated calls reuse the same broadcast
		// PendingIntents.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,
				new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0,
				new Intent(DELIVERED), 0);

		SmsManager smsManager = SmsManager.getDefault();

		// Multipart messages carry the sent intent on each part and no delivered intents; the result
		// receiver answers the first part's result.
		ArrayList<String> parts = smsManager.divideMessage(message);
		// For example, a message split into 3 parts is sent with three copies of sentPI, while a
		// single part also gets the delivery intent.
		int messageNum = parts.size();
		if (messageNum > 1)
			smsManager.sendMultipartTextMessage(phoneNumber, null, parts,
					new ArrayList<PendingIntent>(Collections.nCopies(messageNum, sentPI)), null);
		else if (messageNum == 1)
			smsManager.sendTextMessage(phoneNumber, null, message, sentPI,
					deliveredPI);
		// Registered after the send call; it unregisters itself on its first result, so each send
		// shows one result dialog.
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				// Any other result code shows nothing. The no-service, null-PDU and radio-off
				// codes share the generic failure text.
				switch (getResultCode()) {
				case Activity.RESULT_OK: {
					// The dialog is built on the service's stored context rather than the
					// receiver's context argument, since a dialog needs the activity.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PaymentService.this.context);
					builder.setTitle(Utilities
							.getAppName(PaymentService.this.context));
					builder.setMessage("\u00c4\ufffd\u00c3\u00a3 g\u00e1\u00bb\u00adi tin nh\u00e1\u00ba\u00afn th\u00c3\u00a0nh c\u00c3\u00b4ng.");

					AlertDialog alert = builder.create();
					alert.show();

					break;
				}
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE: {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PaymentService.this.context);
					builder.setTitle(Utilities
							.getAppName(PaymentService.this.context));
					builder.setMessage("Kh\u00c3\u00b4ng th\u00e1\u00bb\u0192 g\u00e1\u00bb\u00adi tin nh\u00e1\u00ba\u00afn. B\u00e1\u00ba\u00a1n vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra t\u00c3\u00a0i kho\u00e1\u00ba\u00a3n \u00c4\u2018i\u00e1\u00bb\u2021n tho\u00e1\u00ba\u00a1i v\u00c3\u00a0 th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i.");

					AlertDialog alert = builder.create();
					alert.show();
					break;
				}

				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF: {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PaymentService.this.context);
					builder.setTitle(Utilities
							.getAppName(PaymentService.this.context));
					builder.setMessage("Kh\u00c3\u00b4ng th\u00e1\u00bb\u0192 g\u00e1\u00bb\u00adi tin nh\u00e1\u00ba\u00afn. B\u00e1\u00ba\u00a1n vui l\u00c3\u00b2ng ki\u00e1\u00bb\u0192m tra t\u00c3\u00a0i kho\u00e1\u00ba\u00a3n \u00c4\u2018i\u00e1\u00bb\u2021n tho\u00e1\u00ba\u00a1i v\u00c3\u00a0 th\u00e1\u00bb\u00ad l\u00e1\u00ba\u00a1i.");

					AlertDialog alert = builder.create();
					alert.show();
					break;
				}

				}
			}
		}, new IntentFilter(SENT));
		// Logged right after registering; the send result arrives later through the receiver.
		Log.d("MGOSDK", "Finished send SMS.");
	}

	/**
	 * Hands the message to the user's SMS app rather than sending directly. The two receivers
	 * react only if something broadcasts SMS_SENT or SMS_DELIVERED, such as the PendingIntents
	 * from doSendSMS.
	 */
	public void showSMSComposer(String phoneNumber, String message) {

		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		final ProgressDialog spinner = new ProgressDialog(context);
		spinner.setMessage("Sending SMS...");

		// This receiver is never unregistered and shows the spinner on every SMS_SENT result; its
		// result-code cases do nothing.
		context.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Message has been sent
				spinner.show();

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					// sent
					break;

				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					// Could not send
					break;

				case SmsManager.RESULT_ERROR_NO_SERVICE:
					// No service
					break;

				case SmsManager.RESULT_ERROR_NULL_PDU:
					break;

				case SmsManager.RESULT_ERROR_RADIO_OFF:
					break;
				}
			}
		}, new IntentFilter(SENT));

		// Dismisses the spinner and, on RESULT_OK, shows a confirmation dialog; like the sent
		// receiver, it stays registered.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Message has been delivered
				spinner.dismiss();

				switch (getResultCode()) {
				case Activity.RESULT_OK:
					AlertDialog.Builder builder = new AlertDialog.Builder(
							PaymentService.this.context);
					builder.setMessage("SMS deliveried success !");
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					break;
				case Activity.RESULT_CANCELED:
					break;
				}
			}
		}, new IntentFilter(DELIVERED));

		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("address", phoneNumber);
		sendIntent.putExtra("sms_body", message);
		// This MIME type, with the address and sms_body extras, opens the messaging app's compose
		// screen prefilled.
		sendIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(sendIntent);
	}
}
