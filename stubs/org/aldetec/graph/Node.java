/* Stand-in of the ETL engine's component base (the engine is not part of this code).
 * The host links ports, then calls checkConfig, init, preExecute, execute, postExecute, free. */
package org.aldetec.graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.exception.ConfigurationStatus.Priority;
import org.aldetec.exception.ConfigurationStatus.Severity;
import org.aldetec.graph.runtime.tracker.BasicComponentTokenTracker;
import org.aldetec.graph.runtime.tracker.ComponentTokenTracker;
import org.aldetec.logger.SafeLogFactory;
import org.aldetec.metadata.DataRecordMetadata;
import org.apache.commons.logging.Log;

public abstract class Node {

	public static final String XML_ID_ATTRIBUTE = "id";

	private final String id;
	private TransformationGraph graph;
	private boolean initialized;
	/** Created by init through createComponentTokenTracker. */
	protected ComponentTokenTracker tokenTracker;
	protected final TreeMap<Integer, InputPort> inPorts = new TreeMap<Integer, InputPort>();
	protected final TreeMap<Integer, OutputPort> outPorts = new TreeMap<Integer, OutputPort>();
	/** Set false to stop the component. */
	protected volatile boolean runIt = true;
	private final List<Thread> childThreads = new ArrayList<Thread>();

	public Node(String id) {
		this.id = id;
	}

	public Node(String id, TransformationGraph graph) {
		this.id = id;
		this.graph = graph;
	}

	public String getId() {
		return id;
	}

	public abstract String getType();

	public TransformationGraph getGraph() {
		return graph;
	}

	public void setGraph(TransformationGraph graph) {
		this.graph = graph;
	}

	public void addInputPort(int index, InputPort port) {
		inPorts.put(index, port);
	}

	public void addOutputPort(int index, OutputPort port) {
		outPorts.put(index, port);
	}

	public InputPort getInputPort(int index) {
		return inPorts.get(index);
	}

	public OutputPort getOutputPort(int index) {
		return outPorts.get(index);
	}

	public InputPortDirect getInputPortDirect(int index) {
		return (InputPortDirect) inPorts.get(index);
	}

	public OutputPortDirect getOutputPortDirect(int index) {
		return (OutputPortDirect) outPorts.get(index);
	}

	/** Tells every output port that no more records follow. */
	public void broadcastEOF() {
		for (OutputPort port : outPorts.values()) {
			port.eof();
		}
	}

	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		return status;
	}

	/** @return false, with a problem added, when the number of input ports is out of range */
	protected boolean checkInputPorts(ConfigurationStatus status, int min, int max) {
		return checkPorts(status, "input", inPorts, min, max, true);
	}

	/** @return false, with a problem added, when the number of output ports is out of range
	 * or, when checkNonAssignedPorts, the ports are not numbered 0, 1, ... */
	protected boolean checkOutputPorts(ConfigurationStatus status, int min, int max, boolean checkNonAssignedPorts) {
		return checkPorts(status, "output", outPorts, min, max, checkNonAssignedPorts);
	}

	private boolean checkPorts(ConfigurationStatus status, String kind, TreeMap<Integer, ?> ports,
			int min, int max, boolean checkNonAssignedPorts) {
		String problem = null;
		if (ports.size() < min || ports.size() > max) {
			problem = "Between " + min + " and " + max + " " + kind + " ports are needed, " + ports.size() + " connected";
		} else if (checkNonAssignedPorts && !ports.isEmpty() && ports.lastKey() != ports.size() - 1) {
			problem = "Unconnected " + kind + " port below port " + ports.lastKey();
		}
		if (problem != null) {
			status.add(new ConfigurationProblem(problem, Severity.ERROR, this, Priority.NORMAL));
		}
		return problem == null;
	}

	/** @return false, with a problem added, when the two metadata differ in field names or types */
	protected boolean checkMetadata(ConfigurationStatus status, DataRecordMetadata in, DataRecordMetadata out) {
		boolean same = in.getNumFields() == out.getNumFields();
		for (int i = 0; same && i < in.getNumFields(); i++) {
			same = in.getField(i).getName().equals(out.getField(i).getName())
				&& in.getField(i).getDataType() == out.getField(i).getDataType();
		}
		if (!same) {
			status.add(new ConfigurationProblem("Metadata of " + in.getName() + " and " + out.getName() + " differ",
				Severity.ERROR, this, Priority.NORMAL));
		}
		return same;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void init() throws ComponentNotReadyException {
		tokenTracker = createComponentTokenTracker();
		initialized = true;
	}

	public void preExecute() throws ComponentNotReadyException {
		runIt = true;
	}

	protected abstract Result execute() throws Exception;

	/** What the host runs in the component's thread. */
	public Result run() throws Exception {
		return execute();
	}

	/** @return false once the component is told to stop */
	public boolean runIt() {
		return runIt;
	}

	public Log getLog() {
		return SafeLogFactory.getSafeLog(getClass());
	}

	public void postExecute() throws ComponentNotReadyException {
	}

	public void reset() throws ComponentNotReadyException {
	}

	/** Threads the component started; free() interrupts them. */
	public synchronized void registerChildThreads(Collection<Thread> threads) {
		childThreads.addAll(threads);
	}

	protected ComponentTokenTracker createComponentTokenTracker() {
		return new BasicComponentTokenTracker(this);
	}

	public synchronized void free() {
		initialized = false;
		for (Thread thread : childThreads) {
			thread.interrupt();
		}
		childThreads.clear();
	}
}
