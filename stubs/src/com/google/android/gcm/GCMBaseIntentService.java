// Stand-in for the GCM client library's GCMBaseIntentService, the service side of a push service
// that can't be had here: an IntentService that takes the broadcasts GCMBroadcastReceiver passes
// on. A registration id is stored (where GCMRegistrar.getRegistrationId reads it) and reported to
// onRegistered, an unregistration clears it and goes to onUnregistered, an "error" goes to
// onError, and a pushed message goes to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * The base of the app's GCM intent service.
 */
public abstract class GCMBaseIntentService extends IntentService {

    private final String[] senderIds;

    /** For a service that gives its sender ids by overriding getSenderIds. */
    protected GCMBaseIntentService() {
        super("GCMIntentService");
        this.senderIds = null;
    }

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
        this.senderIds = senderIds;
    }

    /**
     * Returns the sender ids given to the constructor; throws IllegalStateException when none
     * were, in which case a subclass must override this.
     */
    protected String[] getSenderIds(Context context) {
        if (senderIds == null) {
            throw new IllegalStateException("No sender ids were given to the constructor; override getSenderIds.");
        }
        return senderIds;
    }

    /** Called with the new registration id once it is stored. */
    protected abstract void onRegistered(Context context, String registrationId);

    /** Called with the registration id that was dropped. */
    protected abstract void onUnregistered(Context context, String registrationId);

    /** Called with each pushed message; its payload is in the intent's extras. */
    protected abstract void onMessage(Context context, Intent intent);

    /** Called when registration failed, with the GCM error id (such as INVALID_SENDER). */
    protected abstract void onError(Context context, String errorId);

    /**
     * Sorts one GCM intent out to the callbacks above. Public (as in the real library) so that it
     * can also be run directly.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
            if (registrationId != null) {
                GCMRegistrar.storeRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else if (unregistered != null) {
                onUnregistered(context, GCMRegistrar.clearRegistrationId(context));
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
