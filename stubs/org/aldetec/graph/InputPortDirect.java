/* Stand-in of the ETL engine's input port (the engine is not part of this code). */
package org.aldetec.graph;

import org.aldetec.util.bytes.CloverBuffer;

public interface InputPortDirect extends InputPort {

	/** Puts the next serialized record into the buffer, flipped; false when no record is left. */
	boolean readRecordDirect(CloverBuffer buffer);
}
