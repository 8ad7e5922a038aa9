/* Stand-in of the ETL engine's data field (the engine is not part of this code).
 * Holds one value of its metadata's type: String, Integer, Long, Double, Decimal,
 * Boolean, Date or byte[] (ByteDataField); null is no value. */
package org.aldetec.data;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.aldetec.data.primitive.Decimal;
import org.aldetec.data.primitive.DecimalFactory;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.util.bytes.CloverBuffer;

public class DataField {

	/** Text form of a date value. */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final DataFieldMetadata metadata;
	private Object value;

	public DataField(DataFieldMetadata metadata) {
		this.metadata = metadata;
	}

	public DataFieldMetadata getMetadata() {
		return metadata;
	}

	public boolean isNull() {
		return value == null;
	}

	public Object getValue() {
		return value;
	}

	/** Sets the value, converting a number or text to the field's type. */
	public void setValue(Object v) {
		value = v == null ? null : convert(v);
	}

	/** Clears the value when isNull; a field is null until it gets a value. */
	public void setNull(boolean isNull) {
		if (isNull) {
			value = null;
		}
	}

	/** Sets the value from its text form; empty text is null. */
	public void fromString(String s) {
		setValue(s == null || s.isEmpty() ? null : s);
	}

	private Object convert(Object v) {
		String s = v.toString().trim();
		switch (metadata.getDataType()) {
		case INTEGER:
			return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(s);
		case LONG:
			return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(s);
		case NUMBER:
			return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(s);
		case DECIMAL:
			return v instanceof Decimal ? v : DecimalFactory.getDecimal(s);
		case BOOLEAN:
			return v instanceof Boolean ? v : Boolean.valueOf(s);
		case DATE:
			try {
				return v instanceof Date ? v : new SimpleDateFormat(DATE_FORMAT).parse(s);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Not a date (" + DATE_FORMAT + "): " + s, e);
			}
		case BYTE:
			return v instanceof byte[] ? v : v.toString().getBytes(StandardCharsets.UTF_8);
		default:
			return v.toString();
		}
	}

	public void serialize(CloverBuffer buffer) {
		if (value == null) {
			buffer.put((byte) 0);
			return;
		}
		buffer.put((byte) 1);
		switch (metadata.getDataType()) {
		case INTEGER: buffer.putInt((Integer) value); break;
		case LONG: buffer.putLong((Long) value); break;
		case NUMBER: buffer.putDouble((Double) value); break;
		case BOOLEAN: buffer.put((byte) ((Boolean) value ? 1 : 0)); break;
		case DATE: buffer.putLong(((Date) value).getTime()); break;
		case BYTE: putBytes(buffer, (byte[]) value); break;
		default: putBytes(buffer, value.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	public void deserialize(CloverBuffer buffer) {
		if (buffer.get() == 0) {
			value = null;
			return;
		}
		switch (metadata.getDataType()) {
		case INTEGER: value = buffer.getInt(); break;
		case LONG: value = buffer.getLong(); break;
		case NUMBER: value = buffer.getDouble(); break;
		case BOOLEAN: value = buffer.get() == 1; break;
		case DATE: value = new Date(buffer.getLong()); break;
		case BYTE: value = getBytes(buffer); break;
		default: setValue(new String(getBytes(buffer), StandardCharsets.UTF_8));
		}
	}

	private static void putBytes(CloverBuffer buffer, byte[] bytes) {
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	private static byte[] getBytes(CloverBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return bytes;
	}

	/** The value's text form (dates as DATE_FORMAT, bytes as UTF-8); empty for null. */
	public String toString() {
		if (value == null) {
			return "";
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		}
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
	}
}
