/*
 * Launches a child job for each incoming record through the graph's authority proxy, or runs one
 * job with a generated token when no input edge is connected, and routes each run status to the
 * output or error port. For each token, the input CTL mapping fills a RunConf record that supplies
 * the job URL, execution type, timeout and run settings; subclasses turn the RunStatus into
 * outgoing records. A synchronous job is either awaited inline or, when more than one executor is
 * configured, handed to JobMonitorManager, which limits how many JobMonitorWorker threads watch
 * jobs at once. init must run before preExecute, which creates the manager that execute relies on,
 * and handleStatus holds one lock so worker threads and the main loop never handle statuses at the
 * same time.
 */
package com.welvatec.tordarel.component;

import com.welvatec.tordarel.component.jobflow.JobflowUtils;
import com.welvatec.tordarel.tools.g;

import java.util.Date;

import org.apache.log4j.Level;
import org.aldetec.data.DataRecord;
import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.InsufficientLicenseException;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.InputPort;
import org.aldetec.graph.JobType;
import org.aldetec.graph.Node;
import org.aldetec.graph.OutputPort;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.runtime.CloverWorker;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.graph.runtime.IAuthorityProxy;
import org.aldetec.graph.runtime.IAuthorityProxy.RunStatus;
import org.aldetec.graph.runtime.IThreadManager;
import org.aldetec.graph.runtime.tracker.ComponentTokenTracker;
import org.aldetec.graph.runtime.tracker.FileOperationComponentTokenTracker;
import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.CTLMapping;
import org.aldetec.util.SynchronizeUtils;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.CloverString;
import org.aldetec.util.string.StringUtils;

public abstract class ExecuteJob extends Node {
	
	//XML attributes
	public static final String XML_JOB_URL_ATTRIBUTE = "jobURL";
	/**
	 * initialize parses this value with ExecutionType.fromString; when the attribute is empty or
	 * absent, SYNCHRONOUS is used.
	 */
	public static final String XML_EXECUTION_TYPE_ATTRIBUTE = "executionType"; // synchronous | asynchronous
	public static final String XML_TIMEOUT_ATTRIBUTE = "timeout";
	public static final String XML_EXECUTION_GROUP_ATTRIBUTE ="executionGroup";
	public static final String XML_CLUSTER_NODE_ID_ATTRIBUTE = "clusterNodeId";
	public static final String XML_DAEMON_ATTRIBUTE = "daemon";
	public static final String XML_SKIP_CHECKCONFIG_ATTRIBUTE = "skipCheckConfig";
	public static final String XML_INPUT_MAPPING_ATTRIBUTE = "inputMapping";
	public static final String XML_OUTPUT_MAPPING_ATTRIBUTE = "outputMapping";
	public static final String XML_ERROR_MAPPING_ATTRIBUTE = "errorMapping";
	public static final String XML_REDIRECT_ERROR_OUTPUT_ATTRIBUTE = "redirectErrorOutput";
	public static final String XML_STOP_ON_FAIL_ATTRIBUTE = "stopOnFail"; // stops further processing whenever a job failed
	public static final String XML_EXECUTORS_NUMBER_ATTRIBUTE = "executorsNumber";

	/**
	 * Values used by loadAttributesFromXML when the stopOnFail or redirectErrorOutput attribute is
	 * absent.
	 */
	private static final boolean STOP_ON_FAIL_DEFAULT = true;
	private static final boolean REDIRECT_ERROR_OUTPUT_DEFAULT = false;
	
	/**
	 * Standard output and input both use port 0, and errors use output port 1; checkConfig allows
	 * at most one input and two outputs.
	 */
	private static final int OUTPUT_PORT_INDEX = 0; // standard output port
	private static final int INPUT_PORT_INDEX = 0;
	private static final int ERROR_PORT_INDEX = 1;
	/**
	 * Record ids registered in the CTL mappings; INPUT_RECORD_ID also names the token created when
	 * there is no input edge.
	 */
	protected static final String INPUT_RECORD_ID="input";
	protected static final String OUTPUT_RECORD_ID="output";
	protected static final String ERROR_RECORD_ID = "error";
	protected static final String INPUT_DICTIONARY_RECORD_ID="inputDictionary";
	protected static final String OUTPUT_DICTIONARY_RECORD_ID="outputDictionary";
	
	//do not change order of the fields !!!
	protected static final String RUN_CONF_RECORD_NAME = "RunConf";
	/**
	 * Positions of the RunConf fields. createRunConfMetadata adds each field at its index, and the
	 * getRunConf accessors read values by position, so each index must match the field added with
	 * it.
	 */
	private static final int FILE_URL_INDEX = 0;
	private static final int EXECUTION_TYPE_INDEX = 1;
	private static final int TIMEOUT_INDEX = 2;
	private static final int EXECUTION_GROUP_INDEX = 3;
	private static final int CLUSTER_NODE_ID_INDEX = 4;
	private static final int DAEMON_INDEX = 5;
	private static final int SKIP_CHECK_CONFIG_INDEX = 6;
	protected static final int JOB_PARAMETERS_INDEX = 7;
	
