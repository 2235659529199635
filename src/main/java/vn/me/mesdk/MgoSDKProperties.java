/*
 * Lazily created singleton that loads key/value settings from a classpath resource. It tries
 * /META-INF/config.properties first and /config.properties if that load fails, then exposes the
 * "Channel" and "Version" entries.
 */
package vn.me.mesdk;

import java.io.InputStream;
import java.util.Properties;

public class MgoSDKProperties {
	static final String KEY_VERSION = "Version";
	static final String KEY_CHANNEL = "Channel";
	public static String DEFAULT_CHANNEL = "";
	static boolean isLoaded = false;
	static MgoSDKProperties mgoSDKProperties;
	final Properties properties = new Properties();

	private MgoSDKProperties() {
		InputStream ins;
		try {
			ins = getClass().getResourceAsStream("/META-INF/config.properties");
			properties.load(ins);
			ins.close();
		} catch (Exception e) {
			// If both loads fail the properties stay empty, so getChannel returns DEFAULT_CHANNEL
			// and getVersion returns null.
			try {
				ins = getClass().getResourceAsStream("/config.properties");
				properties.load(ins);
				ins.close();
			} catch (Exception e2) {

			}

		}

	}

	public static MgoSDKProperties getInstance() {
		if (MgoSDKProperties.mgoSDKProperties == null) {
			MgoSDKProperties.mgoSDKProperties = new MgoSDKProperties();
		}
		return MgoSDKProperties.mgoSDKProperties;
	}

	public String getChannel() {
		return properties.getProperty(KEY_CHANNEL, DEFAULT_CHANNEL);
	}

	public String getVersion() {
		return properties.getProperty(KEY_VERSION, null);
	}

}
