/* Stand-in of the ETL engine's output port (the engine is not part of this code). */
package org.aldetec.graph;

import org.aldetec.util.bytes.CloverBuffer;

public interface OutputPortDirect extends OutputPort {

	/** Writes the serialized record between the buffer's position and limit. */
	void writeRecordDirect(CloverBuffer buffer);
}
