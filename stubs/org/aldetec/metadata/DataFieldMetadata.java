/* Stand-in of the ETL engine's field metadata (the engine is not part of this code). */
package org.aldetec.metadata;

public class DataFieldMetadata {

	private final String name;
	private final DataFieldType type;

	/** The delimiter is not used by this stand-in. */
	public DataFieldMetadata(String name, DataFieldType type, String delimiter) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public DataFieldType getDataType() {
		return type;
	}
}
