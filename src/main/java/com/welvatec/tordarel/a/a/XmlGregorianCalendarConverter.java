/*
 * Produces XMLGregorianCalendar values from a DatatypeFactory created once per converter. Text is
 * parsed directly as an XML date-time. Any other value is first turned into a Calendar by a
 * BeanUtils CalendarConverter and then passed to the factory as a GregorianCalendar.
 */
package com.welvatec.tordarel.a.a;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.beanutils.converters.CalendarConverter;

/**
 * Converts to XMLGregorianCalendar. Non-textual values are first converted using a CalendarConverter.
 */
public class XmlGregorianCalendarConverter extends AbstractConverter {
	private DatatypeFactory datatypeFactory;
	private CalendarConverter calendarConverter;
	   
	/**
	 * A missing or misconfigured DatatypeFactory surfaces here as an unchecked RuntimeException.
	 * Building the converter, and with it ConverterRegistry.registerConverters, then fails,
	 * instead of a later conversion.
	 */
	public XmlGregorianCalendarConverter() {
		super();
		calendarConverter = new CalendarConverter(); 
	    try {
	        this.datatypeFactory = DatatypeFactory.newInstance(); 
	    } catch (DatatypeConfigurationException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	public Object convertToType(Class type, Object value) {
		if (value instanceof CharSequence) {
			try {
				return datatypeFactory.newXMLGregorianCalendar(value.toString());
			} catch (IllegalArgumentException e) {
				throw new ConversionException("Cannot convert " + value + " to " + type, e);
			}
		} else {
			// Calendar.class is passed as the target whatever type was requested, so the delegate
			// applies its Calendar rules to Date, Calendar and other sources.
			Object gcValue = calendarConverter.convert(Calendar.class, value);
			if (gcValue instanceof GregorianCalendar) {
				return datatypeFactory.newXMLGregorianCalendar((GregorianCalendar) gcValue);
			}
			else if (gcValue instanceof Calendar) {
				Calendar cal = (Calendar) gcValue;
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTimeInMillis(cal.getTimeInMillis());
				return datatypeFactory.newXMLGregorianCalendar(gc);
			}
			
		} 
		// Reached only when the calendar step returns something that is not a Calendar.
		throw new ConversionException("Cannot convert " + value + " to " + type);
	}
	
	protected Class getDefaultType() {
		return XMLGregorianCalendar.class;
	}

}
