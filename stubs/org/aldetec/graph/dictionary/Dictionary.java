/* Stand-in of the ETL engine's graph dictionary (the engine is not part of this code).
 * Its entries are not used by this stand-in. */
package org.aldetec.graph.dictionary;

public class Dictionary {
}
