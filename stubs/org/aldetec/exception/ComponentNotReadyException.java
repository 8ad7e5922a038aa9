/* Stand-in of the ETL engine's exception (the engine is not part of this code). */
package org.aldetec.exception;

public class ComponentNotReadyException extends Exception {

	private String attributeName;

	public ComponentNotReadyException(String message) {
		super(message);
	}

	public ComponentNotReadyException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The attribute at fault, or null. */
	public String getAttributeName() {
		return attributeName;
	}
}
