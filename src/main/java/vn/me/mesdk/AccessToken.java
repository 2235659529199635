/*
 * Immutable holder for an access token string and its expiry number. It can be built directly,
 * empty, or from a Bundle's "access_token" and "expires" strings, and it counts as valid when the
 * token string is neither null nor empty.
 */
package vn.me.mesdk;

import android.os.Bundle;

import vn.me.mesdk.utils.Utilities;

public class AccessToken {
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_EXPIRES = "expires";
	private final long expires;
	private final String token;

	private AccessToken(String token, long expires) {
		this.expires = expires;
		this.token = token;

	}

	public static AccessToken create(String token, long expires) {
		return new AccessToken(token, expires);
	}

	public static AccessToken create() {
		return new AccessToken("", 0);
	}
	
	public static AccessToken create(Bundle datas) {
		long expires = 0;
		String expiresText = datas.getString(KEY_EXPIRES);
		try {
			// A missing or non-numeric "expires" string throws here and is swallowed, so expires
			// stays 0 instead of the create failing.
			expires = Long.valueOf(expiresText);
		} catch (Exception e2) {
		}
		return new AccessToken(datas.getString(KEY_TOKEN),
				expires);
	}

	public String getToken() {
		return token;
	}

	public long getExpires() {

		return expires;
	}
	
	public boolean isValid()
	{
		return !Utilities.isNullOrEmpty(token);
	}

}
