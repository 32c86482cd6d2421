// Stand-in for the Valvadex agent (not served anywhere): text helpers.
package valvadex.util;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String limiting(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}
}
