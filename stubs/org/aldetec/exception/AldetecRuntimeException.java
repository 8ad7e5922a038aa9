/* Stand-in of the ETL engine's exception (the engine is not part of this code). */
package org.aldetec.exception;

public class AldetecRuntimeException extends RuntimeException {

	public AldetecRuntimeException(String message) {
		super(message);
	}

	public AldetecRuntimeException(Throwable cause) {
		super(cause);
	}

	public AldetecRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
