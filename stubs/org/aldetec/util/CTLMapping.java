/* Stand-in of the ETL engine's CTL mapping (the engine is not part of this code). */
package org.aldetec.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.Node;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataRecordMetadata;

/**
 * Maps named input records to named output records. Runs a plain subset of CTL: an optional
 * {@code //#CTL2} header and {@code function integer transform() { ... return ALL; }} wrapper
 * around statements {@code $out.R.field = expr;}, where R is a record's index or name and expr is
 * {@code $in.R.field}, a string, number, boolean or null literal, or {@code +} of those. Without
 * code, fields are copied by name from the input records to the output records.
 */
public class CTLMapping {

	/** The message for a missing field of one input or output record; {0} is the field name. */
	public static class MissingRecordFieldMessage {
		private final boolean output;
		private final String recordName;
		private final String pattern;

		private MissingRecordFieldMessage(boolean output, String recordName, String pattern) {
			this.output = output;
			this.recordName = recordName;
			this.pattern = pattern;
		}

		public static MissingRecordFieldMessage newInputFieldMessage(String recordName, String pattern) {
			return new MissingRecordFieldMessage(false, recordName, pattern);
		}

		public static MissingRecordFieldMessage newOutputFieldMessage(String recordName, String pattern) {
			return new MissingRecordFieldMessage(true, recordName, pattern);
		}
	}

	private static final Pattern TOKEN = Pattern.compile("\\s+|//[^\\n]*|/\\*(?s:.*?)\\*/"
			+ "|(\\$(?:in|out)\\.\\w+\\.\\w+)|(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*')"
			+ "|(-?\\d+(?:\\.\\d+)?)[LlDd]?|(\\w+|[{}()=;+])");

	private final String name;
	private final Node component;
	private String code;
	private final List<String> inNames = new ArrayList<String>();
	private final List<DataRecordMetadata> inMetadata = new ArrayList<DataRecordMetadata>();
	private final List<DataRecord> inRecords = new ArrayList<DataRecord>();
	private final List<String> outNames = new ArrayList<String>();
	private final List<DataRecord> outRecords = new ArrayList<DataRecord>();
	private final Map<String, Map<String, Object>> defaults = new HashMap<String, Map<String, Object>>();
	/** Each assignment: output record, output field, then the terms summed (int[] {record, field} or a literal). */
	private final List<Object[]> assignments = new ArrayList<Object[]>();
	private final List<DataFieldMetadata> usedInputFields = new ArrayList<DataFieldMetadata>();

	public CTLMapping(String name, Node component) {
		this.name = name;
		this.component = component;
	}

	public void setTransformation(String code) {
		this.code = code;
	}

	public DataRecord addInputMetadata(String name, DataRecordMetadata metadata) {
		DataRecord record = newRecord(metadata);
		inNames.add(name);
		inMetadata.add(metadata);
		inRecords.add(record);
		return record;
	}

	public void addInputRecord(String name, DataRecord record) {
		inNames.add(name);
		inMetadata.add(record != null ? record.getMetadata() : null);
		inRecords.add(record);
	}

	public DataRecord addOutputMetadata(String name, DataRecordMetadata metadata) {
		DataRecord record = newRecord(metadata);
		outNames.add(name);
		outRecords.add(record);
		return record;
	}

	private static DataRecord newRecord(DataRecordMetadata metadata) {
		if (metadata == null) {
			return null;
		}
		DataRecord record = DataRecordFactory.newRecord(metadata);
		record.init();
		return record;
	}

	/** The value the output field gets at the start of each execute. */
	public void setDefaultOutputValue(String recordName, String fieldName, Object value) {
		Map<String, Object> values = defaults.get(recordName);
		if (values == null) {
			defaults.put(recordName, values = new LinkedHashMap<String, Object>());
		}
		values.put(fieldName, value);
	}

	public DataRecord getInputRecord(String name) {
		int i = inNames.indexOf(name);
		return i < 0 ? null : inRecords.get(i);
	}

	public DataRecord getOutputRecord(String name) {
		int i = outNames.indexOf(name);
		return i < 0 ? null : outRecords.get(i);
	}

	/** Parses the code and resolves its records and fields. */
	public void init(String attributeName, MissingRecordFieldMessage... messages) throws ComponentNotReadyException {
		assignments.clear();
		usedInputFields.clear();
		if (code == null || code.trim().isEmpty()) {
			initCopyByName();
			return;
		}
		List<String> tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(code);
		int end = 0;
		while (m.lookingAt()) {
			for (int g = 1; g <= 4; g++) {
				if (m.group(g) != null) {
					tokens.add(m.group(g));
				}
			}
			end = m.end();
			m.region(end, code.length());
		}
		if (end < code.length()) {
			throw notReady(attributeName, "Syntax error at: " + code.substring(end).trim());
		}
		String text = String.join(" ", tokens);
		String wrapper = "function integer transform ( ) { ";
		if (text.startsWith(wrapper) && text.endsWith(" return ALL ; }")) {
			tokens = tokens.subList(6, tokens.size() - 4);
		}
		int i = 0;
		while (i < tokens.size()) {
			String target = tokens.get(i);
			if (!target.startsWith("$out.") || i + 2 >= tokens.size() || !tokens.get(i + 1).equals("=")) {
				throw notReady(attributeName, "Syntax error at: " + target);
			}
			List<Object> statement = new ArrayList<Object>();
			statement.add(resolve(target, attributeName, messages));
			i += 2;
			while (true) {
				String token = tokens.get(i);
				statement.add(token.startsWith("$in.") ? resolve(token, attributeName, messages) : literal(token, attributeName));
				i++;
				if (i < tokens.size() && tokens.get(i).equals("+") && i + 1 < tokens.size()) {
					i++;
				} else if (i < tokens.size() && tokens.get(i).equals(";")) {
					i++;
					break;
				} else {
					throw notReady(attributeName, "Syntax error: ';' expected after " + token);
				}
			}
			assignments.add(statement.toArray());
		}
	}

