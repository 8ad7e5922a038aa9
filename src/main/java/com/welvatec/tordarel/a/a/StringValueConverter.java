package com.welvatec.tordarel.a.a;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.beanutils.converters.StringConverter;

/**
 * StringValueConverter uses StringConverter to convert to String but also considers JAXB-generated
 * XMLGregorianCalendar and Calendar, printed in XML datetime format.
 */
public class StringValueConverter extends AbstractConverter {
	private StringConverter stringConverter = new StringConverter(); 
	
	public Object convertToType(Class type, Object value) {
		// Checked first so any Calendar, GregorianCalendar included, prints as XML dateTime with
		// its own zone offset.
		if (value instanceof Calendar) {
			return DatatypeConverter.printDateTime((Calendar) value);
		} else if (value instanceof XMLGregorianCalendar) {
			return ((XMLGregorianCalendar) value).toXMLFormat();
		} 
		
        // Any other value is left to BeanUtils StringConverter.
        return stringConverter.convert(type, value);
	}

	protected Class getDefaultType() {
		return String.class;
	}
	
}
