/*
 * Tracks one record's addresses through syntax checks, cached outcomes and network decisions.
 * start must run before the other methods, since they lock the State it creates. decide fills the
 * first undecided slot of a matching address, counts down the undecided total and tells the
 * listener when that total reaches zero. Every decision is also written to the toolkit's cache,
 * which decideCached reads so later records can skip the network.
 */
package com.welvatec.tordarel.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The validation of one record's addresses. Copies made by clone() share the record's state, so
 * the record is decided once, when its last address is decided, by whichever copy decides it.
 * With accept condition 2 every address must be valid, otherwise one valid address accepts the
 * record; a record with no address follows the toolkit's accept-empty setting.
 */
public class EmailValidationTask implements Cloneable {

	/**
	 * getErrorStatus returns these codes. Only STATUS_VALID counts toward acceptance; every other
	 * code is a failure.
	 */
	public static final int STATUS_VALID = 0;
	public static final int STATUS_EMPTY = 1;
	public static final int STATUS_SYNTAX = 2;
	public static final int STATUS_DOMAIN = 3;
	public static final int STATUS_CONNECT = 4;
	public static final int STATUS_REFUSED = 5;
	public static final int STATUS_GREYLISTED = 6;

	private static final String ATOM = "[a-z0-9!#$%&'*+/=?^_`{|}~-]+";
	private static final String LABEL = "[a-z0-9]([a-z0-9-]*[a-z0-9])?";
	private static final Pattern SYNTAX = Pattern.compile(
			ATOM + "(\\." + ATOM + ")*@(" + LABEL + "\\.)+" + LABEL, Pattern.CASE_INSENSITIVE);

	/** What an address came to; the message is null when it is valid. */
	static final class Outcome {
		final int status;
		final String message;

		Outcome(int status, String message) {
			this.status = status;
			this.message = message;
		}
	}

	/** The state of one record, shared by its copies. */
	private static final class State {
		final int acceptCondition;
		final List<String> emails = new ArrayList<String>();
		final List<Outcome> outcomes = new ArrayList<Outcome>();
		int undecided;

		State(String emails[], int acceptCondition) {
			this.acceptCondition = acceptCondition;
			if (emails != null)
				for (String email : emails)
					if (email != null && email.length() > 0) {
						this.emails.add(email);
						this.outcomes.add(null);
					}
			this.undecided = this.emails.size();
		}
	}

	private final EmailValidationToolkit toolkit;
	private EmailValidationListener listener;
	private Object record;
	private State state;

	public EmailValidationTask(EmailValidationToolkit toolkit) {
		this.toolkit = toolkit;
	}

