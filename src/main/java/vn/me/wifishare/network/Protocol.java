/*
 * Holds the server endpoints; SERVER_URL can be overridden with a system property and otherwise
 * uses the built-in default address.
 */
package vn.me.wifishare.network;

/**
 * Server communication protocol
 */
public class Protocol {

    /**
     * Server URL
     */
    public static final String SERVER_URL = System.getProperty("wifishare.server.url", "https://api.wifishare.example/Wifi-Web/api/wifi");

    public static final String LIST_APP_URL = "http://apps.catalog.example/?control=app&func=listapp&platform=android&properties=name,bundleid,version_name,urlscheme,urlStore,urlIcon,appId";
}
