package vn.me.wifishare.util;

public class StringUtils {

	/**
	 * True for null, the empty string, or a string made only of white space.
	 */
	public static boolean isBlank(String text) {
		if (text == null) {
			return true;
		}
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares without regard to case; two nulls are equal, and a null never equals a string.
	 */
	public static boolean equalsIgnoreCase(String first, String second) {
		if (first == null) {
			return second == null;
		}
		return first.equalsIgnoreCase(second);
	}
}
