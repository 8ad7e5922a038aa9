/*
 * Converts in both directions between enum constants and their names: text becomes a constant of
 * the requested enum class, and a constant becomes its name.
 */
package com.welvatec.tordarel.a.a;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;
import org.aldetec.util.string.CloverString;

/**
 * Converts enum to and from textual representation.
 */
public final class EnumConverter implements Converter {
	
	@SuppressWarnings("unchecked")
	public Object convert(Class type, Object value) {
		if (type.isEnum() && (value instanceof CharSequence)) {
			try {
				// Lookup is by exact, case-sensitive constant name, so "red" does not match a
				// constant RED and ends in ConversionException.
				return Enum.valueOf(type, value.toString());
			} catch (IllegalArgumentException e) {
				throw new ConversionException("Value '" + value + "' cannot be converted to enumerated constant of " + type.getName());
			}
		} else if (value instanceof Enum) {
			// Enum -> textual representation
			Enum constant = (Enum) value;
			if (CloverString.class.equals(type)) {
				return new CloverString(constant.name());
			} else {
				return constant.name();
			}
		} else {
			throw new ConversionException("Value '" + value + "' cannot be converted to a value of type " + type.getName());
		}
	}

}
