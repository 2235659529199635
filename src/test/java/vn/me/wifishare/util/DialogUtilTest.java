/*
 * Shows DialogUtil's dialogs over the scan screen that ScanHostBase provides, and inspects them
 * through the latest shadow dialog. record() builds callbacks that append their button name to
 * called, plus " while open" if the latest dialog was still showing. The expected strings
 * therefore check which callbacks ran, in what order, and that each dialog had closed before its
 * callback.
 */
package vn.me.wifishare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vn.me.wifishare.R;
import vn.me.wifishare.ScanHostBase;
import vn.me.wifishare.WifiShareApplication;
import vn.me.wifishare.ui.WifiShareDialog.DialogButtonClickCallback;

/** DialogUtil's dialogs over the scan screen: how they show, close and chain. */
public class DialogUtilTest extends ScanHostBase {

	/**
	 * JUnit creates a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> called = new ArrayList<String>();

	/** Records the button, and whether its dialog was still open when the callback ran. */
	private DialogButtonClickCallback record(final String name) {
		return new DialogButtonClickCallback() {
			public void onClick(Object value) {
				called.add(name + (ShadowDialog.getLatestDialog().isShowing() ? " while open" : ""));
			}
		};
	}

	@Test
	public void okDialogClosesTheOthersAndItsButtonClosesItBeforeTheCallback() throws Exception {
		DialogUtil.showWaitDialog(screen, "Waiting", true);
		Dialog wait = dialog();
		DialogUtil.showOkDialog(screen, "Title", "Text", record("ok"));
		// Idling lets the wait dialog's dismissal run.
		idle();
		assertFalse(wait.isShowing());
		assertEquals("Title", dialogText(R.id.ok_tvTitle));
		assertEquals("Text", dialogText(R.id.ok_tvMessage));
		Dialog ok = dialog();
		click(R.id.ok_btnOK);
		assertFalse(ok.isShowing());
		// "[ok]" without " while open" shows the dialog was dismissed before the callback ran.
		assertEquals("[ok]", called.toString());
	}

	@Test
	public void okCancelDialogClosesAndCallsTheChosenSide() throws Exception {
		DialogUtil.showOkCancelDialog(screen, "Title", "Share?", record("yes"), record("no"));
		assertEquals("Title", dialogText(R.id.yes_no_tvTitle));
		assertEquals("Share?", dialogText(R.id.yes_no_tvContent));
		Dialog first = dialog();
		click(R.id.yes_no_btnCancel);
		assertFalse(first.isShowing());
		DialogUtil.showOkCancelDialog(screen, "Title", "Share?", record("yes"), record("no"));
		click(R.id.yes_no_btnOk);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Cancel on the first dialog and OK on the second ran in that order, each after its dialog
		// closed.
		assertEquals("[no, yes]", called.toString());
	}

	@Test
	public void waitDialogShowsItsMessageOverAnotherAndHideCurrentClosesOnlyIt() throws Exception {
		// Null callbacks are accepted when the buttons are never pressed.
		DialogUtil.showOkCancelDialog(screen, "Title", "Share?", null, null);
		Dialog below = dialog();
		DialogUtil.showWaitDialog(screen, "Processing", false);
		Dialog wait = dialog();
		assertEquals("Processing", dialogText(R.id.wait_tvMessage));
		wait.onBackPressed();
		// A wait dialog shown with cancelable false ignores the back press.
		assertTrue("not cancelable", wait.isShowing());
		// Closes only the top dialog, leaving the one below showing until hideAllDialogs.
		DialogUtil.hideCurrentDialog();
		idle();
		assertFalse(wait.isShowing());
		assertTrue(below.isShowing());
		DialogUtil.hideAllDialogs();
		assertFalse(below.isShowing());
	}

	@Test
	public void reportDialogSendsTheChosenReasonForTheNetworkAndCloses() throws Exception {
		server.addWifi("AA:07:00:00:00:01", "Cafe", "pw-cafe", 0, 0, "");
		DialogUtil.showReportDialog(screen, "AA:07:00:00:00:01");
		Dialog report = dialog();
		ListView reasons = (ListView) report.findViewById(R.id.lvReportErrorContent);
		assertEquals(4, reasons.getCount());
		// Picking position 1 must send the report_connect_level reason.
		reasons.performItemClick(null, 1, 1);
		idle();
		assertFalse(report.isShowing());
		waitFor("report", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app().getString(R.string.succ_reported), ShadowToast.getTextOfLatestToast());
		// The server stores a report as the device ID, ": " and the chosen reason text.
		assertEquals("[" + WifiShareApplication.databaseHandler.getDeviceID() + ": "
				+ app().getString(R.string.report_connect_level) + "]", server.wifi("AA:07:00:00:00:01").reports.toString());
	}
}
