/* Stand-in of the ETL engine's configuration problem (the engine is not part of this code). */
package org.aldetec.exception;

import org.aldetec.exception.ConfigurationStatus.Priority;
import org.aldetec.exception.ConfigurationStatus.Severity;
import org.aldetec.graph.Node;

public class ConfigurationProblem {

	private final String message;
	private final Severity severity;
	private final Node node;
	private String attributeName;

	/** The priority is not used by this stand-in. */
	public ConfigurationProblem(String message, Severity severity, Node node, Priority priority) {
		this.message = message;
		this.severity = severity;
		this.node = node;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String toString() {
		return severity + (node != null ? " in " + node.getId() : "")
			+ (attributeName != null ? " (attribute " + attributeName + ")" : "") + ": " + message;
	}
}
