/*
 * Holds the current access token and derives an opened or closed state from it.
 */
package vn.me.mesdk;

public class MgoSession {
	MgoSessionState sessionState;
	AccessToken accessToken;

	/**
	 * A null token or one with an empty string closes the session. Before any call the state is
	 * null, so isOpend returns false.
	 */
	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
		if (accessToken != null && accessToken.isValid()) {
			this.sessionState = MgoSessionState.opened;
		} else {
			this.sessionState = MgoSessionState.closed;
		}
	}

	public MgoSessionState getSessionState() {
		return this.sessionState;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public boolean isOpend() {
		return this.sessionState == MgoSessionState.opened;
	}

}
