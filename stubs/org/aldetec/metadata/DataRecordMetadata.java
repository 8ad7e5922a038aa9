/* Stand-in of the ETL engine's record metadata (the engine is not part of this code). */
package org.aldetec.metadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataRecordMetadata {

	private final String name;
	private final List<DataFieldMetadata> fields = new ArrayList<DataFieldMetadata>();

	public DataRecordMetadata(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addField(DataFieldMetadata field) {
		fields.add(field);
	}

	public int getNumFields() {
		return fields.size();
	}

	public DataFieldMetadata getField(int index) {
		return fields.get(index);
	}

	/** @return the field's index, or -1 when there is no such field */
	public int getFieldPosition(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	public void addField(int index, DataFieldMetadata field) {
		fields.add(index, field);
	}

	public DataFieldMetadata[] getFields() {
		return fields.toArray(new DataFieldMetadata[0]);
	}

	/** Makes the field names unique: a repeated name gets the suffix _1, _2, ... */
	public void normalize() {
		Set<String> names = new HashSet<String>();
		for (DataFieldMetadata field : fields) {
			String name = field.getName();
			for (int i = 1; !names.add(name); i++) {
				name = field.getName() + "_" + i;
			}
			field.setName(name);
		}
	}
}
