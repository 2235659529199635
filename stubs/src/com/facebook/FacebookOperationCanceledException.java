// Stand-in for the Facebook SDK 3's FacebookOperationCanceledException, the error a dialog reports
// when the user backs out of it; the real SDK can't be had here.
package com.facebook;

/**
 * Reported when the user cancels an operation, such as closing a feed or requests dialog without
 * sharing.
 */
public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException() {
        super();
    }

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
