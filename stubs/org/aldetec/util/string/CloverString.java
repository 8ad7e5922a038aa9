/* Stand-in of the ETL engine's mutable string value (the engine is not part of this code). */
package org.aldetec.util.string;

public class CloverString implements CharSequence {

	private final StringBuilder value;

	public CloverString(String value) {
		this.value = new StringBuilder(value);
	}

	public int length() {
		return value.length();
	}

	public char charAt(int index) {
		return value.charAt(index);
	}

	public CharSequence subSequence(int start, int end) {
		return value.subSequence(start, end);
	}

	public boolean equals(Object o) {
		return o instanceof CloverString && toString().equals(o.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public String toString() {
		return value.toString();
	}
}
