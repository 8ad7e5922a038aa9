/* Stand-in of the ETL engine's reference resolution flags (the engine is not part of this code). */
package org.aldetec.util.property;

public class RefResFlag {

	/** Leave escapes such as \n as they are; this stand-in never resolves them. */
	public static final RefResFlag SPEC_CHARACTERS_OFF = new RefResFlag();
}
