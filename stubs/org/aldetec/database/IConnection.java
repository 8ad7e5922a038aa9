/* Stand-in of the ETL engine's graph connection (the engine is not part of this code). */
package org.aldetec.database;

public interface IConnection {

	String getId();
}
