/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.service.mapreduce;

public class HadoopCounterKey {

	private final String name;
	private final String displayName;

	public HadoopCounterKey(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String toString() {
		return name;
	}
}
