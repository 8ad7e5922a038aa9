/*
 * Builds one shared table from target class to converter and routes each conversion request
 * through it. getInstance creates the registry once and fills it through registerConverters. That
 * method installs BeanUtils converters for primitives, wrappers, SQL and URL types, then this
 * package's own converters for dates, calendars, URIs, enums and decimals. convert handles a null
 * target, a null source and an already compatible source itself, and hands everything else to the
 * EnumAwareConvertUtilsBean, so registerConverters must have run before convert is called.
 */
package com.welvatec.tordarel.a;

import com.welvatec.tordarel.a.a.EnumConverter;
import com.welvatec.tordarel.a.a.XmlGregorianCalendarConverter;
import com.welvatec.tordarel.a.a.GregorianCalendarConverter;
import com.welvatec.tordarel.a.a.DecimalToBigDecimalConverter;
import com.welvatec.tordarel.a.a.CalendarValueConverter;
import com.welvatec.tordarel.a.a.UriConverter;
import com.welvatec.tordarel.a.a.CloverStringConverter;
import com.welvatec.tordarel.a.a.DecimalConverter;
import com.welvatec.tordarel.a.a.DateValueConverter;
import com.welvatec.tordarel.a.a.StringValueConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.converters.BigIntegerConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.beanutils.converters.SqlDateConverter;
import org.apache.commons.beanutils.converters.SqlTimeConverter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;
import org.apache.commons.beanutils.converters.URLConverter;
import org.aldetec.data.primitive.Decimal;
import org.aldetec.util.string.CloverString;

/**
 * Registry holding converters.
 */
public class ConverterRegistry {

    /**
     * Created lazily by getInstance and only assigned under its lock; stays null until the first
     * call.
     */
    private static ConverterRegistry instance;

    /**
     * Utility converter used to convert data.
     */
    protected ConvertUtilsBean convertUtils;

    /**
     * Returns a singleton-like instance of the registry.
     * @return the shared registry, created and populated on first call
     */
    public static synchronized ConverterRegistry getInstance() {
        // The check and the filling both run while holding the class lock, so a second caller
        // blocks until the first has registered every converter and then gets that same instance.
        if (instance == null) {
            instance = new ConverterRegistry();
            instance.registerConverters();
        }
        return instance;
    }

    /**
     * Replaces convertUtils with a new bean each time it runs. Each register call stores the
     * converter under its class, so a later entry for the same class overrides an earlier one.
     */
    protected void registerConverters() {
        // register BeanUtils-registered converters
        //
        // note: primitive types get converters with a default value,
        // boxed types get converters without one
        //
        convertUtils = new EnumAwareConvertUtilsBean();
        convertUtils.deregister();
        convertUtils.register(new BigIntegerConverter(), BigInteger.class);
        convertUtils.register(new BooleanConverter(Boolean.FALSE), Boolean.TYPE);
        convertUtils.register(new BooleanConverter(), Boolean.class);
        convertUtils.register(new CharacterConverter(Character.valueOf((char) 0)), Character.TYPE);
        convertUtils.register(new CharacterConverter(), Character.class);
        convertUtils.register(new ByteConverter(Byte.valueOf((byte) 0)), Byte.TYPE);
        convertUtils.register(new ByteConverter(), Byte.class);
        convertUtils.register(new DoubleConverter(Double.valueOf(0)), Double.TYPE);
        convertUtils.register(new DoubleConverter(), Double.class);
        convertUtils.register(new FloatConverter(Float.valueOf(0.0f)), Float.TYPE);
        convertUtils.register(new FloatConverter(), Float.class);
        // With a default, a primitive target does not fail. For example, convert(null, int.class)
        // passes the null on and this IntegerConverter returns 0; the boxed converter on the next
        // line has no default and throws ConversionException instead.
        convertUtils.register(new IntegerConverter(Integer.valueOf(0)), Integer.TYPE);
        convertUtils.register(new IntegerConverter(), Integer.class);
        convertUtils.register(new LongConverter(Long.valueOf(0l)), Long.TYPE);
        convertUtils.register(new LongConverter(), Long.class);
        convertUtils.register(new ShortConverter(Short.valueOf((short) 0)), Short.TYPE);
        convertUtils.register(new ShortConverter(), Short.class);
        // String targets use the package converter, so Calendar and XMLGregorianCalendar sources
        // print as XML date-time text.
        convertUtils.register(new StringValueConverter(), String.class);
        convertUtils.register(new URLConverter(), URL.class);
        convertUtils.register(new SqlTimeConverter(), Time.class);
        convertUtils.register(new SqlDateConverter(), Date.class);
        convertUtils.register(new SqlTimestampConverter(), Timestamp.class);
        
        // register our custom converters
        // custom calendar converters call DatatypeConverter to parse dates rather
        // than java date formats
        convertUtils.register(new DateValueConverter(), java.util.Date.class);
        convertUtils.register(new CalendarValueConverter(), Calendar.class);
        convertUtils.register(new GregorianCalendarConverter(), GregorianCalendar.class);
        convertUtils.register(new XmlGregorianCalendarConverter(), XMLGregorianCalendar.class);
        convertUtils.register(new UriConverter(), URI.class);
        convertUtils.register(new CloverStringConverter(), CloverString.class);
        // Registered under Enum itself and no concrete enum class gets an entry, so
        // EnumAwareConvertUtilsBean.lookup redirects any enum source or target to this converter.
        convertUtils.register(new EnumConverter(), java.lang.Enum.class);
        convertUtils.register(new DecimalConverter(), Decimal.class);
        // BigDecimal targets also accept aldetec Decimal sources, besides what BigDecimalConverter
        // handles.
        convertUtils.register(new DecimalToBigDecimalConverter(), BigDecimal.class);

    }

    /**
     * Converts object into an instance of another type
     * @param srcObj original source object
     * @param targetType target conversion type
     */
    public Object convert(Object srcObj, Class<?> targetType) throws ConversionException {
        // A null target is rejected before it can reach the lookup.
        if (targetType == null) {
            throw new ConversionException("target type null");
        }

        // Null converts to null for reference targets; for primitive targets it goes on to the
        // registered converter, which supplies that type's default.
        if (srcObj == null && !targetType.isPrimitive()) {
            return null;
        }

        // Sources already of the target type or a subtype come back as the same object: an Integer
        // asked for as Number is returned unchanged and no converter runs.
        if ((srcObj != null) && (targetType.isAssignableFrom(srcObj.getClass()))) {
            return srcObj;
        }

        // Everything else goes to the bean, whose lookup picks the converter by source and target
        // class; failures surface as ConversionException from that converter.
        return convertUtils.convert(srcObj, targetType);
    }

}
