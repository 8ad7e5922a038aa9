/* Stand-in of the ETL engine's exception (the engine is not part of this code). */
package org.aldetec.exception;

public class XMLConfigurationException extends Exception {

	public XMLConfigurationException(String message) {
		super(message);
	}

	public XMLConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
