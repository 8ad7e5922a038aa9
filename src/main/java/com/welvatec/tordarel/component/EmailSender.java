/*
 * Reads records from input port 0, turns each into a MIME email and sends it over SMTP, then
 * forwards the record to output 0 on success. If a send fails and ignoreFail is set, the record
 * goes to output 1 with the error text; otherwise the run stops. Each message is built from header
 * templates: $field references are filled from the current record and property references are
 * resolved after that. The call order is fixed: fromXML fills fields through setters, init builds
 * the mail Session, preExecute connects the shared Transport, execute sends each record, and
 * postExecute or free closes the connection.
 */
package com.welvatec.tordarel.component;

import com.welvatec.tordarel.tools.EmailAttachment;
import com.sun.mail.util.MailSSLSocketFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.aldetec.data.ByteDataField;
import org.aldetec.data.DataField;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.Defaults;
import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.FieldNotFoundException;
import org.aldetec.exception.XMLConfigurationException;
import org.aldetec.graph.InputPortDirect;
import org.aldetec.graph.Node;
import org.aldetec.graph.OutputPortDirect;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.logger.SafeLog;
import org.aldetec.logger.SafeLogFactory;
import org.aldetec.util.ExProperties;
import org.aldetec.util.ExceptionUtils;
import org.aldetec.util.ReadableChannelIterator;
import org.aldetec.util.SynchronizeUtils;
import org.aldetec.util.bytes.CloverBuffer;
import org.aldetec.util.file.FileUtils;
import org.aldetec.util.property.ComponentXMLAttributes;
import org.aldetec.util.property.PropertyRefResolver;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * Email Sender component
 * 
 * Receives messages from input port 0 and sends them in EMail through the
 * specified SMTP server. Optional success or failure may be reported through
 * ports 0 or 1 respectively.
 */
public class EmailSender extends Node {
	/** XML type string */
	public static final String COMPONENT_TYPE = "EMAIL_SENDER";
	/**
	 * Attribute names read by fromXML. The port value is stored under "mail.<proto>.port", so the
	 * SSL flag must be applied before the port is read, which fromXML does.
	 */
	public static final String XML_SMTP_SERVER_ATTRIBUTE = "smtpServer";
	public static final String XML_SMTP_PORT_ATTRIBUTE = "smtpPort";
	public static final String XML_SMTP_USER_ATTRIBUTE = "smtpUser";
	public static final String XML_SMTP_PASSWORD_ATTRIBUTE = "smtpPassword";
	public static final String XML_SMTP_TLS_ATTRIBUTE = "smtpTLS";
	public static final String XML_SMTP_SSL_ATTRIBUTE = "smtpSSL";
	public static final String XML_SMTP_TRUST_SERVER_ATTRIBUTE = "trustServer";
	public static final String XML_MESSAGE_ATTRIBUTE = "message";
	public static final String XML_ATTACHMENTS_ATTRIBUTE = "attachments";
	public static final String XML_IGNORE_FAIL_ATTRIBUTE = "ignoreSendFail";
	/**
	 * Optional field in the port 1 metadata. When it exists, it receives the exception message of
	 * the failed send.
	 */
	public static final String ERROR_MESSAGE_FIELD = "errorMessage";
	
	/**
	 * Shared static logger. When debug is enabled, init also routes the mail session's debug
	 * output into it.
	 */
	static SafeLog log = SafeLogFactory.getSafeLog(EmailSender.class);
	
	// Runtime context is needed to resolve file paths of attachments
	URL contextUrl;
	// Input and output ports
	InputPortDirect inputPort;
	/**
	 * Either port may be null when it is unconnected. Output 0 gets records that were sent; the
	 * error port gets failed ones only when ignoreFail is set.
	 */
	OutputPortDirect outputPort;
	OutputPortDirect errorPort;
	// Data structures to hold record data
	DataRecord inRecord;
	/**
	 * Stays null when port 1 is not connected, and that turns off error output in execute.
	 */
	DataRecord errorRecord;
	// Session properties and sending properties 
	Properties sessionProperties;
	/**
	 * Header templates keyed by header name. getValues gives alternatives that are tried in order
	 * until one is non-empty. extraHeaderNames holds the keys other than the six standard ones, or
	 * null if there are none.
	 */
	ExProperties messageProperties;
	String[] extraHeaderNames;
	/**
	 * Filled by setAttachments; null or empty means a single-part message.
	 */
	EmailAttachment[] attachments;
	// SMTP credentials
	String smtpUser;
	/**
	 * Passed to transport.connect in preExecute. A non-null user also makes init turn on the SMTP
	 * auth property.
	 */
	String smtpPassword;
	// should SMTP use SSL/TLS secured communication?
	boolean sslEnabled;
	/**
	 * sslEnabled switches the protocol to "smtps" through its setter; tlsEnabled makes init add
	 * STARTTLS properties.
	 */
	boolean tlsEnabled;
	// A list of hosts we absolutely trust
	String [] trustedHosts;
	// Should failed messages fail the whole graph or should they just continue?
	boolean ignoreFail=false;
	/**
	 * Protocol name used to build every "mail.<proto>.*" session key and to get the Transport.
	 * Only setSslEnabled changes it.
	 */
	String proto = "smtp";
	
