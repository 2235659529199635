// Stand-in for the Facebook SDK 3's Request, a call to the Facebook Graph API; the real SDK can't
// be had here and there is no Facebook server, so requests are answered by the stand-in's own
// in-memory Graph (see StandInGraph), on the main looper as the real SDK delivers its callbacks.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

/**
 * One Graph API call: a path, parameters and a verb, made for a session.
 */
public class Request {

    /** Receives the response of a request. */
    public interface Callback {
        void onCompleted(Response response);
    }

    /** Receives the user a "me" request answered with (null on failure) and the response. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /**
     * Sends the request; it is answered later on the main looper, where the callback runs.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = StandInGraph.answer(Request.this, session, graphPath, parameters, httpMethod);
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    /**
     * Asks for the signed-in user ("me"); the callback runs later on the main looper.
     */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    GraphObject graphObject = response.getGraphObject();
                    GraphUser user = graphObject instanceof GraphUser ? (GraphUser) graphObject : null;
                    callback.onCompleted(user, response);
                }
            }
        }).executeAsync();
    }

    @Override
    public String toString() {
        return "{Request: " + httpMethod + " " + graphPath + "}";
    }
}
