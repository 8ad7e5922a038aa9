/* Stand-in of the ETL engine's thread helper (the engine is not part of this code). */
package org.aldetec.util;

public class SynchronizeUtils {

	public static void cloverYield() {
		Thread.yield();
	}
}
