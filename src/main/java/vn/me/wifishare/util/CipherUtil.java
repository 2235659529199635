/*
 * Encrypts and decrypts strings with Triple DES, producing and reading Base64 text. The key is
 * derived lazily from the key stored in the database, on the first call after startup or after
 * resetKey. The cipher and key spec are shared static state used by both synchronized entry
 * points.
 */
package vn.me.wifishare.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import vn.me.wifishare.WifiShareApplication;

public class CipherUtil {
	private static final String TAG = CipherUtil.class.getName();
	public static final String DESEDE_ENCRYPTION_SCHEME = "DESede";

	private static SecretKeySpec keyspec;
	private static Cipher cipher;
	private static String myEncryptionKey;
	private static String keyMD5;
	private static final String UNICODE_FORMAT = "UTF8";

	private static boolean isInit = false;

	private static void init() {
		try {
			// The flag is set before the work and cleared in the catch, so a failed setup is
			// retried on the next call.
			isInit = true;
			cipher = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);

			myEncryptionKey = WifiShareApplication.databaseHandler
					.getEncryptionKey();
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(myEncryptionKey.getBytes(), 0,
					myEncryptionKey.length());

			// The digest is written as hexadecimal, and its first 24 characters become the 24-byte
			// key that DESede takes.
			keyMD5 = new BigInteger(1, digest.digest()).toString(16).substring(
					0, 24);
			keyspec = new SecretKeySpec(keyMD5.getBytes(),
					DESEDE_ENCRYPTION_SCHEME);
		} catch (Exception e) {
			isInit = false;
		}
	}

	/**
	 * Makes the next call read the stored key again, once a new one has been saved.
	 */
	public static synchronized void resetKey() {
		isInit = false;
	}

	/**
	 * Synchronized with decrypt: both use the one shared Cipher, which the network and database
	 * threads call at the same time.
	 */
	public static synchronized String encrypt(String val) throws Exception {
		if (!isInit) {
			init();
		}

		String encryptedString = "";
		// Null or empty input returns an empty string without using the cipher, though the key is
		// still set up.
		if (val != null && val.length() != 0) {
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			byte[] plainText = val.getBytes(UNICODE_FORMAT);
			byte[] encryptedText = cipher.doFinal(plainText);
			encryptedString = Base64.encodeToString(encryptedText,
					Base64.DEFAULT).trim();
		}
		return encryptedString;
	}

	public static synchronized String decrypt(String val) throws Exception {
		if (!isInit) {
			init();
		}
		String decryptedText = "";
		if (val != null && val.length() != 0) {
			cipher.init(Cipher.DECRYPT_MODE, keyspec);
			// This reverses encrypt: the text is Base64-decoded, deciphered and read as UTF-8.
			byte[] encryptedText = Base64.decode(val, Base64.DEFAULT);
			byte[] plainText = cipher.doFinal(encryptedText);
			decryptedText = new String(plainText, UNICODE_FORMAT);
		}

		return decryptedText;
	}

}
