package com.welvatec.tordarel.java;

/**
 * Thrown when the Java AST cannot be built for some reason.
 * 
 */
public class CannotBuildASTException extends RuntimeException {
	
	/**
	 * Unchecked, so builders can throw it without declaring it.
	 */
	private static final long serialVersionUID = 5493112772938548906L;

	public CannotBuildASTException(String message) {
		super(message);
	}
}
