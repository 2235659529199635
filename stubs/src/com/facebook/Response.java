// Stand-in for the Facebook SDK 3's Response, the result of a Graph Request; the real SDK can't
// be had here. Responses come from the stand-in's own in-memory Graph (see StandInGraph).
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * The outcome of a {@link Request}: a Graph object on success, or no object and an error message
 * on failure.
 */
public class Response {
    private final Request request;
    private final GraphObject graphObject;
    private final String errorMessage;

    private Response(Request request, GraphObject graphObject, String errorMessage) {
        this.request = request;
        this.graphObject = graphObject;
        this.errorMessage = errorMessage;
    }

    static Response success(Request request, GraphObject graphObject) {
        return new Response(request, graphObject, null);
    }

    static Response failure(Request request, String errorMessage) {
        return new Response(request, null, errorMessage);
    }

    /**
     * Returns the object the request answered with, or null when the request failed.
     */
    public final GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        String outcome = errorMessage != null ? "error: " + errorMessage : "graphObject: " + graphObject;
        return "{Response: " + request + ", " + outcome + "}";
    }
}
