/*
 * Static helpers for code produced from TL programs: growing lists and maps, creating records from
 * graph metadata by name, null-aware three-way comparisons, and conversions between field values
 * and plain Java types. The ensure methods rely on createRecord, which searches the graph's
 * metadata for a matching name, then builds, initialises and resets a record. All the compare
 * overloads except the one for byte arrays share one null rule: with nullsComparable they return 0
 * only when both sides are null and 1 otherwise, and without it they throw. The class holds no
 * mutable state; its only fields are public constants.
 */
package com.welvatec.tordarel.ctl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.aldetec.ctl.ListFieldWrapper;
import org.aldetec.ctl.MapFieldWrapper;
import org.aldetec.ctl.TransformLangExecutor;
import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.data.RecordKey;
import org.aldetec.data.primitive.Decimal;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.string.StringUtils;

/**
 * Library of helper methods for generated Java code.
 * 
 */
public class CTLUtils  {

	/** Maximum precision of decimal arithmetics. */
	public static final int MAX_PRECISION = 32;

	/** Math context with the maximum precision, rounding down. */
	public static final MathContext DECIMAL_MAX_PRECISION = new MathContext(MAX_PRECISION, RoundingMode.DOWN);

	/**
	 * Sets given value to a <tt>List</tt> element specified by given index,
	 * enlarging the list if necessary.
	 * The value is returned as the result.
	 * 
	 */
	public static final <E> E setElement(List<E> list, int index, E value) {
		// Pads with nulls up to the index. For example, with size 2 and index 4, nulls are added
		// at 2, 3 and 4, slot 4 is then set, and slots 2 and 3 stay null. A negative index skips
		// the loop and list.set throws.
		while (list.size() <= index) {
			list.add(null);
		}
		list.set(index, value);
		return value;
	}

	public static final <E> void ensureRecordElementExists(List<DataRecord> list, Integer index, TransformationGraph graph, String metadataName) {
		// Appends fresh records until the index exists. For example, size 1 with index 3 adds
		// records at 1, 2 and 3, and existing elements are untouched. A null index throws
		// NullPointerException on unboxing.
		while (list.size() <= index) {
			list.add(createRecord(graph, metadataName));
		}
	}

	public static final <E> void ensureRecordElementInMapExists(Map<E,DataRecord> map , E key, TransformationGraph graph, String metadataName) {
		// A key mapped to null is treated like a missing key and also gets a new record.
		if (map.get(key) == null) {
			map.put(key, createRecord(graph, metadataName));
		}
	}

	/**
	 * Creates a <tt>List</tt> containing given elements.
	 * 
	 */
	public static final <E> List<E> createList(E... items) {
		// Keeps the argument order in a new mutable ArrayList, sized exactly for the items.
		List<E> result = new ArrayList<E>(items.length);
		for (E item : items) {
			result.add(item);
		}
		return result;
	}
	
	public static final RecordKey createRecordKey(DataRecordMetadata recMetadata) {
		// The key covers every field in declaration order; for example, 3 fields give {0, 1, 2}.
		int[] keyFields = new int[recMetadata.getNumFields()];
		for (int i = 0; i < keyFields.length; i++) {
			keyFields[i] = i;
		}
		return new RecordKey(keyFields, recMetadata);
	}

	public static final DataRecord createRecord(TransformationGraph graph, String metadataName) {
		DataRecordMetadata md = null;
		// The loop stops at the first name match, and unnamed metadata is skipped.
		for (Iterator<String> i = graph.getDataRecordMetadata(); i.hasNext() && md == null; ) {
			DataRecordMetadata mdTmp = graph.getDataRecordMetadata(i.next());
			if (mdTmp.getName() != null && mdTmp.getName().equals(metadataName)) {
				md = mdTmp;
			}
		}
		// An unknown name fails with IllegalArgumentException instead of returning null.
		if (md == null) {
			throw new IllegalArgumentException("Metadata '" + metadataName + "' does not exist in the graph");
		}
		DataRecord result = DataRecordFactory.newRecord(md);
		result.init();
		result.reset();
		return result;
	}