	/**
	 * Field names used by inputMapping.getOutput lookups; they match the literal names given in
	 * createRunConfMetadata.
	 */
	protected static final String FILE_URL_NAME = "jobURL";
	protected static final String EXECUTION_TYPE_NAME = "executionType";
	protected static final String TIMEOUT_NAME = "timeout";
	protected static final String EXECUTION_GROUP_NAME = "executionGroup";
	protected static final String CLUSTER_NODE_ID_NAME = "clusterNodeId";
	protected static final String DAEMON_NAME = "daemon";
	protected static final String SKIP_CHECK_CONFIG_NAME = "skipCheckConfig";
	protected static final String JOB_PARAMETERS_NAME = "jobParameters";
	
	/**
	 * Parsing ignores case and throws AldetecRuntimeException for unknown identifiers.
	 */
	public enum ExecutionType {
		SYNCHRONOUS("synchronous"),
		ASYNCHRONOUS("asynchronous");
		
		/**
		 * Used by initialize when no executionType attribute was given.
		 */
		public static final ExecutionType DEFAULT = SYNCHRONOUS;
		
		private final String id;
		
		ExecutionType(String id) {
			this.id = id;
		}
		
		public String getId() {
			return id;
		}

		/**
		 * Scans the constants and compares ids ignoring case, so "ASYNCHRONOUS" yields
		 * ASYNCHRONOUS. A null argument matches nothing because equalsIgnoreCase returns false for
		 * null, so null also ends in the exception.
		 */
		public static ExecutionType fromString(String s) {
			for (ExecutionType type: ExecutionType.values()) {
				if (type.id.equalsIgnoreCase(s)) {
					return type;
				}
			}
			throw new AldetecRuntimeException("unknown execution type identifer '" + s + "'");
		}
	}
	
	/**
	 * Guards handleStatus, which both the execute loop and JobMonitorWorker threads call. This
	 * keeps the shared mapping records in use by one thread at a time.
	 */
	private final Object lock = new Object();

	/**
	 * These default fields hold component-level settings from XML. The values used for each token
	 * come from the RunConf record.
	 */
	protected String defaultFileUrl; // URL of the job file
	protected ExecutionType defaultExecutionType; // synchronous | asynchronous
	/**
	 * Kept as raw text until initialize, so an unknown id is reported at init or checkConfig
	 * rather than at XML load.
	 */
	private String executionTypeId; // value of XML_EXECUTION_TYPE_ATTRIBUTE, null if not specified 
	protected Long defaultTimeout; // timeout of synchronous execution
	protected String defaultExecutionGroup;
	protected String defaultClusterNodeId;
	protected boolean defaultDaemon;
	/**
	 * Boxed so that null means "not set". In that case initialize takes the parent context's value
	 * and stores it back here.
	 */
	protected Boolean defaultSkipCheckConfig;
	private boolean stopOnFail;				// if TRUE, further tokens are skipped after a failed job
	/**
	 * CTL source texts; initialize builds the CTLMapping objects from them.
	 */
	private String inputMappingTransformation;
	protected CTLMapping inputMapping;
	private String outputMappingTransformation;
	protected CTLMapping outputMapping;
	private String errorMappingTransformation;
	protected CTLMapping errorMapping;
	private InputPort inputPort;
	protected OutputPort outputPort;
	protected OutputPort errorPort;
	/**
	 * These flags are set in initialize from the port lookups. A port without an edge comes back
	 * null.
	 */
	private boolean hasInputPort;	// true if there is an edge connected to input port
	protected boolean hasOutputPort;	// true if there is an edge connected to standard output port
	protected boolean hasErrorPort;	// true if there is an edge connected to error output port
	private boolean redirectErrorOutput; // if TRUE, error port must not be connected
	
	protected IAuthorityProxy authorityProxy;
	/**
	 * The default context is built once from the parent context with parent-only settings cleared.
	 * runtimeContext is a fresh copy of it for each token, made by populateRuntimeContext.
	 */
	protected GraphRuntimeContext defaultRuntimeContext;
	protected GraphRuntimeContext runtimeContext;
	/**
	 * Owned by the input mapping and overwritten by each readRecord; the parallel path duplicates
	 * it before a worker keeps it.
	 */
	protected DataRecord inputRecord;
	/**
	 * Created lazily by resolveFileUrl and reused for every later token.
	 */
	private PropertyRefResolver propertyRefResolver;
	
	/**
	 * A value of 1 means serial waiting; anything above 1 enables parallel monitoring. checkConfig
	 * rejects values below 1.
	 */
	private int executorsNumber;
	protected JobMonitorManager jobMonitorManager;	// synchronous multi-thread pool
	
	public ExecuteJob(String id, TransformationGraph graph) {
		super(id, graph);
	}
	
	/////////////// INITIALIZATION ///////////////

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		authorityProxy = getGraph().getAuthorityProxy();
		
