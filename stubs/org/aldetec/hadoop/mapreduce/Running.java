/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.mapreduce;

/** What a job runner asks while it waits for a job. */
public interface Running {

	boolean runIt();
}
