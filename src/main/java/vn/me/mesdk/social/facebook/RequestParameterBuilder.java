/*
 * Collects app request fields into one Bundle under the message, to, data and title keys, each
 * setter overwriting any earlier value.
 */
package vn.me.mesdk.social.facebook;

import android.os.Bundle;

public class RequestParameterBuilder {
	
	private static final String MESSAGE_PARAM = "message";
	private static final String TO_PARAM = "to";
	private static final String DATA_PARAM = "data";
	private static final String TITLE_PARAM = "title";

	private Bundle parameters;
	
	public RequestParameterBuilder() {
		parameters = new Bundle();
	}
	
	public Bundle getParameters(){
		return parameters;
	}
	
	public void setMessage(String message) {
		getParameters().putString(MESSAGE_PARAM, message);
	}
	
	/**
	 * All recipients go into one string value; nothing here splits or validates the ids.
	 */
	public void setTo(String sendIDs) {
		getParameters().putString(TO_PARAM, sendIDs);
	}
	
	public void setData(String  data) {
		getParameters().putString(DATA_PARAM, data);
	}
	
	public void setTitle(String title) {
		getParameters().putString(TITLE_PARAM, title);
	}
}
