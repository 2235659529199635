/*
 * Collects feed post fields into one Bundle, each setter storing a string under its Graph feed
 * key; later calls with the same key overwrite earlier ones.
 */
package vn.me.mesdk.social.facebook;

import android.os.Bundle;

/**
 * For new feed parameters, for posting wall...
 */
public class FeedParameterBuilder {

	private static final String FROM_PARAM = "from";
	private static final String TO_PARAM = "to";
	private static final String LINK_PARAM = "link";
	private static final String PICTURE_PARAM = "picture";
	private static final String SOURCE_PARAM = "source";
	private static final String NAME_PARAM = "name";
	private static final String CAPTION_PARAM = "caption";
	private static final String DESCRIPTION_PARAM = "description";
	private static final String MESSAGE_PARAM = "message";

	/**
	 * Created once per builder and handed out by getParameters itself, so setters called after a
	 * caller takes it still change what that caller holds.
	 */
	private Bundle parameters;

	public FeedParameterBuilder() {
		parameters = new Bundle();
	}

	public Bundle getParameters() {
		return parameters;
	}

	/**
	 * Ids for from and to are stored as plain strings with no format check.
	 */
	public void setFrom(String id) {
		getParameters().putString(FROM_PARAM, id);
	}

	public void setTo(String id) {
		getParameters().putString(TO_PARAM, id);
	}

	public void setLink(String link) {
		getParameters().putString(LINK_PARAM, link);
	}

	public void setPicture(String picture) {
		getParameters().putString(PICTURE_PARAM, picture);
	}

	public void setSource(String source) {
		getParameters().putString(SOURCE_PARAM, source);
	}

	public void setName(String name) {
		getParameters().putString(NAME_PARAM, name);
	}

	public void setCaption(String caption) {
		getParameters().putString(CAPTION_PARAM, caption);
	}

	public void setDescription(String description) {
		getParameters().putString(DESCRIPTION_PARAM, description);
	}

	public void setMessage(String message) {
		getParameters().putString(MESSAGE_PARAM, message);
	}
}
