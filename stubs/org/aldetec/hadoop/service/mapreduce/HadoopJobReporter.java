/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.service.mapreduce;

import java.io.IOException;
import java.util.List;

public interface HadoopJobReporter {

	String getJobState() throws IOException;

	String getFailureInfo() throws IOException;

	Long getCounterValue(HadoopCounterKey key) throws IOException;

	List<HadoopCounterKeyValuePair> getAllCounters() throws IOException;
}
