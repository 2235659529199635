/*
 * Fetches the app's local-notification schedule from a server, stores it, and later turns the
 * stored schedule into alarms. updateLocalNotificationText runs on a background thread, builds the
 * request URL from SDK session values, and saves the response's "data" string in Preference.
 * setAlarm reads that stored string as a JSON array of entries. For each entry that parsed
 * cleanly, it registers or cancels a repeating RTC_WAKEUP alarm that broadcasts the entry's JSON
 * to NotificationReceiver. The fetch is asynchronous, so a setAlarm call right after construction
 * uses whatever schedule was stored before.
 */
package vn.me.mesdk.localnotify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vn.me.mesdk.MgoSDKProperties;
import vn.me.mesdk.Mobo;
import vn.me.mesdk.Preference;
import vn.me.mesdk.Protocol;
import vn.me.mesdk.utils.Utilities;

public class NotificationSender {

    static final String TAG = "NotificationSender";

    private AlarmManager mAlarmManager;

    public NotificationSender() {
        // Construction starts a refresh of the stored schedule but does not wait for it to finish.
        mAlarmManager = (AlarmManager) Mobo.getContext().getSystemService(Context.ALARM_SERVICE);
        updateLocalNotificationText();
    }

    public static void updateLocalNotificationText() {
        Log.e(TAG, "Update Local Notification Text");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The argument order must match the placeholders in the
                    // LOCAL_PUSH_NOTIFICATION pattern, and values that may hold reserved
                    // characters are URL-encoded.
                    String apiLink = String.format(Protocol.getURLProtocol(Protocol.LOCAL_PUSH_NOTIFICATION),
                            Mobo.lang, Mobo.moboAppID,
                            Utilities.encodeParam(Mobo.getAccessToken()),
                            Utilities.encodeParam(MgoSDKProperties.getInstance().getChannel()), Utilities.getVersion(Mobo.getContext()),
                            Utilities.getDeviceID(Mobo.getContext()), Utilities.encodeParam(Mobo.sessionInfo), Utilities.getPackageName(Mobo.getContext()),
                            GCMRegistrar.getRegistrationId(Mobo.getContext()));

                    URL url = new URL(apiLink);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");

                    connection.connect();

                    // Read response
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder b;
                    // The content length only presizes the buffer; when the server omits it, the
                    // value is -1 and the default size is used.
                    int approxStringLength = connection.getContentLength();
                    if (approxStringLength > 0) {
                        b = new StringBuilder(approxStringLength);
                    } else {
                        b = new StringBuilder();
                    }

                    // readLine strips line breaks, so the body is joined without separators, which
                    // JSON parsing does not need.
                    while ((line = reader.readLine()) != null) {
                        b.append(line);
                    }
                    reader.close();

                    String stringData = b.toString();
                    Log.d(TAG, stringData);

                    JSONObject latestResult = new JSONObject(stringData);
                    // The previously stored schedule is kept when "data" is empty or the literal
                    // "null"; a missing "data" key throws and is caught below.
                    if (latestResult.getString("data") != null && latestResult.getString("data").length() > 0 && !"null".equalsIgnoreCase(latestResult.getString("data"))) {
                        Preference.getInstance(Mobo.getContext()).setNotificationLocal(latestResult.getString("data"));
                    }

                    connection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void setAlarm(long etaMillis) {
        setAlarm(false);
    }

    /**
     * Rebuilds the same PendingIntents that scheduling creates, so each one matches and cancels
     * the alarm registered for that id.
     */
    public void cancel() {
        setAlarm(true);
    }

    /**
     * True cancels each entry's alarm and false schedules it; an empty or missing stored string
     * does nothing in either case.
     */
    public void setAlarm(boolean isCancelAll) {
        String json = Preference.getInstance(Mobo.getContext()).getNotificationLocal();

        if (json != null && !"".equals(json)) {
            try {
                List<NotificationReceiver.LocalNotification> localNotifications = new ArrayList<NotificationReceiver.LocalNotification>();

                JSONArray jsonArray = new JSONArray(json);
                // A non-object array element throws and aborts the whole pass, while bad fields
                // inside an element only mark that entry as an error.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    NotificationReceiver.LocalNotification localNotification = new NotificationReceiver.LocalNotification(jsonObject);
                    localNotifications.add(localNotification);
                }

                for (int i = 0; i < localNotifications.size(); i++) {
                    NotificationReceiver.LocalNotification localNotification = localNotifications.get(i);
                    if (!localNotification.isErrorData()) {
                        Intent myIntent;
                        myIntent = new Intent(Mobo.getContext(), NotificationReceiver.class);
                        myIntent.putExtra("json", localNotification.toJson());
                        // The entry id is the request code, so each id keys its own alarm, and
                        // FLAG_UPDATE_CURRENT replaces the extra on an existing intent so changed
                        // JSON reaches the receiver.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(Mobo.getContext(),
                                localNotification.id, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        if (isCancelAll) {
                            mAlarmManager.cancel(pendingIntent);
                        } else {
                            long now = System.currentTimeMillis();
                            // A positive value means the configured start time is already in the
                            // past.
                            long elapsedMillis = now - localNotification.getStartTimeInMillis();
                            // A step of 0 does not repeat, so once its start has passed there is
                            // nothing left to schedule for that entry.
                            long stepInMillis = localNotification.step * DateUtils.MINUTE_IN_MILLIS;
                            if (elapsedMillis > 0) {
                                if (stepInMillis == 0) continue;
                                // Start already passed: align the next fire time to the repeat step
                                long startTime = now + (stepInMillis - (elapsedMillis % stepInMillis));
                                Date date = new Date(startTime);
                                Log.e(TAG, "Set local push at " + date);
                                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime, stepInMillis, pendingIntent);
                            } else {
                                Date date = new Date(localNotification.getStartTimeInMillis());
                                Log.e(TAG, "Set first local push at : " + date);
                                // The start is still ahead, so the first fire is the configured
                                // start and later fires follow every step.
                                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, localNotification.getStartTimeInMillis(),
                                        stepInMillis, pendingIntent);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // Failures are only logged, and alarms already set or cancelled earlier in this
                // pass stay as they are.
                e.printStackTrace();
            }
        }
    }
}
