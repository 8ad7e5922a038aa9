/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.service.mapreduce;

import java.util.ArrayList;

public class HadoopCounterGroup extends ArrayList<HadoopCounterKey> {

	private final String groupDisplayName;

	public HadoopCounterGroup(String groupDisplayName) {
		this.groupDisplayName = groupDisplayName;
	}

	public String getGroupDisplayName() {
		return groupDisplayName;
	}
}
