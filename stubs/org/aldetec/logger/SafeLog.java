/* Stand-in of the ETL engine's log (the engine is not part of this code):
 * a commons-logging Log writing to standard error, from level info up. */
package org.aldetec.logger;

import org.apache.commons.logging.impl.SimpleLog;

public class SafeLog extends SimpleLog {

	SafeLog(String name) {
		super(name);
	}
}
