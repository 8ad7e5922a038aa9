/* Stand-in of the ETL engine's configuration status (the engine is not part of this code):
 * the problems found by checkConfig. */
package org.aldetec.exception;

import java.util.ArrayList;

public class ConfigurationStatus extends ArrayList<ConfigurationProblem> {

	public enum Severity { ERROR, WARNING, INFO }

	public enum Priority { HIGH, NORMAL, LOW }

	public boolean isError() {
		for (ConfigurationProblem problem : this) {
			if (problem.getSeverity() == Severity.ERROR) {
				return true;
			}
		}
		return false;
	}
}
