/*
 * Runs a user-configured Hadoop map/reduce job as a graph node, once per input record or once when
 * no input edge is connected. Job settings start as static properties read from XML; for each
 * record the input mapping copies them as defaults into a JobSettings record, overrides the fields
 * it maps, and flattens the result back into Properties for createJob. The job runs through
 * HadoopJobRunner. Job results and counter values then fill the input records of either the output
 * or the error mapping, whose output record is written to the matching port. The lifecycle order
 * is init, then preExecute, then execute, then postExecute.
 */
package com.welvatec.tordarel.component;

import com.welvatec.tordarel.tools.g;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.aldetec.data.DataRecord;
import org.aldetec.data.Defaults;
import org.aldetec.database.IConnection;
import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.ConfigurationStatus.Priority;
import org.aldetec.exception.ConfigurationStatus.Severity;
import org.aldetec.exception.InsufficientLicenseException;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.InputPort;
import org.aldetec.graph.Node;
import org.aldetec.graph.OutputPort;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.hadoop.connection.HadoopConnection;
import org.aldetec.hadoop.mapreduce.HadoopJobResult;
import org.aldetec.hadoop.mapreduce.HadoopJobRunner;
import org.aldetec.hadoop.mapreduce.Running;
import org.aldetec.hadoop.service.mapreduce.HadoopCounterGroup;
import org.aldetec.hadoop.service.mapreduce.HadoopCounterKey;
import org.aldetec.hadoop.service.mapreduce.HadoopCounterKeyValuePair;
import org.aldetec.hadoop.service.mapreduce.HadoopJobReporter;
import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceInfoService;
import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceJob;
import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceJob.APIVersion;
import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.CTLMapping;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.file.SandboxUrlUtils;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.property.PropertiesUtils;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * Exectues user defined map reduce job on Hadoop MapReduce cluster.
 * 
 */
public class ExecuteMapReduce extends Node implements Running {

	/**
	 * Type identifier returned by getType.
	 */
	public static final String COMPONENT_TYPE = "EXECUTE_MAPREDUCE";
	private static final Logger LOG = org.apache.log4j.Logger
			.getLogger(ExecuteMapReduce.class);
	/**
	 * Polling interval handed to the HadoopJobRunner built in the constructor, which uses it while
	 * it logs job progress.
	 */
	public static final int JOB_PROGRESS_LOOKUP_INTERVAL = 1000;
	/**
	 * Port index for the optional input edge; a connected edge makes execute run one job per
	 * record.
	 */
	public static final int INPUT_PORT_NUMBER = 0;
	public static final int OUTPUT_PORT_NUMBER = 0;
	/**
	 * Failed jobs go to this port unless redirectErrorOutput is true; checkRedirect rejects an
	 * edge here when redirection is on.
	 */
	public static final int ERROR_PORT_NUMBER = 1;

	// inner identifires of metadata records
	public static final String COM_INPUT_RECORD_ID = "input";
	/**
	 * Record names registered in the CTL mappings: the component's input and output records, the
	 * job settings record the input mapping writes, and the result and counter records the output
	 * mappings read.
	 */
	public static final String COM_OUTPUT_RECORD_ID = "output";
	public static final String JOB_INPUT_RECORD_ID = "JobSettings";
	public static final String JOB_OUTPUT_RECORD_ID = "JobResults";
	public static final String COUNTERS_RECORD_ID = "Counters";
	/**
	 * Name of the map-typed field in the Counters record that holds every counter keyed by a
	 * display or full name; see toCounterMap.
	 */
	public static final String ALL_COUNTERS_ID = "allCounters";

	/**
	 * Property keys of the three CTL transformation sources and of the redirect flag, as stored in
	 * jobProperties.
	 */
	public static final String XML_INPUT_MAPPING = "inputMapping";
	public static final String XML_OUTPUT_MAPPING = "standardOutputMapping";
	public static final String XML_ERROR_MAPPING = "errorOutputMapping";
	public static final String XML_REDIRECT_ERROR_OUTPUT = "redirectErrorOutput";
	public static final boolean REDIRECT_ERROR_OUTPUT_DEFAULT_VALUE = false;
	public static final boolean EXECUTE_AS_DAEMON_DEFAULT_VALUE = false;

	/**
	 * Job settings. Each attName is both the property key in jobProperties and the field name in
	 * the JobSettings record built by staticCreateInputMetadata. The optional message, severity
	 * and priority are what checkConfig reports when the attribute is empty and not mapped.
	 */
	public enum Attributes {
		CONNECTION_NAME("hadoopConnectionId", DataFieldType.STRING, "Hadoop connection name is missing.",
				Severity.ERROR, Priority.HIGH),
		JOB_NAME("jobName", DataFieldType.STRING, null, null, null),
		JAR_PATH("jarLocation", DataFieldType.STRING, "URL of JAR file with job classes is missing.",
				Severity.ERROR, Priority.NORMAL),
		TIMEOUT("timeout", DataFieldType.LONG, null, null, null),
		INPUT_PATH("inputFiles", DataFieldType.STRING, "Job input file path is not set.", Severity.ERROR,
				Priority.NORMAL),
		OUTPUT_PATH("outputDirectory", DataFieldType.STRING, "Job output directory path is missing.",
				Severity.ERROR, Priority.NORMAL),
		JOB_WORKING_DIRECTORY("workingDirectory", DataFieldType.STRING, null, null, null),
		CLEAR_OUTPUT_DIR("clearOutputDir", DataFieldType.BOOLEAN, null, null, null),
		MAPPER_CLASS("mapperClass", DataFieldType.STRING,
				"Mapper class is missing. Using indentity mapper instead.", Severity.WARNING, Priority.LOW),
		COMBINER_CLASS("combinerClass", DataFieldType.STRING, null, null, null),
		PARTITIONER_CLASS("partitionerClass", DataFieldType.STRING, null, null, null),
		REDUCER_CLASS("reducerClass", DataFieldType.STRING,
				"Reducer class is missing. Using indentity reducer instead.", Severity.WARNING, Priority.LOW),
		MAPPER_OUTPUT_KEY_CLASS("mapperOutKeyClass", DataFieldType.STRING, null, null, null),
		MAPPER_OUTPUT_VALUE_CLASS("mapperOutValueClass", DataFieldType.STRING, null, null, null),
		GROUPING_COMPARATOR_CLASS("groupingComparatorClass", DataFieldType.STRING, null, null, null),
		SORT_COMPARATOR_CLASS("sortComparatorClass", DataFieldType.STRING, null, null, null),
		OUTPUT_KEY_CLASS("outKeyClass", DataFieldType.STRING, null, null, null),
		OUTPUT_VALUE_CLASS("outValueClass", DataFieldType.STRING, null, null, null),
		INPUT_FORMAT_CLASS("inputFormatClass", DataFieldType.STRING, null, null, null),
		OUTPUT_FORMAT_CLASS("outputFormatClass", DataFieldType.STRING, null, null, null),
		NUM_MAPPERS("numMappers", DataFieldType.INTEGER, null, null, null), 
		NUM_REDUCERS("numReducers", DataFieldType.INTEGER, null, null, null),
		EXECUTE_AS_DAEMON("executeAsDaemon", DataFieldType.BOOLEAN, null, null, null),
		STOP_ON_FAIL("stopOnFail", DataFieldType.BOOLEAN, null, null, null),
		ADDITIONAL_SETTINGS("additionalSettings", DataFieldType.STRING, null, null, null),
		JOB_API_VERSION("jobAPIVersion", DataFieldType.STRING, null, null, null);

