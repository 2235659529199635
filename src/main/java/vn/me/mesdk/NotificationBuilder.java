/*
 * Plain value holder for a title, an icon resource id and an intent string, all set once in the
 * constructor; getAppName returns the title.
 */
package vn.me.mesdk;

public class NotificationBuilder {

    private int notificationIcon;
    private String notificationIntent;
    private String title;

    public NotificationBuilder(String title, int icon,String intent) {
        this.title = title;
        this.notificationIcon = icon;
        this.notificationIntent=intent;
    }

    public int getNotificationIcon() {

        return notificationIcon;
    }

    public String getNotificationIntent() {
        return notificationIntent;
    }


    public String getAppName() {

        return title;
    }


}
