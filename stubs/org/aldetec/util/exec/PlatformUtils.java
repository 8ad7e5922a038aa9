/* Stand-in of the ETL engine's platform utilities (the engine is not part of this code). */
package org.aldetec.util.exec;

public class PlatformUtils {

	public static boolean isWindowsPlatform() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