		// The same setup runs from checkConfig, so configuration checks exercise exactly what init
		// does.
		initialize();
	}

	private void initialize() throws ComponentNotReadyException {
		if (!g.a("com.tordarel.server","com.tordarel.server.jobflow"))
			throw new InsufficientLicenseException("TordaRel Server license for jobflow is expired or not available.");
		
		// set execution type
		if (!StringUtils.isEmpty(executionTypeId)) {
			// An unknown id throws AldetecRuntimeException here, so init fails before any token is
			// read.
			defaultExecutionType = ExecutionType.fromString(executionTypeId);
		} else {
			defaultExecutionType = ExecutionType.DEFAULT;
		}
		
		// set run config defaults
		defaultRuntimeContext = getGraph().getRuntimeContext().createCopy();

		defaultRuntimeContext.setAdditionalProperties(null);
		defaultRuntimeContext.setDictionaryContent(null);
		
		// clean up parent job specific settings
		defaultRuntimeContext.setUseJMX(false);
		defaultRuntimeContext.setDebugMode(false);
		// set child job properties
		defaultRuntimeContext.setJobType(getExecutionJobType());
		defaultRuntimeContext.setExecutionGroup(defaultExecutionGroup);
		defaultRuntimeContext.setClusterNodeId(defaultClusterNodeId);
		defaultRuntimeContext.setDaemon(defaultDaemon);
		// An explicit attribute wins. Otherwise the parent's value is inherited and stored in the
		// field, so isSkipCheckConfig reports the effective value.
		if (defaultSkipCheckConfig != null) {
			defaultRuntimeContext.setSkipCheckConfig(defaultSkipCheckConfig);
		} else {
			defaultSkipCheckConfig = defaultRuntimeContext.isSkipCheckConfig();
		}
		
		// precondition check
		inputPort = getInputPortDirect(INPUT_PORT_INDEX);
		outputPort = getOutputPort(OUTPUT_PORT_INDEX);
		errorPort = getOutputPort(ERROR_PORT_INDEX);
		hasInputPort = (inputPort != null);
		hasOutputPort = (outputPort != null);
		hasErrorPort = (errorPort != null);
        
		// With redirection, failed statuses go to the standard output port, so an error edge would
		// never receive records; the two settings together are rejected.
		if (redirectErrorOutput && hasErrorPort) {
        	throw new ComponentNotReadyException("Error output is redirected to standard output port, but error port has an edge connected");
        }
		
		// input, output and error mapping
		inputMapping = new CTLMapping("Input mapping", this);
		inputMapping.setTransformation(inputMappingTransformation);
		outputMapping = new CTLMapping("Output mapping", this);
		outputMapping.setTransformation(outputMappingTransformation);
		errorMapping = new CTLMapping("Error mapping", this);
		errorMapping.setTransformation(errorMappingTransformation);
		
		// input record
		if (hasInputPort)
			inputRecord = inputMapping.addInputMetadata(INPUT_RECORD_ID, inputPort.getMetadata());
		
		// The RunConf layout comes from an overridable method. If a subclass changes the layout,
		// it must keep the field positions that the getRunConf accessors read, or override them
		// too.
		inputMapping.addOutputMetadata(RUN_CONF_RECORD_NAME, createCustomRunConfMetadata());
				
		// populateRecordFromRunStatus reads an output-mapping input record named RunStatus, which
		// is not registered here, so subclasses add it and their own records in this hook.
		initMappings();
	}

	protected abstract void initMappings() throws ComponentNotReadyException;
	
	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();

		// All three mappings are prepared before the first token is processed.
		inputMapping.preExecute();
		outputMapping.preExecute();
		errorMapping.preExecute();

		// Built on every preExecute, so the running count and the success flag start fresh for
		// each run.
		jobMonitorManager = new JobMonitorManager(this.executorsNumber);
	}
	
	/////////////// PROCESSING ///////////////
	
	public Result execute() throws Exception {
		// Set to false once a token fails under stopOnFail; later tokens are then skipped, but
		// each still produces a status record.
		boolean proceed = true;
		
		// execution scheme - for each input token call job executor
		if (hasInputPort) {
			// process tokens on input until there is something on the input
			while (jobMonitorManager.waitForSlot() && inputPort.readRecord(inputRecord) != null && runIt) {
				// In parallel mode, failures arrive later from workers through isAllSucceeded;
				// proceed covers failures returned directly by serial and asynchronous runs.
				if (proceed && jobMonitorManager.isAllSucceeded()) {
					proceed = processToken();
				} else {
					skipToken();
				}
				
				SynchronizeUtils.cloverYield();
			}
		} else {
			// no input is available -> process a default file operation token
			if (tokenTracker instanceof FileOperationComponentTokenTracker) {
				inputRecord = ((FileOperationComponentTokenTracker) tokenTracker).createToken(INPUT_RECORD_ID); // input file not specified
			}
			// The return value is ignored because no further token follows.
			processToken();
		}

		// Waits until parallel monitors have written their records, so EOF is not sent while
		// workers still produce output.
		jobMonitorManager.waitForAll();
		broadcastEOF();
		// The result reflects only whether the component was stopped. Failed jobs have already
		// been routed to ports or thrown.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		
		inputMapping.postExecute();
		outputMapping.postExecute();
		errorMapping.postExecute();
	}
	
	/**
	 * Processes a single input token.
	 * @return <code>true</code> if the next token can be processed
	 */
	private boolean processToken() throws InterruptedException {
		// Flow: the subclass prepares input, the per-token execution type picks the path, and the
		// resulting status goes through handleStatus and then the continue decision.
		RunStatus status;
		try {
			// readExecutionType and readFileUrl then read the input mapping's RunConf output, so
			// this hook must leave it filled for the current token.
			processInput();
			
			ExecutionType executionType = readExecutionType();
			switch (executionType) {
			case SYNCHRONOUS:
				status = executeSynchronously();
				// A parallel job is handled later by its worker, so handleStatus is skipped here
				// and processing always continues.
				if (status == null) { // processing queued for parallel execution
					return true;
				}
				break;
			case ASYNCHRONOUS:
				status = executeAsynchronously();
				break;
			default:
				throw new AldetecRuntimeException("unknown exection type");
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure, including an empty executionType or a failed launch, becomes a
			// status routed like a failed job.
			status = createErrorRunStatus(e);
		}
		handleStatus(status, inputRecord);
		return isContinuable(status);
	}
	
	private void skipToken() throws InterruptedException {
		// The status carries only a message, job type and start time, with no result set. It still
		// passes through handleStatus, so each skipped token is reported.
		RunStatus status = new RunStatus();
		status.errMessage = "Incoming token is skipped due to preceding job failure. " +
				"See attribute 'Stop processing on error'.";
		status.jobType = getExecutionJobType();
		status.startTime = new Date();
		handleStatus(status, inputRecord);
	}
	
	/**
	 * Creates a special {@link RunStatus} if an error occurred.
	 * @param e exception
	 * @return {@link RunStatus}
	 */
	private RunStatus createErrorRunStatus(Exception e) {
		// The attached exception is what handleStatus throws when a failure has no error port to
		// go to.
		RunStatus status = new RunStatus();
		status.jobType = getExecutionJobType();
		status.startTime = new Date();
		status.setException(e);
		return status;
	}
	
	/**
	 * Checks if further processing of the next token can continue. Depends
	 * on {@link #XML_STOP_ON_FAIL_ATTRIBUTE} attribute and status of the {@link RunStatus}.
	 * @param status {@link RunStatus}
	 * @return <code>true</code> if the next token can be processed
	 */
	private boolean isContinuable(RunStatus status) {
		// RUNNING is accepted alongside FINISHED_OK, so a status taken without waiting for
		// completion does not stop processing. Any other result, such as TIMEOUT, stops it. The
		// same rule drives allSucceeded in JobMonitorManager.
		if (stopOnFail) {
			return status.status == Result.FINISHED_OK || status.status == Result.RUNNING;
		} else {
			return true;
		}
	}
	
	/**
	 * Executes job through {@link IAuthorityProxy}.
	 * @param fileUrl
	 * @param runtimeContext
	 * @return
	 */
	protected abstract RunStatus executeJobWithAuthorityProxy(String fileUrl, GraphRuntimeContext runtimeContext);
	
	/**
	 * Invokes synchronous execution of the job.
	 * @return status of job execution or <code>null</code> if job is executed in parallel
	 */
	private RunStatus executeSynchronously() throws InterruptedException {
		try {
			// jobURL from RunConf may reference graph properties and is resolved for each token.
			String fileUrl = resolveFileUrl(readFileUrl());
			RunStatus status = executeJobWithAuthorityProxy(fileUrl, runtimeContext);
			// The tracker is told about the launch before any waiting, and about completion only
			// once a final status exists.
			tokenTracker.executeJob(inputRecord, getExecutionJobType(), status);

			// wait for job completion
			if (!status.status.isStop() && status.status != Result.N_A) {
				if (jobMonitorManager.isParallel()) { // parallel execution
					// The record is duplicated because inputRecord is overwritten by the next
					// readRecord, and the timeout is read now because the RunConf output changes
					// with the next token.
					jobMonitorManager.submit(status, inputRecord.duplicate(), getCurrentTimeout());
					return null;
				} else { // serial execution
					// Blocks for up to the timeout; getCurrentTimeout gives null when RunConf has
					// no timeout.
					status = getJobStatus(status.runId, getCurrentTimeout());
					// A status that is still not a stop state after the wait means the timeout
					// expired, so the job is killed and its status is forced to TIMEOUT, which
					// isContinuable treats as failure.
					if (!status.status.isStop()) { // timeout
						tokenTracker.logMessage(inputRecord, Level.INFO, "job execution timeout", null);
						// killJob returns a list; the first element is taken as this job's status.
						status = (RunStatus) authorityProxy.killJob(status.runId, false).get(0);
						status.status = Result.TIMEOUT;
					}
				}
			}

			tokenTracker.jobFinished(inputRecord, getExecutionJobType(), status);
			return status;
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			// Wrapped here and turned into an error status by processToken.
			throw new AldetecRuntimeException("Synchronous execution of the job failed.", e); // error is resolved thereafter
		}
	}

	/**
	 * Invokes asynchronous execution of the job.
	 */
	private RunStatus executeAsynchronously() {
		// Nothing is awaited: the launch status is returned as-is and jobFinished is never
		// reported for it.
		try {
			String fileUrl = resolveFileUrl(readFileUrl());
			RunStatus status = executeJobWithAuthorityProxy(fileUrl, runtimeContext);
			tokenTracker.executeJob(inputRecord, getExecutionJobType(), status);
			return status;
		} catch (Exception e) {
			throw new AldetecRuntimeException("Asynchronous execution of the job failed.", e); // error is resolved thereafter
		}
	}

	/**
	 * Manipulates on the processed input.
	 */
	protected abstract void processInput();
	
	/**
	 * Handles status of child job execution. Error handling, output mapping, etc.
	 * @param status
	 * @param record
	 */
	private void handleStatus(RunStatus status, DataRecord record) throws InterruptedException {
		// The same lock is used by JobMonitorWorker threads, so mapping calls for different tokens
		// never overlap.
		synchronized (lock) {
			// The RunStatus record is filled before either branch, so the output and error
			// mappings both see this status.
			populateRecordFromRunStatus(status);
			
			// Example: a TIMEOUT status with redirection off goes to processErrorMapping when the
			// error port is connected. With redirection on, the same status goes through
			// processOutputMapping.
			if (status.status != Result.FINISHED_OK && status.status != Result.RUNNING && !redirectErrorOutput) {
				// execution failed and no error is expected in standard output port
				if (hasErrorPort) {
					processErrorMapping(status, record);
				} else {
					// A failure with neither an error port nor redirection is rethrown and stops
					// the component.
					throw status.getException();
				}
			} else { // execution succeeded or would be redirected
				if (hasOutputPort) {
					processOutputMapping(status, record);
				} else {
					// With no output edge, the status is only written to the token log.
					tokenTracker.logMessage(record, Level.INFO, "Job execution: " + status.toString(), null);
				}
			}
		}
	}
	
	/**
	 * Populates the {@link DataRecord} of output mapping for {@link RunStatus}
	 * from {@link RunStatus} object.
	 * @param status {@link RunStatus}
	 */
	protected void populateRecordFromRunStatus(RunStatus status) {
		// Expects initMappings to have registered an output-mapping input record named RunStatus.
		JobflowUtils.populateRecordFromRunStatus(outputMapping.getInputRecord("RunStatus"), status);
	}
	
	/**
	 * Maps status of the run status using CTL output.
	 * @param status {@link RunStatus}
	 * @param record input {@link DataRecord}
	 */
	protected abstract void processOutputMapping(RunStatus status, DataRecord record) throws InterruptedException;
	
	/**
	 * Maps status of the failed run using CTL output.
	 * @param status {@link RunStatus}
	 * @param record input {@link DataRecord}
	 */
	protected abstract void processErrorMapping(RunStatus status, DataRecord record) throws InterruptedException;
	
	/**
	 * Populates {@link #runtimeContext} from {@link #defaultRuntimeContext} and the RunConf output record.
	 */
	protected void populateRuntimeContext() {
		// A fresh copy for each token keeps one token's overrides from leaking into the next.
		runtimeContext = defaultRuntimeContext.createCopy();
		
		DataRecord outputRecord = inputMapping.getOutputRecord(RUN_CONF_RECORD_NAME);
		// Without a RunConf record, the copy keeps the default settings unchanged.
		if (outputRecord != null) {
			CloverString executionGroup = getRunConfExecutionGroup(outputRecord);
			runtimeContext.setExecutionGroup(CloverString.stringValue(executionGroup));
			CloverString clusterNodeId = getRunConfClusterNodeId(outputRecord);
			runtimeContext.setClusterNodeId(CloverString.stringValue(clusterNodeId));
			Boolean daemon = getRunConfDaemonName(outputRecord);
			// The mapping must supply daemon and skipCheckConfig; a null value fails the token
			// with an exception.
			if (daemon == null) {
				throw new AldetecRuntimeException(DAEMON_NAME + " attribute is not specified");
			}
			runtimeContext.setDaemon(daemon);
			Boolean skipCheckConfig = getRunConfSkipCheckConfig(outputRecord);
			if (skipCheckConfig == null) {
				throw new AldetecRuntimeException(SKIP_CHECK_CONFIG_NAME + " attribute is not specified");
			}
			runtimeContext.setSkipCheckConfig(skipCheckConfig);
		}
	}
	
	/**
	 * The getRunConf accessors read by position and cast to the types set in
	 * createRunConfMetadata; subclasses with another layout can override them.
	 */
	protected Boolean getRunConfSkipCheckConfig(DataRecord outputRecord) {
		return (Boolean) outputRecord.getField(SKIP_CHECK_CONFIG_INDEX).getValue();
	}

	protected Boolean getRunConfDaemonName(DataRecord outputRecord) {
		return (Boolean) outputRecord.getField(DAEMON_INDEX).getValue();
	}

	protected CloverString getRunConfClusterNodeId(DataRecord outputRecord) {
		return (CloverString) outputRecord.getField(CLUSTER_NODE_ID_INDEX).getValue();
	}

	protected CloverString getRunConfExecutionGroup(DataRecord outputRecord) {
		return (CloverString) outputRecord.getField(EXECUTION_GROUP_INDEX).getValue();
	}

	/**
	 * Resolves fileUrl reference. The URL can be defined in variables and can
	 * depend on input record.
	 * 
	 * @param fileUrl
	 * @return
	 */
	protected String resolveFileUrl(String fileUrl) {
		// Built on first use from the graph properties, then reused for every token.
		if (propertyRefResolver == null) {
			propertyRefResolver = new PropertyRefResolver(getGraph().getGraphProperties());
		}
		// Uses the same flag as the jobURL attribute uses when it is read from XML.
		return propertyRefResolver.resolveRef(fileUrl, RefResFlag.SPEC_CHARACTERS_OFF);
	}
	
	/**
	 * @return created {@link ExecutionType}; fails if not specified
	 */
	private ExecutionType readExecutionType() {
		// Read again for each token. An empty value throws here, and processToken turns the
		// exception into an error status.
		String executionTypeString = CloverString.stringValue((CloverString)inputMapping.getOutput(RUN_CONF_RECORD_NAME, EXECUTION_TYPE_NAME));
		if (StringUtils.isEmpty(executionTypeString)) {
			throw new AldetecRuntimeException(EXECUTION_TYPE_NAME + " atribute is not specified");
		}
		return ExecutionType.fromString(executionTypeString);
	}
	
	private String readFileUrl() {
		return CloverString.stringValue((CloverString)inputMapping.getOutput(RUN_CONF_RECORD_NAME, FILE_URL_NAME));
	}
	
	/**
	 * @return timeout of a job execution or <code>null</code> if no timeout is specified 
	 */
	protected Long getCurrentTimeout() {
		// Returns null when the RunConf timeout field is null.
		return (Long)inputMapping.getOutput(RUN_CONF_RECORD_NAME, TIMEOUT_NAME);
	}
	
	/**
	 * Creates default RunConf record metadata.
	 * @return
	 */
	public static DataRecordMetadata createRunConfMetadata() {
		// Fields are added in index order. jobParameters is a map of strings, and the others are
		// single values.
		DataRecordMetadata metadata = new DataRecordMetadata(RUN_CONF_RECORD_NAME);
		metadata.addField(FILE_URL_INDEX, new DataFieldMetadata("jobURL", DataFieldType.STRING, null));
		metadata.addField(EXECUTION_TYPE_INDEX, new DataFieldMetadata("executionType", DataFieldType.STRING, null));
		metadata.addField(TIMEOUT_INDEX, new DataFieldMetadata("timeout", DataFieldType.LONG, null));
		metadata.addField(EXECUTION_GROUP_INDEX, new DataFieldMetadata("executionGroup", DataFieldType.STRING, null));
		metadata.addField(CLUSTER_NODE_ID_INDEX, new DataFieldMetadata("clusterNodeId", DataFieldType.STRING, null));
		metadata.addField(DAEMON_INDEX, new DataFieldMetadata("daemon", DataFieldType.BOOLEAN, null));
		metadata.addField(SKIP_CHECK_CONFIG_INDEX, new DataFieldMetadata("skipCheckConfig", DataFieldType.BOOLEAN, null));
		metadata.addField(JOB_PARAMETERS_INDEX, new DataFieldMetadata("jobParameters", DataFieldType.STRING, null, DataFieldContainerType.MAP));
		return metadata;
	}
	
	protected DataRecordMetadata createCustomRunConfMetadata() {
		return createRunConfMetadata();
	}
	
	protected DataRecordMetadata createCustomRunStatusMetadata() {
		return JobflowUtils.createRunStatusMetadata();
	}
	
	/////////////// VALIDATION AND VERIFICATION ///////////////

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		// The remaining checks are skipped if the port counts are out of range.
		super.checkConfig(status);
		
		if (!checkInputPorts(status, 0, 1)
				|| !checkOutputPorts(status, 0, 2, false)) {
			return status;
		}
		
		// Reported as an error here, because setExecutorsNumber accepts any value.
		if (executorsNumber < 1) { 
			status.add("Number of executors has to be possitive number.", ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL); 
        }
		
		try {
			// Running initialize here surfaces problems such as an unknown execution type or a
			// redirect conflict as configuration errors.
			initialize();
		} catch (Exception ex) {
			status.add("Job executor cannot be initialized.", ex, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL);
		}
		
		// A connected edge without CTL source is only a warning; the component still validates.
		if (hasInputPort && StringUtils.isEmpty(inputMappingTransformation))
			status.add("Mapping is not defined, but there is an edge connected", ConfigurationStatus.Severity.WARNING, this, ConfigurationStatus.Priority.LOW, "inputMapping");
		if (hasOutputPort && StringUtils.isEmpty(outputMappingTransformation))
			status.add("Mapping is not defined, but there is an edge connected", ConfigurationStatus.Severity.WARNING, this, ConfigurationStatus.Priority.LOW, "outputMapping");
		if (hasErrorPort && StringUtils.isEmpty(errorMappingTransformation))
			status.add("Mapping is not defined, but there is an edge connected", ConfigurationStatus.Severity.WARNING, this, ConfigurationStatus.Priority.LOW, "errorMapping");
		
		return status;
	}
	
	protected void loadAttributesFromXML(ComponentXMLAttributes xattribs)
			throws XMLConfigurationException {
		try {
			// Defaults applied while loading: daemon false, executorsNumber 1, and stopOnFail and
			// redirectErrorOutput from the constants.
			setFileUrl(xattribs.getStringEx(XML_JOB_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			setExecutionTypeId(xattribs.getString(XML_EXECUTION_TYPE_ATTRIBUTE, null));
			setExecutionGroup(xattribs.getString(XML_EXECUTION_GROUP_ATTRIBUTE, null));
			setClusterNodeId(xattribs.getString(XML_CLUSTER_NODE_ID_ATTRIBUTE, null));
			setDaemon(xattribs.getBoolean(XML_DAEMON_ATTRIBUTE, false));
			// skipCheckConfig and timeout are set only when present, so a null means "inherit from
			// parent" or "no timeout".
			if (xattribs.exists(XML_SKIP_CHECKCONFIG_ATTRIBUTE)) {
				setSkipCheckConfig(xattribs.getBoolean(XML_SKIP_CHECKCONFIG_ATTRIBUTE));
			}
			setStopOnFail(xattribs.getBoolean(XML_STOP_ON_FAIL_ATTRIBUTE, STOP_ON_FAIL_DEFAULT));
			setInputMapping(xattribs.getStringEx(XML_INPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			setOutputMapping(xattribs.getStringEx(XML_OUTPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			setErrorMapping(xattribs.getStringEx(XML_ERROR_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			if (xattribs.exists(XML_TIMEOUT_ATTRIBUTE)) {
				setTimeout(xattribs.getTimeInterval(XML_TIMEOUT_ATTRIBUTE));
			}
			setRedirectErrorOutput(xattribs.getBoolean(XML_REDIRECT_ERROR_OUTPUT_ATTRIBUTE, REDIRECT_ERROR_OUTPUT_DEFAULT));
			setExecutorsNumber(xattribs.getInteger(XML_EXECUTORS_NUMBER_ATTRIBUTE, 1));
		} catch (AttributeNotFoundException e) {
			throw new XMLConfigurationException("Missing a required attribute!", e);
		} catch (Exception e) {
			throw new XMLConfigurationException("Error creating the component!", e);
		}
	}
	
	/////////////// GETTERS AND SETTERS FOR ATTRIBUTES ///////////////
	
	public abstract JobType getExecutionJobType();
	
	public String getFileUrl() {
		return defaultFileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.defaultFileUrl = fileUrl;
	}
	
	/**
	 * Null until initialize has parsed executionTypeId.
	 */
	public ExecutionType getExecutionType() {
		return defaultExecutionType;
	}
	
	public void setExecutionTypeId(String executionTypeId) {
		this.executionTypeId = executionTypeId;
	}
	
	public Long getTimeout() {
		return defaultTimeout;
	}

	public void setTimeout(Long timeout) {
		this.defaultTimeout = timeout;
	}

	public String getExecutionGroup() {
		return defaultExecutionGroup;
	}

	public void setExecutionGroup(String executionGroup) {
		this.defaultExecutionGroup = executionGroup;
	}

	public String getClusterNodeId() {
		return defaultClusterNodeId;
	}

	public void setClusterNodeId(String clusterNodeId) {
		this.defaultClusterNodeId = clusterNodeId;
	}
	
	public boolean isDaemon() {
		return defaultDaemon;
	}
	
	public void setDaemon(boolean daemon) {
		this.defaultDaemon = daemon;
	}

	/**
	 * After initialize, this returns the effective value, including one inherited from the parent
	 * context.
	 */
	public Boolean isSkipCheckConfig() {
		return defaultSkipCheckConfig;
	}

	public void setSkipCheckConfig(Boolean skipCheckConfig) {
		this.defaultSkipCheckConfig = skipCheckConfig;
	}

	public Boolean isStopOnFail() {
		return stopOnFail;
	}

	public void setStopOnFail(boolean stopOnFail) {
		this.stopOnFail = stopOnFail;
	}
	
	public String getInputMapping() {
		return inputMappingTransformation;
	}

	public void setInputMapping(String transformation) {
		this.inputMappingTransformation = transformation;
	}
	
	public String getOutputMapping() {
		return outputMappingTransformation;
	}

	public void setOutputMapping(String transformation) {
		this.outputMappingTransformation = transformation;
	}
	
	public String getErrorMapping() {
		return errorMappingTransformation;
	}

	public void setErrorMapping(String transformation) {
		this.errorMappingTransformation = transformation;
	}
	
	private void setRedirectErrorOutput(boolean redirectErrorOutput) {
		this.redirectErrorOutput = redirectErrorOutput;
	}

	public int getExecutorsNumber() {
		return executorsNumber;
	}

	/**
	 * No range check here; checkConfig reports values below 1.
	 */
	public void setExecutorsNumber(int executorsNumber) {
		this.executorsNumber = executorsNumber;
	}

	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		// execute depends on this tracker type to create the default token when no input edge
		// exists.
		return new FileOperationComponentTokenTracker(this);
	}
	
	/**
	 * Retrieve {@link RunStatus} of a job.
	 * @param jobId Id of a job instance
	 * @param timeout Timeout for job execution
	 * @return {@link RunStatus} of a job
	 * @throws InterruptedException
	 */
	protected RunStatus getJobStatus(long jobId, Long timeout) throws InterruptedException {
		// Waits up to the timeout for the default tracking events. Callers treat a returned status
		// that is not yet a stop state as a timeout.
		return authorityProxy.getRunStatus(jobId, MonitorGraph.DEFAULT_TRACKING_EVENT_LIST, timeout);
	}
	
	/**
	 * One worker watches each job submitted in parallel mode. It holds the duplicated record and
	 * the timeout captured at submit time.
	 */
	protected class JobMonitorWorker extends CloverWorker {
		private JobMonitorManager monitor;
		private RunStatus status;
		private DataRecord record;
		private Long timeout;
		
		public JobMonitorWorker(JobMonitorManager monitor, RunStatus status, DataRecord record, Long timeout) {
			// The thread is named after the run id so that each monitor can be told apart.
			super(ExecuteJob.this, "JobMonitor_" + status.runId);
			this.monitor = monitor;
			this.status = status;
			this.record = record;
			this.timeout = timeout;
		}
		
		@Override
		public void work() throws InterruptedException {
			try {
				// wait for job completion
				status = getJobStatus(status.runId, timeout);
				if (!status.status.isStop()) { // timeout
					tokenTracker.logMessage(record, Level.INFO, "job execution timeout", null);
					status = (RunStatus) authorityProxy.killJob(status.runId, false).get(0);
					status.status = Result.TIMEOUT;
				}

				tokenTracker.jobFinished(record, getExecutionJobType(), status);
				// Goes through the shared lock, so records from workers and the main loop never
				// interleave.
				handleStatus(status, record);
			} catch (Exception e) {
				// Any failure while monitoring or mapping aborts the whole component through the
				// manager.
				monitor.onError(e);
			} finally {
				// The slot is always released, even after an error, so waitForSlot and waitForAll
				// cannot block forever. If getJobStatus threw, the launch status is what gets
				// evaluated.
				monitor.onJobFinished(status);
			}
		}
	}
	
	/**
	 * Handles parallel and sequential execution with respect to {@link #executorsNumber}.
	 */
	protected class JobMonitorManager {
		private int executorsNumber; // max acceptable number of running jobs
		private int runningCount; // Number of running monitors.
		/**
		 * Cleared on the first non-continuable result and never set back, so later tokens are
		 * skipped for the rest of the run.
		 */
		private boolean allSucceeded;
		private IThreadManager threadManager;
		
		public JobMonitorManager(int executorsNumber) {
			this.executorsNumber = executorsNumber;
			this.allSucceeded = true;
			// Workers run on the graph watchdog's thread manager.
			this.threadManager = getGraph().getWatchDog().getThreadManager();
		}
		
		/**
		 * With one executor, jobs are awaited inline and no workers are created.
		 */
		public boolean isParallel() {
			return executorsNumber > 1;
		}
		
		/**
		 * Holding the monitor while starting the worker means that worker's onJobFinished, which
		 * needs the same monitor, cannot decrement runningCount before this increment.
		 */
		public synchronized void submit(RunStatus status, DataRecord record, Long timeout) {
			threadManager.execute(new JobMonitorWorker(this, status, record, timeout), null);
			runningCount++;
		}
		
		/**
		 * Wait until a slot for a new job is free.
		 * @return always true
		 * @throws InterruptedException
		 */
		public boolean waitForSlot() throws InterruptedException {
			// Example: with 3 executors and 3 running monitors, the caller waits until
			// onJobFinished drops the count to 2. In serial mode it returns at once.
			if (isParallel()) {
				synchronized (this) {
					while (runningCount >= executorsNumber) {
						this.wait();
					}
				}
			}
			return true;
		}
		
		/**
		 * Serial failures are tracked by execute's proceed flag, so serial mode always reports
		 * success here.
		 */
		public boolean isAllSucceeded() {
			if (isParallel()) {
				synchronized (this) {
					return allSucceeded;
				}
			} else {
				return true;
			}
		}
		
		/**
		 * Uses the same rule as the serial path. notify wakes the execute loop waiting in
		 * waitForSlot or waitForAll.
		 */
		public synchronized void onJobFinished(RunStatus status) {
			if (!isContinuable(status)) {
				this.allSucceeded = false;
			}
			runningCount--;
			this.notify();
		}
		
		/**
		 * Synchronized on the manager, so an abort does not overlap with a slot update.
		 */
		public synchronized void onError(Exception e) {
			abort(e);
		}
		
		/**
		 * Wait until all currently running jobs finish. They can still finish
		 *  successfully or fail.
		 */
		public void waitForAll() throws InterruptedException {
			// Serial mode has no workers, so there is nothing to wait for.
			if (isParallel()) {
				synchronized (this) {
					while (runningCount > 0) {
						this.wait();
					}
				}
			}
		}
	}

}
