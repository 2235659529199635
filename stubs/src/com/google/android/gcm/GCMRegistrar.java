// Stand-in for the GCM client library's GCMRegistrar, the registration side of a push service that
// can't be had here. register() plays the GCM service itself: it makes a registration id and
// delivers it the way GCM does, as a com.google.android.c2dm.intent.REGISTRATION broadcast (extra
// "registration_id") sent to the app's package, for the app's GCMBroadcastReceiver to pass on to
// its GCMBaseIntentService, which stores it where getRegistrationId reads it.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.SecureRandom;

/**
 * Registers the app for push messages and remembers its registration id.
 */
public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";
    static final String PERMISSION_RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";
    private static final SecureRandom RANDOM = new SecureRandom();

    private GCMRegistrar() {
    }

    /**
     * Checks that the device can take push messages; throws UnsupportedOperationException on one
     * older than Android 2.2 (API 8). The stand-in is its own push service, so no Google service
     * package is needed.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Push messages need Android 2.2 (API 8) or later; this device is API " + Build.VERSION.SDK_INT + ".");
        }
    }

    /**
     * Checks that the app's manifest can take push messages: it must ask for the
     * com.google.android.c2dm.permission.RECEIVE permission and have a receiver for both the
     * REGISTRATION and the RECEIVE broadcast of its package. Throws IllegalStateException if not.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not read the manifest of " + packageName + ".");
        }
        boolean asksToReceive = false;
        if (info.requestedPermissions != null) {
            for (String permission : info.requestedPermissions) {
                if (PERMISSION_RECEIVE.equals(permission)) {
                    asksToReceive = true;
                }
            }
        }
        if (!asksToReceive) {
            throw new IllegalStateException("The manifest of " + packageName + " does not ask for " + PERMISSION_RECEIVE + ".");
        }
        for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
            Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
            if (packageManager.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("The manifest of " + packageName + " has no receiver for " + action + " in category " + packageName + ".");
            }
        }
    }

    /**
     * Registers the app with the given sender ids. The answer comes back as a REGISTRATION
     * broadcast to the app's package: with a new "registration_id", or with "error" set to
     * INVALID_SENDER when a sender id is missing or blank. Throws IllegalArgumentException when no
     * sender id is given at all.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender ids were given.");
        }
        String packageName = context.getPackageName();
        Intent answer = new Intent(ACTION_REGISTRATION).setPackage(packageName).addCategory(packageName);
        boolean validSenders = true;
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().length() == 0) {
                validSenders = false;
            }
        }
        if (validSenders) {
            answer.putExtra(EXTRA_REGISTRATION_ID, newRegistrationId());
        } else {
            answer.putExtra(EXTRA_ERROR, "INVALID_SENDER");
        }
        context.sendBroadcast(answer);
    }

    /**
     * Returns the stored registration id, or "" when the app is not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    static void storeRegistrationId(Context context, String registrationId) {
        prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
    }

    /** Forgets the stored registration id and returns what it was ("" if none). */
    static String clearRegistrationId(Context context) {
        String old = getRegistrationId(context);
        prefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
        return old;
    }

    /** Makes a random registration id: 48 random bytes, URL-safe base64 without padding. */
    private static String newRegistrationId() {
        byte[] bytes = new byte[48];
        RANDOM.nextBytes(bytes);
        return android.util.Base64.encodeToString(bytes, android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
