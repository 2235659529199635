// Stand-in for the Facebook SDK 3's Session, a sign-in service that can't be had here: opening a
// session signs in the one stand-in user of this device (see StandInGraph) with a freshly made
// access token and reports OPENED to the callbacks on the main looper, as the real SDK does once
// its login activity returns. The grant is saved, so a session built later starts with the token
// loaded until closeAndClearTokenInformation clears it.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Facebook sign-in: its state, access token and granted permissions.
 */
public class Session {

    /** Told about every state change of a session. */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Builds a session for an app context. */
    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    /** The options for opening a session. */
    public static final class OpenRequest {
        private StatusCallback callback;
        private List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
            if (activity == null) {
                throw new NullPointerException("activity");
            }
        }

        public OpenRequest setCallback(StatusCallback statusCallback) {
            this.callback = statusCallback;
            return this;
        }

        /**
         * Accepted for the real SDK's sake; there is no Facebook app to hand sign-in to here, so
         * every behavior signs in the same way.
         */
        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
            return this;
        }
    }

    /** Asks an open session for more permissions. */
    public static final class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            if (activity == null) {
                throw new NullPointerException("activity");
            }
            this.permissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
        }
    }

    private static final Object STATIC_LOCK = new Object();
    private static Session activeSession;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private List<String> permissions = Collections.emptyList();

    Session(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        StandInGraph.Grant grant = StandInGraph.loadGrant(this.context);
        if (grant != null) {
            accessToken = grant.token;
            permissions = Collections.unmodifiableList(grant.permissions);
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    public static Session getActiveSession() {
        synchronized (STATIC_LOCK) {
            return activeSession;
        }
    }

    public static void setActiveSession(Session session) {
        synchronized (STATIC_LOCK) {
            activeSession = session;
        }
    }

    /**
     * Opens the session. With a saved token that already carries the asked permissions it opens
     * at once; otherwise it goes OPENING and the stand-in user signs in on the main looper, after
     * which the state is OPENED. The callback hears each state change on the main looper.
     */
    public final void openForPublish(OpenRequest openRequest) {
        final List<String> asked;
        synchronized (this) {
            if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
                throw new UnsupportedOperationException("Session: a session can only be opened once, from CREATED or CREATED_TOKEN_LOADED, but it is " + state + ".");
            }
            if (openRequest.callback != null && !callbacks.contains(openRequest.callback)) {
                callbacks.add(openRequest.callback);
            }
            asked = openRequest.permissions;
            if (state == SessionState.CREATED_TOKEN_LOADED && permissions.containsAll(asked)) {
                state = SessionState.OPENED;
                postStateChange(SessionState.OPENED, null);
                return;
            }
            state = SessionState.OPENING;
            postStateChange(SessionState.OPENING, null);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                finishSignIn(asked);
            }
        });
    }

    private void finishSignIn(List<String> asked) {
        synchronized (this) {
            if (state != SessionState.OPENING) {
                return; // closed while signing in
            }
            StandInGraph.user(context);
            grant(asked);
            state = SessionState.OPENED;
            postStateChange(SessionState.OPENED, null);
        }
    }

    /**
     * Grants the given permissions on top of the current ones under a new token, and saves the
     * grant.
     */
    private void grant(List<String> asked) {
        LinkedHashSet<String> granted = new LinkedHashSet<String>(permissions);
        granted.addAll(asked);
        permissions = Collections.unmodifiableList(new ArrayList<String>(granted));
        accessToken = StandInGraph.newToken();
        StandInGraph.saveGrant(context, accessToken, permissions);
    }

    /**
     * Asks for more permissions; the stand-in user grants them on the main looper, the token is
     * renewed and the state becomes OPENED_TOKEN_UPDATED.
     */
    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        final List<String> asked = newPermissionsRequest.permissions;
        synchronized (this) {
            if (!isOpened()) {
                throw new UnsupportedOperationException("Session: new permissions can only be asked of an open session, but it is " + state + ".");
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Session.this) {
                    if (!isOpened()) {
                        return;
                    }
                    grant(asked);
                    state = SessionState.OPENED_TOKEN_UPDATED;
                    postStateChange(SessionState.OPENED_TOKEN_UPDATED, null);
                }
            }
        });
    }

    /**
     * Closes the session and forgets the saved token. A session still signing in closes as
     * CLOSED_LOGIN_FAILED with an error; any other closes as CLOSED.
     */
    public final void closeAndClearTokenInformation() {
        StandInGraph.clearGrant(context);
        synchronized (this) {
            accessToken = null;
            permissions = Collections.emptyList();
            if (state == SessionState.OPENING) {
                state = SessionState.CLOSED_LOGIN_FAILED;
                postStateChange(state, new FacebookOperationCanceledException("Sign-in was cancelled."));
            } else if (!isClosed()) {
                state = SessionState.CLOSED;
                postStateChange(state, null);
            }
        }
    }

    /**
     * Takes a result meant for the login activity. The stand-in starts no activity, so no result
     * is ever its own and this returns false.
     */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final synchronized boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public final synchronized boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public final synchronized SessionState getState() {
        return state;
    }

    /** Returns the access token, or null when there is none. */
    public final synchronized String getAccessToken() {
        return accessToken;
    }

    /** Returns the granted permissions (empty when there is no token). */
    public final synchronized List<String> getPermissions() {
        return permissions;
    }

    Context getContext() {
        return context;
    }

    private void postStateChange(final SessionState newState, final Exception exception) {
        final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : targets) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "{Session state: " + getState() + ", permissions: " + getPermissions() + "}";
    }
}
