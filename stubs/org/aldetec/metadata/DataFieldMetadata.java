/* Stand-in of the ETL engine's field metadata (the engine is not part of this code). */
package org.aldetec.metadata;

import java.util.Properties;

public class DataFieldMetadata {

	private String name;
	private final DataFieldType type;
	private final Properties fieldProperties = new Properties();
	private String label;

	/** The delimiter is not used by this stand-in. */
	public DataFieldMetadata(String name, DataFieldType type, String delimiter) {
		this.name = name;
		this.type = type;
	}

	/** Neither the delimiter nor the container type is used by this stand-in. */
	public DataFieldMetadata(String name, DataFieldType type, String delimiter, DataFieldContainerType containerType) {
		this(name, type, delimiter);
	}

	public Properties getFieldProperties() {
		return fieldProperties;
	}

	public String getName() {
		return name;
	}

	public DataFieldType getDataType() {
		return type;
	}

	/** The field's display name; the name when not set. */
	public String getLabel() {
		return label != null ? label : name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** For DataRecordMetadata.normalize. */
	void setName(String name) {
		this.name = name;
	}
}
