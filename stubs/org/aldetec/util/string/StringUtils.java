/* Stand-in of the ETL engine's string helper (the engine is not part of this code). */
package org.aldetec.util.string;

public class StringUtils {

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}
}
