/* Stand-in of the ETL engine's exception (the engine is not part of this code). */
package org.aldetec.exception;

public class TempFileCreationException extends Exception {

	public TempFileCreationException(Throwable cause) {
		super(cause);
	}
}
