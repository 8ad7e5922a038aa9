/* Stand-in of the ETL engine's input port (the engine is not part of this code). */
package org.aldetec.graph;

import org.aldetec.data.DataRecord;
import org.aldetec.metadata.DataRecordMetadata;

public interface InputPort {

	DataRecordMetadata getMetadata();

	/** Reads the next record into the given one; null when no record is left. */
	DataRecord readRecord(DataRecord record);
}
