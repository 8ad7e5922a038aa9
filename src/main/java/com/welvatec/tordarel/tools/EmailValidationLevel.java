/*
 * Checking depths in declaration order. Callers compare levels by that order; for example,
 * checkDomain decides every level below SMTP once DNS has answered.
 */
package com.welvatec.tordarel.tools;

import java.util.Locale;

/**
 * How far an address is checked. Each level includes the checks of the ones before it.
 */
public enum EmailValidationLevel {
	/** Form of the address only. */
	SYNTAX,
	/** The domain has a mail server in DNS (MX, or A when enabled). */
	DOMAIN,
	/** The domain's mail server accepts the recipient. */
	SMTP,
	/** The domain's mail server accepts a test message for the recipient. */
	MAIL;

	/**
	 * Level of the given name in any letter case. Unknown text throws IllegalArgumentException.
	 */
	public static EmailValidationLevel fromString(String name) {
		// Trims and upper-cases with the root locale, so " smtp " gives SMTP whatever the default
		// locale is.
		return valueOf(name.trim().toUpperCase(Locale.ROOT));
	}
}
