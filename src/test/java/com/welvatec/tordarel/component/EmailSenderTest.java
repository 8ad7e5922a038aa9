/*
 * Tests the EMAIL_SENDER component end to end. Each test writes a graph whose one node builds a
 * message from the record's from, to and name fields and runs it with GraphRunner. It then checks
 * what a local SMTP server received and what the ports printed. The shared server runs on a free
 * port. Before each test its message list is cleared and its port read, and the port reaches the
 * graph as the PORT property substituted into smtpPort. Port 0 gets the records that were sent.
 * Port 1, with an added errorMessage field, gets failures only when ignoreSendFail is set;
 * otherwise a failure ends the run with an exception.
 */
package com.welvatec.tordarel.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.runtime.GraphRunner;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;

import com.welvatec.tordarel.SmtpServer;

public class EmailSenderTest {
	/**
	 * ${PORT} is filled from the properties passed in run. The trailing space lets further
	 * attributes follow.
	 */
	private static final String SERVER = "smtpServer='127.0.0.1' smtpPort='${PORT}' ";
	/**
	 * data is a byte field. It is used only by the attachment test and left empty elsewhere, which
	 * prints as a trailing '|'.
	 */
	private static final String FIELDS = "<Field name='from' type='string'/><Field name='to' type='string'/>"
		+ "<Field name='name' type='string'/><Field name='data' type='byte'/>";
	private static SmtpServer server;
	/**
	 * Reset in clearMessages before every test. The TLS test points it at its own servers before
	 * each run.
	 */
	private int port;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		server = SmtpServer.startOnFreePort("refused@example.test");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void clearMessages() {
		// The server is static, so without this the message counts asserted in one test would
		// include earlier tests' messages.
		server.getMessages().clear();
		port = server.getServer().getPort();
	}

