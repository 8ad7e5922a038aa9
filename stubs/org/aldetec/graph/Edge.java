/* Stand-in of the ETL engine's edge (the engine is not part of this code): a queue of
 * serialized records between an output port and an input port. Reading never waits: the
 * runner fills an input edge before the run and reads an output edge after it. */
package org.aldetec.graph;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.aldetec.data.DataRecord;
import org.aldetec.data.Defaults;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.bytes.CloverBuffer;

public class Edge implements InputPortDirect, OutputPortDirect {

	private final String id;
	private final DataRecordMetadata metadata;
	private final Queue<byte[]> records = new ConcurrentLinkedQueue<byte[]>();

	public Edge(String id, DataRecordMetadata metadata) {
		this.id = id;
		this.metadata = metadata;
	}

	public String getId() {
		return id;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public void writeRecord(DataRecord record) {
		CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE,
			Defaults.Record.RECORD_LIMIT_SIZE);
		record.serialize(buffer);
		buffer.flip();
		writeRecordDirect(buffer);
	}

	public void writeRecordDirect(CloverBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		records.add(bytes);
	}

	public boolean readRecordDirect(CloverBuffer buffer) {
		byte[] bytes = records.poll();
		if (bytes == null) {
			return false;
		}
		buffer.clear();
		buffer.put(bytes);
		buffer.flip();
		return true;
	}

	public DataRecord readRecord(DataRecord record) {
		CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE,
			Defaults.Record.RECORD_LIMIT_SIZE);
		if (!readRecordDirect(buffer)) {
			return null;
		}
		record.deserialize(buffer);
		return record;
	}

	/** Nothing to mark: a reader never waits for more records. */
	public void eof() {
	}
}
