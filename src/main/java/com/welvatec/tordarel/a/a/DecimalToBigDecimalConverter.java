/*
 * Converts to BigDecimal, unwrapping an aldetec Decimal through getBigDecimal and sending every
 * other case to a BeanUtils BigDecimalConverter.
 */
package com.welvatec.tordarel.a.a;

import java.math.BigDecimal;

import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.aldetec.data.primitive.Decimal;

/**
 * A Converter implementation that converts from aldetec Decimal to BigDecimal if required.  
 */
public class DecimalToBigDecimalConverter implements Converter {

	private BigDecimalConverter bigDecimalConverter = new BigDecimalConverter();

	public DecimalToBigDecimalConverter() {
		super();
	}

	public Object convert(Class type, Object value) {
		// The shortcut needs both a Decimal source and exactly BigDecimal as the target.
		if (value instanceof Decimal && BigDecimal.class.equals(type)) {
			return ((Decimal) value).getBigDecimal();
		}
		return bigDecimalConverter.convert(type, value);
	}

}
