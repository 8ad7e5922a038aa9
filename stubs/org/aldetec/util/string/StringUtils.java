/* Stand-in of the ETL engine's string helper (the engine is not part of this code). */
package org.aldetec.util.string;

public class StringUtils {

	/** Splits a list of names at ';', ',' or ':', trimming each. */
	public static String[] split(String list) {
		return list.trim().split("\\s*[;,:]\\s*");
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}
}
