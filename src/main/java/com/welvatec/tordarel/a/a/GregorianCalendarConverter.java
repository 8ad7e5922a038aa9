/*
 * Builds a GregorianCalendar from dates, calendars, XMLGregorianCalendar values or XML Schema
 * dateTime text. Text is parsed into a Calendar and then sent back through the same method, so it
 * ends in one of the non-text branches.
 */
package com.welvatec.tordarel.a.a;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;

/**
 * Converts a value into GregorianCalendar.
 * It can convert java Date, Calendar and XMLGregorianCalendar values, CharSequences can be converted as well.
 * <p/>
 * Note: CharSequence is parsed using DatatypeConverter, NOT Date format
 */
public class GregorianCalendarConverter extends AbstractConverter {
	protected Object convertToType(Class type, Object value) throws Throwable {
		// Also covers java.sql Date, Time and Timestamp, which extend Date; the new calendar takes
		// the JVM default zone and only the millisecond instant is copied.
		if (value instanceof Date) {
			Date date = (Date) value;
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(date.getTime());
			return calendar;
		} else if (value instanceof GregorianCalendar) {
			// Returned as the same object, so later changes made by the caller also affect the
			// source.
			return value;
		} else if (value instanceof Calendar) {
			Calendar cal = (Calendar) value;
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeZone(cal.getTimeZone());
			gc.setLenient(cal.isLenient());
			gc.setTimeInMillis(cal.getTimeInMillis());
			return gc;
		} else if (value instanceof XMLGregorianCalendar) {
			return ((XMLGregorianCalendar) value).toGregorianCalendar();
		} else if (value instanceof CharSequence) {
			try {
				Calendar cal = DatatypeConverter.parseDateTime(value.toString());
				// The recursive call lands in the GregorianCalendar branch or the Calendar branch,
				// depending on the class the parser returns.
				return convertToType(getDefaultType(), cal);
			} catch (IllegalArgumentException e) {
				throw new ConversionException("Cannot convert to GregorianCalendar " + value, e);
			}
		} else {
			throw new ConversionException("Cannot create GregorianCalednar from " + value);
		}
	}

	protected Class getDefaultType() {
		return GregorianCalendar.class;
	}

}
