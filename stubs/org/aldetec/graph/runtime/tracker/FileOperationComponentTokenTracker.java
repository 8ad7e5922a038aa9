/* Stand-in of the ETL engine's token tracker of a file operation component (the engine is not
 * part of this code). */
package org.aldetec.graph.runtime.tracker;

import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.graph.Node;
import org.aldetec.metadata.DataRecordMetadata;

public class FileOperationComponentTokenTracker extends BasicComponentTokenTracker {

	public FileOperationComponentTokenTracker(Node node) {
		super(node);
	}

	/** A new token: an empty record of that name, for a run without input records. */
	public DataRecord createToken(String name) {
		DataRecord token = DataRecordFactory.newRecord(new DataRecordMetadata(name));
		token.init();
		return token;
	}
}
