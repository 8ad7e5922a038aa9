/* Stand-in of the ETL engine's log factory (the engine is not part of this code). */
package org.aldetec.logger;

public class SafeLogFactory {

	public static SafeLog getSafeLog(Class<?> clazz) {
		return new SafeLog(clazz.getName());
	}
}
