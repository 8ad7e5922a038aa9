/* Stand-in of the ETL engine's field container types (the engine is not part of this code). */
package org.aldetec.metadata;

public enum DataFieldContainerType {
	SINGLE, LIST, MAP
}
