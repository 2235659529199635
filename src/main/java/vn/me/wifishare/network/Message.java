package vn.me.wifishare.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * A request to the server: a command name (see Command) and its data object. The text from
 * toString is what is posted as the data parameter and hashed into the token, so it must be built
 * once and reused for both.
 */
public class Message {

	/**
	 * Locations read with optDouble can be NaN, which plain Gson refuses to write.
	 */
	private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().create();

	private String command;
	/**
	 * Written with its runtime type, so any model object gives its own fields.
	 */
	private Object data;

	public void setCommand(String command) {
		this.command = command;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * {"command":"...","data":{...}}; a null data is left out.
	 */
	@Override
	public String toString() {
		return GSON.toJson(this);
	}
}
