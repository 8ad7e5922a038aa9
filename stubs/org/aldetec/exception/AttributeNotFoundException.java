/* Stand-in of the ETL engine's exception (the engine is not part of this code). */
package org.aldetec.exception;

public class AttributeNotFoundException extends Exception {

	public AttributeNotFoundException(String attributeName) {
		super("Attribute not found: " + attributeName);
	}
}
