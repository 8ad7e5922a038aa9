/*
 * Wiser-based test server on the loopback address. accept refuses the listed recipients. deliver
 * either keeps messages through Wiser for assertions or, in print mode, writes each one to
 * standard output instead. freePort and startOnFreePort let tests run without a fixed port.
 */
package com.welvatec.tordarel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.subethamail.wiser.Wiser;

/**
 * SMTP server on 127.0.0.1 for tests and runs: keeps what it receives and
 * refuses the recipients it is given.
 * 
 * Run: SmtpServer PORT [REFUSED_ADDRESS...] prints each message it receives.
 */
public class SmtpServer extends Wiser {
	private final Set<String> refused;
	private final boolean print;

	public SmtpServer(int port, boolean print, String... refused) {
		this.refused = new HashSet<String>(Arrays.asList(refused));
		this.print = print;
		setHostname("localhost");
		setPort(port);
		getServer().setBindAddress(InetAddress.getLoopbackAddress());
	}

	/** A port that is free on 127.0.0.1 now. */
	public static int freePort() throws IOException {
		// Port 0 lets the system choose any free port, and the socket closes as soon as its number
		// is read.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Starts a server on a free port. */
	public static SmtpServer startOnFreePort(String... refused) throws IOException {
		SmtpServer server = new SmtpServer(freePort(), false, refused);
		server.start();
		return server;
	}

	@Override
	public boolean accept(String from, String recipient) {
		// An exact string match, so letter case must agree with the RCPT address.
		return !refused.contains(recipient);
	}

	@Override
	public void deliver(String from, String recipient, InputStream data) throws IOException {
		if (!print) {
			super.deliver(from, recipient, data);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// In print mode the data is read in full and printed as UTF-8 text. Wiser's own deliver is
		// skipped, so the message is not kept for later checks.
		data.transferTo(bytes);
		System.out.println("=== from " + from + " to " + recipient + " ===");
		System.out.println(bytes.toString("UTF-8"));
	}

	public static void main(String[] args) {
		// args[0] must be a port number; the remaining arguments are the refused addresses.
		new SmtpServer(Integer.parseInt(args[0]), true, Arrays.copyOfRange(args, 1, args.length)).start();
		System.out.println("SMTP server on 127.0.0.1:" + args[0] + ", refusing " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
	}
}