	public void setListener(EmailValidationListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts the validation of a record's addresses; null and empty ones are left out.
	 */
	public void start(Object record, String emails[], int acceptCondition) {
		this.record = record;
		this.state = new State(emails, acceptCondition);
	}

	public void setRecord(Object record) {
		this.record = record;
	}

	public Object getRecord() {
		return record;
	}

	/**
	 * Checks the syntax of the addresses; at level SYNTAX that decides them.
	 */
	public void checkSyntax(EmailValidationLevel level) {
		// Iterates a snapshot from getPendingEmails, so decide can fill outcomes during the loop.
		for (String email : getPendingEmails()) {
			if (!SYNTAX.matcher(email).matches())
				decide(level, email, STATUS_SYNTAX, "invalid address syntax");
			else if (level == EmailValidationLevel.SYNTAX)
				decide(level, email, STATUS_VALID, null);
		}
	}

	/**
	 * Decides the addresses whose outcome the caches already know.
	 */
	public void decideCached(EmailValidationLevel level) {
		for (String email : getPendingEmails()) {
			// A cached address outcome wins over cached hosts. Cached hosts alone decide
			// STATUS_DOMAIN when the list is empty, or valid at level DOMAIN when it is not. At
			// SMTP or MAIL a known host list decides nothing.
			Outcome outcome = toolkit.cached(level, email);
			List<String> hosts = toolkit.getDomainLookup().cached(EmailValidationToolkit.domainOf(email));
			if (outcome != null)
				decide(level, email, outcome.status, outcome.message);
			else if (hosts != null && hosts.isEmpty())
				decide(level, email, STATUS_DOMAIN, EmailDomainGroup.NO_MAIL_SERVER);
			else if (hosts != null && level == EmailValidationLevel.DOMAIN)
				decide(level, email, STATUS_VALID, null);
		}
	}

	/**
	 * True when the record is decided without asking the network.
	 */
	public boolean isDecided() {
		// Counts occurrences, so this is true once every occurrence has an outcome, and true at
		// once for a record with no addresses.
		synchronized (state) {
			return state.undecided == 0;
		}
	}

	/**
	 * The addresses still to check.
	 */
	public List<String> getPendingEmails() {
		List<String> pending = new ArrayList<String>();
		synchronized (state) {
			for (int i = 0; i < state.emails.size(); i++)
				if (state.outcomes.get(i) == null)
					pending.add(state.emails.get(i));
		}
		return pending;
	}

	/**
	 * True when the record is accepted.
	 */
	public boolean isAccepted() {
		synchronized (state) {
			// Condition 2 needs every occurrence valid; any other value needs only one. For
			// example, with one valid and one refused address the record is accepted under 1 and
			// rejected under 2. Undecided slots are null and never count as valid.
			if (state.emails.isEmpty())
				return toolkit.acceptEmpty;
			int valid = 0;
			for (Outcome outcome : state.outcomes)
				if (outcome != null && outcome.status == STATUS_VALID)
					valid++;
			return state.acceptCondition == 2 ? valid == state.emails.size() : valid > 0;
		}
	}

	/**
	 * The error message of a rejected record: that of its first invalid address.
	 */
	public String getErrorMessage() {
		Outcome outcome = rejection();
		return outcome == null ? null : outcome.message;
	}

	/**
	 * The status code of a rejected record, STATUS_VALID for an accepted one.
	 */
	public int getErrorStatus() {
		Outcome outcome = rejection();
		return outcome == null ? STATUS_VALID : outcome.status;
	}

	/**
	 * The copy is shallow, so it shares state, toolkit and listener with the original, while
	 * setRecord on the copy changes only its own field.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	private Outcome rejection() {
		if (isAccepted())
			return null;
		synchronized (state) {
			if (state.emails.isEmpty())
				return new Outcome(STATUS_EMPTY, "no e-mail address");
			// Returns the first failed outcome in address order. Under condition 2, a record whose
			// only non-valid slots are still undecided has no such outcome and gives null.
			for (Outcome outcome : state.outcomes)
				if (outcome != null && outcome.status != STATUS_VALID)
					return outcome;
		}
		return null;
	}

	/**
	 * Gives an undecided occurrence of the address its outcome. The listener hears of the record
	 * when this was its last undecided address.
	 */
	void decide(EmailValidationLevel level, String email, int status, String message) {
		Outcome outcome = new Outcome(status, message == null ? null : email + ": " + message);
		// The cache is written before the search below, so it is updated even when no undecided
		// occurrence matches.
		toolkit.cache(level, email, new Outcome(status, message));
		boolean last;
		synchronized (state) {
			int i = 0;
			// Picks the first matching occurrence that has no outcome yet, so two occurrences of
			// one address need two calls. A call with none left returns without touching the
			// record.
			while (i < state.emails.size() && (state.outcomes.get(i) != null || !state.emails.get(i).equals(email)))
				i++;
			if (i == state.emails.size())
				return;
			state.outcomes.set(i, outcome);
			// Only the call that brings the count to zero sees last as true. Across copies, the
			// record is therefore reported once, by the copy that decides it, through that copy's
			// listener.
			last = --state.undecided == 0;
		}
		if (last && listener != null)
			listener.validatorDecided(this, isAccepted());
	}

	/**
	 * Only notifies the listener; the outcome stays null and the undecided count is unchanged.
	 */
	void undecided() {
		if (listener != null)
			listener.validatorUndecided(this);
	}
}
