/*
 * Turns a broadcast that carries one scheduled entry, serialized as JSON in the "json" extra, into
 * a status-bar notification. LocalNotification parses that JSON into content, id, a start date and
 * time, and a repeat step. onReceive titles the notification with the app's label, shows the
 * entry's content, uses the app icon, and posts it under the entry's id. A tap opens the app's
 * launch activity and dismisses the notification.
 */
package vn.me.mesdk.localnotify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {
    static final String TAG = "NotificationReceiver";

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.d(TAG, "onReceive");
            // A missing extras bundle or unparseable JSON throws here and is caught by the outer
            // handler, so nothing is posted.
            String json = intent.getExtras().getString("json");
            Log.d(TAG, "onReceive: " + json);
            // Field parse errors are caught inside the constructor, so fields read before the
            // failure keep their values and the rest keep their defaults.
            LocalNotification localNotification = new LocalNotification(new JSONObject(json));
            int icon;
            String contentTitle = "";
            String contentText = localNotification.content;
            String packageName = context.getPackageName();

            // Use the app's own icon and label for the notification
            try {
                ApplicationInfo app = context.getPackageManager().getApplicationInfo(packageName, 0);
                icon = app.icon;
                contentTitle = context.getPackageManager().getApplicationLabel(app).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // If the package can't be resolved, the method returns without posting anything.
                return;
            }

            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(packageName);

            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 0, launchIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            long when = System.currentTimeMillis();
            // The timestamp is the delivery time, not the scheduled start, and auto-cancel removes
            // the notification once it is tapped.
            builder
                    .setTicker(contentText)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setSmallIcon(icon)
                    .setContentIntent(contentIntent)
                    .setWhen(when)
                    .setDefaults(Notification.DEFAULT_SOUND)
                    .setAutoCancel(true);


            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notice = builder.build();

            // Posting under the entry's id means each repeat of the same entry replaces its
            // previous notification instead of stacking.
            nm.notify(localNotification.id, notice);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One schedule entry read from the JSON keys "content", "id", "start_time" as H:M:S,
     * "start_date" as Y/M/D, and "step", which the sender treats as minutes.
     */
    public static class LocalNotification {
        public String content;
        public int id;
        public String startTime;
        public String startDate;
        public int hour;
        public int minute;
        public int second;
        public int year;
        public int month;
        public int day;
        public int step;

        private boolean isError = false;
        public JSONObject jsonObject;

        public boolean isErrorData(){
            return isError;
        }

        public LocalNotification(JSONObject jsonObject) {
            isError = false;
            this.jsonObject = jsonObject;

            try {
                this.content = jsonObject.getString("content");
                this.id = Integer.parseInt(jsonObject.getString("id"));
                this.startTime = jsonObject.getString("start_time");
                this.startDate = jsonObject.getString("start_date");
                this.step = Integer.parseInt(jsonObject.getString("step"));

                // Fewer than three parts raises an index exception, which is caught below and
                // flags the entry as an error.
                String[] timeParts = this.startTime.split(":");
                hour = Integer.parseInt(timeParts[0]);
                minute = Integer.parseInt(timeParts[1]);
                second = Integer.parseInt(timeParts[2]);

                String[] dateParts = this.startDate.split("/");
                year = Integer.parseInt(dateParts[0]);
                // Calendar months are zero-based, so a month part of 3 is stored as 2, meaning
                // March.
                month = Integer.parseInt(dateParts[1]) - 1;
                day = Integer.parseInt(dateParts[2]);
            } catch (Exception e) {
                isError = true;
                e.printStackTrace();
            }
        }

        public long getStartTimeInMillis() {
            Calendar calendar = Calendar.getInstance();
            // Uses the device's default time zone, and milliseconds carry over from the current
            // time because this set call leaves that field untouched.
            calendar.set(year, month, day, hour, minute, second);
            return calendar.getTimeInMillis();
        }

        public String toJson() {
            // Returns the JSON the entry was parsed from, so the receiver re-parses exactly what
            // the sender passed.
            if (jsonObject == null) return "";
            return jsonObject.toString();
        }
    }
}
