/* Stand-in of the ETL engine's system execute component (the engine is not part of this code);
 * only its class is named here, for a logger. */
package org.aldetec.component;

public class SystemExecute {
}
