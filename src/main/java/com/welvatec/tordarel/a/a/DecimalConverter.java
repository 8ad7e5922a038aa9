/*
 * Converts numbers and strings to the aldetec Decimal type by dispatching on the source's runtime
 * class to the matching DecimalFactory overload; any other source raises ConversionException.
 */
package com.welvatec.tordarel.a.a;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;
import org.aldetec.data.primitive.Decimal;
import org.aldetec.data.primitive.DecimalFactory;

/**
 * Converter capable of converting to Decimal.
 */
public class DecimalConverter extends AbstractConverter {

	protected Object convertToType(Class type, Object value) throws Throwable {
		if (value instanceof BigDecimal) {
			return DecimalFactory.getDecimal((BigDecimal) value);
		} else if (value instanceof BigInteger) {
			// BigInteger is widened to an unscaled BigDecimal so it can use the BigDecimal
			// overload.
			return DecimalFactory.getDecimal(new BigDecimal((BigInteger)value));
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return DecimalFactory.getDecimal(((Number) value).intValue());
		} else if (value instanceof Float || value instanceof Double) {
			// Float goes through doubleValue, so 0.1f reaches the factory as its binary value
			// widened to double, not as the text 0.1.
			return DecimalFactory.getDecimal(((Number) value).doubleValue());
		} else if (value instanceof Long) {
			return DecimalFactory.getDecimal(((Number) value).longValue());
		} else if (value instanceof String) {
			try {
				return DecimalFactory.getDecimal((String) value);
			} catch (NumberFormatException e) {
				throw new ConversionException("Cannot convert " + value + " to " + type, e);
			}
		}
		// Reached by any other source, including a Character or a CloverString, since String is
		// final and only exact String values take the parsing branch.
		throw new ConversionException("Cannot convert " + value + " to " + type);
	}

	protected Class getDefaultType() {
		return Decimal.class;
	}

}