		private String attName;
		private DataFieldType type;
		private String missingMessage;
		private Severity missingSeverity;
		private Priority missingPriority;

		/**
		 * Severity and priority may be null; checkMissing skips the report when the message or
		 * priority is null, which holds for every optional attribute.
		 */
		private Attributes(String attName, DataFieldType type, String missingMessage, Severity missingSeverity,
				Priority missingPriority) {
			this.attName = attName;
			this.type = type;
			this.missingMessage = missingMessage;
			this.missingSeverity = missingSeverity;
			this.missingPriority = missingPriority;
		}

		/**
		 * @return can be null
		 */
		private String getValue(Properties jobProperties) {
			// Returns the raw string, or null when the key is absent; an empty string is returned
			// as is.
			return jobProperties.getProperty(this.attName);
		}

		/**
		 * @return not null string, or exception.
		 * @throws IllegalArgumentException
		 */
		private String getRequiredValue(Properties jobProperties) {
			// Used for settings createJob cannot run without. Both null and empty throw, with the
			// missingMessage as the exception text.
			String v = getValue(jobProperties);
			if (StringUtils.isEmpty(v)) {
				throw new IllegalArgumentException(this.missingMessage);
			}
			return v;
		}

		/**
		 * @return instance of appropriate typed value. null if value is empty
		 *         string or null.
		 */
		private Object getTypedValue(Properties jobProperties) {
			// Empty and null both yield null, so the JobSettings field stays unset rather than
			// holding an empty string.
			String v = getValue(jobProperties);
			if (v == null || v.isEmpty()) {
				return null;
			}
			// Converts by declared field type. A malformed INTEGER or LONG throws
			// NumberFormatException, and any BOOLEAN text other than a case-insensitive "true"
			// becomes false.
			switch (this.type) {
			case STRING:
				return v;
			case INTEGER:
				return Integer.parseInt(v);
			case LONG:
				return Long.parseLong(v);
			case BOOLEAN:
				return Boolean.parseBoolean(v);
			default:
				throw new RuntimeException("DataFieldType enum value " + this.type + " was is not switch case." +
						" Switch command must be updated.");
			}
		}

		private void checkMissing(Properties jobProperties, ExecuteMapReduce parentNode,
				ConfigurationStatus status) {
			// Reports only when the value is empty and the enum constant carries a message and
			// priority, so optional attributes never produce an entry here.
			if (isMissing(jobProperties) && missingMessage != null && missingPriority != null
					&& missingPriority != null) {
				status.add(missingMessage, missingSeverity, parentNode, missingPriority, attName);
			}
		}

		/**
		 * Empty counts as missing, the same test getTypedValue uses to return null.
		 */
		private boolean isMissing(Properties jobProperties) {
			return getValue(jobProperties) == null || getValue(jobProperties).isEmpty();
		}

		public String getAttName() {
			return attName;
		}

	}

	/**
	 * Fields of the JobResults record in declaration order, filled by fillJobResults after each
	 * job and exposed to the output and error mappings.
	 */
	public enum Results {
		JOB_ID("jobID", DataFieldType.STRING), START_TIME("startTime", DataFieldType.DATE),
		END_TIME("endTime", DataFieldType.DATE), DURATION("duration", DataFieldType.LONG),
		STATE("state", DataFieldType.STRING), ERR_MESSAGE("clusterErrMessage", DataFieldType.STRING),
		ERR_EXCEPTION("errException", DataFieldType.STRING), LAST_PHASE("lastMapReducePhase",
				DataFieldType.STRING),
		LAST_PHASE_PROGRESS("lastMapReducePhaseProgress", DataFieldType.NUMBER);

		private DataFieldType type;
		private String rsName;

		Results(String resultSetName, DataFieldType type) {
			this.type = type;
			this.rsName = resultSetName;
		}

		public String getRsName() {
			return rsName;
		}
	}

	// name of counter in metadata fields properties
	public static final String COUNTER_KEY = "CountersKey";

	// names of group counters in metadata fields properties
	public static final String COUNTERS_GROUP_KEY = "CounterGroupKey";

	/**
	 * Holds the same key text as COUNTERS_GROUP_KEY.
	 */
	public static final String COUNTER_GROUP_NAME_KEY = "CounterGroupKey";

