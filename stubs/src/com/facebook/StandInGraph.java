// Part of the stand-in for the Facebook SDK 3, which can't be had here: this is the stand-in's own
// "Facebook side". It keeps the one stand-in user and the saved sign-in grant in
// SharedPreferences, and answers Graph requests and dialog posts from a small in-memory store of
// the objects posted since the process started. Not an API of the real SDK.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class StandInGraph {

    /** Path the feed dialog posts to; WebDialog uses the same literal. */
    static final String FEED_DIALOG_PATH = "dialog/feed";
    /** Path the requests dialog posts to; WebDialog uses the same literal. */
    static final String REQUESTS_DIALOG_PATH = "dialog/apprequests";

    private static final String PREFS = "com.facebook.standin";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_FRIEND_IDS = "friend_ids";
    private static final String KEY_TOKEN = "access_token";
    private static final String KEY_PERMISSIONS = "permissions";
    private static final int FRIEND_COUNT = 3;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Node> OBJECTS = new HashMap<String, Node>();

    private StandInGraph() {
    }

    /** A saved sign-in: the access token and the permissions granted with it. */
    static final class Grant {
        final String token;
        final List<String> permissions;

        Grant(String token, List<String> permissions) {
            this.token = token;
            this.permissions = permissions;
        }
    }

    /** A Graph object: an ordered set of properties. */
    static class Node implements GraphObject {
        private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

        Node put(String name, Object value) {
            if (value != null) {
                properties.put(name, value);
            }
            return this;
        }

        @Override
        public Object getProperty(String propertyName) {
            return properties.get(propertyName);
        }

        @Override
        public String toString() {
            return properties.toString();
        }
    }

    /** The stand-in user as the Graph API describes it. */
    static final class User extends Node implements GraphUser {
        @Override
        public String getId() {
            return (String) getProperty("id");
        }

        @Override
        public String getName() {
            return (String) getProperty("name");
        }
    }

    // ---- the stand-in user and the saved grant ----

    /**
     * Returns the one stand-in user of this device, making it on first use: a random 15-digit id,
     * the name "User " plus the id's last four digits, and a few random friend ids.
     */
    static synchronized User user(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_USER_ID, null);
        if (id == null) {
            id = newId();
            List<String> friends = new ArrayList<String>();
            for (int i = 0; i < FRIEND_COUNT; i++) {
                friends.add(newId());
            }
            prefs.edit()
                    .putString(KEY_USER_ID, id)
                    .putString(KEY_FRIEND_IDS, join(friends))
                    .apply();
        }
        User user = new User();
        user.put("id", id);
        user.put("name", "User " + id.substring(id.length() - 4));
        return user;
    }

    static synchronized List<String> friendIds(Context context) {
        user(context);
        return split(prefs(context).getString(KEY_FRIEND_IDS, ""));
    }

    /** Returns the saved grant, or null when no one is signed in on this device. */
    static synchronized Grant loadGrant(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            return null;
        }
        return new Grant(token, split(prefs.getString(KEY_PERMISSIONS, "")));
    }

    static synchronized void saveGrant(Context context, String token, Collection<String> permissions) {
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_PERMISSIONS, join(permissions))
                .apply();
    }

    static synchronized void clearGrant(Context context) {
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_PERMISSIONS).apply();
    }

    /** Makes a fresh random access token. */
    static String newToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte value : bytes) {
            b.append(String.format("%02x", value & 0xff));
        }
        return b.toString();
    }

    // ---- answering requests ----

    /**
     * Answers one request: GET "me" gives the stand-in user, GET of an id gives an object posted
     * earlier, POST "me/photos" stores a photo, and the two dialog paths store a feed post or an
     * app request. Anything else, or a session that is not open, gives an error response.
     */
    static Response answer(Request request, Session session, String graphPath, Bundle parameters,
            HttpMethod method) {
        if (session == null || !session.isOpened() || session.getAccessToken() == null) {
            return Response.failure(request, "An open session is needed to call the Graph API.");
        }
        Context context = session.getContext();
        Bundle params = parameters == null ? new Bundle() : parameters;
        String path = graphPath == null ? "" : graphPath.trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (method == HttpMethod.GET) {
            if (path.equals("me")) {
                return Response.success(request, user(context));
            }
            Node stored = find(path);
            if (stored != null) {
                return Response.success(request, stored);
            }
        } else if (method == HttpMethod.POST) {
            if (path.equals("me/photos")) {
                return postPhoto(request, session, context, params);
            }
            if (path.equals(FEED_DIALOG_PATH)) {
                return postFeed(request, context, params);
            }
            if (path.equals(REQUESTS_DIALOG_PATH)) {
                return postAppRequest(request, context, params);
            }
        }
        return Response.failure(request, "The stand-in Graph API has nothing at " + method + " " + graphPath + ".");
    }

    private static Response postPhoto(Request request, Session session, Context context, Bundle params) {
        List<String> granted = session.getPermissions();
        if (!granted.contains("photo_upload") && !granted.contains("publish_actions")) {
            return Response.failure(request, "Posting a photo needs the photo_upload or publish_actions permission.");
        }
        byte[] photo = params.getByteArray("photo");
        if (photo == null || photo.length == 0) {
            return Response.failure(request, "A photo must be given as the \"photo\" byte array.");
        }
        User user = user(context);
        String caption = params.getString("caption");
        if (caption == null) {
            caption = params.getString("message");
        }
        Node stored = new Node()
                .put("id", newId())
                .put("from", user.getId())
                .put("name", caption)
                .put("size", Integer.valueOf(photo.length));
        String photoId = store(stored);
        Node post = new Node()
                .put("id", user.getId() + "_" + newId())
                .put("from", user.getId())
                .put("object_id", photoId)
                .put("message", caption);
        String postId = store(post);
        return Response.success(request, new Node().put("id", photoId).put("post_id", postId));
    }

    private static Response postFeed(Request request, Context context, Bundle params) {
        User user = user(context);
        Node post = new Node()
                .put("id", user.getId() + "_" + newId())
                .put("from", user.getId());
        for (String key : new String[] { "to", "message", "link", "picture", "source", "name", "caption", "description" }) {
            post.put(key, params.getString(key));
        }
        String postId = store(post);
        return Response.success(request, new Node().put("post_id", postId));
    }

    private static Response postAppRequest(Request request, Context context, Bundle params) {
        String message = params.getString("message");
        if (message == null || message.length() == 0) {
            return Response.failure(request, "An app request needs a message.");
        }
        List<String> recipients = split(params.getString("to"));
        if (recipients.isEmpty()) {
            recipients = friendIds(context);
        }
        Node sent = new Node()
                .put("id", newId())
                .put("from", user(context).getId())
                .put("title", params.getString("title"))
                .put("message", message)
                .put("data", params.getString("data"))
                .put("to", Collections.unmodifiableList(recipients));
        String requestId = store(sent);
        return Response.success(request, new Node()
                .put("request", requestId)
                .put("to", Collections.unmodifiableList(recipients)));
    }

    // ---- the in-memory store ----

    private static String store(Node node) {
        String id = (String) node.getProperty("id");
        synchronized (OBJECTS) {
            OBJECTS.put(id, node);
        }
        return id;
    }

    private static Node find(String id) {
        synchronized (OBJECTS) {
            return OBJECTS.get(id);
        }
    }

    /** Makes a random 15-digit id, like Facebook's numeric ids. */
    private static String newId() {
        long low = 100000000000000L;
        long value = low + (RANDOM.nextLong() & Long.MAX_VALUE) % (9 * low);
        return Long.toString(value);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String join(Collection<String> values) {
        StringBuilder b = new StringBuilder();
        for (String value : values) {
            if (b.length() > 0) {
                b.append(',');
            }
            b.append(value);
        }
        return b.toString();
    }

    private static List<String> split(String joined) {
        LinkedHashSet<String> values = new LinkedHashSet<String>();
        if (joined != null) {
            for (String part : Arrays.asList(joined.split(","))) {
                String value = part.trim();
                if (value.length() > 0) {
                    values.add(value);
                }
            }
        }
        return new ArrayList<String>(values);
    }
}
