/*
 * Holds the undecided addresses of one domain in lists parallel to their tasks and decides them in
 * two stages. checkDomain must run first, because checkSmtp iterates the host list it stores.
 * checkSmtp opens a socket to each host in preference order and stores its reader and writer in
 * fields shared with command and reply. It then walks through the greeting, EHLO or HELO, MAIL
 * FROM, one RCPT TO per address and, at level MAIL, DATA. Each decided address leaves the lists
 * and goes to its task; a temporary answer before the last attempt keeps it for another run.
 */
package com.welvatec.tordarel.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

/**
 * The addresses of one domain waiting for their network checks: the DNS stage, then the SMTP
 * stage, which talks to the domain's mail hosts on port 25 and may be repeated for addresses that
 * got a temporary (greylisting) answer.
 */
public class EmailDomainGroup {

	static final int SMTP_PORT = 25;
	static final String NO_MAIL_SERVER = "no mail server for the domain";

	private final String domain;
	private final EmailValidationToolkit toolkit;
	/**
	 * Index i of emails and tasks is one occurrence of an address. The same address may occur
	 * several times, each time with its own task.
	 */
	private final List<String> emails = new ArrayList<String>();
	private final List<EmailValidationTask> tasks = new ArrayList<EmailValidationTask>();
	private List<String> hosts;

	/**
	 * These are set for each connection in checkSmtp and are only used while talk runs against
	 * that host's socket.
	 */
	private BufferedReader in;
	private Writer out;

	public EmailDomainGroup(String domain, EmailValidationToolkit toolkit) {
		this.domain = domain;
		this.toolkit = toolkit;
	}

	/**
	 * Adds an address with the task of its record.
	 */
	public void add(String email, EmailValidationTask task) {
		emails.add(email);
		tasks.add(task);
	}

	public int size() {
		return emails.size();
	}

	/**
	 * True when every address is decided.
	 */
	public boolean isDecided() {
		// Addresses leave the list only through decideAll, so an empty list means every occurrence
		// has been handed its outcome.
		return emails.isEmpty();
	}

	/**
	 * The DNS stage. It decides the addresses when the domain has no mail server, or at level
	 * DOMAIN; returns true when the SMTP stage is still needed.
	 */
	public boolean checkDomain(EmailValidationLevel level) {
		try {
			// The lookup caches hosts per domain, so later groups of the same domain reuse this
			// list without querying DNS.
			hosts = toolkit.getDomainLookup().hosts(domain);
		} catch (NamingException e) {
			decideAll(level, EmailValidationTask.STATUS_DOMAIN, "domain lookup failed: " + e);
			return false;
		}
		// A domain with no host is decided STATUS_DOMAIN. Levels below SMTP, namely SYNTAX and
		// DOMAIN, are decided valid once a host exists. At SMTP and MAIL the addresses stay in the
		// group for checkSmtp.
		if (hosts.isEmpty())
			decideAll(level, EmailValidationTask.STATUS_DOMAIN, NO_MAIL_SERVER);
		else if (level.compareTo(EmailValidationLevel.SMTP) < 0)
			decideAll(level, EmailValidationTask.STATUS_VALID, null);
		return !isDecided();
	}

	/**
	 * The SMTP stage: asks the mail hosts, best first, about each undecided address. A temporary
	 * answer leaves the address undecided unless this is the last attempt.
	 */
	public void checkSmtp(EmailValidationLevel level, boolean lastAttempt) {
		// Only the last host's failure is reported. A host that completes the dialogue ends the
		// loop through return, even if it refuses every address.
		Exception failure = null;
		for (String host : hosts) {
			try (Socket socket = connect(host)) {
				// requestTimeout is in seconds while setSoTimeout takes milliseconds, so the
				// default 300 becomes a 300000 ms limit on each read.
				socket.setSoTimeout(toolkit.requestTimeout * 1000);
				in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				talk(level, lastAttempt);
				return;
			} catch (IOException | NamingException e) {
				failure = e;
			}
		}
		decideAll(level, EmailValidationTask.STATUS_CONNECT, "cannot talk to the mail server: " + failure);
	}

	/**
	 * Resolves the host once, then tries each connectAttempts timeout in order. With the default
	 * {1000, 2000}, a host gets a 1 s try and then a 2 s try. A failed socket is closed before the
	 * next try. An empty array throws the preset ConnectException.
	 */
	private Socket connect(String host) throws IOException, NamingException {
		InetSocketAddress address = new InetSocketAddress(toolkit.getDomainLookup().address(host), SMTP_PORT);
		IOException failure = new ConnectException("no connect attempts");
		for (int timeout : toolkit.connectAttempts) {
			Socket socket = new Socket();
			try {
				socket.connect(address, timeout);
				return socket;
			} catch (IOException e) {
				socket.close();
				failure = e;
			}
		}
		throw failure;
	}

