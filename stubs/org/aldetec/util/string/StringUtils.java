/* Stand-in of the ETL engine's string helper (the engine is not part of this code). */
package org.aldetec.util.string;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	/** Splits a list of names at ';', ',' or ':', trimming each. */
	public static String[] split(String list) {
		return list.trim().split("\\s*[;,:]\\s*");
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static String quote(String s) {
		return "\"" + s + "\"";
	}

	/** Splits at the delimiter outside double quotes; drops the quotes and empty parts. */
	public static String[] split(String s, String delimiter) {
		List<String> parts = new ArrayList<String>();
		StringBuilder part = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || !quoted && s.startsWith(delimiter, i)) {
				if (part.length() > 0) {
					parts.add(part.toString());
				}
				part.setLength(0);
				i += Math.max(0, delimiter.length() - 1);
			} else if (s.charAt(i) == '"') {
				quoted = !quoted;
			} else {
				part.append(s.charAt(i));
			}
		}
		return parts.toArray(new String[0]);
	}

	/** The value's text, or the default for null. */
	public static String toString(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}
}
