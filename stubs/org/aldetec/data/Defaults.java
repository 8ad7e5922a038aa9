/* Stand-in of the ETL engine's defaults (the engine is not part of this code). */
package org.aldetec.data;

public class Defaults {

	/** Splits lists of paths. */
	public static final String DEFAULT_PATH_SEPARATOR_REGEX = "[;\\n]";

	public static class Record {
		public static final int RECORD_INITIAL_SIZE = 8192;
		public static final int RECORD_LIMIT_SIZE = 32 * 1024 * 1024;
	}

	public static class DataParser {
		public static final String DEFAULT_CHARSET_DECODER = "UTF-8";
	}
}
