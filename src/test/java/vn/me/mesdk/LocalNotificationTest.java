/*
 * Checks Mobo's local notifications. The schedule fetched from the portal is stored, and each
 * entry becomes a repeating RTC_WAKEUP alarm whose PendingIntent request code is the notice id.
 * Firing an alarm shows that notice. Disabling removes every alarm, and release schedules both
 * again.
 */
package vn.me.mesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubserver.MoboPortalServer.Notice;

/** Mobo's local notifications: the portal's schedule, one repeating alarm per entry, the fired notice. */
public class LocalNotificationTest extends MoboTestBase {

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Tells alarms apart by request code, which equals the notice id; a missing alarm fails the
	 * test.
	 */
	private static ScheduledAlarm alarm(int id) {
		for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
			if (shadowOf(a.operation).getRequestCode() == id) return a;
		}
		throw new AssertionError("no alarm for " + id);
	}

	@Test
	public void scheduleIsFetchedAlarmedFiredCancelledAndRestored() throws Exception {
		// Rounded down to a whole second; the trigger assertions below allow up to 999 ms of
		// difference.
		long now = System.currentTimeMillis() / 1000 * 1000;
		long pastStart = now - 90 * 60_000L;
		long futureStart = now + 3600_000L;
		// Notice 7 began 90 minutes ago and repeats every 60 minutes; notice 8 starts in an hour
		// and repeats every 24 * 60 minutes.
		portal.setSchedule(Arrays.asList(new Notice(7, "Share a Wi-Fi", pastStart, 60),
				new Notice(8, "New hotspots", futureStart, 24 * 60)));

		Mobo.updateLocalNotification();
		waitFor("schedule stored", () -> Preference.getInstance(app()).getNotificationLocal() != null);
		Mobo.enableLocalNotification(app());

		assertEquals(2, alarms().getScheduledAlarms().size());
		ScheduledAlarm past = alarm(7);
		// Started 90 minutes ago, every hour: next at start + 2 hours.
		assertEquals(pastStart + 120 * 60_000L, past.triggerAtTime, 999);
		assertEquals(60 * 60_000L, past.interval);
		assertEquals(AlarmManager.RTC_WAKEUP, past.type);
		// A start still in the future is used as the first trigger unchanged, with a daily
		// interval.
		assertEquals(futureStart, alarm(8).triggerAtTime, 999);
		assertEquals(24 * 3600_000L, alarm(8).interval);

		// Firing the alarm and draining the main looper must post exactly one notification, with
		// id 7 and the notice text.
		alarms().fireAlarm(past);
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Share a Wi-Fi", shadowOf(nm).getNotification(7).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Disabling cancels every alarm, and release schedules both again.
		Mobo.disableLocalNotification();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		Mobo.release();
		assertEquals(2, alarms().getScheduledAlarms().size());
	}
}
