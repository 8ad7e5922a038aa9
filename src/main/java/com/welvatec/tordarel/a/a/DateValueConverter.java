/*
 * Converts values to java.util.Date, turning an XMLGregorianCalendar into the instant it denotes
 * and leaving every other source to a BeanUtils DateConverter.
 */
package com.welvatec.tordarel.a.a;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.beanutils.converters.DateConverter;

/**
 * DateValueConverter uses DateConverter to convert to a Date but with
 * special handling of jaxb's XMLGregorianCalendar.
 */
public class DateValueConverter extends AbstractConverter {
    private DateConverter dateConverter;
    
    public DateValueConverter() {
        this.dateConverter = new DateConverter();
    }

	protected Object convertToType(Class type, Object value) throws Throwable {
        if (value instanceof XMLGregorianCalendar) {
            // getTime yields the instant in milliseconds, so the resulting Date carries no time
            // zone of its own.
            return ((XMLGregorianCalendar) value).toGregorianCalendar().getTime();
        }
        
        return dateConverter.convert(type, value);
	}

	protected Class getDefaultType() {
		return Date.class;
	}

}
