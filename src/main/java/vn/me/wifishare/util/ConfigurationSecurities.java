package vn.me.wifishare.util;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.text.TextUtils;

/**
 * Names the security of a network the same way for a scan result and for a saved configuration
 * (OPEN, WEP, PSK or EAP), so the two can be matched, and fills a configuration for a security
 * and password. These names are separate from the SecurityMode values and from the SECURITY_*
 * codes of WifiScanResult.
 */
public class ConfigurationSecurities {

	public static final String OPEN = "OPEN";
	public static final String WEP = "WEP";
	public static final String PSK = "PSK";
	public static final String EAP = "EAP";

	public static ConfigurationSecurities newInstance() {
		return new ConfigurationSecurities();
	}

	/**
	 * Checks WEP, then PSK, then EAP, the same order in which getWifiConfigurationSecurity tells
	 * them apart, so a network and the configuration made for it by setupSecurity get the same
	 * name. For example "[WPA2-PSK-CCMP][ESS]" is PSK and "[ESS]" is OPEN.
	 */
	public String getScanResultSecurity(ScanResult scanResult) {
		final String capabilities = scanResult.capabilities;
		if (capabilities == null) {
			return OPEN;
		}
		if (capabilities.contains(WEP)) {
			return WEP;
		} else if (capabilities.contains(PSK)) {
			return PSK;
		} else if (capabilities.contains(EAP)) {
			return EAP;
		}
		return OPEN;
	}

	/**
	 * PSK key management first, then EAP (WPA-EAP or IEEE 802.1X); without either, a first WEP key
	 * makes it WEP, and otherwise it is OPEN.
	 */
	public String getWifiConfigurationSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
			return PSK;
		}
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
			return EAP;
		}
		return (config.wepKeys != null && config.wepKeys[0] != null) ? WEP : OPEN;
	}

	public boolean isOpenNetwork(String security) {
		return OPEN.equals(security);
	}

	/**
	 * Resets the key management, protocols, ciphers and authentication algorithms of config for the
	 * given security and sets its key from password: the first WEP key for WEP, the pre-shared key
	 * for PSK, or the enterprise password for EAP. An empty or null password leaves the key the
	 * configuration already has, so a saved network can be joined again without its password.
	 * Hex keys of a valid length are used as they are, any other key is quoted as a passphrase.
	 */
	public void setupSecurity(WifiConfiguration config, String security, String password) {
		config.allowedAuthAlgorithms.clear();
		config.allowedGroupCiphers.clear();
		config.allowedKeyManagement.clear();
		config.allowedPairwiseCiphers.clear();
		config.allowedProtocols.clear();

		if (WEP.equals(security)) {
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
			config.allowedGroupCiphers.set(GroupCipher.WEP40);
			config.allowedGroupCiphers.set(GroupCipher.WEP104);

			if (!TextUtils.isEmpty(password)) {
				// 10, 26 or 58 hex digits are a 64, 128 or 256 bit key; anything else is an ASCII
				// key.
				int length = password.length();
				if ((length == 10 || length == 26 || length == 58) && isHex(password)) {
					config.wepKeys[0] = password;
				} else {
					config.wepKeys[0] = WifiUtil.convertToQuotedString(password);
				}
			}
			config.wepTxKeyIndex = 0;
		} else if (PSK.equals(security) || EAP.equals(security)) {
			config.allowedProtocols.set(Protocol.WPA);
			config.allowedProtocols.set(Protocol.RSN);
			config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
			config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
			config.allowedGroupCiphers.set(GroupCipher.CCMP);
			config.allowedGroupCiphers.set(GroupCipher.TKIP);

			if (PSK.equals(security)) {
				config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
				config.allowedGroupCiphers.set(GroupCipher.WEP40);
				config.allowedGroupCiphers.set(GroupCipher.WEP104);

				if (!TextUtils.isEmpty(password)) {
					// 64 hex digits are the raw 256 bit key; a passphrase is stored quoted.
					if (password.length() == 64 && isHex(password)) {
						config.preSharedKey = password;
					} else {
						config.preSharedKey = WifiUtil.convertToQuotedString(password);
					}
				}
			} else {
				config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
				config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);

				WifiEnterpriseConfig enterpriseConfig = config.enterpriseConfig;
				if (enterpriseConfig != null) {
					// A new configuration has no EAP method yet; user name and password logins
					// are PEAP with MSCHAPv2 inside, as the system settings default to.
					if (enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.NONE) {
						enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
						enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
					}
					if (!TextUtils.isEmpty(password)) {
						enterpriseConfig.setPassword(password);
					}
				}
			}
		} else {
			config.allowedKeyManagement.set(KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
		}
	}

	private static boolean isHex(String key) {
		for (int i = key.length() - 1; i >= 0; i--) {
			char c = key.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
				return false;
			}
		}
		return true;
	}
}
