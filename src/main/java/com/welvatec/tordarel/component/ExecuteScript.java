/*
 * Runs a user script as an operating-system process once per incoming record, or once when no
 * input edge is connected, and turns each run into an output record. For every run the input
 * mapping fills a RunConfig record whose fields default to the component's attributes; runScript
 * writes the script text to a temporary file and prepares a ProcessBuilder, and runProcess starts
 * it. runProcess feeds standard input from text or a file and reads standard output and error on
 * separate threads, while a ProcessMonitor thread enforces the timeout. The outcome is packed into
 * an ExecutionResult, copied into a RunResult record and passed through either the standard-output
 * or the error mapping to port 0 or 1. init must come before preExecute, execute and postExecute,
 * because initMappings builds the three mappings and the shared input record; processBuilder and
 * tempScriptFile carry state from runScript into runProcess and across records.
 */
package com.welvatec.tordarel.component;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aldetec.component.SystemExecute;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.Defaults;
import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.ConfigurationStatus.Priority;
import org.aldetec.exception.ConfigurationStatus.Severity;
import org.aldetec.exception.AldetecRuntimeException;
import org.aldetec.exception.TempFileCreationException;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.InputPort;
import org.aldetec.graph.Node;
import org.aldetec.graph.OutputPort;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.runtime.tracker.ComponentTokenTracker;
import org.aldetec.graph.runtime.tracker.FileOperationComponentTokenTracker;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.CTLMapping;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.MiscUtils;
import org.aldetec.util.exec.EnvironmentVariablesUtils;
import org.aldetec.util.exec.EnvironmentVariablesUtils.AssignmentType;
import org.aldetec.util.exec.EnvironmentVariablesUtils.EnvironmentVariableUpdate;
import org.aldetec.util.exec.EnvironmentVariablesUtils.InvalidEnvironmentVariableDefinition;
import org.aldetec.util.exec.PlatformUtils;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.property.RefResFlag;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * <p>ExecuteScript
 * </p>
 * Puts script on disk and executes run-time command that runs the script. Pumps input
 * and captures output of the script's process. Resulting output to be forwarded towards
 * output port.
 * 
 *
 */
public class ExecuteScript extends Node {

	/**
	 * The name of the metadata created from graph parameters.
	 */
    public static final String SCRIPT_PARAMETERS_METADATA_NAME = "scriptParameters";
	
	/**
	 * Default for both the script file encoding and the data encoding of stdin, stdout and stderr,
	 * used as field initializers and as the fromXML fallbacks.
	 */
	public static final String DEFAULT_CHARSET=Defaults.DataParser.DEFAULT_CHARSET_DECODER;
    /**
     * Appended after a dot to the temporary script file name, so the default file ends in ".bat"
     * unless scriptFileExtension is set.
     */
    public static final String DEFAULT_SCRIPT_EXTENSION="bat";
    /**
     * fromXML compares the XML "type" attribute with this value ignoring case and rejects any
     * other value.
     */
    public final static String COMPONENT_TYPE = "EXECUTE_SCRIPT";
    /**
     * Most of these names also become RunConfig field names through ExecuteScriptAttributes, so
     * renaming one changes the field name that input mappings must write to.
     */
    public static final String XML_SCRIPT_ATTRIBUTE = "script";
    public static final String XML_SCRIPT_URL_ATTRIBUTE = "scriptURL";
    public static final String XML_SCRIPT_CHARSET_ATTRIBUTE = "scriptCharset";
    public static final String XML_INTERPRETER_ATTRIBUTE = "interpreter";
    public static final String XML_WORKING_DIRECTORY_ATTRIBUTE = "workingDirectory";
    public static final String XML_TIMEOUT_ATTRIBUTE = "timeout";
    public static final String XML_INPUT_MAPPING_ATTRIBUTE = "inputMapping";
    public static final String XML_STANDARD_OUTPUT_MAPPING_ATTRIBUTE = "standardOutputMapping";
    public static final String XML_ERROR_OUTPUT_MAPPING_ATTRIBUTE = "errorOutputMapping";
    public static final String XML_ENVIRONMENT_VARIABLES_ATTRIBUTE = "environmentVariables";
    public static final String XML_STANDARD_INPUT_ATTRIBUTE = "stdIn";
    public static final String XML_STANDARD_INPUT_URL_ATTRIBUTE = "stdInFileURL";
    public static final String XML_STANDARD_OUPUT_URL_ATTRIBUTE = "stdOutFileURL";
    public static final String XML_ERROR_OUPUT_URL_ATTRIBUTE = "errOutFileURL";
    public static final String XML_APPEND_ATTRIBUTE = "append";
    public static final String XML_DATA_CHARSET_ATTRIBUTE = "dataCharset";
    public static final String XML_SCRIPT_FILE_EXTENSION = "scriptFileExtension";
    /**
     * This attribute and stopOnFail are read only from XML into fields and have no RunConfig
     * field, so they cannot change from record to record.
     */
    public static final String XML_REDIRECT_ERROR_OUTPUT = "redirectErrorOutput";
    public static final String XML_STOP_ON_FAIL_ATTRIBUTE = "stopOnFail";
    
	/**
	 * The string within interpreter attribute which represents script
	 * name or command that should be executed via script
	 */
	public final static String SUBSTITUTION_STRING="${}";

	
	/**
	 * Only exit value 0 counts as success in handleResult, shouldContinue and the timeout test;
	 * every other value, including the -1 used for skipped or crashed runs, is a failure.
	 */
	private final static int SUCCESS_EXIT_VALUE=0;
	/**
	 * Exit value reported when preparing or running the process throws something other than
	 * InterruptedException.
	 */
	private final static int FAILURE_EXIT_VALUE=1;

	/**
	 * The name of the environment variables record.
	 */
	private static final String ENV_VARIABLES_RECORD = "EnvironmentVariables";

	/**
	 * The name of the RunConfig record.
	 */
	private static final String RUN_CONFIG_RECORD = "RunConfig";

	/**
	 * The name of the RunResult record.
	 */
	private static final String RUN_RESULT_RECORD = "RunResult";
	
	/**
	 * The name of the input record in the mappings.
	 */
	private static final String INPUT_PORT_NAME = "input";
	
	/**
	 * The name of the placeholder output record in the error mapping.
	 */
	private static final String DUMMY_PORT_NAME = "dummy";

	/**
	 * The name of the output record in the mappings.
	 */
	private static final String OUTPUT_PORT_NAME = "output";
	
	/**
	 * Static logger shared with the static nested stream thread classes, which cannot reach
	 * instance state.
	 */
	static Log LOG = LogFactory.getLog(SystemExecute.class);

    /**
     * Possible customer-accessible RunConfig attributes. 
     *
     */
	private static enum ExecuteScriptAttributes{

		/**
		 * Each constant's ordinal is its field index in the RunConfig record built by
		 * createScriptExecutionMetadata, so reordering or inserting constants shifts every index
		 * read by getStringAttribute and its siblings.
		 */
		SCRIPT(XML_SCRIPT_ATTRIBUTE, DataFieldType.STRING),
		SCRIPT_URL(XML_SCRIPT_URL_ATTRIBUTE, DataFieldType.STRING),
		SCRIPT_CHARSET(XML_SCRIPT_CHARSET_ATTRIBUTE, DataFieldType.STRING),
		INTERPRETER(XML_INTERPRETER_ATTRIBUTE, DataFieldType.STRING),
		WORKING_DIRECTORY(XML_WORKING_DIRECTORY_ATTRIBUTE, DataFieldType.STRING),
		TIMEOUT(XML_TIMEOUT_ATTRIBUTE, DataFieldType.LONG),
		ENVIRONMENT_VARIABLES(XML_ENVIRONMENT_VARIABLES_ATTRIBUTE, DataFieldType.STRING),
        STANDARD_INPUT(XML_STANDARD_INPUT_ATTRIBUTE, DataFieldType.STRING),
        STANDARD_INPUT_URL(XML_STANDARD_INPUT_URL_ATTRIBUTE, DataFieldType.STRING),
        STANDARD_OUTPUT_URL(XML_STANDARD_OUPUT_URL_ATTRIBUTE, DataFieldType.STRING),
        ERROR_OUTPUT_URL(XML_ERROR_OUPUT_URL_ATTRIBUTE, DataFieldType.STRING),
        APPEND(XML_APPEND_ATTRIBUTE, DataFieldType.BOOLEAN),
        DATA_CHARSET(XML_DATA_CHARSET_ATTRIBUTE, DataFieldType.STRING),
        SCRIPT_FILE_EXTENSION(XML_SCRIPT_FILE_EXTENSION, DataFieldType.STRING),;
		
		/**
		 * Field name in the RunConfig metadata; setDefaultOutputValues addresses fields by this
		 * name while the getters use index.
		 */
		final String name;
		/**
		 * Copy of ordinal(), kept as a field so lookups read attr.index directly.
		 */
		final int index;
		final DataFieldType dataFieldType;
		
