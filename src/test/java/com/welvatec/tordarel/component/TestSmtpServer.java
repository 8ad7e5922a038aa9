package com.welvatec.tordarel.component;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.subethamail.smtp.RejectException;
import org.subethamail.wiser.Wiser;

/**
 * SMTP server of the e-mail filter's tests and example runs. It refuses recipients whose local
 * part starts with "refused" and greylists those starting with "greylisted": 451 until they are
 * asked again. Run as a program, it listens on the address given (default 127.0.0.2) port 25.
 */
public class TestSmtpServer extends Wiser {

	private final Set<String> asked = new HashSet<String>();

	public TestSmtpServer(String address) throws Exception {
		super(25);
		getServer().setBindAddress(InetAddress.getByName(address));
	}

	@Override
	public synchronized boolean accept(String from, String recipient) {
		if (recipient.startsWith("refused"))
			return false;
		if (recipient.startsWith("greylisted") && asked.add(recipient))
			throw new RejectException(451, "greylisted, try again later");
		return true;
	}

	public static void main(String args[]) throws Exception {
		new TestSmtpServer(args.length > 0 ? args[0] : "127.0.0.2").start();
		System.out.println("SMTP server on port 25; stop with Ctrl-C");
	}
}
