/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.mapreduce;

import java.io.IOException;
import java.util.Properties;

import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceJob;
import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceService;
import org.apache.commons.logging.Log;

/** Submits a job and logs its progress; there is no cluster here, so it submits nothing. */
public class HadoopJobRunner {

	public HadoopJobRunner(Running running, Log log, int progressInterval) {
	}

	public HadoopJobResult runJobLogProgress(HadoopMapReduceService service, HadoopMapReduceJob job,
			Properties additionalSettings, boolean daemon) throws IOException {
		throw new IOException("No Hadoop cluster is available to run job " + job);
	}
}
