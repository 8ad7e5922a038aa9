/* Stand-in of the ETL engine's field types (the engine is not part of this code). */
package org.aldetec.metadata;

public enum DataFieldType {
	STRING, INTEGER, LONG, NUMBER, DECIMAL, BOOLEAN, DATE, BYTE
}
