package com.welvatec.tordarel.a.a;

import org.apache.commons.beanutils.Converter;
import org.aldetec.util.string.CloverString;

/**
 * Converts object to Clover String.
 * The object is converted to String and then the result is converted to Clover String.
 */
public class CloverStringConverter implements Converter {
	private StringValueConverter stringValueConverter = new StringValueConverter();

	public Object convert(Class type, Object value) {
        // Reuses the String rules, so calendars become XML dateTime text. A null result stays null
        // instead of being wrapped.
        String s = (String) stringValueConverter.convert(type, value);
        return (s == null) ? null : new CloverString(s);
	}

}