	/** Runs a graph of an EMAIL_SENDER with these attributes on these input lines; returns the output. */
	private String run(String attributes, String... records) throws Exception {
		File graph = new File(dir.getRoot(), "graph.grf");
		Files.write(new File(dir.getRoot(), "in.txt").toPath(), Arrays.asList(records));
		// Each line of the message attribute sets a header or the body, and $from, $to and $name
		// are taken from the current record. For Bob the subject becomes "Hello Bob".
		Files.write(graph.toPath(), ("<Graph><Metadata id='rec'>" + FIELDS + "</Metadata>"
			+ "<Metadata id='err'>" + FIELDS + "<Field name='errorMessage' type='string'/></Metadata>"
			+ "<Node id='SEND' type='EMAIL_SENDER' " + attributes + "><attr name='message'>"
			+ "From=$from\nTo=$to\nSubject=Hello $name\nMessageBody=Dear $name\n</attr></Node>"
			+ "<Edge id='IN' metadata='rec' inPort='0' file='in.txt'/><Edge id='OUT' metadata='rec' outPort='0'/>"
			+ "<Edge id='ERR' metadata='err' outPort='1'/></Graph>").getBytes(StandardCharsets.UTF_8));
		Properties properties = new Properties();
		properties.setProperty("PORT", String.valueOf(port));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GraphRunner.run(graph, properties, new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	@Test
	public void sendsOneMessagePerRecordThroughTheConfiguredPort() throws Exception {
		// the server is on a free port, not 25: smtpPort has to reach the transport
		String out = run(SERVER, "shop@example.test|ann@example.test|Ann|", "shop@example.test|bob@example.test|Bob|");
		assertEquals(2, server.getMessages().size());
		// Index 1 is the second record's message. The test relies on messages arriving in input
		// order.
		MimeMessage message = server.getMessages().get(1).getMimeMessage();
		assertEquals("shop@example.test", message.getFrom()[0].toString());
		assertEquals("bob@example.test", message.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Hello Bob", message.getSubject());
		// trim drops the line break that ends the body line in the template.
		assertEquals("Dear Bob", message.getContent().toString().trim());
		// Port 0 must list both records unchanged and be followed directly by the port 1 header,
		// so no other record went to port 0.
		assertTrue(out, out.contains("Output port 0 (edge OUT):\nshop@example.test|ann@example.test|Ann|\n"
			+ "shop@example.test|bob@example.test|Bob|\nOutput port 1"));
	}

	@Test
	public void attachesFilesByWildcardAndAByteFieldWithNameAndType() throws Exception {
		File files = dir.newFolder("files");
		// Three files, of which the *.txt wildcard should pick only a.txt and b.txt.
		for (String name : new String[] { "a.txt", "b.txt", "c.dat" })
			Files.write(new File(files, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		// ';' separates attachments. The braces hold a value, a file name and a content type, so
		// $name.bin becomes Ann.bin for this record.
		run(SERVER + "attachments='files/*.txt;{$data,$name.bin,application/x-test}'",
			"shop@example.test|ann@example.test|Ann|hello");
		Multipart parts = (Multipart) server.getMessages().get(0).getMimeMessage().getContent();
		// Four parts: the body at index 0, the two matched files, then the byte field.
		assertEquals(4, parts.getCount());
		// The files are expected in name order, a before b.
		assertEquals("a.txt", parts.getBodyPart(1).getFileName());
		assertEquals("b.txt", parts.getBodyPart(2).getFileName());
		BodyPart field = parts.getBodyPart(3);
		assertEquals("Ann.bin", field.getFileName());
		assertTrue(field.getContentType(), field.getContentType().startsWith("application/x-test"));
		// a byte field gives its raw value
		assertEquals("hello", new String(field.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test
	public void emptyOrMalformedToGoesToPortOneOnlyWhenSendFailuresAreIgnored() throws Exception {
		// The first record has an empty To and the second a To without a domain. Only the third is
		// sent, so exactly one message arrives.
		String out = run(SERVER + "ignoreSendFail='true'", "shop@example.test||Ann|", "shop@example.test|bob@|Bob|",
			"shop@example.test|cyd@example.test|Cyd|");
		assertEquals(1, server.getMessages().size());
		// Each port 1 line is the record, including its empty data field, followed by the error
		// message.
		assertTrue(out, out.contains("Output port 1 (edge ERR):\nshop@example.test||Ann||Required To: field is empty\n"
			+ "shop@example.test|bob@|Bob||Missing domain\n"));
		try {
			// Without ignoreSendFail the same record ends the run, and the component's message is
			// carried as the cause.
			run(SERVER, "shop@example.test||Ann|");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Required To: field is empty", e.getCause().getMessage());
		}
	}

	@Test
	public void tlsAndSslReachAServerWithAnUntrustedCertificateWhenTheServerIsTrusted() throws Exception {
		// Each mode gets a server of its own. trustServer is what lets the client accept the
		// self-signed certificate.
		for (String secure : new String[] { "smtpTLS='true'", "smtpSSL='true'" }) {
			SMTPServer secureServer = startServerWithNewCertificate(secure.startsWith("smtpSSL"));
			// run reads this field for PORT, so the graph targets the secure server. The next
			// test's @Before resets it.
			port = secureServer.getPort();
			try {
				run(SERVER + secure + " trustServer='true'", "shop@example.test|ann@example.test|Ann|");
			} finally {
				secureServer.stop();
			}
		}
		// Both secure servers pass messages to a listener over the shared server, so both messages
		// land in its list.
		assertEquals(2, server.getMessages().size());
	}

	/** Starts an SMTP server, over SSL or offering (and requiring) STARTTLS, with a new self-signed certificate. */
	private SMTPServer startServerWithNewCertificate(final boolean ssl) throws Exception {
		// Deleting the keystore makes the second loop pass generate a new one, rather than calling
		// keytool on a store that already holds the default alias.
		File keys = new File(dir.getRoot(), "keys.p12");
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keystore", keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
			"-ext", "SAN=ip:127.0.0.1").start();
		// waitFor blocks until keytool ends, and exit code 0 means the keystore was written.
		assertEquals(0, keytool.waitFor());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// keytool was given only the store password, so it also opens the key.
		keyManagers.init(KeyStore.getInstance(keys, "secret".toCharArray()), "secret".toCharArray());
		final SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are set, so the server presents its certificate and uses the default
		// trust managers.
		context.init(keyManagers.getKeyManagers(), null, null);
		SMTPServer secureServer = new SMTPServer(new SimpleMessageListenerAdapter(server)) {
			@Override
			protected ServerSocket createServerSocket() throws IOException {
				// In SSL mode the listening socket is TLS from the first byte. Otherwise it is
				// plain, and STARTTLS upgrades it through createSSLSocket.
				return ssl ? context.getServerSocketFactory().createServerSocket(getPort(), 5, getBindAddress())
					: super.createServerSocket();
			}

			@Override
			public SSLSocket createSSLSocket(Socket socket) throws IOException {
				// Wraps the plain connection already accepted, keeping its peer host and port.
				// true closes the underlying socket together with the wrapper.
				SSLSocket secured = (SSLSocket) context.getSocketFactory().createSocket(socket,
					socket.getInetAddress().getHostAddress(), socket.getPort(), true);
				// Makes this side act as the server in the handshake.
				secured.setUseClientMode(false);
				return secured;
			}
		};
		secureServer.setBindAddress(InetAddress.getLoopbackAddress());
		secureServer.setPort(SmtpServer.freePort());
		secureServer.setEnableTLS(true);
		// STARTTLS is required only on the plain socket, because in SSL mode the connection is
		// already encrypted.
		secureServer.setRequireTLS(!ssl);
		secureServer.start();
		return secureServer;
	}

	@Test
	public void refusedRecipientGoesToPortOneOnlyWhenSendFailuresAreIgnored() throws Exception {
		// The server was started to refuse the middle recipient.
		String[] records = { "shop@example.test|ann@example.test|Ann|", "shop@example.test|refused@example.test|Bob|",
			"shop@example.test|cyd@example.test|Cyd|" };
		String out = run(SERVER + "ignoreSendFail='true'", records);
		assertEquals(2, server.getMessages().size());
		// Port 0 ends with the third record. The refused record follows on port 1, with the
		// server's 553 reply in its message.
		assertTrue(out, out.contains("|Cyd|\nOutput port 1 (edge ERR):\nshop@example.test|refused@example.test|Bob||"));
		assertTrue(out, out.contains("553 <refused@example.test>"));

		// Cleared again, so the count below counts only the second run.
		server.getMessages().clear();
		try {
			run(SERVER, records);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Message couldn't be sent", e.getMessage());
		}
		// Only the first message went out: the refusal ended the run before the third record was
		// sent.
		assertEquals(1, server.getMessages().size());
	}

	@Test
	public void initFailsWithoutSmtpServer() throws Exception {
		try {
			// No smtpServer attribute is given. Init fails, with a message that starts with the
			// node id.
			run("", "shop@example.test|ann@example.test|Ann|");
			fail();
		} catch (ComponentNotReadyException e) {
			assertEquals("SEND SMTP server not specified", e.getMessage());
		}
	}
}
