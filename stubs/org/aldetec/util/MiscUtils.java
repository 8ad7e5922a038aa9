/* Stand-in of the ETL engine's miscellaneous helper (the engine is not part of this code). */
package org.aldetec.util;

import org.aldetec.data.DataRecord;
import org.aldetec.graph.OutputPort;

public class MiscUtils {

	public static void sendRecordToPort(OutputPort port, DataRecord record) {
		port.writeRecord(record);
	}
}
