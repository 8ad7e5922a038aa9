/* Stand-in of the ETL engine's byte field (the engine is not part of this code).
 * Its value is a byte[]; DataField does the work by the field's type. */
package org.aldetec.data;

import org.aldetec.metadata.DataFieldMetadata;

public class ByteDataField extends DataField {

	public ByteDataField(DataFieldMetadata metadata) {
		super(metadata);
	}
}
