/*
 * Holds query-string templates for the server API and turns a filled template into a full request
 * URL. Each template picks a control/func pair and has nine %s slots. String.format fills them in
 * the order lang, client_id, access_token, channel, version, device_id, info, bundle_id and
 * device_token, while platform is fixed to ANDROID. A caller formats one template and then passes
 * the result to getURLProtocol.
 */
package vn.me.mesdk;

/**
 * All members are static, so no instance is ever needed.
 */
public final class Protocol {
	
	// AUTHORIZE
	public static String LOGIN = "control=user&func=authorize" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";

	// GENERAL
	public static String GENERAL = "control=general&func=default" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";
	
	// HOME
	public static String HOME = "control=general&func=home" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";
	
	// FORUM
	public static String FORUM = "control=general&func=forum" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";
	
	// NOTICE
	public static String NOTICE = "control=general&func=notice" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";

	// FACEBOOK
	public static String FACEBOOK = "control=facebook&func=event_list" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";

	// PAYMENT
	public static String PAYMENT = "control=payment&func=pay_list" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";


	//LOGOUT
	public static String LOGOUT = "control=user&func=logout" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";

	/**
	 * Same nine slots, in the same order, as every other template.
	 */
	public static String SEND_PUSH_NOTIFICATION_TOKEN = "control=notification&func=store_device_token" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";
	
	public static String LOCAL_PUSH_NOTIFICATION = "control=notification&func=local_push" +
			"&lang=%s&client_id=%s&access_token=%s" +
			"&channel=%s&platform=ANDROID&version=%s&device_id=%s" +
			"&info=%s&bundle_id=%s&device_token=%s";
	
	public static String getURLProtocol(String protocol){
		return "http://" + Mobo.appDomain + "/?" + protocol;
	}
}
