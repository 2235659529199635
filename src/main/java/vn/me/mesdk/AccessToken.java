package vn.me.mesdk;

import android.os.Bundle;

import vn.me.mesdk.utils.Utilities;

/**
 * Immutable token holder; a token counts as valid only when its string is non-empty, whatever the
 * expiry value.
 */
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
		AccessToken t = new AccessToken(token, expires);
		return t;
	}

	public static AccessToken create() {
		AccessToken t = new AccessToken("", 0);
		return t;
	}
	
	public static AccessToken create(Bundle datas) {
		long expires = 0;
		String e = datas.getString("expires");
		try {
			// A missing or non-numeric "expires" throws and leaves expires at 0 instead of failing
			// the whole token.
			expires = Long.valueOf(e);
		} catch (Exception e2) {
		}
		AccessToken t = new AccessToken(datas.getString("access_token"),
				expires);
		return t;
	}

	public String getToken() {
		return token;
	}

	public long getExpires() {

		return expires;
	}
	
	public boolean isValid()
	{
		// Expiry is not checked here, so a token past its expires value still reports valid.
		return !Utilities.isNullOrEmpty(token);
	}

}
