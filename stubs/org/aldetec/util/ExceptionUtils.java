/* Stand-in of the ETL engine's exception helper (the engine is not part of this code). */
package org.aldetec.util;

public class ExceptionUtils {

	/** The first line of each message along the cause chain, on one line. */
	public static String getMessage(Throwable t) {
		StringBuilder s = new StringBuilder();
		for (; t != null; t = t.getCause()) {
			String m = t.getMessage() != null ? t.getMessage().split("\n")[0].trim() : t.getClass().getName();
			m = m.endsWith(";") ? m.substring(0, m.length() - 1) : m;
			if (s.indexOf(m) < 0) {
				s.append(s.length() > 0 ? "; " : "").append(m);
			}
		}
		return s.toString();
	}
}
