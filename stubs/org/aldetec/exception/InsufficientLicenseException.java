/* Stand-in of the ETL engine's exception (the engine is not part of this code). */
package org.aldetec.exception;

public class InsufficientLicenseException extends ComponentNotReadyException {

	public InsufficientLicenseException(String message) {
		super(message);
	}
}
