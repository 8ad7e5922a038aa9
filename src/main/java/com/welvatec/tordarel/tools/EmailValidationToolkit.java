/*
 * Holds the settings that EmailDomainGroup and EmailValidationTask read directly as package
 * fields. It also holds the single EmailDomainLookup they share and an LRU cache of final outcomes
 * keyed by level and address. lru builds the bounded maps used here and by the lookup.
 */
package com.welvatec.tordarel.tools;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings and caches shared by the tasks and domain groups of one filter.
 */
public class EmailValidationToolkit {

	/** SMTP reply timeout, in seconds. */
	int requestTimeout = 300;
	/** Connect timeouts in ms, one per attempt. */
	int connectAttempts[] = new int[] { 1000, 2000 };
	boolean acceptEmpty = true;
	/**
	 * Either a bare address or a display form with the address in angle brackets. The From header
	 * uses the text as given, while MAIL FROM and HELO use the bracketed part.
	 */
	String mailFrom = "validator@mail.example";
	String mailSubject = "";
	String mailBody = "";

	private final EmailDomainLookup lookup = new EmailDomainLookup();
	/** Final outcome of an address, by level and address. */
	private Map<String,EmailValidationTask.Outcome> emailCache = lru(2000);

	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Replacing the map drops all cached outcomes.
	 */
	public void setEmailCacheSize(int emailCacheSize) {
		this.emailCache = lru(emailCacheSize);
	}

	public void setAcceptEmpty(boolean acceptEmpty) {
		this.acceptEmpty = acceptEmpty;
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
	}

	public void setConnectAttempts(int connectAttempts[]) {
		this.connectAttempts = connectAttempts;
	}

	/**
	 * The domain lookup settings and cache.
	 */
	public EmailDomainLookup getDomainLookup() {
		return lookup;
	}

	/**
	 * The domain part of an address: what follows its last '@'.
	 */
	public static String domainOf(String email) {
		// With no "@", lastIndexOf gives -1 and the whole string is returned. With several, only
		// the text after the last one counts.
		return email.substring(email.lastIndexOf('@') + 1);
	}

	EmailValidationTask.Outcome cached(EmailValidationLevel level, String email) {
		return emailCache.get(level + " " + email);
	}

	void cache(EmailValidationLevel level, String email, EmailValidationTask.Outcome outcome) {
		emailCache.put(level + " " + email, outcome);
	}

	/**
	 * A synchronized map keeping at most max entries, the least recently used dropped first.
	 */
	static <K,V> Map<K,V> lru(final int max) {
		// The third constructor argument, true, orders entries by access, so get counts as a use.
		// removeEldestEntry runs after each put, so with max 2 a third key drops the least
		// recently used entry. The synchronized wrapper matters because an access-ordered get also
		// modifies the map.
		return Collections.synchronizedMap(new LinkedHashMap<K,V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
				return size() > max;
			}
		});
	}
}