	public static final String URL_SCHEME_REGEX = "^\\s*[a-zA-Z]\\w*://";
	public static final String EDGE_CONNECTED_NO_MAPPING_MESSAGE = "Mapping is not defined, but there is an edge connected";
	public static final String EXCEPTION_WHILE_GETTING_COUNTERS_DEBUG_MESSAGE = "IOException thrown while getting Hadoop map/reduce counters values.";

	/**
	 * Values written to the JobResults state field when the job timed out, failed, or its cluster
	 * state could not be read.
	 */
	public static final String STATE_TIMEOUT = "TIMEOUT";
	public static final String STATE_FAIL = "FAILED";
	public static final String STATE_UNKNOWN = "UNKNOWN";

	/**
	 * Static settings from XML. They are never changed after construction and are the defaults
	 * copied into each JobSettings record in init.
	 */
	private final Properties jobProperties;
	private final HadoopJobRunner jobRunner;

	/**
	 * Created in init and non-null afterwards, even when the matching port has no edge, so
	 * preExecute and postExecute may call them unconditionally.
	 */
	private CTLMapping inputMapping;
	private CTLMapping outputMapping;
	private CTLMapping errorMapping;

	/**
	 * Private; instances come from fromXML. A null property set is rejected at once because every
	 * later step reads from it.
	 */
	private ExecuteMapReduce(String id, TransformationGraph graph, Properties jobProperties) {
		super(id, graph);
		if (jobProperties == null) {
			throw new NullPointerException("job");
		}
		this.jobProperties = jobProperties;
		this.jobRunner = new HadoopJobRunner(this, getLog(), JOB_PROGRESS_LOOKUP_INTERVAL);
	}

