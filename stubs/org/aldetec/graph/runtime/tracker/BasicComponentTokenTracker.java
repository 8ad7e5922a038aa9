/* Stand-in of the ETL engine's token tracker of a plain component (the engine is not part of this code). */
package org.aldetec.graph.runtime.tracker;

import org.aldetec.graph.Node;

public class BasicComponentTokenTracker implements ComponentTokenTracker {

	/** The node is not used by this stand-in, which tracks no tokens. */
	public BasicComponentTokenTracker(Node node) {
	}
}
