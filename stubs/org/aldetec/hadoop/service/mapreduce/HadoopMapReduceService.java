/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.service.mapreduce;

/** The cluster's job service; this stand-in reaches no cluster. */
public class HadoopMapReduceService {
}
