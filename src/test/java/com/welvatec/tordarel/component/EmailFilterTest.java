package com.welvatec.tordarel.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.aldetec.graph.runtime.GraphRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.welvatec.tordarel.MailHostSmtpServer;

/**
 * Needs the DNS test zone on 127.0.0.1:5353 (.ci/run starts it, README): example.test's mail host
 * is 127.0.0.2, where these tests start the SMTP server.
 */
public class EmailFilterTest {
	/**
	 * Both metadata share these fields. The error metadata adds message and status after them, so
	 * a rejected line reads name|email|message|status.
	 */
	private static final String FIELDS = "<Field name='name' type='string'/><Field name='email' type='string'/>";
	private static MailHostSmtpServer server;
	/**
	 * JUnit 4 builds a new instance for each test, so this is back to integer in every test except
	 * the one that sets it to date.
	 */
	private String statusType = "integer";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void startServer() {
		// Set before any graph runs, so that DNS lookups made through JNDI reach the local test
		// zone.
		System.setProperty("java.naming.provider.url", "dns://127.0.0.1:5353");
		server = new MailHostSmtpServer("127.0.0.2", false, "refused@example.test");
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs an EMAIL_FILTER with these attributes on these name|email lines; returns each port's sorted records. */
	private String[] run(String attributes, String... records) throws Exception {
		// Both files are overwritten on each call, so one test can call run twice in the same
		// folder.
		File graph = new File(dir.getRoot(), "graph.grf");
		Files.write(new File(dir.getRoot(), "in.txt").toPath(), Arrays.asList(records));
		// The node reads email and writes into message and status. The attributes are appended
		// inside its tag. IN feeds in.txt to port 0, OUT prints port 0 (valid) and ERR prints port
		// 1 (rejected).
		Files.write(graph.toPath(), ("<Graph><Metadata id='rec'>" + FIELDS + "</Metadata><Metadata id='err'>" + FIELDS
			+ "<Field name='message' type='string'/><Field name='status' type='" + statusType + "'/></Metadata>"
			+ "<Node id='FILTER' type='EMAIL_FILTER' field='email' errorField='message' statusField='status' "
			+ attributes + "/><Edge id='IN' metadata='rec' inPort='0' file='in.txt'/>"
			+ "<Edge id='OUT' metadata='rec' outPort='0'/><Edge id='ERR' metadata='err' outPort='1'/></Graph>")
			.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GraphRunner.run(graph, new Properties(), new PrintStream(out, true, "UTF-8"));
		// The limit of -1 keeps the part after the ERR header even when it is empty. ports[1] is
		// then "", which trims and splits to one empty line and joins back to "".
		String[] ports = out.toString("UTF-8").split("Output port 1 \\(edge ERR\\):", -1);
		// 11 is the length of "(edge OUT):", so only the records after that header are kept.
		String[] valid = ports[0].substring(ports[0].indexOf("(edge OUT):") + 11).trim().split("\n");
		String[] rejected = ports[1].trim().split("\n");
		// Sorting makes the assertions independent of the order in which records leave the
		// component.
		Arrays.sort(valid);
		Arrays.sort(rejected);
		return new String[] { String.join("\n", valid), String.join("\n", rejected) };
	}

	@Test
	public void domainLevelSendsEachRecordToItsPortWithMessageAndStatus() throws Exception {
		// nowhere.test has no mail host in the test zone, so it is rejected with status 3. The
		// doubled @ gives status 2.
		String[] out = run("level='DOMAIN'", "Ann|ann@example.test", "Bob|bob@nowhere.test", "Cyd|cyd@@example.test");
		assertEquals("Ann|ann@example.test", out[0]);
		assertEquals("Bob|bob@nowhere.test|bob@nowhere.test: no mail server for the domain|3\n"
			+ "Cyd|cyd@@example.test|cyd@@example.test: invalid address syntax|2", out[1]);
	}

	@Test
	public void syntaxLevelAsksNoServer() throws Exception {
		// No domain is checked at this level, so nowhere.test passes. The lowercase level value is
		// expected to be accepted.
		String[] out = run("level='syntax'", "Bob|bob@nowhere.test", "Cyd|cyd@");
		assertEquals("Bob|bob@nowhere.test", out[0]);
		assertEquals("Cyd|cyd@|cyd@: invalid address syntax|2", out[1]);
	}

	@Test
	public void smtpLevelAcceptsRefusesAndAcceptsAGreylistedAddressAskedAgain() throws Exception {
		// With one greylist retry, the greylisted address is asked again and accepted. The refusal
		// gets status 5 and carries the server's reply.
		String[] out = run("level='SMTP' smtpGreylistAttempts='1'",
			"Ann|ann@example.test", "Dan|refused@example.test", "Eve|greylisted1@example.test");
		assertEquals("Ann|ann@example.test\nEve|greylisted1@example.test", out[0]);
		assertEquals("Dan|refused@example.test|refused@example.test: refused by the mail server: "
			+ "553 <refused@example.test> address unknown.|5", out[1]);
	}

	@Test
	public void greylistRetriesOffMakeATemporaryAnswerFinal() throws Exception {
		// It uses its own greylisted address, apart from the other greylist test, because the
		// static server lives across all tests.
		String[] out = run("level='SMTP' smtpGreylistAttempts='0'", "Eve|greylisted2@example.test");
		assertEquals("", out[0]);
		assertEquals("Eve|greylisted2@example.test|greylisted2@example.test: temporarily refused by the mail server: "
			+ "451 greylisted, try again later|6", out[1]);
	}

	@Test
	public void lenientAcceptsOneValidAddressStrictNeedsAll() throws Exception {
		// With the ';' delimiter the field holds a set of two addresses. Lenient passes the record
		// unchanged because one address is valid. MULTI_STRICT rejects it and names only the
		// failing address in the message.
		String record = "Ann|ann@example.test;bob@nowhere.test";
		assertEquals(record, run("level='DOMAIN' multiDelimiter=';' acceptCondition='lenient'", record)[0]);
		String[] out = run("level='DOMAIN' multiDelimiter=';' acceptCondition='MULTI_STRICT'", record);
		assertEquals("", out[0]);
		assertEquals(record + "|bob@nowhere.test: no mail server for the domain|3", out[1]);
	}

	@Test
	public void emptyFieldFollowsAcceptEmpty() throws Exception {
		// No level is given here. An empty address gets status 1, and its message has no address
		// prefix.
		assertEquals("Fay|", run("acceptEmpty='true'", "Fay|")[0]);
		assertEquals("Fay||no e-mail address|1", run("acceptEmpty='false'", "Fay|")[1]);
	}

	@Test
	public void unknownLevelOrAcceptConditionFails() throws Exception {
		// An unknown value throws IllegalArgumentException out of GraphRunner.run.
		// fail(attributes) names the value that did not throw.
		for (String attributes : new String[] { "level='MAILBOX'", "acceptCondition='SOME'" }) {
			try {
				run(attributes, "Ann|ann@example.test");
				fail(attributes);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void recordThatCannotBeWrittenAfterItsDomainLookupFailsTheRun() throws Exception {
		// The status field becomes a date. The filter's status 3 then goes through DataField's
		// date conversion, where "3" does not parse, so the run throws.
		statusType = "date";
		try {
			run("level='DOMAIN'", "Bob|bob@nowhere.test");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Not a date (yyyy-MM-dd HH:mm:ss): 3", e.getMessage());
		}
	}

	@Test
	public void setLargerThanTheBufferFails() throws Exception {
		try {
			// The record's set has 2 addresses, one more than the buffer size of 1 allows.
			run("multiDelimiter=',' emailBufferSize='1'", "Ann|ann@example.test,bob@example.test");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Email cache too small for the set. (set size = 2, cache size = 1). Increase cache size.",
				e.getMessage());
		}
	}
}
