/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.connection;

import org.aldetec.database.IConnection;
import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceInfoService;
import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceService;
import org.aldetec.util.string.StringUtils;

/** A graph's connection to a Hadoop cluster: an id and the job tracker's host. */
public class HadoopConnection implements IConnection {

	private final String id;
	private final String jobTrackerHost;
	private final HadoopMapReduceInfoService infoService = new HadoopMapReduceInfoService();

	public HadoopConnection(String id, String jobTrackerHost) {
		this.id = id;
		this.jobTrackerHost = jobTrackerHost;
	}

	public String getId() {
		return id;
	}

	public boolean isMapReduceSupported() {
		return !StringUtils.isEmpty(jobTrackerHost);
	}

	public HadoopMapReduceService getMapReduceService() {
		return new HadoopMapReduceService();
	}

	public HadoopMapReduceInfoService getMapReduceInfoService() {
		return infoService;
	}
}
