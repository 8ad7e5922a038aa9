package com.welvatec.tordarel.tools;

/**
 * Receives the outcome of a record's validation when it arrives after the network checks.
 */
public interface EmailValidationListener {

	/**
	 * The record of the task is decided: every address has its outcome.
	 */
	void validatorDecided(EmailValidationTask task, boolean accepted);

	/**
	 * An address of the task's record got a temporary answer and will be asked again.
	 */
	void validatorUndecided(EmailValidationTask task);
}