	/**
	 * With nullsComparable, one null side gives 1 whichever argument it is, so swapping the
	 * arguments still gives 1. Two non-null values use compareTo.
	 */
	public static final int compare(Boolean left, Boolean right, boolean nullsComparable) {
		if (left == null || right == null) {
			if (nullsComparable) {
				// Reached only when at least one side is null, so identity holds only when both
				// are null.
				return (left == right) ? 0 : 1;
			} else {
				throw new IllegalArgumentException("Null value cannot be compared.");
			}
		}
		return left.compareTo(right);
	}

	public static final int compare(Integer left, Integer right, boolean nullsComparable) {
		if (left == null || right == null) {
			if (nullsComparable) {
				return (left == right) ? 0 : 1;
			} else {
				throw new IllegalArgumentException("Null value cannot be compared.");
			}
		}
		return left.compareTo(right);
	}

	public static final int compare(Long left, Long right, boolean nullsComparable) {
		if (left == null || right == null) {
			if (nullsComparable) {
				return (left == right) ? 0 : 1;
			} else {
				throw new IllegalArgumentException("Null value cannot be compared.");
			}
		}
		return left.compareTo(right);
	}

	/**
	 * Double.compareTo treats NaN as equal to itself and greater than every other value, and
	 * orders -0.0 below 0.0.
	 */
	public static final int compare(Double left, Double right, boolean nullsComparable) {
		if (left == null || right == null) {
			if (nullsComparable) {
				return (left == right) ? 0 : 1;
			} else {
				throw new IllegalArgumentException("Null value cannot be compared.");
			}
		}
		return left.compareTo(right);
	}

	/**
	 * BigDecimal.compareTo ignores scale, so 2.0 against 2.00 gives 0.
	 */
	public static final int compare(BigDecimal left, BigDecimal right, boolean nullsComparable) {
		if (left == null || right == null) {
			if (nullsComparable) {
				return (left == right) ? 0 : 1;
			} else {
				throw new IllegalArgumentException("Null value cannot be compared.");
			}
		}
		return left.compareTo(right);
	}

	/**
	 * Case-sensitive lexicographic order by UTF-16 char values; for example, "B" sorts before "a".
	 */
	public static final int compare(String left, String right, boolean nullsComparable) {
		if (left == null || right == null) {
			if (nullsComparable) {
				return (left == right) ? 0 : 1;
			} else {
				throw new IllegalArgumentException("Null value cannot be compared.");
			}
		}
		return left.compareTo(right);
	}

	public static final int compare(Date left, Date right, boolean nullsComparable) {
		if (left == null || right == null) {
			if (nullsComparable) {
				return (left == right) ? 0 : 1;
			} else {
				throw new IllegalArgumentException("Null value cannot be compared.");
			}
		}
		return left.compareTo(right);
	}

	/**
	 * Byte arrays support only equality: 0 for equal contents or two nulls, 1 otherwise. Without
	 * nullsComparable it throws even for non-null arrays.
	 */
	public static final int compare(byte[] left, byte[] right, boolean nullsComparable) {
		if (nullsComparable) {
			return Arrays.equals(left, right) ? 0 : 1;
		} else {
			throw new IllegalArgumentException("Comparison not supported for type 'byte'.");
		}
	}
	
	public static final String toString(Object value) {
		// Null stays null instead of becoming the text "null".
		return value != null ? value.toString() : null;
	}
	
	public static final String toOutputString(Object value) {
		return StringUtils.toOutputStringCTL(value);
	}
	
	public static final BigDecimal toBigDecimal(Decimal value) {
		// Null passes through; otherwise the Decimal's output BigDecimal is returned.
		return value != null ? value.getBigDecimalOutput() : null;
	}
	
	public static final <T> List<T> toList(Object value, Class<T> elementClass) {
		// Null passes through; otherwise the raw ListFieldWrapper is returned as List<T> through
		// an unchecked conversion.
		return value != null ? new ListFieldWrapper(value) : null;
	}
	
	public static final <V> Map<String,V> toMap(Object value, Class<V> valueClass) {
		// Null passes through; otherwise the raw MapFieldWrapper is returned as Map<String,V>
		// through an unchecked conversion.
		return value != null ? new MapFieldWrapper(value) : null;
	}
	
	public static final <T> T getDeepCopy(T original) {
		// The unchecked cast lets the result keep the argument's static type.
		return (T) TransformLangExecutor.getDeepCopy(original);
	}

}
