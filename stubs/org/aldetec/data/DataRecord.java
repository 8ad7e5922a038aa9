/* Stand-in of the ETL engine's data record (the engine is not part of this code). */
package org.aldetec.data;

import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.bytes.CloverBuffer;

public class DataRecord {

	private final DataRecordMetadata metadata;
	private DataField[] fields;

	DataRecord(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	/** Creates the fields, one a metadata field. */
	public void init() {
		fields = new DataField[metadata.getNumFields()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = metadata.getField(i).getDataType() == DataFieldType.BYTE
				? new ByteDataField(metadata.getField(i)) : new DataField(metadata.getField(i));
		}
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public int getNumFields() {
		return fields.length;
	}

	public DataField getField(int index) {
		return fields[index];
	}

	/** @return the field of that name, or null */
	public DataField getField(String name) {
		int i = metadata.getFieldPosition(name);
		return i < 0 ? null : fields[i];
	}

	public boolean hasField(String name) {
		return metadata.getFieldPosition(name) >= 0;
	}

	/** Copies the value of each field whose name the other record also has. */
	public void copyFieldsByName(DataRecord source) {
		for (DataField field : fields) {
			DataField from = source.getField(field.getMetadata().getName());
			if (from != null) {
				field.setValue(from.getValue());
			}
		}
	}

	/** A new record of the same metadata holding the same values. */
	public DataRecord duplicate() {
		DataRecord copy = new DataRecord(metadata);
		copy.init();
		for (int i = 0; i < fields.length; i++) {
			copy.fields[i].setValue(fields[i].getValue());
		}
		return copy;
	}

	public void serialize(CloverBuffer buffer) {
		for (DataField field : fields) {
			field.serialize(buffer);
		}
	}

	public void deserialize(CloverBuffer buffer) {
		for (DataField field : fields) {
			field.deserialize(buffer);
		}
	}

	/** The fields' text forms joined by '|'. */
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			s.append(i > 0 ? "|" : "").append(fields[i]);
		}
		return s.toString();
	}

	/** @return the field of that label, or null */
	public DataField getFieldByLabel(String label) {
		for (DataField field : fields) {
			if (field.getMetadata().getLabel().equals(label)) {
				return field;
			}
		}
		return null;
	}
}
