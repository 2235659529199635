// Stand-in for the Facebook SDK 3's FacebookException, the error type its sign-in, Graph and
// dialog calls report; the real SDK can't be had here.
package com.facebook;

/**
 * An error reported by the stand-in Facebook SDK.
 */
public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }
}
