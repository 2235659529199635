// Stand-in for the Facebook SDK 3's widget.WebDialog, the feed and requests dialogs of a sign-in
// service that can't be had here. Instead of Facebook's web page it is a plain Dialog built in code
// that lists the dialog's parameters above a Cancel and a Share button. Share posts the parameters
// to the stand-in's own in-memory Facebook (through Request) and completes with its answer; Cancel
// or Back completes with a FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;

import java.util.List;
import java.util.TreeSet;

/**
 * A feed or requests dialog for a signed-in session.
 */
public class WebDialog extends Dialog {

    private static final String FEED = "feed";
    private static final String APP_REQUESTS = "apprequests";

    /**
     * Told how the dialog ended: a feed post gives values with "post_id"; a request gives values
     * with "request" and the recipients as "to[0]", "to[1]", ...; a cancel or failure gives null
     * values and an error (a FacebookOperationCanceledException for a cancel).
     */
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /** What the feed and requests builders share. */
    public static class BuilderBase<CONCRETE extends BuilderBase<?>> {
        private final Context context;
        private final Session session;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        private BuilderBase(Context context, Session session, String action, Bundle parameters) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("A Facebook dialog needs an open session.");
            }
            this.context = context;
            this.session = session;
            this.action = action;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }

        @SuppressWarnings("unchecked")
        public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return (CONCRETE) this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, new Bundle(parameters), session, listener);
        }
    }

    /** Builds a dialog that posts a story to the user's feed. */
    public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, FEED, parameters);
        }
    }

    /** Builds a dialog that sends an app request to the user's friends. */
    public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
        public RequestsDialogBuilder(Context context, Session session) {
            super(context, session, APP_REQUESTS, null);
        }

        public RequestsDialogBuilder setMessage(String message) {
            ((BuilderBase<?>) this).parameters.putString("message", message);
            return this;
        }

        public RequestsDialogBuilder setTitle(String title) {
            ((BuilderBase<?>) this).parameters.putString("title", title);
            return this;
        }
    }

    private final String action;
    private final Bundle parameters;
    private final Session session;
    private final OnCompleteListener listener;
    private boolean finished;

    private WebDialog(Context context, String action, Bundle parameters, Session session, OnCompleteListener listener) {
        super(context);
        this.action = action;
        this.parameters = parameters;
        this.session = session;
        this.listener = listener;
        String title = parameters.getString("title");
        setTitle(FEED.equals(action) ? "Post to Facebook" : (title != null ? title : "Send a request"));
        setContentView(buildContent(context));
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!finished) {
                    finished = true;
                    complete(null, new FacebookOperationCanceledException("The " + WebDialog.this.action + " dialog was cancelled."));
                }
            }
        });
    }

    /** Lists the parameters, one "name: value" line each, above the Cancel and Share buttons. */
    @SuppressWarnings("deprecation")
    private View buildContent(Context context) {
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        for (String key : new TreeSet<String>(parameters.keySet())) {
            Object value = parameters.get(key);
            if (value != null) {
                root.addView(line(context, key + ": " + value));
            }
        }
        if (APP_REQUESTS.equals(action) && parameters.getString("to") == null) {
            root.addView(line(context, "to: your friends"));
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setTag("cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        Button share = new Button(context);
        share.setText("Share");
        share.setTag("share");
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        buttons.addView(cancel);
        buttons.addView(share);
        root.addView(buttons);
        return root;
    }

    private static TextView line(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }

    /** Posts the parameters and completes with the post or request the stand-in made. */
    private void share() {
        if (finished) {
            return;
        }
        finished = true;
        dismiss();
        new Request(session, "dialog/" + action, parameters, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                GraphObject result = response.getGraphObject();
                if (result == null) {
                    complete(null, new FacebookException("The " + action + " dialog could not post: " + response));
                } else {
                    complete(values(result), null);
                }
            }
        }).executeAsync();
    }

    private Bundle values(GraphObject result) {
        Bundle values = new Bundle();
        if (FEED.equals(action)) {
            values.putString("post_id", (String) result.getProperty("post_id"));
        } else {
            values.putString("request", (String) result.getProperty("request"));
            List<?> recipients = (List<?>) result.getProperty("to");
            for (int i = 0; i < recipients.size(); i++) {
                values.putString("to[" + i + "]", String.valueOf(recipients.get(i)));
            }
        }
        return values;
    }

    private void complete(Bundle values, FacebookException error) {
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }
}
