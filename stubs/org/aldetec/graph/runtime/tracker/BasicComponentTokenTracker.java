/* Stand-in of the ETL engine's token tracker of a plain component (the engine is not part of this code). */
package org.aldetec.graph.runtime.tracker;

import org.aldetec.graph.Node;

public class BasicComponentTokenTracker implements ComponentTokenTracker {

	private final Node node;

	public BasicComponentTokenTracker(Node node) {
		this.node = node;
	}

	public Node getNode() {
		return node;
	}
}
