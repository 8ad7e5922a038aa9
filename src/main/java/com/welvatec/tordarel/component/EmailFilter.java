/*
 * Filters data records by checking the e-mail addresses held in configured fields. Accepted
 * records go to output port 0; rejected ones go to port 1, with optional error message and status
 * fields filled in. execute reads each record and processRecord pulls out trimmed, lowercased
 * addresses, then settles what syntax and cached results can decide. Addresses still pending are
 * queued per domain in domainGroups, each with a cloned task and a duplicated record, and
 * processNextDomain drains one group at a time, handing greylisted groups to a lazily created
 * scheduler. Decided clones call validatorDecided, which writes through the synchronized
 * outputRecord; fromXML pushes most settings into the shared EmailValidationToolkit.
 */
package com.welvatec.tordarel.component;

import com.welvatec.tordarel.tools.EmailDomainGroup;
import com.welvatec.tordarel.tools.EmailRequestScheduler;
import com.welvatec.tordarel.tools.EmailValidationLevel;
import com.welvatec.tordarel.tools.EmailValidationToolkit;
import com.welvatec.tordarel.tools.EmailValidationListener;
import com.welvatec.tordarel.tools.EmailValidationTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.InputPortDirect;
import org.aldetec.graph.Node;
import org.aldetec.graph.OutputPortDirect;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.graph.runtime.tracker.BasicComponentTokenTracker;
import org.aldetec.graph.runtime.tracker.ComponentTokenTracker;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.SynchronizeUtils;
import org.aldetec.util.bytes.CloverBuffer;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * The listener role applies only to the per-address task clones: processRecord clears the listener
 * of the shared validationTask before each record, so only queued records reach validatorDecided.
 */
public class EmailFilter extends Node implements EmailValidationListener {

	public static final String XML_FIELD_ATTRIBUTE = "field";
	public static final String XML_LEVEL_ATTRIBUTE = "level";
	public static final String XML_ERROR_FIELD_ATTRIBUTE = "errorField";
	public static final String XML_STATUS_FIELD_ATTRIBUTE = "statusField";
	public static final String XML_ACCEPT_EMPTY_ATTRIBUTE = "acceptEmpty";
	public static final String XML_ACCEPT_CONDITION_ATTRIBUTE = "acceptCondition";
	public static final String XML_MULTI_DELIMITER_ATTRIBUTE = "multiDelimiter";
	public static final String XML_EMAIL_CACHE_SIZE_ATTRIBUTE = "emailCacheSize";
	public static final String XML_DOMAIN_RETRY_COUNT_ATTRIBUTE = "domainRetryCount";
	public static final String XML_DOMAIN_RETRY_TIMEOUT_ATTRIBUTE = "domainRetryTimeout";
	public static final String XML_DOMAIN_QUERY_A_REC_ATTRIBUTE = "domainQueryARec";
	public static final String XML_DOMAIN_CACHE_SIZE_ATTRIBUTE = "domainCacheSize";
	public static final String XML_EMAIL_BUFFER_SIZE_ATTRIBUTE = "emailBufferSize";
	public static final String XML_SMTP_CONNECT_ATTEMPTS_ATTRIBUTE = "smtpConnectAttempts";
	public static final String XML_SMTP_REQUEST_TIMEOUT_ATTRIBUTE = "smtpRequestTimeout";
	public static final String XML_SMTP_GREYLIST_ATTEMPTS_ATTRIBUTE = "smtpGreylistAttempts";
	public static final String XML_SMTP_CONCURRENT_LIMIT_ATTRIBUTE = "smtpConcurrentLimit";
	public static final String XML_MAIL_FROM_ATTRIBUTE = "mailFrom";
	public static final String XML_MAIL_SUBJECT_ATTRIBUTE = "mailSubject";
	public static final String XML_MAIL_BODY_ATTRIBUTE = "mailBody";
	
	public static final String COMPONENT_TYPE = "EMAIL_FILTER";

	/**
	 * Code 1 is lenient; fromXML maps STRICT and MULTI_STRICT to the literal 2, which has no named
	 * constant.
	 */
	private static final int ACCEPT_CONDITION_LENIENT = 1;

