package vn.me.mesdk;

/**
 * Provides constants defining the different behaviors that the MOBO Android SDK
 * supports for handling single sign on
 */
public enum SessionLoginBehavior {

	WEBVIEW,

	SSO;
}