	/**
	 * Created in init from the graph properties. Every evaluated expression passes through it
	 * after field substitution.
	 */
	PropertyRefResolver propertyResolver;

	static {
		com.welvatec.tordarel.b.MailcapCommandMapInstaller.install(EmailSender.class.getClassLoader());
	}
	// This is the pattern used to recognize field references in data ($xyz)
	static Pattern fieldPattern = Pattern.compile("(\\$)([\\w_\\d]+)");

	// These two contain channels used to connect and send emails
	Session session;
	/**
	 * session is built once in init. transport is connected in preExecute and reused for every
	 * message.
	 */
	Transport transport;

	/**
	 * Constructor of EmailSender component.
	 *
	 * @param id Component ID
	 */
	public EmailSender(String id) {
		// Only stores the id; all other settings come through setters, normally called from
		// fromXML.
		super(id);
	}
	
	/**
	 * Loops until input ends or runIt is cleared. inRecord and buffer are reused for every record,
	 * so each record is deserialized over the previous one.
	 */
	@Override
	public Result execute() throws Exception {
		// Initialize ports
		inputPort = getInputPortDirect(0);
		outputPort = getOutputPortDirect(0);
		// Port 1 may be unconnected; a null here turns off error output for the whole run.
		this.errorPort = getOutputPortDirect(1);
		// Loop control
		boolean exec = true;
		// Create a byte buffer to hold serialized data
		// and a data record to deserialize it into
		inRecord = DataRecordFactory.newRecord(
			getInputPort(0).getMetadata());
		// The buffer starts at the initial record size and may grow up to the record limit. It is
		// cleared before each read.
		inRecord.init();
		final CloverBuffer buffer = CloverBuffer.allocateDirect(
			Defaults.Record.RECORD_INITIAL_SIZE,
			Defaults.Record.RECORD_LIMIT_SIZE);
		// Initialize error output if connected (and find out field name)
		boolean errorMessageField = false;
		if (errorPort != null) {
			errorRecord = DataRecordFactory.newRecord(errorPort.getMetadata());
			errorRecord.init();
			// Checked once so the loop does not look up the field for every failed record.
			errorMessageField = errorRecord.hasField(ERROR_MESSAGE_FIELD);
		}
		// runIt is cleared when the component is stopped. The loop then ends after the current
		// record, and the result becomes ABORTED.
		while (exec && runIt) {
			// Read a record
			buffer.clear();
			// A false return means the input port has no more records.
			if (!inputPort.readRecordDirect(buffer)) {
				// No more data => exit
				break;
			}
			// Otherwise deserialize the read data and process it
			inRecord.deserialize(buffer);
			// Create and send the message
			try {
				// getAllRecipients gathers the To, Cc and Bcc addresses set by createMessage, so
				// all three receive the message.
				MimeMessage message = createMessage(inRecord);
				transport.sendMessage(message, message.getAllRecipients());
				// The unchanged input record is forwarded only after sendMessage returned without
				// an exception.
				if (outputPort != null)
					outputPort.writeRecord(inRecord);
			} catch (MessagingException e) {
				// Only MessagingException is handled; AddressException for an empty From or To is
				// one of these. IOException from attachment files and the unchecked
				// FieldNotFoundException leave execute even when failures are ignored.
				if (isIgnoreFail()) {
					log.debug("Message couldn't be sent", e);
					if (errorRecord != null) {
						// Copies same-named fields, so port 1 metadata may differ from the input
						// metadata.
						errorRecord.copyFieldsByName(inRecord);
						if (errorMessageField) {
							errorRecord.getField(ERROR_MESSAGE_FIELD).setValue(
							ExceptionUtils.getMessage(e));
						}
						// With ignoreFail set and port 1 unconnected, a failure is only logged at
						// debug level and the record is dropped.
						errorPort.writeRecord(errorRecord);
					}
				} else {
					// Wrapping in an unchecked exception ends the component on the first failed
					// message.
					throw new RuntimeException("Message couldn't be sent", e);
				}
			}
			// Pass execution control
			SynchronizeUtils.cloverYield();
		}
		// Signal EOF
		broadcastEOF();
		// EOF is broadcast on both normal end and abort, so downstream components always see the
		// end of data.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	/**
	 * Create Multipurpose Email object (message) with files attached
	 * 
	 * @param record input record providing the message values
	 * @return the complete message
	 */
	MimeMessage createMessage(DataRecord record) throws AddressException,
			MessagingException, IOException {
		// Create message and map its properties
		MimeMessage message = new MimeMessage(session);
		// Set from
		String from = evaluateToString(
			messageProperties.getValues("From"), record); 
		// Null and empty values both fail here. execute catches the AddressException like any
		// other send failure.
		if (StringUtils.isEmpty(from)) {
			throw new AddressException("Required From: field is empty");
		}
		message.setFrom(new InternetAddress(from));
		// Set to
		String to = evaluateToString(
			messageProperties.getValues("To"), record); 
		if (StringUtils.isEmpty(to)) {
			throw new AddressException("Required To: field is empty");
		}
		// The To value may hold several comma-separated addresses; parsing is non-strict.
		message.setRecipients(Message.RecipientType.TO,
			InternetAddress.parse(to, false));
		// Set cc
		String cc = evaluateToString(
			messageProperties.getValues("Cc"), record); 
		// Cc and Bcc are optional and are skipped when every alternative evaluates to empty.
		if (!StringUtils.isEmpty(cc)) {
			message.setRecipients(Message.RecipientType.CC,
				InternetAddress.parse(cc, false));
		}
		// Set bcc
		String bcc = evaluateToString(
			messageProperties.getValues("Bcc"), record); 
		if (!StringUtils.isEmpty(bcc)) {
			message.setRecipients(Message.RecipientType.BCC,
				InternetAddress.parse(bcc, false));
		}
		// Set subject
		message.setSubject(evaluateToString(
			messageProperties.getValues("Subject"), record));

		// Do we have any attachments?
		if (attachments != null && attachments.length>0) { // yes,
			// Create the multipart container of the message
			Multipart multipart = new MimeMultipart();
			// Create the message part to contain the actual body
			MimeBodyPart body = new MimeBodyPart();
			// Get the text of message and set it
			// as either plain or HTML
			String msg = evaluateToString(messageProperties.getValues(
				"MessageBody"), record);
			if (msg == null) {
				msg = "";
			}
			// HTML is detected by the literal, case-sensitive "<html>" or "<HTML>"; for example,
			// "<Html>" is sent as plain text.
			if (msg.indexOf("<html>") >= 0
					|| msg.indexOf("<HTML>") >= 0) {
				// HTML message
				body.setDataHandler(new DataHandler(
					new HtmlDataSource(msg, null)));
			} else {
				body.setText(msg);
			}

			multipart.addBodyPart(body);

			// Process each attachment item
			for (EmailAttachment f: attachments) {

				// Set defaults
				String attName = "attachment.dat";
				String attType = "application/octet-stream";
				Object val = null;

				// Add a file?
				if (f.getFile() != null) {
					String fileURL = (String) evaluate(f.getFile(), record,
						this.propertyResolver);
					// The expression is property-resolved, expanded as a possible wildcard, and
					// every matching file is attached. Any exception falls back to attaching the
					// expression as one literal path; an IOException from that fallback leaves
					// createMessage.
					try {
						// Resolve file name by both context and property resolution
						fileURL = this.propertyResolver.resolveRef(fileURL);
						// Is this a wildcard or a single file/port?
						ReadableChannelIterator iter = new ReadableChannelIterator(
							null, contextUrl, fileURL);
						// Need to bring dictionary if called from within a graph
						iter.setDictionary(getGraph() != null ? 
							getGraph().getDictionary() : null
						);
						iter.init();
						// Iterate over resolved wildcarded file names
						Iterator<String> it = iter.getFileIterator();
						while (it.hasNext()) {
							// Resolve the file name itself and produce a message part
							// for attached file
							String fn = it.next();
							// Each matched name is resolved against contextUrl before it is
							// attached.
							String fName = FileUtils.getFile(contextUrl, fn);
							MimeBodyPart attp = new MimeBodyPart();
							attp.setDisposition(Part.ATTACHMENT);
							attp.attachFile(fName);
							multipart.addBodyPart(attp);
						}
					} catch (Exception e) {
						// Failure resolving file name - try it literally
						final MimeBodyPart filePart = new MimeBodyPart();
						filePart.setDisposition(Part.ATTACHMENT);
						final String fileName = FileUtils.getFile(contextUrl, fileURL);
						filePart.attachFile(fileName);
						multipart.addBodyPart(filePart);
					}
				}

				// Add an object?
				else if (f.getObject() != null) {
					// Object is the first component
					val = evaluate(f.getObject(), record, this.propertyResolver);
					// The default applies only when evaluation gives null. An empty name
					// expression evaluates to "" and is kept as is.
					attName = evaluateOrDefault(f.getName(), record, attName,
						this.propertyResolver).toString();
					attType = evaluateOrDefault(f.getType(), record, attType,
						this.propertyResolver).toString();
					if (val != null) {
						final MimeBodyPart objPart = new MimeBodyPart();
						objPart.setDisposition(Part.ATTACHMENT);
						objPart.setDataHandler(new DataHandler(
							new ObjectDataSource(val, attType, attName)));
						objPart.setFileName(attName);
						multipart.addBodyPart(objPart);
					}
				}
			}
			// Add all parts to the message
			message.setContent(multipart);
		} else {
			// No attachments, just send the text
			// Get the text of message and set it
			// as either plain or HTML
			String msg = evaluateToString(messageProperties.getValues(
				"MessageBody"), record);
			if (msg == null) {
				msg = "";
			}
			if (msg.indexOf("<html>") >= 0
					|| msg.indexOf("<HTML>") >= 0) {
				// HTML message
				message.setDataHandler(new DataHandler(
					new HtmlDataSource(msg, null)));
			} else {
				// Plain text is declared as UTF-8 here, matching the UTF-8 default of
				// HtmlDataSource.
				message.setText(msg, "utf-8");
			}
		}
		// Set current date
		message.setSentDate(new Date());
		// Set default mailer name
		message.setHeader("X-Mailer",
			"TordaRel (www.tordarel.com)");
		// Set additional user provided headers if any
		if (extraHeaderNames != null) {
			// Each extra property key becomes a header of the same name. Headers whose
			// alternatives all evaluate to null or empty are left out.
			for (String hdr: extraHeaderNames) {
				String val = evaluateToString(
					messageProperties.getValues(hdr), record);
				if (val != null)
					message.setHeader(hdr, val);
			}
		}
		// Return complete message
		message.saveChanges();
		return message;
	}
	
	/**
	 * Given a list of possible values, return the first evaluation
	 * result as a string
	 * 
	 * @param valueExpressions
	 * @param record
	 * @return the first non-empty result converted to string, or null
	 */
	String evaluateToString(ArrayList<String> valueExpressions,
			DataRecord record) {
		// Returns null when no alternative gives a usable value, which is the case callers check
		// with isEmpty or null.
		final Object r = evaluateFirst(valueExpressions, record);
		return r != null ? r.toString() : null;
	}
	
	/**
	 * Given a list of possible values, return the first evaluation
	 * result
	 * 
	 * @param valueExpressions
	 * @param record
	 * @return the first non-empty result, or null
	 */
	Object evaluateFirst(ArrayList<String> valueExpressions,
			DataRecord record) {
		// A missing key, such as no "Cc" in the message properties, gives a null list, and the
		// method returns null.
		if (valueExpressions == null || valueExpressions.size() == 0)
			return null;
		Object r = null;
		// Walk through list
		for (int i = 0; i < valueExpressions.size(); i++) {
			// Evaluate each item
			r = evaluate(valueExpressions.get(i), record,
				propertyResolver);
			// A value counts if it is non-null and either not a String or a non-empty String. For
			// example, ["$email", "$backup"] with email empty returns the backup value; a byte[]
			// is accepted even with zero length.
			if (r != null && (!(r instanceof String)
				|| r.toString().length() > 0)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Evaluate parts of a String.
	 * Parts of a string in the form of $field are substituted by values
	 * of the record fields; the result is then passed through the
	 * property resolver.
	 * A reference to a byte field returns the field value itself.
	 * @param s String expression
	 * @param record record providing field values
	 * @param resolver property resolver, may be null
	 * @return the evaluated value
	 */
	private static Object evaluate(String s, DataRecord record, PropertyRefResolver resolver) {
		// Null and empty expressions are returned unchanged, without the resolver, so
		// evaluate(null) is null and evaluate("") is "".
		if (StringUtils.isEmpty(s))
			// Empty expression is returned as is
			return s;
		// No substitutions unless marked otherwise
		String r = s;

		// First extract all field references marked by $, left to right
		Matcher m = fieldPattern.matcher(s);
		// preview stays null when there is no reference, so r stays s and only the resolver is
		// applied.
		StringBuilder preview = null;
		int lastPosition = 0;
		
		// Replace each reference
		while (m.find()) {
			// Worked case: "Dear $first $last" with first="Ann" and last=null. "Dear " and "Ann"
			// are appended and lastPosition becomes 11; then " " and "" are added, giving "Dear
			// Ann ".
			if (null == preview) {
				// Allocate buffer as needed
				preview = new StringBuilder();
			}
			
			// Extract the field name (group #2)
			String fldName = m.group(2);
			// Does this record have a field with such a name?
			if (!record.hasField(fldName)) {
				// This is an error in configuration
				throw new FieldNotFoundException(record, fldName);
			}
			
			// A byte field is returned as its raw value
			final DataField df = record.getField(fldName); 
			// Returns at once on a byte field, dropping the text around it and any other
			// references and skipping the resolver; for example, "x$payload" yields only the
			// payload bytes.
			if (df instanceof ByteDataField)
				return df.getValue();
			
			// Otherwise substitute the value as text
			// Just copy characters from last position to the match
			preview.append(s.substring(lastPosition, m.start()));
			// Then add the field value
			if (df.getValue() != null)
				preview.append(df.getValue().toString());
			else
				preview.append("");
			// Then update the last position for the next loop
			// or for string end addition
			lastPosition = m.end();
		}
	
		// Appends the text after the last reference, which is empty when the expression ends with
		// a reference.
		if (null != preview) {
			// Some substitutions done => concatenate tail
			preview.append(s.substring(lastPosition));
			r = preview.toString();
		}

		// Finally resolve any remaining property references
		if (null != resolver) {
			// Runs after substitution, so property references inside field values are resolved
			// too.
			r = resolver.resolveRef(r);
		}

		return r;
	}

	/**
	 * Evaluate a string and return the given default when the
	 * result is null.
	 * @param s
	 * @param record
	 * @param def default value
	 * @param resolver
	 * @return the evaluated value or the default
	 */
	private static Object evaluateOrDefault(String s, DataRecord record,
			Object def, PropertyRefResolver resolver) {
		// Resolve value
		Object val = evaluate(s, record, resolver);
		
		// Fall back to the default value
		return val != null ? val : def;
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	public static Node fromXML(TransformationGraph graph,
			Element xmlElement) throws XMLConfigurationException,
			AttributeNotFoundException {
		// SSL is read first so that getProto already returns "smtps" when the port key is built
		// further down.
		ComponentXMLAttributes xatt = new ComponentXMLAttributes(
			xmlElement, graph);
		EmailSender w = new EmailSender(xatt.getString("id"));

		if (xatt.exists(XML_SMTP_SSL_ATTRIBUTE)) {
			w.setSslEnabled(xatt.getBoolean(XML_SMTP_SSL_ATTRIBUTE));
		}
		if (xatt.exists(XML_SMTP_SERVER_ATTRIBUTE)) {
			w.getSessionProperties().setProperty("mail.host", xatt.getString(XML_SMTP_SERVER_ATTRIBUTE));
		}
		if (xatt.exists(XML_SMTP_PORT_ATTRIBUTE)) {
			w.getSessionProperties().setProperty("mail." + w.getProto() + ".port", xatt.getString(XML_SMTP_PORT_ATTRIBUTE));
		}
		if (xatt.exists(XML_SMTP_USER_ATTRIBUTE)) {
			w.setSmtpUser(xatt.getString(XML_SMTP_USER_ATTRIBUTE));
		}
		if (xatt.exists(XML_SMTP_PASSWORD_ATTRIBUTE)) {
			w.setSmtpPassword(xatt.getString(XML_SMTP_PASSWORD_ATTRIBUTE));
		}
		if (xatt.exists(XML_SMTP_TLS_ATTRIBUTE)) {
			w.setTlsEnabled(xatt.getBoolean(XML_SMTP_TLS_ATTRIBUTE));
		}
		if (xatt.exists(XML_SMTP_TRUST_SERVER_ATTRIBUTE)
			&& xatt.getBoolean(XML_SMTP_TRUST_SERVER_ATTRIBUTE)) {
			// An empty array tells init to trust all hosts. A false or missing flag leaves
			// trustedHosts null, and then no custom socket factory is set.
			w.setTrustedHosts(new String[0]);
		}
		if (xatt.exists(XML_MESSAGE_ATTRIBUTE)) {
			w.setMessageProperties(xatt.getString(XML_MESSAGE_ATTRIBUTE));
		}
		if (xatt.exists(XML_ATTACHMENTS_ATTRIBUTE)) {
			w.setAttachments(xatt.getString(XML_ATTACHMENTS_ATTRIBUTE));
		}
		if (xatt.exists(XML_IGNORE_FAIL_ATTRIBUTE)) {
			w.setIgnoreFail(xatt.getBoolean(XML_IGNORE_FAIL_ATTRIBUTE));
		}
		
		return w;
	}
	
	public void setMessageProperties(String properties) {
		// The new ExProperties is assigned before parsing. A parse failure therefore leaves it
		// partly filled while extraHeaderNames keeps its previous value.
		messageProperties = new ExProperties();
		try {
			messageProperties.setProperties(properties);
			// Find all headers other than the standard ones
			Set<Object> otherHeaders = new HashSet<Object>();
			// Any key besides the six standard ones becomes a custom header. For example, To,
			// Subject and Reply-To give ["Reply-To"]. HashSet order is arbitrary, so the header
			// order is not fixed.
			otherHeaders.addAll(messageProperties.keySet());
			// Remove all headers statically
			String[] hdrs = {
				"To",
				"From",
				"Cc",
				"Bcc",
				"Subject",
				"MessageBody",
			};
			for (String hdr: hdrs) {
				otherHeaders.remove(hdr);
			}
			extraHeaderNames = otherHeaders.size() > 0 ?
				otherHeaders.toArray(new String[otherHeaders.size()])
				: null;
		} catch (IOException e) {
			log.warn("Could not set extra message properties", e);
		}
	}

	public void setAttachments(String stringCSV) {
		ArrayList<EmailAttachment> c = new ArrayList<EmailAttachment>();
		// Items are split on ";". Items that EmailAttachment.parse rejects with null are dropped,
		// and a fully rejected list leaves an empty array, which createMessage treats as no
		// attachments.
		String[] items = stringCSV.split(";");
		for (String item : items) {
			EmailAttachment attachment = EmailAttachment.parse(item);
			if (attachment != null)
				c.add(attachment);
		}
		attachments = c.toArray(new EmailAttachment[c.size()]);
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		// Requires exactly one input and zero to two outputs. If the port check fails, the
		// metadata check is skipped.
		if (!checkInputPorts(status, 1, 1)
				|| !checkOutputPorts(status, 0, 2, false))
		{
			return status;
		}
		
		// Only output 0 must match the input metadata, because it receives the input record
		// unchanged. Port 1 is filled by field name.
		if (getOutputPort(0) != null)
			checkMetadata(status, getInputPort(0).getMetadata(), getOutputPort(0).getMetadata());
		return status;
	}
	
	@Override
	public void init() throws ComponentNotReadyException {
		// Repeated calls return early, so session properties are not applied twice.
		if(isInitialized()) 
			return;
		super.init();
		
		// mail.host is set only when fromXML saw the smtpServer attribute or a caller put it in
		// the properties.
		if (!(getSessionProperties().containsKey("mail.host"))) {
			throw new ComponentNotReadyException(getId() + " SMTP server not specified");
		}

		if (getSmtpUser() != null) {
			sessionProperties.setProperty(
					"mail." + getProto() + ".auth",
					"true");
		}

		// Retrieve url of the current project 
		contextUrl = getGraph() !=null ?
				getGraph().getRuntimeContext().getContextURL() :
					null;
		
		// Create fields resolver
		propertyResolver = new PropertyRefResolver(
			getGraph().getGraphProperties());

		try {
			// A non-empty host list trusts only those hosts; an empty one trusts all. The factory
			// is stored with put because it is an object, not a string.
			if (getTrustedHosts() != null) {
				MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();
				if (getTrustedHosts().length > 0) {
					socketFactory.setTrustedHosts(getTrustedHosts());
				} else {
					socketFactory.setTrustAllHosts(true);
				}
				sessionProperties.put("mail." + getProto() + ".ssl.socketFactory", socketFactory);
				if (sessionProperties.getProperty("mail.port") != null)
					sessionProperties.put("mail." + getProto() + ".ssl.socketFactory.port",
							sessionProperties.getProperty("mail.port"));	
			}
			// STARTTLS is enabled with protocols limited to TLSv1.2 and TLSv1.3 and with the
			// server identity checked.
			if (isTlsEnabled()) {
				sessionProperties.put("mail." + getProto() + ".ssl.protocols", "TLSv1.2 TLSv1.3");
				sessionProperties.put("mail." + getProto() + ".ssl.checkserveridentity", "true");
				sessionProperties.put("mail." + getProto() + ".starttls.enable", "true");
			}
			
			log.debug("Session properties: " + sessionProperties);
			log.debug("Protocol: " + getProto());
			log.debug("User: " + getSmtpUser());
			log.debug("Password: (not shown)");
			
			// create the mail session
			session = Session.getInstance(sessionProperties);
			
			// The PrintStream flushes automatically, so each line of the session's debug output
			// becomes one log entry through LogOutputStream.flush.
			if (log.isDebugEnabled()) {
				try {
					// redirect smtp debug output to log
					session.setDebugOut(new PrintStream(new EmailSender.LogOutputStream("SMTP session: ", log), true, EmailSender.LogOutputStream.ENCODING));
				} catch (UnsupportedEncodingException e) {
					log.error("Failed to set debug print stream of SMTP session", e);
				}
				session.setDebug(true);
			}
			
		} catch (GeneralSecurityException e) {
			// GeneralSecurityException can only come from building MailSSLSocketFactory above.
			throw new ComponentNotReadyException(getId() + " SMTP connection failure", e);
		}

		// The port counts are checked again here, after the session was built.
		if (inPorts.size() != 1) {
			throw new ComponentNotReadyException(getId() + " exactly one input port has to be defined!");
		}
		if (outPorts.size() > 2) {
			throw new ComponentNotReadyException(getId() + " at most two output ports have to be defined!");
		}

	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		try {
			// One connection is opened per run and shared by every message in execute. Both
			// failure kinds become ComponentNotReadyException.
			transport = session.getTransport(getProto());
			transport.connect(getSmtpUser(), getSmtpPassword());
		} catch (NoSuchProviderException e) {
			throw new ComponentNotReadyException(getId() + " SMTP connection failure", e);
		} catch (MessagingException e) {
			throw new ComponentNotReadyException(getId() + " SMTP connection failure", e);
		}
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		// Closes the connection before the framework's own post-execute step.
		closeTransport();
		super.postExecute();
	}

	@Override
	public synchronized void free() {
		// free also closes the transport. closeTransport skips a transport that is already closed,
		// so calling it twice does no harm.
		closeTransport();
		super.free();
	}

	private void closeTransport() {
		if (transport != null && transport.isConnected()) {
			try {
				transport.close();
			} catch (MessagingException e) {
				log.warn("SMTP connection cannot be closed.", e);
			}
		}
	}

	/**
	 * Created lazily so fromXML can set host and port before init runs.
	 */
	public Properties getSessionProperties() {
		if (sessionProperties == null)
			sessionProperties = new Properties();
		return sessionProperties;
	}

	public void setSessionProperties(Properties sessionProperties) {
		// Replacing the object drops any host or port already stored in the previous one.
		this.sessionProperties = sessionProperties;
	}

	public String getSmtpUser() {
		return smtpUser;
	}

	public void setSmtpUser(String smtpUser) {
		this.smtpUser = smtpUser;
	}

	public String getSmtpPassword() {
		return smtpPassword;
	}

	public void setSmtpPassword(String smtpPassword) {
		this.smtpPassword = smtpPassword;
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
		// Setting SSL changes the key prefix used by later session properties and the transport
		// protocol.
		this.proto = sslEnabled ? "smtps" : "smtp";
	}

	public boolean isIgnoreFail() {
		return ignoreFail;
	}
	public void setIgnoreFail(boolean val) {
		this.ignoreFail = val;
	}

	public String getProto() {
		return proto;
	}

	public boolean isTlsEnabled() {
		return tlsEnabled;
	}

	public void setTlsEnabled(boolean tlsEnabled) {
		this.tlsEnabled = tlsEnabled;
	}

	public String[] getTrustedHosts() {
		return trustedHosts;
	}

	public void setTrustedHosts(String [] trustedHosts) {
		this.trustedHosts = trustedHosts;
	}

    /**
     * Helper class - output stream that redirects debug information to apache.commons.logging logger
     */
    public static class LogOutputStream extends OutputStream {
    	public static final String ENCODING = "UTF-8";
    	/**
    	 * With "\r\n" as the separator, a buffer of exactly "\r\n" is skipped, but "250 OK\r\n" is
    	 * logged with its line break.
    	 */
    	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
        private String prefix;
        private Log log;
        /**
         * Bytes are collected here until flush turns them into one log message.
         */
        private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        /**
         * Constructor.
         * @param prefix - prefix for log messages
         * @param log
         */
        public LogOutputStream(String prefix, Log log) {
            this.prefix = prefix;
            this.log = log;
        }
        public void write(int b) throws IOException {
            buffer.write(b);
        }
        @Override
        public void write(byte[] bytes) throws IOException {
        	buffer.write(bytes);
        }
        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
        	buffer.write(bytes, offset, length);
        }
        @Override
        public void flush() throws IOException {
        	if (buffer.size() > 0) {
	        	// The buffer is decoded as UTF-8, logged with the prefix, and then reset so the
	        	// next flush starts empty.
	        	String bufferString = buffer.toString(ENCODING);	        	
	        	// omit new line messages
	        	if (!LINE_SEPARATOR.equals(bufferString)) {
	        		log.debug(prefix + bufferString);
				}
	        	buffer.reset();
        	}
        }
        @Override
        public void close() throws IOException {
        	flush();
        	// After close, the buffer and log are gone, so the stream cannot be used again.
        	buffer = null;
        	log = null;
        }        
    }
    	
    /**
     * Read-only data source for object attachments; it gives the stream, type and name that the
     * attachment's DataHandler uses.
     */
    static class ObjectDataSource implements DataSource{
    	private Object object;
        private String contentType;
        private String name;
        public ObjectDataSource(Object data, String type, String name) {
            this.object = data;
            this.contentType = type;
            this.name = name;
        }

		@Override
		public InputStream getInputStream() throws IOException {
			byte [] ba;
			// A byte[] is streamed as is. Other values go through String.valueOf and getBytes()
			// with the platform default charset.
			if (object instanceof byte[]) {
				ba = (byte[]) object;
			} else {
				ba = String.valueOf(object).getBytes();
			}
            return new ByteArrayInputStream(ba);
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new IOException("Unsupported");
		}

		@Override
		public String getContentType() {
			// A null type or name falls back to the same defaults createMessage uses.
			return contentType == null ?
					"application/octet-stream" : contentType;
		}

		@Override
		public String getName() {
			return name == null ?
					"attachment.dat" : name;
		}
    }
    
    /**
     * Read-only data source for HTML bodies; a null charset keeps the UTF-8 default.
     */
    static class HtmlDataSource implements DataSource {
    	private String html;
    	private String charset = "UTF-8";

    	public HtmlDataSource(String htm, String cset) {
    		html = htm;
    		if (cset != null)
    			charset = cset;
    	}

    	@Override
		public InputStream getInputStream() throws IOException {
			if (html == null) throw new IOException("Null HTML");
			// The same charset is used for encoding and in the content type, so the declared
			// encoding matches the bytes.
			return new ByteArrayInputStream(html.getBytes(charset));
		}

		@Override
		public OutputStream getOutputStream() throws IOException {
			throw new IOException("Unsupported");
		}

		@Override
		public String getContentType() {
			return "text/html; charset=" + charset;
		}

		@Override
		public String getName() {
			// The name is the class name, because HTML body parts are not given a file name.
			return this.getClass().getName();
		}
    }
}
