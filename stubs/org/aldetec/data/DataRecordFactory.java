/* Stand-in of the ETL engine's record factory (the engine is not part of this code). */
package org.aldetec.data;

import org.aldetec.metadata.DataRecordMetadata;

public class DataRecordFactory {

	/** A new record of that metadata; init() creates its fields. */
	public static DataRecord newRecord(DataRecordMetadata metadata) {
		return new DataRecord(metadata);
	}
}
