/* Stand-in of the ETL engine's Hadoop support (a cluster is not part of this code). */
package org.aldetec.hadoop.mapreduce;

import org.aldetec.hadoop.service.mapreduce.HadoopJobReporter;
import org.aldetec.hadoop.service.mapreduce.HadoopMapReduceJob;

public class HadoopJobResult {

	private final String jobId;
	private final HadoopJobReporter reporter;
	private final long startTime;
	private final long stopTime;
	private final boolean successful;
	private final Throwable error;
	private final boolean timeouted;
	private final String lastPhase;
	private final float lastPhaseProgress;

	public HadoopJobResult(String jobId, HadoopMapReduceJob job, HadoopJobReporter reporter, long startTime,
			long stopTime, boolean successful, Throwable error, boolean timeouted, boolean killed, String lastPhase,
			float lastPhaseProgress) {
		this.jobId = jobId;
		this.reporter = reporter;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.successful = successful;
		this.error = error;
		this.timeouted = timeouted;
		this.lastPhase = lastPhase;
		this.lastPhaseProgress = lastPhaseProgress;
	}

	public String getJobId() {
		return jobId;
	}

	public HadoopJobReporter getReporter() {
		return reporter;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public boolean isJobSuccessfull() {
		return successful;
	}

	public Throwable getError() {
		return error;
	}

	public boolean isTimeouted() {
		return timeouted;
	}

	public String getLastPhase() {
		return lastPhase;
	}

	public float getLastPhaseProgress() {
		return lastPhaseProgress;
	}
}