	public static final EmailValidationLevel DEFAULT_LEVEL = EmailValidationLevel.DOMAIN;
	/**
	 * A regex for String.split; fromXML passes null when the attribute is absent, which selects
	 * whole-field mode instead of this value.
	 */
	public static final String DEFAULT_MULTI_DELIMITER = "[,;]";
	public static final int DEFAULT_ACCEPT_CONDITION = ACCEPT_CONDITION_LENIENT;
	public static final int DEFAULT_EMAIL_BUFFER_SIZE = 2000;
	public static final String DEFAULT_MAIL_FROM = "Validator <validator@mail.example>";
	public static final String DEFAULT_MAIL_SUBJECT = "Hello, this is a test message";
	public static final String DEFAULT_MAIL_BODY = "Hello,\nThis is TordaRel test message.\n\nPlease ignore and don't respond. Thank you and have a nice day!";

	int acceptCondition = DEFAULT_ACCEPT_CONDITION;

	/**
	 * Number of pending addresses now queued across domainGroups: processRecord adds each record's
	 * pending count and processNextDomain subtracts the drained group's size.
	 */
	int bufferUsed = 0;
	/**
	 * Upper bound on bufferUsed; processRecord drains domain groups until a new record's addresses
	 * fit, and throws if one record alone exceeds it.
	 */
	int emailBufferSizeMax = DEFAULT_EMAIL_BUFFER_SIZE;
	/**
	 * Created in init; maps the domain part of each pending address to the group of addresses and
	 * task clones awaiting its checks.
	 */
	HashMap<String,EmailDomainGroup> domainGroups;

	EmailValidationLevel level = DEFAULT_LEVEL;
	
	String fields[];
	String multiDelimiter = DEFAULT_MULTI_DELIMITER;
	String errorMessageField, errorStatusField;

	boolean acceptEmpty = true;

	EmailValidationToolkit toolkit;

	int domainRetryCount = 2;
    int domainRetryTimeout = 800;
    boolean domainQueryARec = true;
    int domainCacheSize = 3000;

    int smtpConnectAttempts [] = new int [] { 1000, 2000 };
    /**
     * Null turns greylist retries off: setSmtpGreylistAttempts turns an empty array into null, and
     * fromXML maps a lone 0 to null.
     */
    int smtpGreylistAttempts [] = new int [] { 30, 120, 240 };
    int smtpConcurrentLimit = 10;
    int smtpRequestTimeout = 300;

    String mailFrom;
    String mailSubject;
    String mailBody;
    
    int emailCacheSize;
    
    /**
     * inputRecord is reused for every read; errorRecord exists only when output port 1 is
     * connected.
     */
    DataRecord inputRecord, errorRecord;
	CloverBuffer buffer;

	InputPortDirect inPort;
	OutputPortDirect validOut;
	OutputPortDirect errorOut;
	