		ExecuteScriptAttributes(final String name, final DataFieldType dataFieldType ){
			this.name=name;
			this.index=ordinal();
			this.dataFieldType=dataFieldType;
		}
	}
	
    /**
     * Layout of the RunResult record that both output mappings read; the ordinal is the field
     * index written by fillScriptResult, and initMappings compares the STDOUT and STDERR field
     * metadata by identity.
     */
    private static enum ScriptResultFields{
    	
    	STDOUT("stdOut", DataFieldType.STRING),
    	STDERR("errOut", DataFieldType.STRING),
    	START_TIME("startTime", DataFieldType.DATE),
    	END_TIME("endTime", DataFieldType.DATE),
    	DURATION("duration", DataFieldType.LONG),
    	EXIT_VALUE("exitValue", DataFieldType.LONG),
    	REACHED_TIMEOUT("reachedTimeout", DataFieldType.BOOLEAN),
    	ERR_EXCEPTION("errException", DataFieldType.STRING),
    	ERR_MESSAGE("errMessage", DataFieldType.STRING);
    	
		final String name;
		final int index;
		final DataFieldType dataFieldType;
		
		ScriptResultFields(final String name, final DataFieldType dataFieldType ){
			this.name=name;
			this.index=ordinal();
			this.dataFieldType=dataFieldType;
		}
    }
    
    /**
     * Bytes moved per read in copy and readAll; larger outputs are handled by looping, not by a
     * larger buffer.
     */
    private final static int BUFFER_SIZE = 1024;
    
    // run-time settings
    private String script;
    /**
     * Configured defaults below are copied into RunConfig defaults by setDefaultOutputValues; each
     * run reads the possibly remapped values from that record instead of from these fields.
     */
    private String scriptUrl;
    private String interpreter;
    private String workingDirectory;
    /**
     * Milliseconds: runProcess compares it with the millisecond duration and ProcessMonitor passes
     * it to Thread.sleep; null or non-positive means no timeout.
     */
    private Long timeout;
    /**
     * Parsed from the environmentVariables attribute; its key set fixes the fields of the
     * EnvironmentVariables record and the names that mergeEnvironmentVariables can override.
     */
    private Map<String, EnvironmentVariableUpdate> environmentVariables = new LinkedHashMap<String, EnvironmentVariablesUtils.EnvironmentVariableUpdate>();
    /**
     * Raw attribute text, kept so it can be the RunConfig default and be parsed again per record
     * in runScript.
     */
    private String environmentVariablesText;
    private String stdIn;
    private String stdInFileUrl;
    private String stdOutFileUrl;
    private String errOutFileUrl;
    private boolean append;
    private String scriptCharset= DEFAULT_CHARSET;
    private String dataCharset= DEFAULT_CHARSET;
    private boolean redirectErrorOutput;
    private String scriptFileExtension = DEFAULT_SCRIPT_EXTENSION;
    /**
     * Field default is false, but fromXML sets it with a default of true when the attribute is
     * absent.
     */
    private boolean stopOnFail;
	
    // mappings
	private CTLMapping inputMappingTransform;
	private CTLMapping outputMappingTransform;
	private CTLMapping errorMappingTransform;
    /**
     * CTL source texts for the three mappings; null when the attribute is missing, which
     * checkConfig reports as a warning if the matching edge exists.
     */
    private String inputMappingSource;
    private String stdOutMappingSource;
    private String errorMappingSource;
	
	// optional ports
	private InputPort inputPort;
	/**
	 * Port 1 carries failed runs; with allowGaps false in checkConfig it can only exist alongside
	 * port 0.
	 */
	private OutputPort outputPort;
	private OutputPort errorPort;
	
	private boolean hasInput;
	private boolean hasOutput;
	/**
	 * True only when a mapping reads the stdOut or errOut result field; when false the reader
	 * thread does not collect text and the result field stays null.
	 */
	private boolean stdOutUsed;
	private boolean stdErrUsed;
	private boolean hasErrorPort;
	
	// metadata
	private DataRecord inputRecord;
	
	// execution
	private ProcessBuilder processBuilder;
	/**
	 * Last written script file; it is deleted when the next record writes a new one and in
	 * postExecute, except in debug mode, where every file is left on disk.
	 */
	private File tempScriptFile;
    
    public ExecuteScript(String id, TransformationGraph graph) {
		super(id, graph);
	}
    
    @Override
    public String getType() {
    	return COMPONENT_TYPE;
    }
    
