/* Stand-in of the ETL engine's graph (the engine is not part of this code). */
package org.aldetec.graph;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.aldetec.database.IConnection;

import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.graph.runtime.IAuthorityProxy;

public class TransformationGraph {

	private final Properties graphProperties = new Properties();
	private final GraphRuntimeContext runtimeContext = new GraphRuntimeContext();
	private final Dictionary dictionary = new Dictionary();
	private final Map<String, IConnection> connections = new HashMap<String, IConnection>();
	private final IAuthorityProxy authorityProxy = new IAuthorityProxy();

	public Properties getGraphProperties() {
		return graphProperties;
	}

	public GraphRuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	public void addConnection(IConnection connection) {
		connections.put(connection.getId(), connection);
	}

	/** @return the connection with the id, or null */
	public IConnection getConnection(String id) {
		return connections.get(id);
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public IAuthorityProxy getAuthorityProxy() {
		return authorityProxy;
	}
}
