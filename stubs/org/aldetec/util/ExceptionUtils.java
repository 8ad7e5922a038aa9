/* Stand-in of the ETL engine's exception helper (the engine is not part of this code). */
package org.aldetec.util;

import java.io.PrintWriter;
import java.io.StringWriter;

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

	/** The message, if any, followed by the messages of the exception's cause chain. */
	public static String getMessage(String message, Throwable t) {
		return message == null ? getMessage(t) : message + "; " + getMessage(t);
	}

	public static String stackTraceToString(Throwable t) {
		StringWriter s = new StringWriter();
		t.printStackTrace(new PrintWriter(s));
		return s.toString();
	}
}
