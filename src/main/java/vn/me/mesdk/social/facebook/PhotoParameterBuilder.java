/*
 * Collects photo upload fields into one Bundle that postPhoto passes unchanged as the parameters
 * of its POST to me/photos.
 */
package vn.me.mesdk.social.facebook;

import android.os.Bundle;

/**
 * For posting photo parameter
 *
 */
public class PhotoParameterBuilder {
	
	private static final String PHOTO_PARAM = "photo";
	private static final String CAPTION_PARAM = "caption";
	private static final String MESSAGE_PARAM = "message";
	
	private Bundle parameters;

	public PhotoParameterBuilder() {
		parameters = new Bundle();
	}

	public Bundle getParameters() {
		return parameters;
	}

	public void setCaption(String caption) {
		getParameters().putString(CAPTION_PARAM, caption);
	}

	/**
	 * Image bytes are stored as a byte array under the photo key and not copied or checked.
	 */
	public void setPhoto(byte[] data) {
		getParameters().putByteArray(PHOTO_PARAM, data);
	}

	public void setMessage(String msg) {
		getParameters().putString(MESSAGE_PARAM, msg);
	}

}
