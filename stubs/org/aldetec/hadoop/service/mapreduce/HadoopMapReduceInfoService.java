/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.service.mapreduce;

import java.util.ArrayList;
import java.util.List;

/** The counter groups a cluster reports; this stand-in knows the groups it is given. */
public class HadoopMapReduceInfoService {

	private final List<HadoopCounterGroup> counterGroups = new ArrayList<HadoopCounterGroup>();

	public List<HadoopCounterGroup> getCounterGroups() {
		return counterGroups;
	}
}
