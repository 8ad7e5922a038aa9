/* Stand-in of the ETL engine's graph (the engine is not part of this code). */
package org.aldetec.graph;

import java.util.Properties;

import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.graph.runtime.GraphRuntimeContext;
import org.aldetec.graph.runtime.IAuthorityProxy;

public class TransformationGraph {

	private final Properties graphProperties = new Properties();
	private final GraphRuntimeContext runtimeContext = new GraphRuntimeContext();
	private final Dictionary dictionary = new Dictionary();
	private final IAuthorityProxy authorityProxy = new IAuthorityProxy();

	public Properties getGraphProperties() {
		return graphProperties;
	}

	public GraphRuntimeContext getRuntimeContext() {
		return runtimeContext;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	public IAuthorityProxy getAuthorityProxy() {
		return authorityProxy;
	}
}
