/*
 * Checks that CancelDialogFragment shows the title and message from its extras and a
 * cancel-labelled button once its root view sits inside a dialog made by DialogUtil. Pressing the
 * button dismisses that dialog and calls the OK listener.
 */
package vn.me.wifishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import vn.me.wifishare.ui.CancelDialogFragment;
import vn.me.wifishare.ui.WifiShareDialog;
import vn.me.wifishare.util.DialogUtil;

public class CancelDialogFragmentTest extends HostTestBase {

	@Test
	public void showsItsExtrasAndItsButtonClosesTheDialogAndCallsBack() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		CancelDialogFragment body = new CancelDialogFragment(activity);
		Bundle extras = new Bundle();
		extras.putString("title", "Sharing");
		extras.putString("message", "Stop sharing this network?");
		body.setExtra(extras);
		// A one-slot array, so the lambda can record that it was called.
		Object[] called = { null };
		body.setOnOkClickListener(val -> called[0] = "cancelled");

		// A dialog of DialogUtil's, with this body as its content.
		WifiShareDialog dialog = DialogUtil.showWaitDialog(activity, "", true, true);
		ViewGroup content = (ViewGroup) dialog.findViewById(R.id.main_frContent);
		content.removeAllViews();
		content.addView(body.getRootView());
		// Idling the main looper lets queued work in the dialog finish before the views are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		View root = body.getRootView();
		assertEquals("Sharing", ((TextView) root.findViewById(R.id.ok_tvTitle)).getText().toString());
		assertEquals("Stop sharing this network?", ((TextView) root.findViewById(R.id.ok_tvMessage)).getText().toString());
		TextView button = (TextView) root.findViewById(R.id.ok_btnOK);
		assertEquals(activity.getString(R.string.label_cancel), button.getText().toString());
		// The button must be on screen with a real width, not just present in the layout.
		assertTrue(button.isShown() && button.getWidth() > 0);

		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The button closes the dialog it was placed in, even though that dialog came from
		// DialogUtil rather than from the body.
		assertFalse(dialog.isShowing());
		assertEquals("cancelled", called[0]);
	}
}
