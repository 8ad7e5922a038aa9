/* Stand-in of the ETL engine's decimal factory (the engine is not part of this code). */
package org.aldetec.data.primitive;

import java.math.BigDecimal;

public class DecimalFactory {

	public static Decimal getDecimal(BigDecimal value) {
		return new Decimal(value);
	}

	public static Decimal getDecimal(int value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	public static Decimal getDecimal(long value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	public static Decimal getDecimal(double value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	/** @throws NumberFormatException for text that is no number */
	public static Decimal getDecimal(String value) {
		return new Decimal(new BigDecimal(value.trim()));
	}
}
