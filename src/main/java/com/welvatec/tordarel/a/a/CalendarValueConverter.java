/*
 * Converts values to Calendar, parsing text as XML Schema dateTime and passing any other value to
 * a BeanUtils CalendarConverter.
 */
package com.welvatec.tordarel.a.a;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.beanutils.converters.CalendarConverter;

/**
 * Modified calendar value converter to parse CharSeq/String to datetime using DatatypeConverter rather than java SimpleDateFormat.
 */
public final class CalendarValueConverter extends AbstractConverter {
	private CalendarConverter calendarConverter = new CalendarConverter();
	
	@Override
	public Object convertToType(Class type, Object value) {
		if (value instanceof CharSequence) {
			try {
				return DatatypeConverter.parseDateTime(value.toString());
			} catch (IllegalArgumentException e) {
				// Unparsable text is rethrown as ConversionException with the parse error as
				// cause, so callers see one exception type for both paths.
				throw new ConversionException("Cannot convert " + value + " to " + type, e);
			}
		} 
		return calendarConverter.convert(type, value);
	}

    protected Class getDefaultType() {
        return Calendar.class;
    }

}
