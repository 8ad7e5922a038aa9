/*
 * Tests the configuration check of EXECUTE_MAPREDUCE without running any job. Each test writes a
 * graph with three connections: a Hadoop one with a job tracker host, a Hadoop one without, and a
 * JDBC one. It then expects GraphRunner to end in ComponentNotReadyException. The problems found
 * by the check are printed to the shared stream and read back by problems(). A complete
 * configuration reports no problems and still ends with InsufficientLicenseException.
 */
package com.welvatec.tordarel.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.InsufficientLicenseException;
import org.aldetec.graph.runtime.GraphRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExecuteMapReduceTest {
	/**
	 * Sets every job attribute the check asks for except hadoopConnectionId, which each test adds
	 * after the trailing space.
	 */
	private static final String JOB = "jarLocation='job.jar' inputFiles='/in/a.txt;/in/b.txt' outputDirectory='/out' "
		+ "mapperClass='example.Map' reducerClass='example.Reduce' outKeyClass='example.Key' outValueClass='example.Value' ";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * A new stream per test, but several runs in one test append to it. contains() can therefore
	 * still see an earlier run's text, so each check looks for a message only its own run
	 * produces.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** Runs a graph of an EXECUTE_MAPREDUCE with these attributes and edges; returns the exception it ends with. */
	private Exception run(String attributes, String edges) throws Exception {
		File graph = new File(dir.getRoot(), "graph.grf");
		Files.write(new File(dir.getRoot(), "in.txt").toPath(), "words\n".getBytes(StandardCharsets.UTF_8));
		Files.write(graph.toPath(), ("<Graph><Connection id='hadoop' type='HADOOP' jobTrackerHost='localhost'/>"
			+ "<Connection id='hdfsOnly' type='HADOOP'/><Connection id='db' type='JDBC'/>"
			+ "<Metadata id='rec'><Field name='name' type='string'/></Metadata>"
			+ "<Node id='MR' type='EXECUTE_MAPREDUCE' " + attributes + "/>" + edges + "</Graph>")
			.getBytes(StandardCharsets.UTF_8));
		// Only ComponentNotReadyException is caught, and anything else propagates. A run that ends
		// normally fails the test.
		try {
			GraphRunner.run(graph, new Properties(), new PrintStream(out, true, "UTF-8"));
		} catch (ComponentNotReadyException e) {
			return e;
		}
		// fail throws, so the return only satisfies the compiler.
		fail("the component ran");
		return null;
	}

	private String problems() throws Exception {
		return out.toString("UTF-8");
	}

	@Test
	public void configuredJobPassesTheCheckAndStopsAtTheLicence() throws Exception {
		Exception e = run(JOB + "hadoopConnectionId='hadoop'", "");
		// Compared exactly: a valid configuration prints this one line and nothing else.
		assertEquals("Configuration: no problems\n", problems());
		// Caught by run as ComponentNotReadyException, so the licence exception is one of its
		// subclasses.
		assertTrue(e instanceof InsufficientLicenseException);
		assertEquals("TordaRel Server license for jobflow is expired or not available.", e.getMessage());
	}

	@Test
	public void requiredAttributesMissing() throws Exception {
		// With no attributes at all, four attributes are errors while the missing mapper and
		// reducer are only warnings.
		run("", "");
		String problems = problems();
		assertTrue(problems.contains("ERROR in MR (attribute hadoopConnectionId): Hadoop connection name is missing."));
		assertTrue(problems.contains("ERROR in MR (attribute jarLocation): URL of JAR file with job classes is missing."));
		assertTrue(problems.contains("ERROR in MR (attribute inputFiles): Job input file path is not set."));
		assertTrue(problems.contains("ERROR in MR (attribute outputDirectory): Job output directory path is missing."));
		assertTrue(problems.contains("WARNING in MR (attribute mapperClass): Mapper class is missing."));
		assertTrue(problems.contains("WARNING in MR (attribute reducerClass): Reducer class is missing."));
	}

	@Test
	public void connectionUnknownNotHadoopOrWithoutJobTracker() throws Exception {
		// The three runs append to the same output, and each assertion looks for text only its own
		// run produces.
		run(JOB + "hadoopConnectionId='none'", "");
		assertTrue(problems().contains("Connection with specified ID 'none' does not exist in this graph."));
		run(JOB + "hadoopConnectionId='db'", "");
		assertTrue(problems().contains("Connection with specified ID 'db' is not a Hadoop connection."));
		run(JOB + "hadoopConnectionId='hdfsOnly'", "");
		assertTrue(problems().contains("because it does not have jobtracker host set."));
	}

	@Test
	public void badJarUrlSettingsAndApiVersion() throws Exception {
		run(JOB.replace("job.jar", "nosuch://host/job.jar") + "hadoopConnectionId='hadoop' "
			+ "additionalSettings='mapred.child.opts=\\u12' jobAPIVersion='yarn3'", "");
		String problems = problems();
		assertTrue(problems.contains("JAR file with job classes is not valid URL."));
		assertTrue(problems.contains("Cannot parse additional settings."));
		assertTrue(problems.contains("Unknown map/reduce job implementation API version: 'yarn3'. Must be one of these values: [MAPREDUCE, MAPRED]"));
	}

	@Test
	public void redirectedErrorOutputWithErrorEdge() throws Exception {
		// Redirecting errors to port 0 while port 1 has an edge is reported as an error.
		run(JOB + "hadoopConnectionId='hadoop' redirectErrorOutput='true'", "<Edge id='ERR' metadata='rec' outPort='1'/>");
		assertTrue(problems().contains("ERROR in MR: Error output is redirected to standard output port, but error port has an edge connected"));
	}

	@Test
	public void attributeMappedFromMissingInputIsOnlyAWarning() throws Exception {
		// Mapping from input with no input edge is only a warning, so the check passes and the run
		// again reaches the licence.
		Exception e = run(JOB + "hadoopConnectionId='hadoop' inputMapping='$out.0.jobName = $in.0.name;'", "");
		assertTrue(problems().contains("WARNING in MR (attribute jobName): Attribute jobName is mapped from input but no edge is connected to input port."));
		assertFalse(problems().contains("ERROR"));
		assertTrue(e instanceof InsufficientLicenseException);
	}
}
