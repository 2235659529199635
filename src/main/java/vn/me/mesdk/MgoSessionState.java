/*
 * Session states; MgoSession assigns only opened or closed.
 */
package vn.me.mesdk;

public enum MgoSessionState {
	opened,closed,MgoLoadSavedFromCached
}