	private void initCopyByName() {
		for (int o = 0; o < outRecords.size(); o++) {
			DataRecordMetadata out = outRecords.get(o) == null ? null : outRecords.get(o).getMetadata();
			for (int f = 0; out != null && f < out.getNumFields(); f++) {
				for (int r = 0; r < inMetadata.size(); r++) {
					int i = inMetadata.get(r) == null ? -1 : inMetadata.get(r).getFieldPosition(out.getField(f).getName());
					if (i >= 0) {
						assignments.add(new Object[] { new int[] { o, f }, new int[] { r, i } });
						usedInputFields.add(inMetadata.get(r).getField(i));
						break;
					}
				}
			}
		}
	}

	/** Resolves $in.R.field or $out.R.field to {record index, field index}. */
	private int[] resolve(String reference, String attributeName, MissingRecordFieldMessage[] messages)
			throws ComponentNotReadyException {
		String[] parts = reference.split("\\.");
		boolean output = parts[0].equals("$out");
		List<String> names = output ? outNames : inNames;
		int r = parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : names.indexOf(parts[1]);
		if (r < 0 || r >= names.size()) {
			throw notReady(attributeName, "No such record: " + reference);
		}
		DataRecordMetadata metadata = output ? (outRecords.get(r) == null ? null : outRecords.get(r).getMetadata()) : inMetadata.get(r);
		int f = metadata == null ? -1 : metadata.getFieldPosition(parts[2]);
		if (f < 0 && metadata != null) {
			// a field may also be named by its label (e.g. an environment variable's name)
			for (int i = 0; i < metadata.getNumFields(); i++) {
				if (parts[2].equals(metadata.getField(i).getLabel())) {
					f = i;
				}
			}
		}
		if (f < 0) {
			for (MissingRecordFieldMessage message : messages) {
				if (message.output == output && message.recordName.equals(names.get(r))) {
					throw notReady(attributeName, MessageFormat.format(message.pattern, parts[2]));
				}
			}
			throw notReady(attributeName, "No such field: " + reference);
		}
		if (!output) {
			usedInputFields.add(metadata.getField(f));
		}
		return new int[] { r, f };
	}

	private Object literal(String token, String attributeName) throws ComponentNotReadyException {
		char c = token.charAt(0);
		if (c == '"' || c == '\'') {
			StringBuilder s = new StringBuilder();
			for (int i = 1; i < token.length() - 1; i++) {
				char escaped = token.charAt(i) == '\\' ? token.charAt(++i) : 0;
				s.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped != 0 ? escaped : token.charAt(i));
			}
			return s.toString();
		}
		if (c == '-' || Character.isDigit(c)) {
			return token.contains(".") ? (Object) Double.valueOf(token) : (Object) Long.valueOf(token);
		}
		if (token.equals("true") || token.equals("false")) {
			return Boolean.valueOf(token);
		}
		if (token.equals("null")) {
			return null;
		}
		throw notReady(attributeName, "Syntax error at: " + token);
	}

	private ComponentNotReadyException notReady(String attributeName, String message) {
		return new ComponentNotReadyException(name + " (" + attributeName + ") of " + component.getId() + ": " + message);
	}

	/** The input fields the code (or the copy by name) reads. */
	public List<DataFieldMetadata> findUsedInputFields(TransformationGraph graph) {
		return usedInputFields;
	}

	public void preExecute() {
	}

	/** Resets the output records to their defaults, then runs the code (or the copy by name). */
	public void execute() {
		for (int o = 0; o < outRecords.size(); o++) {
			DataRecord out = outRecords.get(o);
			if (out == null) {
				continue;
			}
			for (int f = 0; f < out.getNumFields(); f++) {
				out.getField(f).setValue(null);
			}
			Map<String, Object> values = defaults.get(outNames.get(o));
			if (values != null) {
				for (Map.Entry<String, Object> value : values.entrySet()) {
					out.getField(value.getKey()).setValue(value.getValue());
				}
			}
		}
		for (Object[] statement : assignments) {
			Object value = null;
			for (int t = 1; t < statement.length; t++) {
				Object term = statement[t];
				if (term instanceof int[]) {
					term = inRecords.get(((int[]) term)[0]).getField(((int[]) term)[1]).getValue();
				}
				value = t == 1 ? term : plus(value, term);
			}
			int[] target = (int[]) statement[0];
			outRecords.get(target[0]).getField(target[1]).setValue(value);
		}
	}

	private static Object plus(Object a, Object b) {
		if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)) {
			return ((Number) a).longValue() + ((Number) b).longValue();
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number) a).doubleValue() + ((Number) b).doubleValue();
		}
		return String.valueOf(a) + b;
	}

	public void postExecute() {
	}
}
