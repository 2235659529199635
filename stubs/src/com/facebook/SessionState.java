// Stand-in for the Facebook SDK 3's SessionState, the life-cycle states of a sign-in Session; the
// real SDK can't be had here, so this lists the states the stand-in Session moves through.
package com.facebook;

/**
 * The states of a {@link Session}: created (possibly with a saved token), opening while sign-in
 * runs, opened (or opened again after new permissions), and closed (or closed because sign-in
 * never finished).
 */
public enum SessionState {
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
