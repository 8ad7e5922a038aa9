/*
 * Test SMTP server on port 25 of a chosen address that adds one-time greylisting to the parent's
 * refusal list. The first RCPT of a recipient beginning with "greylisted" is rejected with 451,
 * and later ones go through the parent's check.
 */
package com.welvatec.tordarel;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.subethamail.smtp.RejectException;

/**
 * SMTP server on port 25 of a mail host's address (127.0.0.2 in the DNS test zone) for the
 * e-mail filter's tests and runs: refuses the recipients it is given and answers 451 to those
 * starting with "greylisted" until they are asked again.
 * 
 * Run: MailHostSmtpServer ADDRESS [REFUSED_ADDRESS...] prints each message it receives.
 */
public class MailHostSmtpServer extends SmtpServer {
	private final Set<String> asked = new HashSet<String>();

	public MailHostSmtpServer(String address, boolean print, String... refused) {
		super(25, print, refused);
		try {
			// Replaces the loopback bind address set by SmtpServer. An unresolvable name becomes
			// an IllegalArgumentException.
			getServer().setBindAddress(InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			throw new IllegalArgumentException(address, e);
		}
	}

	@Override
	public synchronized boolean accept(String from, String recipient) {
		// asked.add is true only the first time, so each recipient gets 451 once for the server's
		// lifetime. The method is synchronized so that two sessions cannot both see a first time.
		if (recipient.startsWith("greylisted") && asked.add(recipient)) {
			throw new RejectException(451, "greylisted, try again later");
		}
		return super.accept(from, recipient);
	}

	public static void main(String[] args) {
		new MailHostSmtpServer(args[0], true, Arrays.copyOfRange(args, 1, args.length)).start();
		System.out.println("SMTP server on " + args[0] + ":25, refusing " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
	}
}
