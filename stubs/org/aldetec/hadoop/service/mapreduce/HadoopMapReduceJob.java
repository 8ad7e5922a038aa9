/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.service.mapreduce;

import java.net.URI;
import java.net.URL;
import java.util.List;

/** A map/reduce job's description; this stand-in runs no job, so it keeps only the name. */
public class HadoopMapReduceJob {

	public enum APIVersion {
		MAPREDUCE, MAPRED
	}

	private final String name;

	public HadoopMapReduceJob(String name, URL jar, List<URI> inputPaths, URI outputPath, URI workingDir,
			boolean clearOutputDir, APIVersion apiVersion, String mapper, String combiner, String partitioner,
			String reducer, String inputFormat, String outputFormat, String mapperOutputKey,
			String mapperOutputValue, String groupingComparator, String sortComparator, String outputKey,
			String outputValue, Integer numMappers, Integer numReducers, long timeout) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
