/* Stand-in of the ETL engine's configuration status (the engine is not part of this code):
 * the problems found by checkConfig. */
package org.aldetec.exception;

import java.util.ArrayList;

import org.aldetec.graph.Node;
import org.aldetec.util.ExceptionUtils;

public class ConfigurationStatus extends ArrayList<ConfigurationProblem> {

	public enum Severity { ERROR, WARNING, INFO }

	public enum Priority { HIGH, NORMAL, LOW }

	public void add(String message, Severity severity, Node node, Priority priority) {
		add(new ConfigurationProblem(message, severity, node, priority));
	}

	public boolean isError() {
		for (ConfigurationProblem problem : this) {
			if (problem.getSeverity() == Severity.ERROR) {
				return true;
			}
		}
		return false;
	}

	public void add(String message, Severity severity, Node node, Priority priority, String attributeName) {
		ConfigurationProblem problem = new ConfigurationProblem(message, severity, node, priority);
		problem.setAttributeName(attributeName);
		add(problem);
	}

	public void add(String message, Throwable cause, Severity severity, Node node, Priority priority) {
		add(new ConfigurationProblem(message + " " + ExceptionUtils.getMessage(cause), severity, node, priority));
	}
}
