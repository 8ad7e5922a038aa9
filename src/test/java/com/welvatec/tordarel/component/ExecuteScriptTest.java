/*
 * Tests EXECUTE_SCRIPT by running shell scripts under sh. Each test writes a graph with the node's
 * attributes and child attr elements, an optional input edge, the port 0 edge and any extra edges,
 * and returns everything GraphRunner printed. The interpreter line is 'sh ${}'. Input mappings
 * extend it, and words added after ${} reach the script as $1. The output metadata's field names
 * match result fields, which are mapped by name when no output mapping is set. Output from several
 * runs in one test accumulates in out.
 */
package com.welvatec.tordarel.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.runtime.GraphRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecuteScriptTest {
	/**
	 * The error edge reuses the output metadata, so failed runs print in the same shape as
	 * successful ones.
	 */
	private static final String ERROR_EDGE = "<Edge id='ERR' metadata='out' outPort='1'/>";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Shared by every run in a test, which is why one test resets it between runs.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Runs an EXECUTE_SCRIPT node (attributes and children) with these edges on these input lines
	 * (no input edge without lines); results are mapped by name when there is no output mapping. */
	private String run(String node, String edges, String... records) throws Exception {
		File graph = new File(dir.getRoot(), "graph.grf");
		Files.write(new File(dir.getRoot(), "in.txt").toPath(), Arrays.asList(records));
		// node is placed straight after the opening attributes, so each caller ends its attributes
		// with '>' and then adds child attr elements.
		Files.write(graph.toPath(), ("<Graph><Metadata id='in'><Field name='name' type='string'/>"
			+ "<Field name='code' type='integer'/></Metadata><Metadata id='out'><Field name='name' type='string'/>"
			+ "<Field name='exitValue' type='long'/><Field name='stdOut' type='string'/>"
			+ "<Field name='reachedTimeout' type='boolean'/><Field name='errMessage' type='string'/></Metadata>"
			+ "<Node id='RUN' type='EXECUTE_SCRIPT' interpreter='sh ${}' " + node + "</Node>"
			+ (records.length > 0 ? "<Edge id='IN' metadata='in' inPort='0' file='in.txt'/>" : "")
			+ "<Edge id='OUT' metadata='out' outPort='0'/>" + edges + "</Graph>").getBytes(StandardCharsets.UTF_8));
		GraphRunner.run(graph, new Properties(), new PrintStream(out, true, "UTF-8"));
		return out.toString("UTF-8");
	}

	@Test
	public void runsOneCommandLinePerRecordBuiltByTheInputMapping() throws Exception {
		// Each record appends its name after ${}, so the script prints "hello Ann". The output
		// mapping names records both by port number and by name ($in.1 and $in.RunResult). Ann's
		// line becomes Ann!|0|hello Ann, with reachedTimeout and errMessage unmapped and empty.
		String result = run("script='printf \"hello %s\" \"$1\"'>"
			+ "<attr name='inputMapping'>//#CTL2\nfunction integer transform() {\n"
			+ "\t$out.RunConfig.interpreter = \"sh ${} \" + $in.input.name;\n\treturn ALL;\n}</attr>"
			+ "<attr name='standardOutputMapping'>$out.0.name = $in.0.name + \"!\";\n"
			+ "$out.output.stdOut = $in.RunResult.stdOut; $out.0.exitValue = $in.1.exitValue;</attr>",
			"", "Ann|0", "Bob|0");
		assertTrue(result, result.endsWith("Output port 0 (edge OUT):\nAnn!|0|hello Ann||\nBob!|0|hello Bob||\n"));
	}

	@Test
	public void nonzeroExitGoesToPortOneOrWithRedirectedErrorOutputToPortZero() throws Exception {
		String script = "script='printf x; exit 2'>";
		// Exit code 2 sends the result to port 1 and leaves port 0 empty. The name is empty
		// because there is no input record.
		assertTrue(run(script, ERROR_EDGE).endsWith("(edge OUT):\nOutput port 1 (edge ERR):\n|2|x|false|\n"));
		// Cleared so that the second assertion sees only the second run's output.
		out.reset();
		assertTrue(run("redirectErrorOutput='true' " + script, "").endsWith("(edge OUT):\n|2|x|false|\n"));
	}

	@Test
	public void failureSkipsTheFollowingRecordsWhenStopOnFail() throws Exception {
		// Each code becomes $1 and so the exit code. a exits 0 and goes to port 0, b exits 1 and
		// goes to port 1. c is then skipped with -1 and a message, although it would succeed. No
		// stop attribute is set, so this is the node's default here.
		String result = run("script='exit $1'><attr name='inputMapping'>"
			+ "$out.RunConfig.interpreter = \"sh ${} \" + $in.input.code;</attr>", ERROR_EDGE, "a|0", "b|1", "c|0");
		assertTrue(result, result.endsWith("(edge OUT):\na|0||false|\nOutput port 1 (edge ERR):\nb|1||false|\n"
			+ "c|-1||false|Incoming token is skipped due preceding script failure. See attribute 'Stop processing on error'.\n"));
	}

	@Test
	public void timeoutKillsALongScript() throws Exception {
		long start = System.currentTimeMillis();
		// exec makes sleep the script's own process, so killing that process ends the script with
		// no child left running.
		String result = run("timeout='1s' script='exec sleep 20'>", ERROR_EDGE);
		// Far below the 20 s sleep, so the 1 s timeout must have killed it.
		assertTrue(System.currentTimeMillis() - start < 10000);
		// Any exit value is accepted, while reachedTimeout must be true.
		assertTrue(result, result.matches("(?s).*\\(edge ERR\\):\n\\|\\d+\\|\\|true\\|\n"));
	}

	@Test
	public void feedsStdinFromTextAndAppendsStdoutToAFile() throws Exception {
		File file = new File(dir.getRoot(), "out.txt");
		// The file already holds a line. append keeps it, so cat's "abc" (with no newline) is
		// written after it, and stdOut still carries the text too.
		Files.write(file.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
		String result = run("stdIn='abc' stdOutFileURL='out.txt' append='true' script='cat'>", "");
		assertTrue(result, result.endsWith("(edge OUT):\n|0|abc|false|\n"));
		assertEquals("old\nabc", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void withoutInputEdgeRunsOnceWithVariablesSetAppendedAndMapped() throws Exception {
		// B=x is overridden to y by the input mapping. PATH+= appends to the inherited PATH, so
		// the line reads "x y <PATH>:/opt/x".
		String result = run("script='printf \"%s %s %s\" \"$A\" \"$B\" \"$PATH\"'>"
			+ "<attr name='environmentVariables'>A=x\nB=x\nPATH+=:/opt/x</attr>"
			+ "<attr name='inputMapping'>$out.EnvironmentVariables.B = \"y\";</attr>", "");
		assertTrue(result, result.endsWith("(edge OUT):\n|0|x y " + System.getenv("PATH") + ":/opt/x|false|\n"));
	}

	@Test
	public void interpreterArgumentsMaySitBetweenTabsAndSpaces() throws Exception {
		// A tab and spaces on both sides of ${} still yield one argument, so $1 is just Ann.
		String result = run("script='printf \"%s\" \"$1\"'><attr name='inputMapping'>"
			+ "$out.RunConfig.interpreter = \"sh\t${}  \t\" + $in.input.name;</attr>", "", "Ann|0");
		assertTrue(result, result.endsWith("(edge OUT):\nAnn|0|Ann|false|\n"));
	}

	@Test
	public void capturedOutputKeepsACharacterSplitBetweenTwoReads() throws Exception {
		// 1 + 2048 bytes, written at once and read 1024 at a time: the 512th 'é' straddles the reads
		String result = run("script='s=é; for i in 1 2 3 4 5 6 7 8 9 10; do s=$s$s; done; printf \"x%s\" \"$s\"'>", "");
		assertTrue(result, result.endsWith("(edge OUT):\n|0|x" + "é".repeat(1024) + "|false|\n"));
	}

	@Test
	public void interpreterWithoutSubstitutionFailsTheRecord() throws Exception {
		// Without ${} the interpreter is rejected for this record only: it goes to port 1 with
		// exit value 1 and the message.
		String result = run("script='true'><attr name='inputMapping'>$out.RunConfig.interpreter = \"sh\";</attr>",
			ERROR_EDGE, "a|0");
		assertTrue(result, result.contains("(edge ERR):\na|1||false|Incorrect form of interpreter attribute:sh"));
	}

	@Test
	public void mappingOfAnUnknownFieldFailsInit() throws Exception {
		try {
			// The result element is named stdOut, so the lowercase stdout makes init fail.
			run("script='true'><attr name='standardOutputMapping'>$out.0.stdOut = $in.RunResult.stdout;</attr>", "");
			fail();
		} catch (ComponentNotReadyException e) {
			// The problem is read from the printed output, not from the exception's message.
			assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("No such script result element: stdout"));
		}
	}
}