	private void talk(EmailValidationLevel level, boolean lastAttempt) throws IOException {
		String from = toolkit.mailFrom;
		if (from.indexOf('<') >= 0)
			from = from.substring(from.indexOf('<') + 1, from.indexOf('>'));
		// This is a copy, because answer and decideAll remove entries from emails while the loop
		// runs. The LinkedHashSet also asks each distinct address only once, in list order.
		Set<String> pending = new LinkedHashSet<String>(emails);
		List<String> accepted = new ArrayList<String>();

		// The first reply is the server greeting. EHLO is sent first, and HELO only when EHLO does
		// not get a 2xx answer.
		String reply = reply();
		if (reply.startsWith("2")) {
			reply = command("EHLO " + EmailValidationToolkit.domainOf(from));
			if (!reply.startsWith("2"))
				reply = command("HELO " + EmailValidationToolkit.domainOf(from));
		}
		if (reply.startsWith("2"))
			reply = command("MAIL FROM:<" + from + ">");
		for (String email : pending) {
			// Once the greeting, HELO or MAIL FROM fails, no RCPT is sent and that failing reply
			// becomes every address's answer. A 5xx greeting therefore refuses them all, and a 4xx
			// greeting treats them as greylisted.
			String answer = reply.startsWith("2") ? command("RCPT TO:<" + email + ">") : reply;
			if (answer.startsWith("2"))
				accepted.add(email);
			else
				answer(level, email, answer, lastAttempt);
		}
		// Only level MAIL sends a test message, and it sends one message to all accepted
		// recipients. A non-3xx reply to DATA, or a non-2xx reply after the body, is applied to
		// every one of them.
		if (level == EmailValidationLevel.MAIL && !accepted.isEmpty()) {
			reply = command("DATA");
			if (reply.startsWith("3"))
				reply = command(message(accepted) + ".");
			if (!reply.startsWith("2")) {
				for (String email : accepted)
					answer(level, email, reply, lastAttempt);
				accepted.clear();
			}
		}
		// Addresses accepted by RCPT, and at MAIL also by the message, are decided valid only
		// here, after the DATA outcome is known.
		for (String email : accepted)
			decideAll(level, email, EmailValidationTask.STATUS_VALID, null);
		// QUIT errors are ignored because every address already has its outcome; the socket itself
		// is closed by the try-with-resources in checkSmtp.
		try {
			command("QUIT");
		} catch (IOException e) {
			// every address has its answer already
		}
	}

	private String message(List<String> recipients) {
		StringBuilder message = new StringBuilder();
		message.append("From: ").append(toolkit.mailFrom).append("\r\n");
		message.append("To: ").append(String.join(", ", recipients)).append("\r\n");
		message.append("Subject: ").append(toolkit.mailSubject).append("\r\n\r\n");
		// Splitting with limit -1 keeps trailing empty lines. A line starting with "." gets an
		// extra dot, as SMTP dot-stuffing requires, so ".x" is sent as "..x".
		for (String line : toolkit.mailBody.split("\r?\n", -1))
			message.append(line.startsWith(".") ? "." : "").append(line).append("\r\n");
		return message.toString();
	}

	/**
	 * A permanent answer, or a temporary one at the last attempt, decides the address.
	 */
	private void answer(EmailValidationLevel level, String email, String reply, boolean lastAttempt) {
		// Any reply not starting with 4 counts as a refusal. A 4xx reply before the last attempt
		// only notifies each task holding the address and leaves it in the group for the next run.
		if (!reply.startsWith("4"))
			decideAll(level, email, EmailValidationTask.STATUS_REFUSED, "refused by the mail server: " + reply);
		else if (lastAttempt)
			decideAll(level, email, EmailValidationTask.STATUS_GREYLISTED, "temporarily refused by the mail server: " + reply);
		else
			for (int i = 0; i < emails.size(); i++)
				if (emails.get(i).equals(email))
					tasks.get(i).undecided();
	}

	private String command(String line) throws IOException {
		out.write(line + "\r\n");
		out.flush();
		return reply();
	}

	/**
	 * The last line of a server reply.
	 */
	private String reply() throws IOException {
		// In a multi-line reply, continuation lines have "-" after the three-digit code, as in
		// "250-SIZE" followed by "250 OK". Only the final line is returned, and callers test its
		// first digit.
		String line;
		do {
			line = in.readLine();
			if (line == null)
				throw new IOException("connection closed by the mail server");
		} while (line.length() > 3 && line.charAt(3) == '-');
		return line;
	}

	private void decideAll(EmailValidationLevel level, int status, String message) {
		// Iterates a copy because the inner decideAll removes from emails. The set keeps one
		// address from being processed twice.
		for (String email : new LinkedHashSet<String>(emails))
			decideAll(level, email, status, message);
	}

	/**
	 * Decides every occurrence of the address and drops it from the group.
	 */
	private void decideAll(EmailValidationLevel level, String email, int status, String message) {
		// Walks backward so that remove(i) does not shift the indexes still to be visited. Every
		// occurrence of the address gets the same outcome.
		for (int i = emails.size() - 1; i >= 0; i--)
			if (emails.get(i).equals(email)) {
				EmailValidationTask task = tasks.get(i);
				emails.remove(i);
				tasks.remove(i);
				task.decide(level, email, status, message);
			}
	}
}
