/* Stand-in of the ETL engine's decimal value (the engine is not part of this code). */
package org.aldetec.data.primitive;

import java.math.BigDecimal;

public class Decimal {

	private final BigDecimal value;

	Decimal(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getBigDecimal() {
		return value;
	}

	public boolean equals(Object o) {
		return o instanceof Decimal && value.equals(((Decimal) o).value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value.toPlainString();
	}
}
