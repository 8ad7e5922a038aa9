/* Stand-in of the ETL engine's runtime context (the engine is not part of this code). */
package org.aldetec.graph.runtime;

import java.net.URL;

public class GraphRuntimeContext {

	private URL contextURL;

	/** The URL relative file names resolve against (the graph file's directory). */
	public URL getContextURL() {
		return contextURL;
	}

	public void setContextURL(URL contextURL) {
		this.contextURL = contextURL;
	}

	/** The runner never runs a graph in debug mode. */
	public boolean isDebugMode() {
		return false;
	}
}
