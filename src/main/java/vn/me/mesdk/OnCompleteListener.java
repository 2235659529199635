/*
 * Completion callback taking a result Bundle and an exception, plus Bundle key names for host,
 * port, server id and tokens.
 */
package vn.me.mesdk;

import android.os.Bundle;

public interface OnCompleteListener {
	String HOST = "ip", SERVER_ID = "server_id", PORT = "port",GAME_ACCESS_TOKEN = "access_token", MOBO_ACCESS_TOKEN = "mobo_access_token", VALID_TYPE = "";

	void onComplete(Bundle data, Exception error);
}
