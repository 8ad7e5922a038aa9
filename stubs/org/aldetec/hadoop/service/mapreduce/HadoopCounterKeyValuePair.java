/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.service.mapreduce;

public class HadoopCounterKeyValuePair {

	private final HadoopCounterKey key;
	private final Long value;

	public HadoopCounterKeyValuePair(HadoopCounterKey key, Long value) {
		this.key = key;
		this.value = value;
	}

	public HadoopCounterKey getKey() {
		return key;
	}

	public String getKeyDisplayName() {
		return key.getDisplayName();
	}

	public Long getValue() {
		return value;
	}
}
