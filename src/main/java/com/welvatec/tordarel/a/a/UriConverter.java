/*
 * Builds a java.net.URI from a String or a URL, wrapping syntax errors in ConversionException.
 */
package com.welvatec.tordarel.a.a;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;

/**
 * URI converter that is capable of converting from String and java.net.URL into URI.
 */
public class UriConverter extends AbstractConverter {

	protected Object convertToType(Class type, Object value) throws Throwable {
		// Only exact String values are parsed; a CloverString or other CharSequence falls through
		// to the final error.
		if (value instanceof String) {
			String s = (String) value;
			try {
				return new URI(s);
			} catch (URISyntaxException e) {
				// Text with an illegal character, such as "a b" with its space, fails here.
				throw new ConversionException("Cannot create URI from " + value, e);
			}
		} else if (value instanceof URL) {
			try {
				return new URI(value.toString());
			} catch (URISyntaxException e) {
				throw new ConversionException("Cannot create URI from " + value, e);
			}
		} else {
			throw new ConversionException("Cannot create URI from " + value);
		}
	}

	protected Class getDefaultType() {
		return URI.class;
	}

}
