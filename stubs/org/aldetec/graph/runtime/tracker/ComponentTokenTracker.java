/* Stand-in of the ETL engine's token tracker of a component (the engine is not part of this code);
 * this stand-in tracks no tokens. */
package org.aldetec.graph.runtime.tracker;

public interface ComponentTokenTracker {
}
