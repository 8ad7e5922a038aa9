/* Stand-in of the ETL engine's run result (the engine is not part of this code). */
package org.aldetec.graph;

public enum Result {
	FINISHED_OK, ABORTED
}
