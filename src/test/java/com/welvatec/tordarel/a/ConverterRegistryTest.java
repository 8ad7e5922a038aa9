/*
 * Tests the shared ConverterRegistry. It covers text to numbers, booleans, enums, decimals, URIs
 * and XML dateTime calendars; null for primitives and wrappers; identity when the source already
 * has the target type; and ConversionException for text that cannot be parsed.
 */
package com.welvatec.tordarel.a;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.XMLGregorianCalendar;

import org.aldetec.data.primitive.Decimal;
import org.aldetec.data.primitive.DecimalFactory;
import org.aldetec.util.string.CloverString;
import org.apache.commons.beanutils.ConversionException;
import org.junit.Test;

public class ConverterRegistryTest {

	private final ConverterRegistry registry = ConverterRegistry.getInstance();

	/**
	 * A UTC instant used both as input text and as the expected output of calendar conversion.
	 */
	private static final String DATE_TIME = "2020-01-02T03:04:05Z";

	@Test
	public void convertsTextToTypedValues() {
		assertEquals(Integer.valueOf(42), registry.convert("42", Integer.class));
		assertEquals(Boolean.TRUE, registry.convert("true", boolean.class));
		assertEquals("42", registry.convert(Long.valueOf(42), String.class));
	}

	@Test
	public void nullGivesPrimitiveDefaultButBoxedNull() {
		// A null source must give the primitive's default for int and boolean, but stay null for a
		// wrapper class.
		assertEquals(Integer.valueOf(0), registry.convert(null, int.class));
		assertEquals(Boolean.FALSE, registry.convert(null, boolean.class));
		assertNull(registry.convert(null, Integer.class));
	}

	@Test
	public void sourceOfTargetTypeIsReturnedAsIs() {
		GregorianCalendar calendar = new GregorianCalendar();
		// assertSame requires the very same object back, not an equal copy, since
		// GregorianCalendar already is a Calendar.
		assertSame(calendar, registry.convert(calendar, Calendar.class));
	}

	@Test
	public void enumsToAndFromText() {
		assertEquals("SECONDS", registry.convert(TimeUnit.SECONDS, String.class));
		assertEquals(new CloverString("DAYS"), registry.convert(TimeUnit.DAYS, CloverString.class));
		assertEquals(TimeUnit.MINUTES, registry.convert("MINUTES", TimeUnit.class));
		assertEquals(TimeUnit.HOURS, registry.convert(new CloverString("HOURS"), TimeUnit.class));
		try {
			// Enum text must match the constant name exactly, so "minutes" fails, and the error
			// message must name the enum class.
			registry.convert("minutes", TimeUnit.class);
			fail();
		} catch (ConversionException e) {
			assertTrue(e.getMessage().contains(TimeUnit.class.getName()));
		}
	}

	@Test
	public void decimals() {
		// BigDecimal.equals compares scale, so 12.50 must come back as 12.50, not 12.5.
		Decimal decimal = DecimalFactory.getDecimal(new BigDecimal("12.50"));
		assertEquals(new BigDecimal("12.50"), registry.convert(decimal, BigDecimal.class));
		assertEquals(new BigDecimal("1.25"), registry.convert("1.25", BigDecimal.class));
		assertEquals(decimal, registry.convert(new BigDecimal("12.50"), Decimal.class));
		// 3000000000 exceeds Integer.MAX_VALUE, so this checks that a long reaches Decimal without
		// being narrowed to int.
		assertEquals(new BigDecimal(3000000000L),
				((Decimal) registry.convert(Long.valueOf(3000000000L), Decimal.class)).getBigDecimal());
		assertEquals(new BigDecimal("-7.125"), ((Decimal) registry.convert("-7.125", Decimal.class)).getBigDecimal());
		try {
			registry.convert("seven", Decimal.class);
			fail();
		} catch (ConversionException e) {
			// Unparseable text must surface as a ConversionException whose cause is the
			// NumberFormatException.
			assertTrue(e.getCause() instanceof NumberFormatException);
		}
	}

	@Test
	public void xmlDateTimeTextToCalendarsAndDate() {
		// The milliseconds the assertions expect DATE_TIME to parse to. Each calendar type, and
		// the Date made from the XML calendar, must give this same instant.
		long instant = 1577934245000L;
		assertEquals(instant, ((Calendar) registry.convert(DATE_TIME, Calendar.class)).getTimeInMillis());
		GregorianCalendar gregorian = (GregorianCalendar) registry.convert(DATE_TIME, GregorianCalendar.class);
		assertEquals(instant, gregorian.getTimeInMillis());
		XMLGregorianCalendar xml = (XMLGregorianCalendar) registry.convert(DATE_TIME, XMLGregorianCalendar.class);
		assertEquals(instant, xml.toGregorianCalendar().getTimeInMillis());
		assertEquals(instant, ((Date) registry.convert(xml, Date.class)).getTime());
	}

	@Test
	public void calendarToCloverStringIsXmlDateTime() {
		// The calendar is set in UTC so that its expected text carries the same Z zone as
		// DATE_TIME.
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(1577934245000L);
		assertEquals(DATE_TIME, registry.convert(calendar, CloverString.class).toString());
	}

	@Test
	public void urisFromStringAndUrl() throws Exception {
		assertEquals(new URI("http://host/a?b=c"), registry.convert("http://host/a?b=c", URI.class));
		// A URL must convert to the URI with the same text.
		assertEquals(new URI("file:/tmp/x"), registry.convert(new URL("file:/tmp/x"), URI.class));
	}

	@Test
	public void badTextFails() {
		// Parallel arrays that pair each value with the target at the same index. The empty catch
		// lets the expected exception pass the test.
		Class<?>[] targets = { Integer.class, Calendar.class, URI.class };
		String[] values = { "abc", "yesterday", "a b" };
		for (int i = 0; i < targets.length; i++) {
			try {
				registry.convert(values[i], targets[i]);
				// fail is given the value, so a missing exception names the text that converted
				// without error.
				fail(values[i]);
			} catch (ConversionException expected) {
			}
		}
	}
}
