/* Stand-in of the ETL engine's exception (the engine is not part of this code). */
package org.aldetec.exception;

import org.aldetec.data.DataRecord;

public class FieldNotFoundException extends RuntimeException {

	public FieldNotFoundException(DataRecord record, String fieldName) {
		super("Field '" + fieldName + "' not found in record '" + record.getMetadata().getName() + "'");
	}
}
