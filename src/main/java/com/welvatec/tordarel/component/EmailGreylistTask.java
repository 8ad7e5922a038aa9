/*
 * Repeats the SMTP stage of one EmailDomainGroup after each configured delay and stops early once
 * the group has no undecided address. Only the final call passes lastAttempt true, so temporary
 * answers become final there.
 */
package com.welvatec.tordarel.component;

import com.welvatec.tordarel.tools.EmailDomainGroup;
import com.welvatec.tordarel.tools.EmailValidationLevel;

/**
 * Asks again about a domain group's greylisted addresses after each delay (in seconds); the last
 * attempt is final.
 */
public class EmailGreylistTask implements Runnable {

	private final EmailDomainGroup group;
	private final EmailValidationLevel level;
	private final int attempts[];

	public EmailGreylistTask(EmailDomainGroup group, EmailValidationLevel level, int attempts[]) {
		this.group = group;
		this.level = level;
		this.attempts = attempts;
	}

	@Override
	public void run() {
		for (int i = 0; i < attempts.length && !group.isDecided(); i++) {
			try {
				// The delay in seconds is multiplied by 1000L so the product is a long. An
				// interrupt ends the retries quietly and leaves the remaining addresses undecided.
				Thread.sleep(attempts[i] * 1000L);
			} catch (InterruptedException e) {
				return;
			}
			group.checkSmtp(level, i == attempts.length - 1);
		}
	}
}
