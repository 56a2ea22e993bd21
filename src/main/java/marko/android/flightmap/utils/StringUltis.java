/*
 * Reports whether a string is null, empty, or the word "null" in any case.
 */
package marko.android.flightmap.utils;

public class StringUltis {
	 public static boolean isNullOrEmpty(String value) {
	    	if (value == null || "".equals(value) || "null".equalsIgnoreCase(value.trim())) {
				return true;
			} else {
				return false;
			}
	    }
}
