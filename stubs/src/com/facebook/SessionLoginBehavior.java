// Stand-in for the Facebook SDK 3's SessionLoginBehavior, which picks how sign-in runs; the real
// SDK can't be had here. The stand-in has no Facebook app to hand sign-in to, so every behavior
// signs in the same way and only the value the app passes is listed.
package com.facebook;

/**
 * How a {@link Session.OpenRequest} should sign in.
 */
public enum SessionLoginBehavior {
    /** Sign in through a dialog in this app rather than through the Facebook app. */
    SUPPRESS_SSO
}
