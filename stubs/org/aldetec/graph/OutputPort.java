/* Stand-in of the ETL engine's output port (the engine is not part of this code). */
package org.aldetec.graph;

import org.aldetec.data.DataRecord;
import org.aldetec.metadata.DataRecordMetadata;

public interface OutputPort {

	DataRecordMetadata getMetadata();

	void writeRecord(DataRecord record);

	/** No more records follow. */
	void eof();
}
