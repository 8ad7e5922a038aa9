/* Stand-in of the ETL engine's environment variables parser (the engine is not part of this code). */
package org.aldetec.util.exec;

import java.util.Map;

/**
 * Parses environment variable definitions, one a line: {@code NAME=value} sets the variable,
 * {@code NAME+=value} appends the value to the variable's current value.
 */
public class EnvironmentVariablesUtils {

	public enum AssignmentType {
		NORMAL, APPENDING
	}

	public static class EnvironmentVariableUpdate {
		public final String value;
		public final AssignmentType assignmentType;

		public EnvironmentVariableUpdate(String value, AssignmentType assignmentType) {
			this.value = value;
			this.assignmentType = assignmentType;
		}
	}

	public static class InvalidEnvironmentVariableDefinition extends Exception {

		/** KEY: a name without a value; VALUE: a value without a name. */
		public enum ErrorSource {
			KEY, VALUE
		}

		private final ErrorSource errorSource;
		private final String name;

		public InvalidEnvironmentVariableDefinition(ErrorSource errorSource, String name) {
			super("Invalid environment variable definition: " + name);
			this.errorSource = errorSource;
			this.name = name;
		}

		public ErrorSource getErrorSource() {
			return errorSource;
		}

		/** The name for KEY, the value for VALUE. */
		public String getName() {
			return name;
		}
	}

	/** Puts each variable defined in the text into the map, in the order of the lines. */
	public static void setEnvironmentVariables(Map<String, EnvironmentVariableUpdate> variables, String text)
			throws InvalidEnvironmentVariableDefinition {
		if (text == null) {
			return;
		}
		for (String line : text.split("\\r?\\n|\\r")) {
			if (line.trim().isEmpty()) {
				continue;
			}
			int eq = line.indexOf('=');
			if (eq < 0) {
				throw new InvalidEnvironmentVariableDefinition(InvalidEnvironmentVariableDefinition.ErrorSource.KEY, line.trim());
			}
			String name = line.substring(0, eq).trim();
			AssignmentType type = AssignmentType.NORMAL;
			if (name.endsWith("+")) {
				name = name.substring(0, name.length() - 1).trim();
				type = AssignmentType.APPENDING;
			}
			String value = line.substring(eq + 1);
			if (name.isEmpty()) {
				throw new InvalidEnvironmentVariableDefinition(InvalidEnvironmentVariableDefinition.ErrorSource.VALUE, value);
			}
			variables.put(name, new EnvironmentVariableUpdate(value, type));
		}
	}
}