    /**
     * Deletes the previous record's script file, creates a new temp file with the given extension,
     * writes the script in the given charset, tries to mark it executable and returns its
     * canonical path for substitution into the interpreter command.
     */
    private String writeScriptFile(String script, String extension, String charset) throws  IOException {
        if (charset == null) {
	        throw new AldetecRuntimeException("scriptCharset is null");
	    }

        // The previous record's script file has run and is no longer needed.
        if (tempScriptFile != null && !getGraph().getRuntimeContext().isDebugMode()) {
        	// The delete result is ignored here; a file that cannot be removed is simply abandoned
        	// and the field moves on to the new one.
        	tempScriptFile.delete();
        }
        try {
			// The failure is wrapped in IOException so runScript's single IOException handler
			// turns it into an AldetecRuntimeException.
			tempScriptFile = getGraph().getAuthorityProxy().newTempFile(ExecuteScript.class.getSimpleName(), "." + extension, -1);
		} catch (TempFileCreationException e) {
			throw new IOException(e);
		}
	   
		// write script to temp file
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(tempScriptFile), charset)) {
			writer.write(script);
		}
	    
		// mark as executable
		if (!tempScriptFile.setExecutable(true)) {
		    // Failure only logs a warning; the run continues, which works when the interpreter
		    // reads the file rather than executing it.
		    LOG.warn("Can't set executable to " + tempScriptFile.getAbsolutePath());
		}
	    
    	return tempScriptFile.getCanonicalPath();
    }
    
    
    /**
     * Prepares, but does not start, one run: reads the RunConfig record, resolves the script text,
     * builds command tokens and configures processBuilder with directory and environment. Any
     * exception thrown here is turned into a failure result by runAndCapture.
     */
    private void runScript() {
    	
		String actualScript = null;
    	String commandLine;
    	
    	// This record was just filled by inputMappingTransform.execute in executeToken, so this
    	// method must run after the input mapping.
    	DataRecord record = inputMappingTransform.getOutputRecord(RUN_CONFIG_RECORD);
    	
    	String scriptUrl = getStringAttribute(record, ExecuteScriptAttributes.SCRIPT_URL);
    	String script = getStringAttribute(record, ExecuteScriptAttributes.SCRIPT);
    	String scriptCharset = getStringAttribute(record, ExecuteScriptAttributes.SCRIPT_CHARSET);
    	String interpreter = getStringAttribute(record, ExecuteScriptAttributes.INTERPRETER);
    	String scriptFileExtension = getStringAttribute(record, ExecuteScriptAttributes.SCRIPT_FILE_EXTENSION);
    	String workingDirectory = getStringAttribute(record, ExecuteScriptAttributes.WORKING_DIRECTORY);
    	
		// Per-record variable text; by default it is the attribute text, but a mapping may replace
		// it for one record.
		String environmentVariables = getStringAttribute(record, ExecuteScriptAttributes.ENVIRONMENT_VARIABLES);
		Map<String, EnvironmentVariableUpdate> parsedVariables = new LinkedHashMap<String, EnvironmentVariablesUtils.EnvironmentVariableUpdate>();
		// An invalid variables value from the mapping fails the run of this record.
		if (environmentVariables != null) {
			try {
				parseEnvironmentVariables(environmentVariables, parsedVariables);
			} catch (XMLConfigurationException e) {
				throw new AldetecRuntimeException(e);
			}
		}
		// Values mapped into EnvironmentVariables fields replace the parsed values of the same
		// name; see mergeEnvironmentVariables.
		Map<String, EnvironmentVariableUpdate> environmentUpdates = mergeEnvironmentVariables(parsedVariables);

    	// get script text either from script attribute, or from URL
    	if (!StringUtils.isEmpty(scriptUrl)) {
    		actualScript = FileUtils.getStringFromURL(getGraph().getRuntimeContext().getContextURL(), scriptUrl, scriptCharset);
    	}
    	if (actualScript == null) {
    		actualScript = script;
    	}
    	if (actualScript == null) {
    		throw new AldetecRuntimeException("No script to run");
    	}
    	
    	String[] commandTokens=null;
    	
    	// set script in shell
    	if (interpreter != null) {
    		try {
    			// Without the placeholder the script path would never reach the command, so the
    			// form is rejected before any file is written.
    			if(!interpreter.contains(SUBSTITUTION_STRING)) {
    				throw new AldetecRuntimeException(new StringBuilder("Incorrect form of interpreter attribute:")
    				.append(interpreter).append("\n")
    				.append("Use form:\"interpreter [parameters] ")
    				.append(SUBSTITUTION_STRING).append(" [parameters]\"").toString());
    			}
    			commandLine = writeScriptFile(actualScript, scriptFileExtension, scriptCharset);
    			LOG.debug("Executing script " + commandLine + ":");
    			LOG.debug(actualScript);
        		// A path containing a space is quoted with StringUtils.quote before it is
        		// substituted.
        		if (commandLine.contains(" ")) {
        			commandLine=StringUtils.quote(commandLine);
        		}
        		
				// Whitespace runs of the interpreter become single spaces, the path is substituted
				// into it and the result is split on single spaces. Example: interpreter "bash -x ${}"
				// with path /tmp/s.sh gives ["bash", "-x", "/tmp/s.sh"].
				commandTokens=
					StringUtils.split(interpreter.replaceAll("\\s+", " ").replace(SUBSTITUTION_STRING, commandLine)," ");
        		
        			
    		} catch (IOException e) {
    			throw new AldetecRuntimeException(e);
    		}
    	} else {
    		// Without an interpreter the script text itself is the command line: "ls -l /tmp"
    		// splits on whitespace into ["ls", "-l", "/tmp"] and no file is written.
    		commandLine = actualScript;
        	commandTokens=commandLine.split("\\s+");
    	}
    	
		// Builds one log entry such as: Command to execute: "bash" with parameters, then "1: -x"
		// and "2: /tmp/s.sh" on separate lines.
		StringBuffer buffer = new StringBuffer("Command to execute: \"");
    	buffer.append(commandTokens[0]).append("\" with parameters:\n");
    	for (int i=1;i < commandTokens.length;i++) {
    		buffer.append(i).append(": ").append(commandTokens[i]).append("\n");
    	}
   		LOG.info(buffer.toString());
    	
		processBuilder = new ProcessBuilder(commandTokens);

    	// set working directory
		String workingDirectoryPath = (!StringUtils.isEmpty(workingDirectory)) ? workingDirectory : ".";
		File workingDirectoryFile = FileUtils.getJavaFile(getGraph().getRuntimeContext().getContextURL(), workingDirectoryPath);
		processBuilder.directory(workingDirectoryFile);
		LOG.info("Working directory set to: " + processBuilder.directory().getAbsolutePath());
		
		// set environment variables
		if (environmentUpdates != null && !environmentUpdates.isEmpty()) {
			Map<String, String> environment = processBuilder.environment();
			for (Entry<String, EnvironmentVariableUpdate> entry : environmentUpdates.entrySet()) {
				setEnvironmentVariable(environment, entry.getKey(), entry.getValue().value, entry.getValue().assignmentType);
			}
		}
	    
	    
    }
    
	/**
	 * Windows variable names are case-insensitive, so that path updates every key differing only
	 * in case; elsewhere names are matched exactly.
	 */
	private void setEnvironmentVariable(Map<String, String> environment, String name, String value, AssignmentType assignmentType) {

		if(PlatformUtils.isWindowsPlatform()) {
			setVariableWindows(environment, environment.keySet(), name, value, assignmentType);
		} else {
			setVariableUnix(environment, name, value, assignmentType);
		}

	}

	/**
	 * Set the environment variable name to the given value on a Unix platform.
	 * If the assignmentType is APPENDING, the value is appended to the existing non-empty value.
	 * @param environment the environment variables
	 * @param name
	 * @param value
	 * @param assignmentType
	 */
	private void setVariableUnix(Map<String, String>environment, String name,
			String value, EnvironmentVariablesUtils.AssignmentType assignmentType) {
		// APPENDING joins with no separator: old PATH "/usr/bin" plus value ":/opt/bin" gives
		// "/usr/bin:/opt/bin". An empty or absent old value leaves the new value alone.
		if (assignmentType == EnvironmentVariablesUtils.AssignmentType.APPENDING){
			String oldValue = environment.get(name);
			if (!StringUtils.isEmpty(oldValue)) value = oldValue+value;
		}
		environment.put(name, value);
		LOG.info("Variable "+name+" = "+value);
	}

	/**
	 * Set the environment variable name to the given value on a Windows platform.
	 * As Windows env. variables are case-insensitive, this method takes care
	 * of {@link #findKeysIgnoreCase()}
	 * @param environment environment
	 * @param keySet key set
	 * @param name name
	 * @param value value
	 * @param assignmentType assignment type
	 */
	static void setVariableWindows(Map<String, String> environment, Set<String> keySet, String name, String value, AssignmentType assignmentType) {
		// Every existing key equal to name ignoring case is updated, so both "Path" and "PATH"
		// would change. A name with no match is added as given, whatever the assignment type.
		List<String> keyList = findKeysIgnoreCase(keySet, name);
		// the environment variable does not exist yet
		if (keyList.size() == 0){
			environment.put(name, value);
			LOG.info("Variable "+name+" = "+value);
		} else {
			for (String key : keyList){
				if (assignmentType == EnvironmentVariablesUtils.AssignmentType.NORMAL){
					environment.put(key, value);
					LOG.info("Variable "+key+" = "+value);
				} else if (assignmentType == EnvironmentVariablesUtils.AssignmentType.APPENDING) {
					String oldValue = environment.get(key);
					// A missing value appends to the empty string, so APPENDING then behaves like
					// NORMAL.
					if (oldValue == null) oldValue = "";
					String newValue = oldValue+value;
					environment.put(key, newValue);
					LOG.info("Variable "+key+" = "+newValue);					
				} else {
					// Reached only for an existing key with a type other than NORMAL or APPENDING;
					// a new key never reaches this check.
					throw new IllegalStateException("Unknown AssignmentType "+assignmentType);
				}
			}
		}
		
	}

	/**
	 * Find all keys in the given keySet which match ignoring case the key
	 * @param keySet
	 * @param key
	 * @return
	 */
	private static List<String> findKeysIgnoreCase(Set<String> keySet, String key){
		// Linear scan of all keys; returns an empty list, never null, when nothing matches.
		Iterator<String> it = keySet.iterator();
		List<String> ret = new ArrayList<String>();
		while (it.hasNext()){
			String envKey = it.next();
			if (envKey.equalsIgnoreCase(key)) ret.add(envKey);
		}
		return ret;
	}
	
	/**
	 * Converts the field value with StringUtils.toString and passes null as the fallback; callers
	 * test the result with StringUtils.isEmpty or for null.
	 */
	private String getStringAttribute(DataRecord rec, ExecuteScriptAttributes attr) {
		return StringUtils.toString(rec.getField(attr.index).getValue(), null);
	}
	
	/**
	 * The cast holds because APPEND is declared BOOLEAN in ExecuteScriptAttributes; changing that
	 * type breaks this getter.
	 */
	private Boolean getBooleanAttribute(DataRecord rec, ExecuteScriptAttributes attr) {
		return (Boolean) rec.getField(attr.index).getValue();
	}	
	/**
	 * The cast holds because TIMEOUT is declared LONG; a null field yields null, which runProcess
	 * treats as no timeout.
	 */
	private Long getLongAttribute(DataRecord rec, ExecuteScriptAttributes attr) {
		return (Long) rec.getField(attr.index).getValue();
	}
	
	/**
	 * Returns at once if already initialized, so the mappings are built only once.
	 */
	@Override
	public void init() throws ComponentNotReadyException {
    	if(isInitialized()) return;
    	super.init();
    	initMappings(/*checkOnly=*/false);
    }
    
    
	/**
	 * Looks up the optional ports, builds the input, standard-output and error mappings with their
	 * records and defaults, initializes them and works out whether stdout or stderr text is read.
	 * checkConfig calls it with checkOnly true, init with false.
	 */
	private void initMappings(boolean checkOnly) throws ComponentNotReadyException {
		inputPort = getInputPortDirect(0);
		outputPort = getOutputPort(0);
		errorPort = getOutputPort(1);
		
		// Every port is optional; these flags choose the branches in execute and handleResult.
		hasInput = inputPort != null;
		hasOutput = outputPort != null;
		hasErrorPort = errorPort != null;
		
    	// With redirection on, failed runs go to the standard output path in handleResult, so an
    	// edge on the error port would never receive a record.
    	if (redirectErrorOutput && hasErrorPort) {
    		throw new ComponentNotReadyException("Error output is redirected to standard output port, but error port has an edge connected");
    	}
    	
    	inputMappingTransform=new CTLMapping("Input mapping", this);
		inputMappingTransform.setTransformation(inputMappingSource);
		outputMappingTransform=new CTLMapping("Output mapping", this);
		outputMappingTransform.setTransformation(stdOutMappingSource);
		errorMappingTransform=new CTLMapping("Error mapping", this);
		errorMappingTransform.setTransformation(errorMappingSource);
		
		// inputRecord stays null here when no input edge exists; execute may later assign a token
		// record for the single run.
		if (hasInput) {
			inputRecord=inputMappingTransform.addInputMetadata(INPUT_PORT_NAME, inputPort.getMetadata());
		}
		inputMappingTransform.addOutputMetadata(RUN_CONFIG_RECORD, createScriptExecutionMetadata());
		DataRecordMetadata envVariablesMetadata = null;
		// Without configured variables no EnvironmentVariables metadata is built and null is
		// registered, which mergeEnvironmentVariables tolerates by checking record and metadata.
		if(environmentVariables.size()>0) {
			envVariablesMetadata = createEnvironmentVariablesMetadata(environmentVariables);
		}
		inputMappingTransform.addOutputMetadata(ENV_VARIABLES_RECORD, envVariablesMetadata);
		if (hasOutput) {
			outputMappingTransform.addOutputMetadata(OUTPUT_PORT_NAME, outputPort.getMetadata());
		}
		if (hasErrorPort) {
			errorMappingTransform.addOutputMetadata(DUMMY_PORT_NAME, null);
			errorMappingTransform.addOutputMetadata(OUTPUT_PORT_NAME, errorPort.getMetadata());
		}
		
		DataRecordMetadata scriptResultMetadata = createScriptResultMetadata();
		// The same inputRecord object is registered in both output mappings, so they see the
		// record that execute most recently read.
		outputMappingTransform.addInputRecord(INPUT_PORT_NAME, inputRecord);
		errorMappingTransform.addInputRecord(INPUT_PORT_NAME, inputRecord);
		// Both output mappings share one RunResult metadata instance, which the identity checks
		// below rely on.
		outputMappingTransform.addInputMetadata(RUN_RESULT_RECORD, scriptResultMetadata);
		errorMappingTransform.addInputMetadata(RUN_RESULT_RECORD, scriptResultMetadata);
		
		// During checkConfig the defaults are skipped, so they are assigned only when running.
		if (!checkOnly) setDefaultOutputValues();

		// The message arrays give readable errors when a mapping names a RunConfig,
		// EnvironmentVariables or RunResult field that does not exist.
		inputMappingTransform.init(XML_INPUT_MAPPING_ATTRIBUTE, new CTLMapping.MissingRecordFieldMessage[] {
					CTLMapping.MissingRecordFieldMessage.newOutputFieldMessage(RUN_CONFIG_RECORD, "No such run configuration element: {0}"),
					CTLMapping.MissingRecordFieldMessage.newOutputFieldMessage(ENV_VARIABLES_RECORD, "No such environment variable: {0}"),
		});
		
		outputMappingTransform.init(XML_STANDARD_OUTPUT_MAPPING_ATTRIBUTE,	new CTLMapping.MissingRecordFieldMessage[] {
				CTLMapping.MissingRecordFieldMessage.newInputFieldMessage(RUN_RESULT_RECORD, "No such script result element: {0}"),
		});

		errorMappingTransform.init(XML_ERROR_OUTPUT_MAPPING_ATTRIBUTE,	new CTLMapping.MissingRecordFieldMessage[] {
				CTLMapping.MissingRecordFieldMessage.newInputFieldMessage(RUN_RESULT_RECORD, "No such script result element: {0}"),
		});
		
		// Reset before scanning so an earlier call's results do not stick.
		stdOutUsed = false;
		stdErrUsed = false;
		
		List<DataFieldMetadata> usedInputFields = new ArrayList<DataFieldMetadata>();
		usedInputFields.addAll(outputMappingTransform.findUsedInputFields(getGraph())); 
		usedInputFields.addAll(errorMappingTransform.findUsedInputFields(getGraph()));
		
		// Compares by reference with the RunResult field objects; a mapping counts as using stdOut
		// only when its used-field list holds that very instance.
		for (DataFieldMetadata fieldMetadata : usedInputFields) {
			if(fieldMetadata == scriptResultMetadata.getField(ScriptResultFields.STDOUT.index)) {
				stdOutUsed = true;
			} else if (fieldMetadata == scriptResultMetadata.getField(ScriptResultFields.STDERR.index)) {
				stdErrUsed = true;
			}
		}
	}

    /**
     * Sets default values for output fields of down-stream transformations.
     * These values can be potentially overwritten by values set in particular instances of input metadata 
     */
    private void setDefaultOutputValues() {
		// Fields the input mapping does not assign keep these values, so each RunConfig record
		// starts from the component attributes.
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.SCRIPT.name, script);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.SCRIPT_URL.name, scriptUrl);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.SCRIPT_CHARSET.name, scriptCharset);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.INTERPRETER.name, interpreter);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.WORKING_DIRECTORY.name, workingDirectory);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.TIMEOUT.name, timeout);
		// The raw text is stored, not the parsed map; runScript parses whatever text ends up in
		// this field for each record.
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.ENVIRONMENT_VARIABLES.name, environmentVariablesText);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.STANDARD_INPUT.name, stdIn);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.STANDARD_INPUT_URL.name, stdInFileUrl);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.STANDARD_OUTPUT_URL.name, stdOutFileUrl);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.ERROR_OUTPUT_URL.name, errOutFileUrl);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.APPEND.name, append);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.DATA_CHARSET.name, dataCharset);
		inputMappingTransform.setDefaultOutputValue(RUN_CONFIG_RECORD, ExecuteScriptAttributes.SCRIPT_FILE_EXTENSION.name, scriptFileExtension);
	}

	/**
	 * Mappings are prepared after the superclass, matching postExecute, which cleans them up after
	 * it.
	 */
	@Override
    public void preExecute() throws ComponentNotReadyException {
        super.preExecute();
        
        inputMappingTransform.preExecute();
        outputMappingTransform.preExecute();
        errorMappingTransform.preExecute();
    }
    
    
	/**
	 * Reads each input record and runs or skips it, or does one run when no input edge exists,
	 * then signals end of data. Returns ABORTED when runIt was cleared during processing.
	 */
	public Result execute() throws Exception {

		boolean executeNext = true;
		if(hasInput) {
			// Each input record is one run. While runs keep succeeding, or stopOnFail is off,
			// executeNext stays true. After the first run that shouldContinue rejects, every
			// remaining record is only skipped, but it still produces a result.
			while (inputPort.readRecord(inputRecord) != null && runIt) {
				if (executeNext) {
					executeNext = executeToken();
				} else {
					skipToken();
				}
			}
		} else {
			// createComponentTokenTracker returns this tracker type, so here a token record is
			// created and used as the input record for the output mappings.
			if(tokenTracker instanceof FileOperationComponentTokenTracker) {
				inputRecord = ((FileOperationComponentTokenTracker)tokenTracker).createToken(INPUT_PORT_NAME);
			}
			// The continue flag is ignored because there is only this one run.
			executeToken();
		}
		broadcastEOF();
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}


	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();

		// Debug mode keeps the last script file on disk.
		if (tempScriptFile != null && !getGraph().getRuntimeContext().isDebugMode()) {
    		// When delete fails but the file no longer exists, the else branch still clears the
    		// reference.
    		if(!tempScriptFile.delete() && tempScriptFile.exists()) {
    			LOG.warn("Failed to delete script file: " + tempScriptFile.getAbsolutePath());
    		} else {
    			tempScriptFile = null;
    		}
    	}
		
		inputMappingTransform.postExecute();
		outputMappingTransform.postExecute();
		errorMappingTransform.postExecute();
	}
	
    /**
     * Order matters: the input mapping fills RunConfig, the run reads it, the result is routed,
     * and only then is stopOnFail consulted. Returns false to make later records be skipped.
     */
    private boolean executeToken() throws InterruptedException {
    	inputMappingTransform.execute();
    	
    	ExecutionResult result = runAndCapture();
    	
    	handleResult(result);
    	
    	return shouldContinue(result);
	}
    
    /**
     * Produces a failure result with exit value -1 and a start time of now. Since handleResult
     * throws for failures without an error port or redirection, a skip is only reached when one of
     * those is set, and the record goes to port 1, or port 0 if redirected.
     */
    private void skipToken() throws InterruptedException {
    	
    	ExecutionResult result = new ExecutionResult(null, null, new Date(), null, 0l, -1, false, 
    			"Incoming token is skipped due preceding script failure. See attribute 'Stop processing on error'.", null);
    	
    	handleResult(result);
    }
    
    /**
     * With stopOnFail off every run continues; with it on, an exit value of 1 stops execution of
     * later records.
     */
    private boolean shouldContinue(ExecutionResult result) {
    	if(stopOnFail) {
    		return result.exitValue == SUCCESS_EXIT_VALUE;
    	}
    	return true;
    }
	
	/**
	 * Converts any failure except interruption into a result with exit value 1, null times, zero
	 * duration and the exception's message and stack trace, so a missing script becomes a failed
	 * record, not an immediate abort.
	 */
	private ExecutionResult runAndCapture() throws InterruptedException {
		try {
			runScript();
			return runProcess();
		} catch (InterruptedException e) {
			// Interruption is rethrown so the graph can abort instead of recording a failure.
			throw e;
		} catch (Exception e) {
			return new ExecutionResult(null, null, null, null, 0l, FAILURE_EXIT_VALUE, false, ExceptionUtils.getMessage(null, e), ExceptionUtils.stackTraceToString(e));
		}
		
	}

	/**
	 * Starts the prepared process, wires stdin, stdout and stderr to threads and a timeout
	 * monitor, waits for exit and builds the result. The process is destroyed in the finally block
	 * on every path.
	 */
	private ExecutionResult runProcess() throws IOException, InterruptedException {
		// Start time is taken before the process starts, so duration includes startup.
		final Date startTime = new Date();
		final Process scriptProcess = processBuilder.start();
		
		try {
			final BufferedOutputStream stdInStream = new BufferedOutputStream(scriptProcess.getOutputStream());
			final BufferedInputStream stdOutStream = new BufferedInputStream(scriptProcess.getInputStream());
			final BufferedInputStream stdErrStream = new BufferedInputStream(scriptProcess.getErrorStream());

			// The same RunConfig record that runScript read, still holding this record's values.
			final DataRecord record = inputMappingTransform.getOutputRecord(RUN_CONFIG_RECORD);
			
			final String stdInText = getStringAttribute(record, ExecuteScriptAttributes.STANDARD_INPUT);
			final String stdInUrl = getStringAttribute(record, ExecuteScriptAttributes.STANDARD_INPUT_URL);
			final String stdOutUrl = getStringAttribute(record, ExecuteScriptAttributes.STANDARD_OUTPUT_URL);
			final String errOutUrl = getStringAttribute(record, ExecuteScriptAttributes.ERROR_OUTPUT_URL);
			final String dataCharset = getStringAttribute(record, ExecuteScriptAttributes.DATA_CHARSET);
			
			Boolean append = getBooleanAttribute(record, ExecuteScriptAttributes.APPEND);
			// A null APPEND field means overwrite the stdout and stderr files.
			if(append == null) {
				append = false;
			}
			
			final Long timeout = getLongAttribute(record, ExecuteScriptAttributes.TIMEOUT);

			ReadableByteChannel readableStdInChannel = null;
			URL contextURL = getGraph().getRuntimeContext().getContextURL();
			
			// An empty URL leaves the channel null, and InputWriterThread then falls back to the
			// stdIn text.
			if(!StringUtils.isEmpty(stdInUrl)) {
				readableStdInChannel = FileUtils.getReadableChannel(contextURL, stdInUrl);
			}
			
			WritableByteChannel writableStdOutChannel = null;
			if(!StringUtils.isEmpty(stdOutUrl)) {
				writableStdOutChannel = FileUtils.getWritableChannel(contextURL, stdOutUrl, append);
			}
			
			WritableByteChannel writableStdErrChannel = null;
			if(!StringUtils.isEmpty(errOutUrl)) {
				writableStdErrChannel = FileUtils.getWritableChannel(contextURL, errOutUrl, append);
			}
			
			Exception error = null;
			
			ProcessMonitor processMonitor = null;
			
			InputWriterThread stdInWriter = null;
			OutputReaderThread stdOutReader = null;
			OutputReaderThread stdErrReader = null;
			
			int exitValue;
			
			try {
	
				// Each pipe gets its own thread started before waitFor, so a process filling an
				// output pipe or waiting for input cannot deadlock this thread.
				stdInWriter = new InputWriterThread(stdInStream, readableStdInChannel, stdInText, dataCharset);
				stdInWriter.start();
				
				stdOutReader = new OutputReaderThread(stdOutStream, writableStdOutChannel, stdOutUsed, dataCharset);
				stdOutReader.start();
				
				stdErrReader = new OutputReaderThread(stdErrStream, writableStdErrChannel, stdErrUsed, dataCharset);
				stdErrReader.start();
				
				// The monitor sleeps for the timeout and then tears down the process and streams;
				// if the process ends first, the finally block interrupts it, which runs the same
				// teardown.
				processMonitor = new ProcessMonitor(timeout);
				processMonitor.addProcess(scriptProcess);
				processMonitor.addStreamThread(stdInWriter);
				processMonitor.addStreamThread(stdOutReader);
				processMonitor.addStreamThread(stdErrReader);
				processMonitor.addOutputStream(stdInStream);
				processMonitor.addInputStream(stdOutStream);
				processMonitor.addInputStream(stdErrStream);
				processMonitor.start();
				
				// Blocks until the process exits, whether normally or because the monitor
				// destroyed it.
				exitValue = scriptProcess.waitFor();
				
				// Readers are joined so their collected output is complete before getOutput is
				// called; the stdin writer is not joined.
				stdOutReader.join();
				stdErrReader.join();
				
			} catch(InterruptedException e) {
				throw e;
			} catch(Exception e) {
				exitValue = -1;
				error = e;
			} finally {
				if(processMonitor != null) {
					processMonitor.interrupt();
				}
				// Later checks overwrite earlier ones, so if several threads failed the stderr
				// error is reported, then stdout, then stdin, then the exception caught above.
				if(stdInWriter.getError() != null) {
					error = stdInWriter.getError();
					LOG.error("STDIN failed: " + ExceptionUtils.stackTraceToString(error));
				}
				if(stdOutReader.getError() != null) {
					error = stdOutReader.getError();
					LOG.error("STDOUT failed: " + ExceptionUtils.stackTraceToString(error));
				}
				if(stdErrReader.getError() != null) {
					error = stdErrReader.getError();
					LOG.error("STDERR failed: " + ExceptionUtils.stackTraceToString(error));
				}
			}
			
			final Date endTime = new Date();
			final long duration = endTime.getTime() - startTime.getTime();
			boolean reachedTimeout = false;

			// Timeout is reported only for a failed run lasting at least the timeout: with timeout
			// 5000, a kill at 5003 ms with exit 143 gives true, while exit 0 after 6000 ms gives
			// false.
			if(timeout != null && timeout != 0 && exitValue != SUCCESS_EXIT_VALUE) {
				if(duration >= timeout) {
					reachedTimeout = true;
				}
			}
			
			String errorMessage = null;
			String errorException = null;
			
			// Only the surviving error is reported; the stream errors before it are only in the
			// log.
			if(error != null) {
				errorMessage = ExceptionUtils.getMessage(null, error);
				errorException = ExceptionUtils.stackTraceToString(error);
			}
			
			return new ExecutionResult(
				stdOutReader.getOutput(), stdErrReader.getOutput(),
				startTime, endTime, duration, exitValue, reachedTimeout, errorMessage, errorException
			);
		} finally {
			if(scriptProcess != null) {
				// Ends the process if still running, which also ends the stream threads blocked on
				// it.
				scriptProcess.destroy();   //ends up listening threads 
			}
		}
		
	}
	
	/**
	 * Copies every result field into the mapping's RunResult input record before the mapping
	 * executes; null values in the result stay null in the record.
	 */
	private void fillScriptResult(CTLMapping mapping, ExecutionResult result) {

		final DataRecord record = mapping.getInputRecord(RUN_RESULT_RECORD);

		record.getField(ScriptResultFields.STDOUT.index).setValue(result.stdOut);
		record.getField(ScriptResultFields.STDERR.index).setValue(result.stdErr);
		record.getField(ScriptResultFields.START_TIME.index).setValue(result.startTime);
		record.getField(ScriptResultFields.END_TIME.index).setValue(result.endTime);
		record.getField(ScriptResultFields.DURATION.index).setValue(result.duration);
		record.getField(ScriptResultFields.EXIT_VALUE.index).setValue(result.exitValue);
		record.getField(ScriptResultFields.REACHED_TIMEOUT.index).setValue(result.reachedTimeout);
		record.getField(ScriptResultFields.ERR_EXCEPTION.index).setValue(result.errorException);
		record.getField(ScriptResultFields.ERR_MESSAGE.index).setValue(result.errorMessage);
		
	}
	
	/**
	 * Routing: failure without redirection goes to the error port, or throws if there is none;
	 * success, or any result when redirectErrorOutput is set, goes to port 0 or is only logged
	 * when port 0 is absent.
	 */
	private void handleResult(ExecutionResult result) throws InterruptedException {
		
		if (result.exitValue != SUCCESS_EXIT_VALUE && !redirectErrorOutput) {
			if (hasErrorPort) {
				sendStandardError(result);
			} else {
				throw new AldetecRuntimeException("Script finished unsuccessfully. Script status: " + result);
			}
		} else {
			if (hasOutput) {
				sendStandardOutput(result);
			} else {
				LOG.info("Script result: " + result);
			}
		}
	}
	
	/**
	 * The RunResult must be filled before execute so the mapping reads this run's values.
	 */
	private void sendStandardOutput(ExecutionResult result) throws InterruptedException {
		fillScriptResult(outputMappingTransform, result);
		outputMappingTransform.execute();		
		MiscUtils.sendRecordToPort(outputPort, outputMappingTransform.getOutputRecord(OUTPUT_PORT_NAME));
	}
	
	private void sendStandardError(ExecutionResult result) throws InterruptedException {
		fillScriptResult(errorMappingTransform, result);
		errorMappingTransform.execute();
		MiscUtils.sendRecordToPort(errorPort, errorMappingTransform.getOutputRecord(OUTPUT_PORT_NAME));
	}
	
	/**
	 * Overlays non-null EnvironmentVariables fields onto the parsed variables. Example: parsed
	 * PATH APPENDING ":/x" with mapped PATH "/y" yields PATH APPENDING "/y"; a name absent from
	 * the parsed map gets NORMAL. Returns parsedVariables unchanged when nothing is mapped.
	 */
	private Map<String, EnvironmentVariableUpdate> mergeEnvironmentVariables(
			Map<String, EnvironmentVariableUpdate> parsedVariables) {
		Map<String, EnvironmentVariableUpdate> ret = parsedVariables;
		DataRecord record = inputMappingTransform.getOutputRecord(ENV_VARIABLES_RECORD);
		if (record != null && record.getMetadata() != null) {
			// get fields from template which is presented via label
			// into Record Field List
            Map<String, String> envTable = new LinkedHashMap<String, String>();
            DataField field;
            String value;
            // Only names from the configured attribute have fields, so per-record text cannot add
            // a name that the mapping can override.
            for (String key : this.environmentVariables.keySet()) {
	            field = record.getFieldByLabel(key);
	            if (field == null || field.isNull()) continue;
	            
	            value = field.toString();
	            if (value != null){
	            	envTable.put(key, value);
	            }
				
			}
            if (envTable.size() != 0) {
            	// A new map is built so parsedVariables keeps its order, and overrides of existing
            	// names keep their original position.
            	Map<String, EnvironmentVariableUpdate> resultMap = new LinkedHashMap<String, EnvironmentVariableUpdate>();
            	resultMap.putAll(parsedVariables);
            	for (String key : envTable.keySet()){
            		String overrideValue = envTable.get(key);
            		EnvironmentVariableUpdate originalUpdate = resultMap.get(key);
            		AssignmentType assignmentType = AssignmentType.NORMAL;
            		if (originalUpdate != null) assignmentType = originalUpdate.assignmentType;
            		resultMap.put(key, new EnvironmentVariableUpdate(overrideValue, assignmentType));
            	}
            	ret = resultMap;
            }
		}
        
		return ret;
	}

	/**
	 * Builds one field per ExecuteScriptAttributes constant at its ordinal index with the
	 * constant's name and type.
	 */
	public static DataRecordMetadata createScriptExecutionMetadata() {

		DataRecordMetadata ret = new DataRecordMetadata(RUN_CONFIG_RECORD);
	
		for (ExecuteScriptAttributes attribute : ExecuteScriptAttributes.values()) {
			ret.addField(attribute.index, new DataFieldMetadata(attribute.name, attribute.dataFieldType, null));
		}
		
		return ret;
	}

	/**
	 * Builds one field per ScriptResultFields constant, at its ordinal index, so
	 * fillScriptResult's indices line up.
	 */
	public static DataRecordMetadata createScriptResultMetadata() {

		DataRecordMetadata ret = new DataRecordMetadata(RUN_RESULT_RECORD);
		
		for (ScriptResultFields field : ScriptResultFields.values()) {
			ret.addField(field.index, new DataFieldMetadata(field.name, field.dataFieldType, null));
		}
		
		return ret;
	}

    /**
     * All fields get the same name "xxx" and carry the variable name as label, which
     * mergeEnvironmentVariables looks up with getFieldByLabel; normalize is called after they are
     * added.
     */
    public static DataRecordMetadata createEnvironmentVariablesMetadata(Map<String, EnvironmentVariableUpdate> variables){
		DataRecordMetadata ret = new DataRecordMetadata(ENV_VARIABLES_RECORD);
		
		int i=0;
		for (String key : variables.keySet()){
			DataFieldMetadata fieldMetadata = new DataFieldMetadata("xxx", DataFieldType.STRING, null);
			fieldMetadata.setLabel(key);
			ret.addField(i++, fieldMetadata);
		}
		ret.normalize();
		return ret;
    }

    /**
     * Checks port counts, both charsets and that the mappings can be initialized, then warns for
     * each connected port whose mapping is undefined.
     */
    @Override
    public ConfigurationStatus checkConfig(ConfigurationStatus status) {
    	// general check
        super.checkConfig(status);
        
        // Allows at most one input port and up to two output ports without gaps.
        if (!checkInputPorts(status, 0, 1)) {
        	return status;
        }
        
        if (!checkOutputPorts(status, 0, 2, /*allowGaps=*/false)) {
        	return status;
        }
        
		if (scriptCharset != null && !Charset.isSupported(scriptCharset)) {
		    status.add(new ConfigurationProblem("Charset " + scriptCharset + " not supported!", Severity.ERROR, this, Priority.NORMAL));
		}
        
		if (dataCharset != null && !Charset.isSupported(dataCharset)) {
		    status.add(new ConfigurationProblem("Charset " + dataCharset + " not supported!", Severity.ERROR, this, Priority.NORMAL));
		}
        
        // init mappings
        try {
        	// checkOnly true skips setDefaultOutputValues; any exception becomes a configuration
        	// error, not a thrown one.
        	initMappings(/*checkOnly=*/true);
        }
        catch(Exception e) {
    	    status.add("Script executor cannot be initialized.", e, Severity.ERROR, this, Priority.NORMAL);
        }
		
		// hasInput and its siblings were set by initMappings above, so these checks come after it.
		if(hasInput && StringUtils.isEmpty(inputMappingSource)) {
			status.add("Mapping is not defined, but there is an edge connected", Severity.WARNING, this, Priority.LOW, XML_INPUT_MAPPING_ATTRIBUTE);
		}

		if(hasOutput && StringUtils.isEmpty(stdOutMappingSource)) {
			status.add("Mapping is not defined, but there is an edge connected", Severity.WARNING, this, Priority.LOW, XML_STANDARD_OUTPUT_MAPPING_ATTRIBUTE);
		}

		if(hasErrorPort && StringUtils.isEmpty(errorMappingSource)) {
			status.add("Mapping is not defined, but there is an edge connected", Severity.WARNING, this, Priority.LOW, XML_ERROR_OUTPUT_MAPPING_ATTRIBUTE);
		}
		
        return status;
    }

    /**
     * Keeps the raw text for RunConfig defaults and parses it into the attribute map, whose names
     * become EnvironmentVariables fields; invalid text throws.
     */
    public void setEnvironmentVariables(String environments) throws XMLConfigurationException{
        environmentVariablesText = environments;
        parseEnvironmentVariables(environments, environmentVariables);
    }

	/**
	 * Clears the target first, so previous entries never survive a call; definition errors become
	 * XMLConfigurationException naming the environmentVariables attribute.
	 */
	private void parseEnvironmentVariables(String environments, Map<String, EnvironmentVariableUpdate> variables) throws XMLConfigurationException {
        variables.clear();
        try {
        	EnvironmentVariablesUtils.setEnvironmentVariables(variables, environments);
        } catch (InvalidEnvironmentVariableDefinition e) {
        	if (e.getErrorSource() == InvalidEnvironmentVariableDefinition.ErrorSource.VALUE){
        		throw new XMLConfigurationException("Invalid attribute "+StringUtils.quote(XML_ENVIRONMENT_VARIABLES_ATTRIBUTE)+" - Missing property key for value: "+e.getName());
        	}
        	else if (e.getErrorSource() == InvalidEnvironmentVariableDefinition.ErrorSource.KEY){
        		throw new XMLConfigurationException("Invalid attribute "+StringUtils.quote(XML_ENVIRONMENT_VARIABLES_ATTRIBUTE)+" - Missing property value for key: "+e.getName());
        	}
        	else {
        		throw new XMLConfigurationException("Invalid attribute "+StringUtils.quote(XML_ENVIRONMENT_VARIABLES_ATTRIBUTE));
        	}
        }
    }
	
	 /**
	  * Builds a component from its XML element, applying defaults for absent attributes; throws
	  * when the type attribute names another component.
	  */
	 public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		 
		 Node ret=null;
    	
		 ComponentXMLAttributes attributes = new ComponentXMLAttributes(nodeXML, graph);

		 if (attributes.getString("type").equalsIgnoreCase(COMPONENT_TYPE)) {

			 ExecuteScript executor = new ExecuteScript(attributes.getString("id"), graph);
			 
			 executor.setScript(attributes.getStringEx(
					 XML_SCRIPT_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			 executor.setScriptUrl(attributes.getStringEx(
					 XML_SCRIPT_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			 executor.setScriptCharset(attributes.getStringEx(
					 XML_SCRIPT_CHARSET_ATTRIBUTE, DEFAULT_CHARSET, RefResFlag.SPEC_CHARACTERS_OFF));
			 // Default interpreter "${}" makes the command just the script file path, so the file
			 // is run directly.
			 executor.setInterpreter(attributes.getStringEx(
					 XML_INTERPRETER_ATTRIBUTE, SUBSTITUTION_STRING, RefResFlag.SPEC_CHARACTERS_OFF));
			 executor.setWorkingDirectory(attributes.getStringEx(
					 XML_WORKING_DIRECTORY_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			 
			 executor.setInputMapping(attributes.getStringEx(
					 XML_INPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			 executor.setStandardOutputMapping(attributes.getStringEx(
					 XML_STANDARD_OUTPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			 executor.setErrorOutputMapping(attributes.getStringEx(
					 XML_ERROR_OUTPUT_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			
			 // Without the attribute the map stays empty and no EnvironmentVariables fields exist.
			 if (attributes.exists(XML_ENVIRONMENT_VARIABLES_ATTRIBUTE)) {
					executor.setEnvironmentVariables(
							attributes.getStringEx(XML_ENVIRONMENT_VARIABLES_ATTRIBUTE, "", RefResFlag.SPEC_CHARACTERS_OFF));
			}
			
			executor.setStdIn(attributes.getStringEx(XML_STANDARD_INPUT_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			executor.setStdInFileUrl(attributes.getStringEx(XML_STANDARD_INPUT_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			executor.setStdOutFileUrl(attributes.getStringEx(XML_STANDARD_OUPUT_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
			executor.setErrOutputFileUrl(attributes.getStringEx(XML_ERROR_OUPUT_URL_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));

			// Without the attribute timeout stays null, meaning no time limit.
			if (attributes.exists(XML_TIMEOUT_ATTRIBUTE)) {
				executor.setTimeout(attributes.getTimeInterval(
						XML_TIMEOUT_ATTRIBUTE));
	            
			}

			if (attributes.exists(XML_APPEND_ATTRIBUTE)) {
				executor.setAppend(attributes.getBoolean(XML_APPEND_ATTRIBUTE, true));
			}
			
			executor.setDataCharset(attributes.getStringEx(XML_DATA_CHARSET_ATTRIBUTE, DEFAULT_CHARSET, RefResFlag.SPEC_CHARACTERS_OFF));
			
			executor.setScriptFileExtension(attributes.getStringEx(XML_SCRIPT_FILE_EXTENSION, DEFAULT_SCRIPT_EXTENSION, RefResFlag.SPEC_CHARACTERS_OFF));
			
			// Redirection defaults to off and stopOnFail to on when the attributes are absent.
			executor.setRedirectErrorOutput(attributes.getBoolean(XML_REDIRECT_ERROR_OUTPUT, false));
			
			executor.setStopOnFail(attributes.getBoolean(XML_STOP_ON_FAIL_ATTRIBUTE, true));
			
			ret = executor;
		 } else {
			 throw new XMLConfigurationException("The " + StringUtils.quote("type") + " attribute contains a value incompatible with this component!");
		 }

		 return ret;
	 }
	 
	 public String getScriptUrl() {
		return scriptUrl;
	}
	 
	 public void setScriptUrl(String scriptUrl) {
		 this.scriptUrl = scriptUrl;
	 }
	
	 public String getScript() {
		 return script;
	 }
	
	 public void setScript(String script) {
		 this.script = script;
	 }
	
	 public String getScriptCharset() {
		 return scriptCharset;
	 }
	
	 public void setScriptCharset(String scriptCharset) {
		 this.scriptCharset = scriptCharset;
	 }
	
	 public Long getTimeout() {
		 return timeout;
	 }
	
	 public void setTimeout(Long timeout) {
		 this.timeout = timeout;
	 }
	
	 public String getInputMapping() {
		 return inputMappingSource;
	 }
	
	 public void setInputMapping(String mapping) {
		 this.inputMappingSource = mapping;
	 }
	
	 public String getStandardOutputMapping() {
		 return stdOutMappingSource;
	 }
	
	 public void setStandardOutputMapping(String mapping) {
		 this.stdOutMappingSource=mapping;
	 }
    
	 public String getErrorOutputMapping() {
		 return errorMappingSource;
	 }
	
	 public void setErrorOutputMapping(String mapping) {
		 this.errorMappingSource = mapping;
	 }
	 
	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		// execute relies on this type to create a token when no input edge exists.
		return new FileOperationComponentTokenTracker(this);
	}

	/**
	 * Creates metadata containing a string field for each graph property for use as <i>scriptParameters</i> record.
	 * @param graph
	 * @return metadata or <b>null</b> if there are no graph properties
	 */
	public static DataRecordMetadata createMetadataFromGraphParameters(TransformationGraph graph) {
		// Adds one string field named "_" per graph property, labelled by the property name, then
		// normalizes; returns null when the graph has no properties.
		DataRecordMetadata metadata = new DataRecordMetadata(SCRIPT_PARAMETERS_METADATA_NAME);
	    for (Object param : Collections.list(graph.getGraphProperties().propertyNames())) {
	        final DataFieldMetadata fieldMetadata = new DataFieldMetadata("_", DataFieldType.STRING, null);
	        fieldMetadata.setLabel((String) param);
	        metadata.addField(fieldMetadata);
	    }
	    metadata.normalize();
	    return metadata.getFields().length > 0 ? metadata : null;
	}

	public String getInterpreter() {
		return interpreter;
	}

	public void setInterpreter(String interpreter) {
		this.interpreter = interpreter;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Returns the live map used for EnvironmentVariables metadata, so changes through it affect
	 * later initMappings calls.
	 */
	public Map<String, EnvironmentVariableUpdate> getEnvironmentVariables() {
		return environmentVariables;
	}

	/**
	 * Replaces the map but not environmentVariablesText, so the RunConfig default text is not
	 * updated.
	 */
	public void setEnvironmentVariables(Map<String, EnvironmentVariableUpdate> environmentVariables) {
		this.environmentVariables = environmentVariables;
	}

	public String getStdIn() {
		return stdIn;
	}

	public void setStdIn(String stdIn) {
		this.stdIn = stdIn;
	}

	public String getStdInFileUrl() {
		return stdInFileUrl;
	}

	public void setStdInFileUrl(String stdInFileUrl) {
		this.stdInFileUrl = stdInFileUrl;
	}

	public String getStdOutFileUrl() {
		return stdOutFileUrl;
	}

	public void setStdOutFileUrl(String stdOutFileUrl) {
		this.stdOutFileUrl = stdOutFileUrl;
	}

	public String getErrOutputFileUrl() {
		return errOutFileUrl;
	}

	public void setErrOutputFileUrl(String errOutFileUrl) {
		this.errOutFileUrl = errOutFileUrl;
	}

	public boolean isAppend() {
		return append;
	}

	public void setAppend(boolean append) {
		this.append = append;
	}

	public String getDataCharset() {
		return dataCharset;
	}

	public void setDataCharset(String dataCharset) {
		this.dataCharset = dataCharset;
	}

	public String getScriptFileExtension() {
		return scriptFileExtension;
	}

	public void setScriptFileExtension(String scriptFileExtension) {
		this.scriptFileExtension = scriptFileExtension;
	}

	public boolean isRedirectErrorOutput() {
		return redirectErrorOutput;
	}

	public void setRedirectErrorOutput(boolean redirectErrorOutput) {
		this.redirectErrorOutput = redirectErrorOutput;
	}

	public Boolean isStopOnFail() {
		return stopOnFail;
	}

	public void setStopOnFail(boolean stopOnFail) {
		this.stopOnFail = stopOnFail;
	}


	/**
	 * This thread is the most complicated. It monitors the running script. 
	 *
	 */
	private class ProcessMonitor extends Thread {
		/**
		 * Timeout in milliseconds; null or non-positive makes run sleep for Long.MAX_VALUE until
		 * interrupted.
		 */
		private Long timeoutMillis;
		
		/**
		 * Registered by runProcess before start; hash sets, so teardown order within each kind is
		 * not fixed.
		 */
		private Set<StreamThread> streamThreads = new HashSet<StreamThread> ();
		private Set<Process> processes = new HashSet<Process>();
		private Set<InputStream> inputStreams = new HashSet<InputStream>();
		private Set<OutputStream> outputStreams = new HashSet<OutputStream>();
		
		public ProcessMonitor(Long timeout) {
			super();
			this.timeoutMillis = timeout;
		}
		
		public boolean addStreamThread(StreamThread st) {
			return streamThreads.add(st);
		}
		public boolean removeStreamThread(StreamThread st) {
			return streamThreads.remove(st);
		}
		public boolean addProcess(Process p) {
			return processes.add(p);
		}
		public boolean removeProcess (Process p) {
			return processes.remove(p);
		}
		public boolean addInputStream(InputStream is) {
			return inputStreams.add(is);
		}
		public boolean removeInputStream(InputStream is) {
			return inputStreams.remove(is);
		}
		public boolean addOutputStream(OutputStream os) {
			return outputStreams.add(os);
		}
		public boolean removeOutputStream(OutputStream os) {
			return outputStreams.remove(os);
		}
		/**
		 * Wait till the timeout drops, so the threads and processes need to be destroyed.
		 * If the timeout is null or 0, wait forever (should be interrupted somehow - executor does it when the script completed).
		 * In any case, close all the streams so nothing is blocked.
		 */
		@Override
		public void run() {
			try {
				// Whether woken by the timeout or by interruption, the same teardown follows.
				Thread.sleep(timeoutMillis != null && timeoutMillis > 0 ? timeoutMillis : Long.MAX_VALUE);
			} catch (InterruptedException e) {
				//it is just ok, record-independent script is now completed and all the components are being destroyed by the executor
			}
			
			// Threads are flagged before streams are closed, so an IOException caused by the
			// closing is ignored in readAll instead of becoming an error.
			for (StreamThread t : streamThreads) {
				t.setTimedOut(true);
			}
			for (Process p : processes) {
				p.destroy();
			}
			// Closing the process pipes unblocks reader threads waiting in read.
			for (InputStream is : inputStreams) {
				try {
					is.close();
				} catch (IOException e) {
					LOG.error("Unable to close a process output.", e);
				}
			}
			for (OutputStream os : outputStreams) {
				try {
					os.close();
				} catch (IOException e) {
					LOG.error("Unable to close a process input.", e);
				}
			}
			// Interrupt comes last, for threads still blocked after their streams were closed.
			for (StreamThread t : streamThreads) {
				t.interrupt();
			}
		}
	}
	
	/**
	 * Encapsulates some basic functionality that has to be common among all the stream threads. 
	 *
	 */
	private static class StreamThread extends Thread {
		/**
		 * Each thread has its own buffer, so copy is never shared across threads.
		 */
		protected ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
		protected Exception error;
		protected boolean timedOut;
		
		public Exception getError() {
			return error;
		}
		
        /**
         * Moves data until the source reports end of stream: 1500 bytes take a write of 1024, a
         * write of 476, then read returns -1.
         */
        protected void copy(ReadableByteChannel input, WritableByteChannel output) throws IOException {
            buffer.clear();                 // Clear buffer to receive data
            int read = input.read(buffer);  // Read data from channel to buffer
            while (read != -1) {
                // Setting limit to the current position and rewinding exposes only the bytes just
                // read to write.
                int bufferPosition = buffer.position();
                buffer.rewind();
                buffer.limit(bufferPosition);
                output.write(buffer);       // Write data to channel from buffer
                buffer.clear(); 
                read = input.read(buffer);  // After yielding 0 bytes, wait for OS to deliver more data.
            }
        }
        
        public void setTimedOut(boolean timedOut) {
        	this.timedOut = timedOut;
        }
	}
	
	/**
	 * Captures everything what is on input channel and potentially sends the data to the output channel; then closes the channels 
	 *
	 */
	private static class InputWriterThread extends StreamThread {

		/**
		 * Target wraps the process's stdin pipe; source is an optional file channel.
		 */
		WritableByteChannel target;
		ReadableByteChannel source;
		String input;
		String charset;
		
		public InputWriterThread(OutputStream output, ReadableByteChannel source, String input, String charset) {
			super();
			this.input = input;
			this.target = Channels.newChannel(output);
			this.source = source;
			this.charset = charset;
		}
		
		/**
		 * A file source takes precedence over the text; closing both channels afterward gives the
		 * process end of input. An error from closing is kept only when no earlier error exists.
		 */
		public void run() {
			try {
	            if (source != null) {
	                copy(source, target);
	            } else if (!StringUtils.isEmpty(input)) {
	            	// Empty or null text writes nothing, so the process sees end of input at once.
	            	target.write(ByteBuffer.wrap(input.getBytes(charset)));
	            }
			} catch (Exception e) {
				error = e;
			} finally {
				try {
					FileUtils.closeAll(source, target);
	            } catch (Exception e) {
	            	if(error == null) {
	            		error = e;
	            	}
				}
			}
		}
	}

	/**
	 * Either collects everything or sends everything to the corresponding channel (standard output or error output).
	 * In either case, closes both channels so the readers can know that the script has finished. 
	 *
	 */
	private static class OutputReaderThread extends StreamThread {
		/**
		 * Mode is fixed at construction: collect the text (optionally also written to a file),
		 * copy straight to a file, or discard.
		 */
		private final boolean collectOutput;
		private String output;
		private final ReadableByteChannel source;
		private final WritableByteChannel target;
		private final ByteBuffer readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
		private final String charset;
		private final InputStream stream;
		
		
		public OutputReaderThread(InputStream stream, WritableByteChannel target, boolean collectOutput, String charset) {
			super();
			this.collectOutput = collectOutput;
			if(collectOutput) {
				// Starts empty only when collecting, so getOutput returns null when nothing was
				// collected.
				this.output = "";
			}
			this.stream = stream;
			this.source = Channels.newChannel(stream);
			this.target = target;
			this.charset = charset;
		}

		public String getOutput() {
			return output;
		}
		
		/**
		 * Gathers all bytes until end of stream and decodes once at the end, so a multibyte
		 * character split across two 1024-byte reads still decodes correctly.
		 */
		private String readAll(ReadableByteChannel source) throws IOException {
            
	            readBuffer.clear();                                             // Empty buffer to get ready for filling
	            int nread = 0;
	            try {
	            	nread = source.read(readBuffer);                              // Read channel into buffer    
	            } catch (IOException e) {
	            	// After the monitor's teardown the read failure is expected, so the text read
	            	// so far is returned; here none was read, hence the empty string.
	            	if (timedOut) {
	            		LOG.trace("Ignoring IOException caused by timeout interrupt: " + e);
	            		return "";
	            	} else {
	            		throw e;
	            	}
	            }
	            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	            while (nread != -1) {
	            	bytes.write(readBuffer.array(), 0, nread);
	                readBuffer.clear(); 
	                try {
	                	nread = source.read(readBuffer);                              // Read channel into buffer    
	                } catch (IOException e) {
	                	if (timedOut) {
	                		LOG.trace("Ignoring IOException caused by timeout interrupt: " + e);
	                		return bytes.toString(charset);
	                	} else {
	                		throw e;
	                	}
	                }
	            }
	            
	            return bytes.toString(charset);
		}
		
		private void writeString(String input, WritableByteChannel target) throws IOException {
			if(target != null) {
            	// Encodes the collected text again in the data charset and copies it to the file;
            	// a null target writes nothing.
            	copy(Channels.newChannel(new ByteArrayInputStream(input.getBytes(charset))), target);
			}
		}

		/**
		 * Reading and discarding keeps the process from blocking on a full pipe when nobody wants
		 * the output.
		 */
		private void drain(InputStream is) throws IOException {
			while(is.read() != -1); 
		}
		
		/**
		 * Closes source and target in every mode; an error from closing replaces any read error.
		 */
		public void run() {
			
			try {
				if(collectOutput) {
					output = readAll(source);
					if(target != null) {
						writeString(output, target);
					}
				} else if (target != null) {
					copy(source, target);
				} else {
					drain(this.stream);
				}
			} catch (IOException e) {
				error = e;
			} finally {
				try {
					if (source != null) {
						source.close();
					}
					if (target != null) {
						target.close();
					}
				} catch (Exception e) {
					error = e;
				}
			}
		}
	}
	
	/**
	 * Captures exit value and parameters of process execution; moreover empty results if output mapping not present. 
	 *
	 */
	private class ExecutionResult {
		/**
		 * Fields match ScriptResultFields one to one; stdOut and stdErr are null when text was not
		 * collected, and startTime, endTime and duration are null or zero when the process never
		 * started.
		 */
		final String stdOut;
		final String stdErr;
		final Date startTime;
		final Date endTime;
		final long duration;
		final int exitValue;
		final boolean reachedTimeout;
		final String errorMessage;
		final String errorException;
		
		/**
		 * errorMessage comes before errorException in the parameters; runAndCapture and runProcess
		 * pass the message, then the stack trace.
		 */
		public ExecutionResult(String stdOut, String stdErr, Date startTime,
				Date endTime, long duration, int exitValue, boolean reachedTimeout, 
				String errorMessage, String errorException) {

			this.stdOut = stdOut;
			this.stdErr = stdErr;
			this.startTime = startTime;
			this.endTime = endTime;
			this.duration = duration;
			this.exitValue = exitValue;
			this.reachedTimeout = reachedTimeout;
			this.errorException = errorException;
			this.errorMessage = errorMessage;
		}

		@Override
		public String toString() {
			// Used in logs and in the exception thrown for unhandled failures; for example "Exit
			// value: 1 Timeout: true Error message: ...", with empty parts left out.
			StringBuilder ret = new StringBuilder();
			ret.append("Exit value: ").append(exitValue);
			if(reachedTimeout) {
				ret.append(" Timeout: ").append(reachedTimeout);
			}
			if (!StringUtils.isEmpty(errorMessage)) {
				ret.append(" Error message: ").append(errorMessage);
			}
			if (!StringUtils.isEmpty(errorException)) {
				ret.append(" Error exception: ").append(errorException);
			}
			return ret.toString();
		}
	}
}
