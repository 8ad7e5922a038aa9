/*
 * Command-line demo: requires exactly two arguments, loads the target class by name, converts the
 * first argument to it through the shared ConverterRegistry and prints the result's class name
 * with its text form. A wrong argument count exits with 2 and a failed conversion with 1.
 */
package com.welvatec.tordarel.a;

import org.aldetec.util.string.CloverString;
import org.apache.commons.beanutils.ConversionException;

/**
 * Example of the converter library: converts the value given as the first argument to the class
 * named by the second one and prints the result.
 */
public class ConvertExample {

	/**
	 * Class.forName failures are not caught here, so an unknown class name ends the run with
	 * ClassNotFoundException instead of exit code 1.
	 */
	public static void main(String[] args) throws ClassNotFoundException {
		if (args.length != 2) {
			System.err.println("usage: ConvertExample <value> <target class>");
			System.exit(2);
		}
		ConverterRegistry registry = ConverterRegistry.getInstance();
		try {
			Object result = registry.convert(args[0], Class.forName(args[1]));
			// printed as the engine's text value, whose converter writes calendars as XML dateTime
			System.out.println(result.getClass().getName() + ": " + registry.convert(result, CloverString.class));
		} catch (ConversionException e) {
			System.err.println("cannot convert: " + e.getMessage());
			System.exit(1);
		}
	}
}