	{
		// Used only by outputRecord, from the main thread and from scheduler threads; execute
		// reads input through its own local buffer, so a read never overwrites this one.
		this.buffer = CloverBuffer.allocateDirect(
				Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
	}

	/**
	 * Scratch list for delimiter mode, cleared at the start of each record.
	 */
	ArrayList<String> pendingValues = new ArrayList<String>();

	/**
	 * Reused for every input record; only its clones are ever queued.
	 */
	EmailValidationTask validationTask;

	EmailRequestScheduler scheduler;

	// The first failure to write a record from a validator callback; execute rethrows it.
	volatile Exception outputFailure;
	
	/**
	 * The toolkit is created here so the setters that forward settings to it work when fromXML
	 * calls them, before init runs.
	 */
	public EmailFilter(String id) {
		super(id);
		this.toolkit = new EmailValidationToolkit();
	}

	@Override
	public Result execute() throws Exception {
		boolean alive = true;
		
		this.inPort = getInputPortDirect(0);
		this.validOut = getOutputPortDirect(0);
		this.errorOut = getOutputPortDirect(1);
		
        // outputRecord uses errorRecord only when errorOut is non-null, which matches this guard.
        this.inputRecord = DataRecordFactory.newRecord(getInputPort(0).getMetadata());
        if (this.errorOut != null) {
        	this.errorRecord = DataRecordFactory.newRecord(getOutputPort(1).getMetadata());
        	this.errorRecord.init();
        }
        // Local read buffer that shadows the field, leaving the field buffer to outputRecord.
        CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, 
        		Defaults.Record.RECORD_LIMIT_SIZE);
		this.inputRecord.init();
		while(alive && runIt) {
			buffer.clear();
			if (this.inPort.readRecordDirect(buffer)) {
				this.inputRecord.deserialize(buffer);
				// When the queue is full, processRecord runs domain checks itself, so one read can
				// lead to many writes.
				processRecord(inputRecord, buffer);
			} else {
				alive = false;
				break;
			}
			SynchronizeUtils.cloverYield();
		}

		// After input ends, each call drains one remaining group; the loop stops once the map is
		// empty.
		while (processNextDomain()) {
		}
		
		// Greylist tasks run on scheduler threads; waiting here keeps EOF from being sent before
		// their records are written.
		if (this.scheduler != null)
			this.scheduler.awaitAll();
		// Write failures inside callbacks are caught in validatorDecided and raised here, on the
		// component's own thread.
		if (this.outputFailure != null)
			throw this.outputFailure;

		broadcastEOF();
		
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
	
	public int getAcceptCondition() {
		return acceptCondition;
	}

	public int getDomainCacheSize() {
		return domainCacheSize;
	}

	public int getDomainRetryCount() {
		return domainRetryCount;
	}

	public int getDomainRetryTimeout() {
		return domainRetryTimeout;
	}

	/**
	 * Returns the number of addresses queued now, not the configured limit held by
	 * emailBufferSizeMax.
	 */
	public int getEmailBufferSize() {
		return bufferUsed;
	}

	public int getEmailBufferSizeMax() {
		return emailBufferSizeMax;
	}

	public String getErrorMessageField() {
		return errorMessageField;
	}

	public int getSmtpRequestTimeout() {
		return smtpRequestTimeout;
	}

	public void setSmtpRequestTimeout(int smtpRequestTimeout) {
		this.smtpRequestTimeout = smtpRequestTimeout;
		this.toolkit.setRequestTimeout(smtpRequestTimeout);
	}

	public String getErrorStatusField() {
		return errorStatusField;
	}

	public String[] getFields() {
		return fields;
	}

	public EmailValidationLevel getLevel() {
		return level;
	}

	public String getMailBody() {
		return mailBody;
	}

	public String getMailFrom() {
		return mailFrom;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public String getMultiDelimiter() {
		return multiDelimiter;
	}

	public int getSmtpConcurrentLimit() {
		return smtpConcurrentLimit;
	}

	public int getEmailCacheSize() {
		return emailCacheSize;
	}

	public void setEmailCacheSize(int emailCacheSize) {
		this.emailCacheSize = emailCacheSize;
		this.toolkit.setEmailCacheSize(emailCacheSize);
	}

	public int[] getSmtpConnectAttempts() {
		return smtpConnectAttempts;
	}

	public int[] getSmtpGreylistAttempts() {
		return smtpGreylistAttempts;
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	/**
	 * Setters run in this order, and most of them also forward their value to the toolkit.
	 */
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException{
		
		ComponentXMLAttributes xattribs=new ComponentXMLAttributes(xmlElement,graph);
		EmailFilter filter = new EmailFilter(xattribs.getString("id"));
		
		filter.setFields(StringUtils.split(xattribs.getString(XML_FIELD_ATTRIBUTE)));

		if (xattribs.exists(XML_LEVEL_ATTRIBUTE)) {
			filter.setLevel(EmailValidationLevel.fromString(
					xattribs.getString(XML_LEVEL_ATTRIBUTE)));
		} else {
			filter.setLevel(EmailFilter.DEFAULT_LEVEL);
		}

		if (xattribs.exists(EmailFilter.XML_ERROR_FIELD_ATTRIBUTE)) {
			filter.setErrorMessageField(xattribs.getString(EmailFilter.XML_ERROR_FIELD_ATTRIBUTE));
		}

		if (xattribs.exists(EmailFilter.XML_STATUS_FIELD_ATTRIBUTE)) {
			filter.setErrorStatusField(xattribs.getString(EmailFilter.XML_STATUS_FIELD_ATTRIBUTE));
		}

		if (xattribs.exists(EmailFilter.XML_ACCEPT_EMPTY_ATTRIBUTE)) {
			filter.setAcceptEmpty(xattribs.getBoolean(EmailFilter.XML_ACCEPT_EMPTY_ATTRIBUTE, true));
		}

		if (xattribs.exists(EmailFilter.XML_ACCEPT_CONDITION_ATTRIBUTE)) {
			// The value is uppercased first, so the case-sensitive MULTI_STRICT check still
			// matches any casing; any other value, such as LOOSE, throws IllegalArgumentException.
			String conditionValue = xattribs.getString(EmailFilter.XML_ACCEPT_CONDITION_ATTRIBUTE).toUpperCase();
			if ("LENIENT".equalsIgnoreCase(conditionValue) || "MULTI_LENIENT".equalsIgnoreCase(conditionValue)) {
				filter.setAcceptCondition(ACCEPT_CONDITION_LENIENT);
			} else if ("STRICT".equalsIgnoreCase(conditionValue) || "MULTI_STRICT".equals(conditionValue)) {
				filter.setAcceptCondition(2);
			} else {
				throw new IllegalArgumentException("Unknown acceptCondition value '" + conditionValue + "'");
			}
		}

		// An absent attribute yields null, which setMultiDelimiter keeps, so each field is read as
		// a single address.
		filter.setMultiDelimiter(xattribs.getString(EmailFilter.XML_MULTI_DELIMITER_ATTRIBUTE, null));
		
		filter.setDomainCacheSize(xattribs.getInteger(EmailFilter.XML_DOMAIN_CACHE_SIZE_ATTRIBUTE, 3000));
		filter.setDomainQueryARec(xattribs.getBoolean(EmailFilter.XML_DOMAIN_QUERY_A_REC_ATTRIBUTE, true));
		filter.setDomainRetryCount(xattribs.getInteger(EmailFilter.XML_DOMAIN_RETRY_COUNT_ATTRIBUTE, 2));
		filter.setDomainRetryTimeout(xattribs.getInteger(EmailFilter.XML_DOMAIN_RETRY_TIMEOUT_ATTRIBUTE, 800));
		
		filter.setEmailBufferSizeMax(xattribs.getInteger(EmailFilter.XML_EMAIL_BUFFER_SIZE_ATTRIBUTE, 
				EmailFilter.DEFAULT_EMAIL_BUFFER_SIZE));
		// When absent, the email cache size defaults to DEFAULT_EMAIL_BUFFER_SIZE, that is 2000.
		filter.setEmailCacheSize(xattribs.getInteger(EmailFilter.XML_EMAIL_CACHE_SIZE_ATTRIBUTE, 
				EmailFilter.DEFAULT_EMAIL_BUFFER_SIZE));
		
		if (xattribs.exists(EmailFilter.XML_SMTP_CONNECT_ATTEMPTS_ATTRIBUTE)) {
			// Splits on runs of commas, semicolons, colons or whitespace, so "1000, 2000" becomes
			// {1000, 2000}; a non-numeric token makes Integer.valueOf throw NumberFormatException.
			String values [] = xattribs.getString(EmailFilter.XML_SMTP_CONNECT_ATTEMPTS_ATTRIBUTE).split("[,;:\\s]+");
			if (values != null) {
				int attempts [] = new int [values.length];
				for (int i = 0;  i < values.length;  i++)
					attempts[i] = Integer.valueOf(values[i]);
				filter.setSmtpConnectAttempts(attempts);
			}
		}

		if (xattribs.exists(EmailFilter.XML_SMTP_GREYLIST_ATTEMPTS_ATTRIBUTE)) {
			String values [] = xattribs.getString(EmailFilter.XML_SMTP_GREYLIST_ATTEMPTS_ATTRIBUTE).split("[,;:\\s]+");
			if (values != null) {
				int attempts [] = new int [values.length];
				for (int i = 0;  i < values.length;  i++)
					attempts[i] = Integer.valueOf(values[i]);
				// A lone 0, as in "0", passes null and so turns greylist retries off.
				if (attempts.length == 1 && attempts[0] == 0)
					filter.setSmtpGreylistAttempts(null);
				else
					filter.setSmtpGreylistAttempts(attempts);
			}
		}

		filter.setSmtpRequestTimeout(xattribs.getInteger(EmailFilter.XML_SMTP_REQUEST_TIMEOUT_ATTRIBUTE, 300));
		filter.setSmtpConcurrentLimit(xattribs.getInteger(EmailFilter.XML_SMTP_CONCURRENT_LIMIT_ATTRIBUTE, 
				10));

		filter.setMailFrom(xattribs.getString(EmailFilter.XML_MAIL_FROM_ATTRIBUTE, DEFAULT_MAIL_FROM));
		filter.setMailSubject(xattribs.getString(EmailFilter.XML_MAIL_SUBJECT_ATTRIBUTE, DEFAULT_MAIL_SUBJECT));
		filter.setMailBody(xattribs.getString(EmailFilter.XML_MAIL_BODY_ATTRIBUTE, DEFAULT_MAIL_BODY));
		
		return filter;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);

		// Exactly one input port and from zero to two output ports are allowed; on failure the
		// status already holds the problem.
		if(!checkInputPorts(status, 1, 1)
				|| !checkOutputPorts(status, 0, 2, false)) {
			return status;
		}
		
        // Only port 0 is compared with the input, because the error port receives fields copied by
        // name and may carry extra ones.
        if (getOutputPort(0)!= null) {
            checkMetadata(status, getInputPort(0).getMetadata(), getOutputPort(0).getMetadata());
        }

		try {
			init();
		} catch (ComponentNotReadyException e) {
			ConfigurationProblem problem = new ConfigurationProblem(ExceptionUtils.getMessage(e),
					ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL);
			if (!StringUtils.isEmpty(e.getAttributeName()))
				problem.setAttributeName(e.getAttributeName());
			status.add(problem);
			return status;
		} finally {
			free();
		}

		return status;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		// Repeated calls on an initialized component return early.
		if (isInitialized())
			return;
		
		super.init();
		
		// Each initialization starts with an empty domain map and a fresh shared task.
		this.domainGroups = new HashMap<String,EmailDomainGroup>();
					
		this.validationTask = new EmailValidationTask(this.toolkit);

		if (inPorts.size() != 1) {
			throw new ComponentNotReadyException(getId() + " exactly one input port has to be defined!");
		}
		if (outPorts.size() > 2) {
			throw new ComponentNotReadyException(getId() + " at most two output ports have to be defined!");
		}
	}

	public boolean isAcceptEmpty() {
		return acceptEmpty;
	}

	public boolean isDomainQueryARec() {
		return domainQueryARec;
	}

	/**
	 * Writes a decided task's record to port 0 if accepted, or else to port 1 with the error
	 * fields filled in; the record is dropped when the matching port is not connected. It is
	 * synchronized because callbacks from scheduler threads and the main thread share the field
	 * buffer and errorRecord.
	 */
	public synchronized void outputRecord(EmailValidationTask task, boolean asynch) throws Exception {

		this.buffer.clear();
		
	    if (task.isAccepted()) {
	    	if (this.validOut != null) {
        		((DataRecord)task.getRecord()).serialize(this.buffer);
        		// flip makes the write read from position 0 up to the serialized length.
        		this.buffer.flip();
        		this.validOut.writeRecordDirect(this.buffer);
        	}
	    } else {
        	if (this.errorOut != null) {
        		// Fields are copied by name, so the error metadata can add message and status
        		// fields the input lacks; each is set only when configured and present there.
        		this.errorRecord.copyFieldsByName((DataRecord)task.getRecord());
        		if (this.errorMessageField != null && this.errorRecord.hasField(this.errorMessageField))
        			this.errorRecord.getField(this.errorMessageField).setValue(task.getErrorMessage());
        		if (this.errorStatusField != null && this.errorRecord.hasField(this.errorStatusField))
        			this.errorRecord.getField(this.errorStatusField).setValue(Integer.valueOf(task.getErrorStatus()));
        		this.errorRecord.serialize(this.buffer);
        		this.buffer.flip();
        		this.errorOut.writeRecordDirect(this.buffer);
        	}
        }
	}

	/**
	 * Removes one domain group and runs its checks, returning false only when no groups remain.
	 */
	synchronized boolean processNextDomain() {
		if (this.domainGroups.isEmpty())
			return false;

		// HashMap gives no order, so domains are drained in no particular order.
		String domain = this.domainGroups.keySet().iterator().next();
		EmailDomainGroup group = this.domainGroups.get(domain);

		this.domainGroups.remove(domain);
		// The group's addresses leave the count before checking, so the eviction loop in
		// processRecord still moves forward when the group ends up on the scheduler.
		this.bufferUsed -= group.size();

		// When checkDomain returns false, the SMTP step is skipped for this group.
		if (group.checkDomain(getLevel())) {
			// With greylist retries off, the group is called with true. Otherwise it is called
			// with false, and a group for which isDecided() is false is handed to the scheduler along with
			// the retry attempts.
			if (getSmtpGreylistAttempts() == null) {
				group.checkSmtp(getLevel(), true);
			} else {
				group.checkSmtp(getLevel(), false);
				if (!group.isDecided()) {
					scheduler().schedule(new EmailGreylistTask(group,
							getLevel(), getSmtpGreylistAttempts()));
				}
			}
		}
		
		return true;
	}

	/**
	 * Turns a record's configured fields into addresses, then either writes the record at once or
	 * queues one task clone per still-pending address under its domain.
	 */
	void processRecord(DataRecord record, CloverBuffer buffer) throws Exception {
		String emails [] = null;
		
		if (this.multiDelimiter == null) {
			emails = new String [this.fields.length];
			for (int i = 0;  i < this.fields.length;  i++) {
				Object value = record.getField(this.fields[i]).getValue();
				if (value != null)
					emails[i] = value.toString().trim().toLowerCase();
			}
		} else {
			this.pendingValues.clear();
			for (String field : this.fields) {
				Object value = record.getField(field).getValue();
				if (value != null) {
					for (String part : value.toString().split(this.multiDelimiter)) {
						this.pendingValues.add(part.trim().toLowerCase());
					}
				}
			}
			// When no field had a value, emails stays null and the record takes the no-address
			// path below.
			if (this.pendingValues.size() > 0)
				emails = this.pendingValues.toArray(new String [this.pendingValues.size()]);
		}

		// The shared task is written directly here and must not call back; only its clones get
		// this component as listener.
		this.validationTask.setListener(null);
		
		// A record with no addresses is written straight away without touching the queue.
		if (emails == null || emails.length == 0) {
			this.validationTask.start(record, null, this.acceptCondition);
			outputRecord(this.validationTask, false);
		} else {
			this.validationTask.start(record, emails, this.acceptCondition);

			// Syntax and cached results are tried first, so records that need no network checks
			// skip the queue.
			this.validationTask.checkSyntax(getLevel());
			this.validationTask.decideCached(getLevel());

			// When isDecided() is true the record is written at once and nothing is queued.
			if (this.validationTask.isDecided()) {
				outputRecord(this.validationTask, false);
			} else {
				int count = this.validationTask.getPendingEmails().size();
				// One record larger than the limit could never fit, so it fails at once: 5 pending
				// addresses with a limit of 4 throw.
				if (this.emailBufferSizeMax < count)
					throw new RuntimeException("Email cache too small for the set. " +
							"(set size = " + count + ", cache size = " + this.emailBufferSizeMax +
							"). Increase cache size.");
				// Drains whole groups until the new addresses fit: with limit 2000, 1995 used and
				// 10 pending, groups are processed until at most 1990 remain.
				while (this.bufferUsed + count > this.emailBufferSizeMax) {
					processNextDomain();
				}
				for (String email : this.validationTask.getPendingEmails()) {
					String domain = EmailValidationToolkit.domainOf(email);
					EmailDomainGroup group = this.domainGroups.get(domain);
					if (group == null) {
						group = new EmailDomainGroup(domain, this.toolkit);
						this.domainGroups.put(domain, group);
					}
					// Each pending address gets its own clone and duplicated record, because
					// inputRecord is overwritten by the next read while the clone may be written
					// much later.
					EmailValidationTask taskCopy = (EmailValidationTask)this.validationTask.clone();
					taskCopy.setListener(this);
					taskCopy.setRecord(((DataRecord)taskCopy.getRecord()).duplicate());
					group.add(email, taskCopy);
				}
				this.bufferUsed += count;
			}

		}
		
	}

	/**
	 * Created on first use with smtpConcurrentLimit threads at minimum priority, registered as
	 * child threads of the component; execute waits on it only if it exists.
	 */
	EmailRequestScheduler scheduler() {
		if (this.scheduler == null) {
			this.scheduler = new EmailRequestScheduler(getSmtpConcurrentLimit(), Thread.MIN_PRIORITY);
			registerChildThreads(this.scheduler.getThreads());
		}

		return this.scheduler;
	}

	@Override
	public void reset() throws ComponentNotReadyException {
		super.reset();
	}

	public void setAcceptCondition(int acceptCondition) {
		this.acceptCondition = acceptCondition;
	}

	public void setAcceptEmpty(boolean acceptEmpty) {
		this.acceptEmpty = acceptEmpty;
		this.toolkit.setAcceptEmpty(acceptEmpty);
	}

	public void setDomainCacheSize(int domainCacheSize) {
		this.domainCacheSize = domainCacheSize;
		this.toolkit.getDomainLookup().setCacheSize(domainCacheSize);
	}

	public void setDomainQueryARec(boolean domainQueryARec) {
		this.domainQueryARec = domainQueryARec;
		this.toolkit.getDomainLookup().setQueryA(domainQueryARec);
	}

	public void setDomainRetryCount(int domainRetryCount) {
		this.domainRetryCount = domainRetryCount;
		this.toolkit.getDomainLookup().setRetryCount(domainRetryCount);
	}

	public void setDomainRetryTimeout(int domainRetryTimeout) {
		this.domainRetryTimeout = domainRetryTimeout;
		this.toolkit.getDomainLookup().setRetryTimeout(domainRetryTimeout);
	}

	public void setEmailBufferSizeMax(int emailBufferSizeMax) {
		this.emailBufferSizeMax = emailBufferSizeMax;
	}

	public void setErrorMessageField(String errorMessageField) {
		this.errorMessageField = errorMessageField;
	}

	public void setErrorStatusField(String errorStatusField) {
		this.errorStatusField = errorStatusField;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	public void setLevel(EmailValidationLevel level) throws IllegalArgumentException {
		if (level == null)
			throw new IllegalArgumentException("Level cannot be null");
		this.level = level;
	}

	public void setMailBody(String mailBody) {
		this.mailBody = mailBody;
		this.toolkit.setMailBody(mailBody);
	}

	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
		this.toolkit.setMailFrom(mailFrom);
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
		this.toolkit.setMailSubject(mailSubject);
	}

	public void setMultiDelimiter(String multiDelimiter) {
		// An empty string is treated like null and selects whole-field mode.
		if (multiDelimiter == null || multiDelimiter.length() == 0)
			this.multiDelimiter = null;
		else
			this.multiDelimiter = multiDelimiter;
	}

	public void setSmtpConcurrentLimit(int smtpConcurrentLimit) {
		this.smtpConcurrentLimit = smtpConcurrentLimit;
	}

	public void setSmtpConnectAttempts(int[] smtpConnectAttempts) {
		this.smtpConnectAttempts = smtpConnectAttempts;
		this.toolkit.setConnectAttempts(smtpConnectAttempts);
	}

	public void setSmtpGreylistAttempts(int[] smtpGreylistAttempts) {
		// Null and empty arrays both turn greylist retries off, which makes processNextDomain call
		// checkSmtp with true.
		if (smtpGreylistAttempts == null || smtpGreylistAttempts.length == 0)
			this.smtpGreylistAttempts = null;
		else
			this.smtpGreylistAttempts = smtpGreylistAttempts;
	}


	@Override
	public void validatorDecided(EmailValidationTask source, boolean accepted) {
		try {
			outputRecord(source, true);
		} catch (Exception e) {
			if (this.outputFailure == null)
				this.outputFailure = e;
		}
	}

	@Override
	public void validatorUndecided(EmailValidationTask source) {
	}

	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		return new BasicComponentTokenTracker(this);
	}

}
