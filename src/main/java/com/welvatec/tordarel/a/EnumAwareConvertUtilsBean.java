/*
 * Changes converter lookup so that every conversion with an enum on either side goes to the
 * converter registered for Enum, and leaves all other pairs to the normal lookup.
 */
package com.welvatec.tordarel.a;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;

/**
 * This ConvertUtilsBean implementation always converts enums using EnumConverter.
 */
public class EnumAwareConvertUtilsBean extends ConvertUtilsBean {

	@Override
	public Converter lookup(Class sourceType, Class targetType) {
		if (isEnumType(sourceType) || isEnumType(targetType)) {
			return lookup(Enum.class);
		} else {
			return super.lookup(sourceType, targetType);
		}
	}
	
	private final boolean isEnumType(Class<?> type) {
		return (type != null) && type.isEnum();
	}
	
}
