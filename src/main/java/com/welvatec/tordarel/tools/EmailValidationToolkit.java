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
	String mailFrom = "validator@mail.example";
	String mailSubject = "";
	String mailBody = "";

	private final EmailDomainLookup lookup = new EmailDomainLookup();
	/** Final outcome of an address, by level and address. */
	private Map<String,EmailValidationTask.Outcome> emailCache = lru(2000);

	public void a(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public void b(int emailCacheSize) {
		this.emailCache = lru(emailCacheSize);
	}

	public void b(boolean acceptEmpty) {
		this.acceptEmpty = acceptEmpty;
	}

	public void a(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	public void b(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public void c(String mailBody) {
		this.mailBody = mailBody;
	}

	public void a(int connectAttempts[]) {
		this.connectAttempts = connectAttempts;
	}

	/**
	 * The domain lookup settings and cache.
	 */
	public EmailDomainLookup h() {
		return lookup;
	}

	/**
	 * The domain part of an address: what follows its last '@'.
	 */
	public static String g(String email) {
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
		return Collections.synchronizedMap(new LinkedHashMap<K,V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
				return size() > max;
			}
		});
	}
}