	/**
	 * Converts every XML attribute except the ID into a job property, so property keys are the
	 * attribute names used by Attributes and the XML_ constants.
	 */
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException,
			AttributeNotFoundException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		return new ExecuteMapReduce(xattribs.getString(XML_ID_ATTRIBUTE), graph,
				xattribs.attributes2Properties(new String[] { XML_ID_ATTRIBUTE }));
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus configurationStatus) {
		for (Attributes a : ExecuteMapReduce.Attributes.values()) {
			// Mapped attributes skip the missing-value check; instead, a mapping that reads "$in."
			// when no input edge exists is flagged, since no record would ever supply the value.
			if (!hasMappedAttribute(a)) {
				a.checkMissing(this.jobProperties, this, configurationStatus);
			} else if (getInputPort() == null && isMappedFromInput(a)) {
				configurationStatus.add("Attribute " + a.getAttName()
						+ " is mapped from input but no edge is connected to input port.", Severity.WARNING, this,
						Priority.LOW, a.getAttName());
			}
		}

		// Connection, JAR URL and additional settings are parsed only when present; absence is
		// already reported by checkMissing above.
		if (!Attributes.CONNECTION_NAME.isMissing(jobProperties)) {
			try {
				checkConnection();
			} catch (ComponentNotReadyException e) {
				configurationStatus.add(ExceptionUtils.getMessage(e),
						hasMappedAttribute(Attributes.CONNECTION_NAME) ? Severity.WARNING : Severity.ERROR, this,
						Priority.HIGH, Attributes.CONNECTION_NAME.getAttName());
			}
		}

		if (!Attributes.JAR_PATH.isMissing(jobProperties)) {
			try {
				FileUtils.getFileURL(Attributes.JAR_PATH.getValue(jobProperties));
			} catch (MalformedURLException e) {
				configurationStatus.add("JAR file with job classes is not valid URL. URL parsing error: " + e,
						hasMappedAttribute(Attributes.JAR_PATH) ? Severity.WARNING : Severity.ERROR, this,
						Priority.NORMAL, Attributes.JAR_PATH.getAttName());
			}
		}

		// The if has no braces; its body is the try block that follows.
		if (!Attributes.ADDITIONAL_SETTINGS.isMissing(jobProperties))
			try {
				PropertiesUtils.parseProperties(Attributes.ADDITIONAL_SETTINGS.getValue(jobProperties));
			} catch (AldetecRuntimeException e) {
				configurationStatus.add("Cannot parse additional settings. Parse error was " + e.getCause(),
						hasMappedAttribute(Attributes.ADDITIONAL_SETTINGS) ? Severity.WARNING : Severity.ERROR, this,
						Priority.NORMAL, Attributes.ADDITIONAL_SETTINGS.getAttName());
			}

		try {
			checkRedirect();
		} catch (ComponentNotReadyException e) {
			configurationStatus.add(ExceptionUtils.getMessage(e), Severity.ERROR, this, Priority.NORMAL);
		}

		// Each connected port without a transformation gets a low-priority warning.
		if (getInputPort() != null && StringUtils.isEmpty(this.jobProperties.getProperty(XML_INPUT_MAPPING))) {
			configurationStatus.add(EDGE_CONNECTED_NO_MAPPING_MESSAGE, Severity.WARNING, this, Priority.LOW,
					XML_INPUT_MAPPING);
		}
		if (getOutputPort() != null && StringUtils.isEmpty(this.jobProperties.getProperty(XML_OUTPUT_MAPPING))) {
			configurationStatus.add(EDGE_CONNECTED_NO_MAPPING_MESSAGE, Severity.WARNING, this, Priority.LOW,
					XML_OUTPUT_MAPPING);
		}
		if (getErrorPort() != null && StringUtils.isEmpty(this.jobProperties.getProperty(XML_ERROR_MAPPING))) {
			configurationStatus.add(EDGE_CONNECTED_NO_MAPPING_MESSAGE, Severity.WARNING, this, Priority.LOW,
					XML_ERROR_MAPPING);
		}

		// An unknown API version is reported as an ERROR carrying the list of valid values from
		// getApiVersion.
		try {
			getApiVersion(jobProperties);
		} catch (IllegalArgumentException e) {
			configurationStatus.add(e.getMessage(), Severity.ERROR, this, Priority.NORMAL, Attributes.JOB_API_VERSION
					.getAttName());
		}

		return super.checkConfig(configurationStatus);
	}

	/**
	 * Throws when the ID is empty, names no graph connection, names a non-Hadoop connection, or
	 * names a connection without map/reduce support. The checks run in that order, so the cast
	 * below cannot fail.
	 */
	private void checkConnection() throws ComponentNotReadyException {
		if (Attributes.CONNECTION_NAME.isMissing(jobProperties)) {
			throw new ComponentNotReadyException("Hadoop connection not specified");
		}
		String connectionId = Attributes.CONNECTION_NAME.getValue(this.jobProperties);
		IConnection c = getGraph().getConnection(connectionId);
		if (c == null) {
			throw new ComponentNotReadyException("Connection with specified ID '" + connectionId
					+ "' does not exist in this graph.");
		} else if (!(c instanceof HadoopConnection)) {
			throw new ComponentNotReadyException("Connection with specified ID '" + connectionId
					+ "' is not a Hadoop connection.");
		}

		HadoopConnection hadoopConnection = (HadoopConnection) c;
		if (!hadoopConnection.isMapReduceSupported()) {
			throw new ComponentNotReadyException("Hadoop connection with ID '" + connectionId
					+ "' is not viable for use with ExecuteMapReduce"
					+ " component because it does not have jobtracker host set.");
		}
	}

	/**
	 * Redirection sends failures to the standard port, so an edge on the error port would never
	 * get records.
	 */
	private void checkRedirect() throws ComponentNotReadyException {
		if (isRedirectErrOutput() && getErrorPort() != null) {
			throw new ComponentNotReadyException("Error output is redirected to standard output port, but"
					+ " error port has an edge connected");
		}
	}

	/**
	 * Detects an assignment to the given job setting in the input transformation text. For jobName
	 * the pattern matches "$out.0.jobName = x" and "$out.0. jobName=x". Returns false when no
	 * input mapping is configured.
	 */
	private boolean hasMappedAttribute(Attributes attributeToTest) {
		String inputTransformation = this.jobProperties.getProperty(XML_INPUT_MAPPING);
		if (inputTransformation == null)
			return false;
		return Pattern.compile(
				"\\$out\\.0\\." + "\\s*" + attributeToTest.getAttName() + "\\s*=").matcher(inputTransformation).find();
	}

	/**
	 * Like hasMappedAttribute, but the assigned expression must contain "$in." before the next
	 * semicolon. Example: "$out.0.jobName = $in.0.name;" matches, while "$out.0.jobName =
	 * \"fixed\";" does not.
	 */
	private boolean isMappedFromInput(Attributes attributeToTest) {
		String inputTransformation = this.jobProperties.getProperty(XML_INPUT_MAPPING);
		if (inputTransformation == null)
			return false;
		return Pattern.compile(
				"\\$out\\.0\\." + "\\s*" + attributeToTest.getAttName() + "\\s*=" + "[^;]*" + "\\$in\\." + "[^;]*"
						+ ";").matcher(inputTransformation).find();
	}

	@Override
	public void init() throws ComponentNotReadyException {
		// A second call logs a warning and returns without rebuilding the mappings.
		if (isInitialized()) {
			getLog().warn(
					"ExecuteMapReduce has been initialized 2 or more times. Not neccessary.");
			return;
		}
		super.init();
		if (!g.a("com.tordarel.server", "com.tordarel.server.jobflow")) {
			throw new InsufficientLicenseException("TordaRel Server license for jobflow is expired or not available.");
		}

		// check configuration correctness
		checkRedirect();
		// A mapped connection ID is checked only at run time, because its value is unknown until a
		// record is mapped.
		if (!hasMappedAttribute(Attributes.CONNECTION_NAME)) {
			checkConnection();
		}

		// init mapping objects
		this.inputMapping = new CTLMapping("Input mapping", this);
		this.inputMapping.setTransformation(this.jobProperties.getProperty(XML_INPUT_MAPPING, null));
		this.outputMapping = new CTLMapping("Output mapping", this);
		this.outputMapping.setTransformation(this.jobProperties.getProperty(XML_OUTPUT_MAPPING, null));
		this.errorMapping = new CTLMapping("Error mapping", this);
		this.errorMapping.setTransformation(this.jobProperties.getProperty(XML_ERROR_MAPPING, null));

		// set metadata in input mapping
		if (getInputPort() != null) {
			this.inputMapping.addInputMetadata(COM_INPUT_RECORD_ID, getInputPort().getMetadata());
		}
		// Output side of the input mapping is the JobSettings record with one field per Attributes
		// constant.
		this.inputMapping.addOutputMetadata(JOB_INPUT_RECORD_ID, staticCreateInputMetadata());

		// init job default properties and then input transformation
		for (Attributes a : Attributes.values()) {
			this.inputMapping.setDefaultOutputValue(JOB_INPUT_RECORD_ID, a.getAttName(), a
					.getTypedValue(this.jobProperties));
		}
		// Assigning to a nonexistent JobSettings field produces the given message with the field
		// name.
		this.inputMapping.init(XML_INPUT_MAPPING, CTLMapping.MissingRecordFieldMessage.newOutputFieldMessage(
				JOB_INPUT_RECORD_ID, "No such job configuration element: {0}"));

		// init output and error mapping
		if (getOutputPort() != null) {
			initOutputMapping(getOutputPort(), this.outputMapping, XML_OUTPUT_MAPPING);
		}
		if (getErrorPort() != null) {
			this.errorMapping.addOutputMetadata("dummyRecordID", null);
			initOutputMapping(getErrorPort(), this.errorMapping, XML_ERROR_MAPPING);
		}

	}

	/**
	 * Wires an output mapping to three inputs: the shared component input record, the JobResults
	 * record and the Counters record. One missing-field message per input is collected in the same
	 * order for init.
	 */
	private void initOutputMapping(OutputPort port, CTLMapping mapping, String errorActionName)
			throws ComponentNotReadyException {
		mapping.addOutputMetadata(COM_OUTPUT_RECORD_ID, port.getMetadata());
		CTLMapping.MissingRecordFieldMessage[] msgs = new CTLMapping.MissingRecordFieldMessage[3];
		int i = 0;
		// Shares the record instance the input mapping reads into, so output and error mappings
		// see the current input values without copying.
		mapping.addInputRecord(COM_INPUT_RECORD_ID, this.inputMapping.getInputRecord(COM_INPUT_RECORD_ID));
		msgs[i++] = CTLMapping.MissingRecordFieldMessage.newInputFieldMessage(COM_INPUT_RECORD_ID,
				"No such component input element: {0}");
		mapping.addInputMetadata(JOB_OUTPUT_RECORD_ID, staticCreateResultMetadata());
		msgs[i++] = CTLMapping.MissingRecordFieldMessage.newInputFieldMessage(JOB_OUTPUT_RECORD_ID,
				"No such job result element: {0}");
		// Counter fields come from the connection named in the static properties, not from a
		// per-record mapped connection.
		mapping.addInputMetadata(COUNTERS_RECORD_ID, staticCreateCountersMetadata(getConnection(
				this.jobProperties).getMapReduceInfoService()));
		msgs[i++] = CTLMapping.MissingRecordFieldMessage.newInputFieldMessage(COUNTERS_RECORD_ID,
				"No such counter: {0}");
		mapping.init(errorActionName, msgs);
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		// Mappings run their own preExecute after the node's; all three exist because init always
		// creates them.
		super.preExecute();
		this.inputMapping.preExecute();
		this.outputMapping.preExecute();
		this.errorMapping.preExecute();
	}

	@Override
	protected Result execute() throws Exception {
		boolean proceed = true;
		if (getInputPort() != null) {// input port connected, process all
										// records
			DataRecord record = this.inputMapping.getInputRecord(COM_INPUT_RECORD_ID);
			// Once processRecord returns false, the remaining input records are still read but
			// ignored, so the loop ends only at end of input or when the node is stopped.
			while (runIt() && getInputPort().readRecord(record) != null) {
				if (!proceed) {
					continue;
				}
				proceed = processRecord();
			}
		} else // no input port connected, run the job once
		{
			// Without an input edge the job settings come from the static defaults and the input
			// mapping's constants alone.
			processRecord();
		}
		broadcastEOF();
		return runIt() ? Result.FINISHED_OK : Result.ABORTED;
	}

	/**
	 * @return {@code false} if processing of further records should stop.
	 * @throws InterruptedException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private boolean processRecord() throws InterruptedException, IOException, URISyntaxException {
		// Maps the current input record into JobSettings, then converts it to Properties, so
		// per-record values and defaults travel together to runJob.
		this.inputMapping.execute();
		HadoopJobResult result = null;
		Properties jobProperties = toProperties(this.inputMapping.getOutputRecord(JOB_INPUT_RECORD_ID));
		// run user defined job
		try {
			// Any exception while building or running the job becomes a failed result with zero
			// duration and the exception attached. Failures then follow the same output and error
			// routing as cluster failures.
			result = runJob(jobProperties);
		} catch (Exception e) {
			long time = System.currentTimeMillis();
			result = new HadoopJobResult(null, null, null, time, time, false, e, false, false, null, 0f);
		}

		// check for interruption
		if (!runIt() && !result.isJobSuccessfull()) {
			return false;
		}

		// set up output mapping
		boolean success = result.isJobSuccessfull();
		// Success always goes to the standard port; failure goes there only with redirection,
		// otherwise to the error port. A failure with no error edge connected throws instead of
		// being dropped.
		boolean writeToStdOutput = success || isRedirectErrOutput();
		OutputPort port = writeToStdOutput ? getOutputPort() : getErrorPort();
		if (!writeToStdOutput && port == null) {
			throwJobFailure(result);
		}
		// set result of execution into output mapping and write out
		writeOutput(writeToStdOutput ? this.outputMapping : this.errorMapping, port, result);

		if (result.isJobSuccessfull()) {
			return true;
		} else {
			// Failure stops further records unless stopOnFail is explicitly false in this record's
			// settings; the default is true.
			return !getBool(Attributes.STOP_ON_FAIL.getAttName(), true, jobProperties);
		}
	}

	/**
	 * 
	 * @param jobSettings
	 *            parsed job properties
	 * @return result of job execution
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	private HadoopJobResult runJob(Properties jobSettings) throws IOException, URISyntaxException {
		// The job is built from this record's settings. Additional settings are parsed from the
		// property text, with an empty string when absent, and daemon mode defaults to false.
		return jobRunner.runJobLogProgress(getConnection(jobSettings).getMapReduceService(),
				createJob(jobSettings), PropertiesUtils.parseProperties(jobSettings.getProperty(
						Attributes.ADDITIONAL_SETTINGS.getAttName(), "")), getBool(Attributes.EXECUTE_AS_DAEMON
						.getAttName(), EXECUTE_AS_DAEMON_DEFAULT_VALUE, jobSettings));
	}

	private void throwJobFailure(HadoopJobResult result) throws IOException {
		// The Hadoop failure report is appended when non-empty. A note about the missing report is
		// added only when there is also no exception; the exception, possibly null, becomes the
		// cause.
		StringBuffer mainMessage = new StringBuffer("Job execution failed");
		String jobReporterErr = result.getReporter() != null ? result.getReporter().getFailureInfo() : null;
		if (!StringUtils.isEmpty(jobReporterErr)) {
			mainMessage.append(". Hadoop server error report: ").append(jobReporterErr);
		} else if (result.getError() == null) {
			mainMessage.append(". No error report received from Hadoop server.");
		}
		throw new AldetecRuntimeException(mainMessage.toString(), result.getError());
	}

	private void writeOutput(CTLMapping mapping, OutputPort port, HadoopJobResult result)
			throws InterruptedException, IOException {
		// Nothing is written when the chosen port has no edge, which occurs for successes when the
		// standard output port is unconnected.
		if (port != null) {
			fillJobResults(mapping, result);
			mapping.execute();
			port.writeRecord(mapping.getOutputRecord(COM_OUTPUT_RECORD_ID));
		}
	}

	// fill the job results and counters input records of the given mapping
	private void fillJobResults(CTLMapping outputMapping, HadoopJobResult jobResult) {
		// Fills the JobResults record from the job result. Start and end times are epoch
		// milliseconds wrapped as java.sql.Date, and duration is their difference, e.g. 5000 to
		// 12000 gives 7000.
		DataRecord results = outputMapping.getInputRecord(JOB_OUTPUT_RECORD_ID);
		HadoopJobReporter reporter = jobResult.getReporter();
		results.getField(Results.JOB_ID.getRsName()).setValue(jobResult.getJobId());
		results.getField(Results.START_TIME.getRsName()).setValue(new Date(jobResult.getStartTime()));
		results.getField(Results.END_TIME.getRsName()).setValue(new Date(jobResult.getStopTime()));
		results.getField(Results.DURATION.getRsName())
				.setValue(jobResult.getStopTime() - jobResult.getStartTime());

		// get end state
		String state;
		// Timeout is tested before failure, so a timed-out job reports TIMEOUT even when it is
		// also unsuccessful. Only successful jobs ask the reporter for the cluster state, which
		// stays null without a reporter.
		if (jobResult.isTimeouted()) {
			state = STATE_TIMEOUT;
		} else if (!jobResult.isJobSuccessfull()) {
			state = STATE_FAIL;
		} else {
			try {
				state = reporter == null ? null : reporter.getJobState();
			} catch (IOException e) {
				state = STATE_UNKNOWN;
				this.getLog().warn("Exception occured while getting cluster job state. Setting state to '"
						+ STATE_UNKNOWN + "'", e);
			}
		}
		results.getField(Results.STATE.getRsName()).setValue(state);

		// get message report from server
		boolean isNull = jobResult.isJobSuccessfull();
		results.getField(Results.ERR_MESSAGE.getRsName()).setNull(isNull);
		if (!isNull) {
			try {
				results.getField(Results.ERR_MESSAGE.getRsName()).setValue(
						reporter == null ? null : reporter.getFailureInfo());
			} catch (IOException e) {
				this.getLog().warn("Exception occured while getting error message from Hadoop cluster.", e);
				results.getField(Results.ERR_MESSAGE.getRsName()).setNull(true);
			}
		}

		// get exception stack trace
		results.getField(Results.ERR_EXCEPTION.getRsName()).setValue(
				jobResult.getError() == null ? null : stackTraceToString(jobResult.getError()).toString());

		// get last phase info
		results.getField(Results.LAST_PHASE.getRsName()).setValue(jobResult.getLastPhase());
		results.getField(Results.LAST_PHASE_PROGRESS.getRsName()).setValue(
				jobResult.getLastPhaseProgress());

		// update counters
		DataRecord counters = outputMapping.getInputRecord(COUNTERS_RECORD_ID);
		// The index is declared outside the loop so that, after an IOException on field c, fields
		// c and beyond are nulled while earlier counters keep the values just read.
		int c = 0;
		try {
			for (; c < counters.getNumFields(); c++) {
				DataFieldMetadata f = counters.getMetadata().getField(c);
				// The map field is skipped here and filled separately below. Every other field
				// carries its HadoopCounterKey in the field properties set by
				// staticCreateCountersMetadata.
				if (!ALL_COUNTERS_ID.equals(f.getName())) {
					HadoopCounterKey counter = (HadoopCounterKey) f.getFieldProperties().get(
							COUNTER_KEY);
					Long value = reporter == null ? null : reporter.getCounterValue(counter);
					// A counter the reporter does not return is set to null rather than keeping a
					// value from a previous record.
					counters.getField(c).setNull(value == null);
					if (value != null) {
						counters.getField(c).setValue(value);
					}
				}
			}
		} catch (IOException e) {
			this.getLog().debug(EXCEPTION_WHILE_GETTING_COUNTERS_DEBUG_MESSAGE, e);
			for (int k = c; k < counters.getNumFields(); k++) {
				counters.getField(k).setNull(true);
			}
		}

		// update 'allCounters' map
		try {
			// Stores the reporter's full counter list as a name-to-value map, or null when there
			// is no reporter or reading fails.
			counters.getField(ALL_COUNTERS_ID).setValue(
					reporter == null ? null : ExecuteMapReduce.toCounterMap(reporter.getAllCounters()));
		} catch (IOException e) {
			this.getLog().debug(EXCEPTION_WHILE_GETTING_COUNTERS_DEBUG_MESSAGE, e);
			counters.getField(ALL_COUNTERS_ID).setNull(true);
		}
	}

	/**
	 * Converts list of key-value pairs to the map of [key-string to value].
	 * <p>
	 * Display names are used as keys; if any display name occurs more than
	 * once, full key names are used for the pairs with that display name.
	 * 
	 * @return {@link LinkedHashMap} of values with keys in strings.
	 */
	private static final Map<String, Long> toCounterMap(List<HadoopCounterKeyValuePair> values) {
		// First pass finds display names seen more than once. Example: two counters both displayed
		// as "Bytes" and one displayed as "Records" give the map keys of the two counter keys'
		// toString values, plus "Records".
		Set<String> distinct = new HashSet<String>();
		Set<String> duplicates = new HashSet<String>();
		for (HadoopCounterKeyValuePair kv : values) {
			if (distinct.contains(kv.getKeyDisplayName())) {
				duplicates.add(kv.getKeyDisplayName());
			}
			distinct.add(kv.getKeyDisplayName());
		}
		Map<String, Long> counterMap = new LinkedHashMap<String, Long>();
		// Insertion order follows the reporter's list. If two entries still end up with equal
		// keys, the later value replaces the earlier one in the map.
		for (HadoopCounterKeyValuePair kv : values) {
			counterMap.put(duplicates.contains(kv.getKeyDisplayName()) ? kv.getKey().toString() : kv
					.getKeyDisplayName(), kv.getValue());
		}
		return counterMap;
	}

	// write java exception stack trace into StringBuilder. Returns the
	// StringBuilder
	private static StringBuilder stackTraceToString(Throwable e) {
		// Output is the throwable's toString, one "\tat" line per stack frame, then for each cause
		// a "Caused by: " block built recursively the same way.
		StringBuilder builder = new StringBuilder();
		builder.append(e.toString());
		for (StackTraceElement element : e.getStackTrace()) {
			builder.append("\tat " + element + "\n");
		}
		if (e.getCause() != null) {
			builder.append("\nCaused by: ");
			builder.append(ExecuteMapReduce.stackTraceToString(e.getCause()));
		}
		return builder;
	}

	public InputPort getInputPort() {
		return getInputPort(INPUT_PORT_NUMBER);
	}

	public OutputPort getOutputPort() {
		return getOutputPort(OUTPUT_PORT_NUMBER);
	}

	public OutputPort getErrorPort() {
		return getOutputPort(ERROR_PORT_NUMBER);
	}

	/**
	 * Looks up the connection named in the given settings and casts it. checkConnection verifies
	 * the type only for a static, unmapped ID.
	 */
	protected HadoopConnection getConnection(Properties jobSettings) {
		return (HadoopConnection) getGraph().getConnection(Attributes.CONNECTION_NAME.getValue(jobSettings));
	}

	/**
	 * Read from the static properties, so redirection cannot vary per record.
	 */
	protected boolean isRedirectErrOutput() {
		return getBool(XML_REDIRECT_ERROR_OUTPUT, REDIRECT_ERROR_OUTPUT_DEFAULT_VALUE, this.jobProperties);
	}

	/**
	 * Copies every non-null field as its string value under its field name. Null fields are left
	 * out, so getValue later returns null for them and property defaults apply.
	 */
	private Properties toProperties(DataRecord record) {
		Properties result = new Properties();
		for (DataFieldMetadata field : record.getMetadata().getFields()) {
			if (record.getField(field.getName()) != null
					&& !record.getField(field.getName()).isNull()) {
				result.setProperty(field.getName(), String.valueOf(record.getField(field.getName())));
			}
		}
		return result;
	}

	/**
	 * Builds the job description from one record's settings. The JAR path is resolved against the
	 * graph context URL, and a sandbox URL is converted to a local file URL, with an IOException
	 * if that fails. Input, output and working directory paths have this connection's scheme
	 * prefix removed.
	 */
	private HadoopMapReduceJob createJob(Properties jobSettings) throws IOException, URISyntaxException {
		HadoopConnection connection = getConnection(jobSettings);
		String name = Attributes.JOB_NAME.getValue(jobSettings);
		URL jar = FileUtils.getFileURL(getGraph().getRuntimeContext().getContextURL(), Attributes.JAR_PATH
				.getRequiredValue(jobSettings));
		if (SandboxUrlUtils.isSandboxUrl(jar)) {
			URL localJar = SandboxUrlUtils.toLocalFileUrl(jar);
			if (localJar == null) {
				throw new IOException("Failed to convert " + jar + " to a local file URL");
			}
			jar = localJar;
		}
		// Input paths may list several entries separated by the default path separator; see
		// toUris.
		List<URI> inputPaths = toUris(Attributes.INPUT_PATH.getRequiredValue(jobSettings), connection);
		URI outputPath = new URI(stripScheme(Attributes.OUTPUT_PATH.getRequiredValue(jobSettings), connection));
		URI workingDir = Attributes.JOB_WORKING_DIRECTORY.getValue(jobSettings) == null ? null : new URI(
				stripScheme(Attributes.JOB_WORKING_DIRECTORY.getValue(jobSettings), connection));
		// Missing flags default to false; unparsable text also reads as false.
		boolean clearOutputDir = Boolean.parseBoolean(jobSettings.getProperty(
				Attributes.CLEAR_OUTPUT_DIR.getAttName(), Boolean.toString(false)));
		String mapper = Attributes.MAPPER_CLASS.getValue(jobSettings);
		String combiner = Attributes.COMBINER_CLASS.getValue(jobSettings);
		String partitioner = Attributes.PARTITIONER_CLASS.getValue(jobSettings);
		String reducer = Attributes.REDUCER_CLASS.getValue(jobSettings);
		String in_format = Attributes.INPUT_FORMAT_CLASS.getValue(jobSettings);
		String out_format = Attributes.OUTPUT_FORMAT_CLASS.getValue(jobSettings);
		String map_out_key = Attributes.MAPPER_OUTPUT_KEY_CLASS.getValue(jobSettings);
		String map_out_value = Attributes.MAPPER_OUTPUT_VALUE_CLASS.getValue(jobSettings);
		String grouping_comparator = Attributes.GROUPING_COMPARATOR_CLASS.getValue(jobSettings);
		String sort_comparator = Attributes.SORT_COMPARATOR_CLASS.getValue(jobSettings);
		// Output key and value classes are required here, although checkConfig does not report
		// them as missing.
		String out_key = Attributes.OUTPUT_KEY_CLASS.getRequiredValue(jobSettings);
		String out_value = Attributes.OUTPUT_VALUE_CLASS.getRequiredValue(jobSettings);
		APIVersion jobAPIVersion = getApiVersion(jobSettings);
		// Zero mappers is rejected as not positive, while zero reducers is allowed; rejected
		// values become null.
		Integer num_maps = parseIntAttribute(Attributes.NUM_MAPPERS, jobSettings, "number of mappers", false);
		Integer num_reducers = parseIntAttribute(Attributes.NUM_REDUCERS, jobSettings, "number of reducers", true);
		// A missing timeout means 0, and negative values are clamped to 0. Non-numeric text throws
		// NumberFormatException, which processRecord turns into a failed result.
		long timeout = Long.parseLong(jobSettings.getProperty(Attributes.TIMEOUT.getAttName(), Long.toString(0)));
		if (timeout < 0) {
			timeout = 0;
		}
		return new HadoopMapReduceJob(name, jar, inputPaths, outputPath, workingDir,
				clearOutputDir, jobAPIVersion, mapper, combiner, partitioner, reducer, in_format, out_format,
				map_out_key, map_out_value, grouping_comparator, sort_comparator, out_key, out_value, num_maps,
				num_reducers, timeout);
	}
	
	private APIVersion getApiVersion(Properties jobProperties) {
		// Defaults to MAPREDUCE when unset. Matching ignores case and upper-cases with an English
		// locale so the result does not depend on the platform locale; e.g. "mapreduce" resolves
		// to MAPREDUCE.
		String jobAPIVersionString = jobProperties.getProperty(Attributes.JOB_API_VERSION.getAttName(), APIVersion.MAPREDUCE.name());
		try {
			return APIVersion.valueOf(jobAPIVersionString.toUpperCase(Locale.ENGLISH));
		}
		catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Unknown map/reduce job implementation API version: '" + jobAPIVersionString + "'. Must be one of these values: " + Arrays.toString(APIVersion.values()), e);
		}
	}

	/**
	 * Returns null for an absent value, a non-number, or a number below the minimum, which is 1
	 * normally and 0 when allowZero is set. Examples: "0" for mappers gives null, "0" for reducers
	 * gives 0, "-2" or "abc" gives null.
	 */
	private Integer parseIntAttribute(Attributes attribute, Properties jobSettings, String logName, boolean allowZero) {
		String numStr = jobSettings.getProperty(attribute.getAttName());
		if (numStr != null) {
			try {
				Integer result = Integer.parseInt(numStr);
				if (result < (allowZero ? 0 : 1)) {
					LOG.debug("Ignoring " + (allowZero ? "negative " : "non-positive ") + logName + ": "
							+ result);
					return null;
				} else {
					return result;
				}
			} catch (NumberFormatException e) {
				LOG.debug("Specified " + logName + " value '" + numStr + "' is not a number; ignoring", e);
				return null;
			}
		} else {
			return null;
		}
	}

	private List<URI> toUris(String paths, HadoopConnection conn) throws URISyntaxException {
		List<URI> inputs = new ArrayList<URI>();
		// Pieces that are empty after trimming are skipped, so trailing separators add no paths.
		for (String input : paths.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX)) {
			if (!StringUtils.isEmpty(input.trim())) {
				// Strip the scheme and authority parts
				inputs.add(new URI(stripScheme(input.trim(), conn)));
			}
		}
		return inputs;
	}

	// removes the leading scheme followed by the connection ID
	private String stripScheme(String input, HadoopConnection conn) {
		return input.replaceAll("^\\s*[a-zA-Z]\\w*://" + conn.getId(), "");
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		// Mappings finish after the node's own postExecute, in the same order they were
		// pre-executed.
		this.inputMapping.postExecute();
		this.outputMapping.postExecute();
		this.errorMapping.postExecute();
	}

	@Override
	public synchronized void free() {
		super.free();
	}

	/**
	 * One field per Attributes constant, in enum order and with its declared type, forming the
	 * JobSettings record.
	 */
	public static DataRecordMetadata staticCreateInputMetadata() {
		DataRecordMetadata metadata = new DataRecordMetadata(JOB_INPUT_RECORD_ID);
		for (int i = 0; i < Attributes.values().length; i++) {
			metadata.addField(i, new DataFieldMetadata(Attributes.values()[i].getAttName(),
					Attributes.values()[i].type, null));
		}
		return metadata;
	}

	/**
	 * One field per Results constant, in enum order, forming the JobResults record.
	 */
	public static DataRecordMetadata staticCreateResultMetadata() {
		DataRecordMetadata metadata = new DataRecordMetadata(JOB_OUTPUT_RECORD_ID);
		for (int i = 0; i < Results.values().length; i++) {
			metadata.addField(i, new DataFieldMetadata(Results.values()[i].getRsName(),
					Results.values()[i].type, null));
		}
		return metadata;
	}

	/**
	 * Field 0 is always the allCounters map of longs. With a service, one LONG field per counter
	 * follows, named by its display name and labelled with its name. The counter key and group
	 * display name are stored in field properties for fillJobResults. With a null service only the
	 * map field exists.
	 */
	public static DataRecordMetadata staticCreateCountersMetadata(HadoopMapReduceInfoService mapReduceInfoService) {
		DataRecordMetadata metadata = new DataRecordMetadata(COUNTERS_RECORD_ID);
		int i = 0;
		metadata.addField(i++, new DataFieldMetadata(ALL_COUNTERS_ID, DataFieldType.LONG, null,
				DataFieldContainerType.MAP));
		if (mapReduceInfoService == null) {
			return metadata;
		}
		for (HadoopCounterGroup group : mapReduceInfoService.getCounterGroups()) {
			for (HadoopCounterKey counter : group) {
				DataFieldMetadata counterField = new DataFieldMetadata(counter.getDisplayName(),
						DataFieldType.LONG, null);
				counterField.setLabel(counter.getName());
				counterField.getFieldProperties().put(COUNTER_KEY, counter);
				counterField.getFieldProperties().put(COUNTERS_GROUP_KEY, group.getGroupDisplayName());
				metadata.addField(i++, counterField);
			}
		}
		return metadata;
	}

	/**
	 * An absent key yields the default. A present value is true only for a case-insensitive
	 * "true", so for example "yes" reads as false.
	 */
	protected static boolean getBool(String key, boolean defaultValue, Properties jobProperties) {
		return Boolean.parseBoolean(jobProperties.getProperty(key, String.valueOf(defaultValue)));
	}

}
