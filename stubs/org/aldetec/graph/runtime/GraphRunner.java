/* Stand-in of the ETL engine's graph runner (the engine is not part of this code).
 * Runs the one Node of a small graph file:
 *   <Graph>
 *     <Property name="NAME" value="..."/>            graph properties, used as ${NAME}
 *     <Connection id="c" type="HADOOP" jobTrackerHost="..."/>   another type only names a connection
 *     <Metadata id="m"><Field name="f" type="string"/></Metadata>
 *         types: string, integer, long, number, decimal, boolean, date, byte
 *     <Node id="..." type="..." attribute="..."><attr name="...">long text</attr></Node>
 *     <Edge id="..." metadata="m" inPort="0" file="data.txt"/>   filled from the file, one record
 *         a line, fields split by '|'
 *     <Edge id="..." metadata="m" outPort="0"/>                   printed after the run
 *   </Graph>
 * File names are relative to the graph file. Arguments after the graph file, NAME=value,
 * set graph properties. The Node's type is looked up in the plugin descriptor /plugin.xml. */
package org.aldetec.graph.runtime;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.aldetec.data.DataRecord;
import org.aldetec.data.DataRecordFactory;
import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.exception.ConfigurationProblem;
import org.aldetec.exception.ConfigurationStatus;
import org.aldetec.graph.Edge;
import org.aldetec.graph.Node;
import org.aldetec.graph.Result;
import org.aldetec.graph.TransformationGraph;
import org.aldetec.hadoop.connection.HadoopConnection;
import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.metadata.DataFieldType;
import org.aldetec.metadata.DataRecordMetadata;
import org.aldetec.util.ExceptionUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GraphRunner {

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		for (int i = 1; i < args.length; i++) {
			properties.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		try {
			run(new File(args[0]), properties, System.out);
		} catch (Exception e) {
			System.out.println("Failed: " + ExceptionUtils.getMessage(e));
			System.exit(1);
		}
	}

	private static NodeList elements(Element parent, String tag) {
		return parent.getElementsByTagName(tag);
	}

	/** Runs the graph, printing problems, the result and each output edge's records. */
	public static Result run(File graphFile, Properties properties, PrintStream out) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(graphFile).getDocumentElement();
		File dir = graphFile.getAbsoluteFile().getParentFile();
		TransformationGraph graph = new TransformationGraph();
		graph.getRuntimeContext().setContextURL(dir.toURI().toURL());
		for (int i = 0; i < elements(root, "Property").getLength(); i++) {
			Element p = (Element) elements(root, "Property").item(i);
			graph.getGraphProperties().setProperty(p.getAttribute("name"), p.getAttribute("value"));
		}
		graph.getGraphProperties().putAll(properties);
		for (int i = 0; i < elements(root, "Connection").getLength(); i++) {
			Element c = (Element) elements(root, "Connection").item(i);
			String id = c.getAttribute("id");
			graph.addConnection("HADOOP".equals(c.getAttribute("type"))
				? new HadoopConnection(id, c.getAttribute("jobTrackerHost")) : () -> id);
		}

		Map<String, DataRecordMetadata> metadata = new HashMap<String, DataRecordMetadata>();
		for (int i = 0; i < elements(root, "Metadata").getLength(); i++) {
			Element m = (Element) elements(root, "Metadata").item(i);
			DataRecordMetadata md = new DataRecordMetadata(m.getAttribute("id"));
			for (int j = 0; j < elements(m, "Field").getLength(); j++) {
				Element f = (Element) elements(m, "Field").item(j);
				md.addField(new DataFieldMetadata(f.getAttribute("name"),
					DataFieldType.valueOf(f.getAttribute("type").toUpperCase()), null));
			}
			metadata.put(md.getName(), md);
		}

		Element nodeElement = (Element) elements(root, "Node").item(0);
		Node node;
		try {
			node = (Node) componentClass(nodeElement.getAttribute("type"))
				.getMethod("fromXML", TransformationGraph.class, Element.class).invoke(null, graph, nodeElement);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
		node.setGraph(graph);

		TreeMap<Integer, Edge> outEdges = new TreeMap<Integer, Edge>();
		for (int i = 0; i < elements(root, "Edge").getLength(); i++) {
			Element e = (Element) elements(root, "Edge").item(i);
			Edge edge = new Edge(e.getAttribute("id"), metadata.get(e.getAttribute("metadata")));
			if (e.hasAttribute("inPort")) {
				node.addInputPort(Integer.parseInt(e.getAttribute("inPort")), edge);
				fill(edge, new File(dir, e.getAttribute("file")));
			} else {
				node.addOutputPort(Integer.parseInt(e.getAttribute("outPort")), edge);
				outEdges.put(Integer.parseInt(e.getAttribute("outPort")), edge);
			}
		}

		ConfigurationStatus status = node.checkConfig(new ConfigurationStatus());
		for (ConfigurationProblem problem : status) {
			out.println(problem);
		}
		if (status.isEmpty()) {
			out.println("Configuration: no problems");
		}
		if (status.isError()) {
			throw new ComponentNotReadyException(node.getId() + " has configuration errors");
		}
		Result result;
		try {
			node.init();
			node.preExecute();
			result = node.run();
			node.postExecute();
		} finally {
			node.free();
		}
		out.println("Result: " + result);
		for (Map.Entry<Integer, Edge> entry : outEdges.entrySet()) {
			out.println("Output port " + entry.getKey() + " (edge " + entry.getValue().getId() + "):");
			DataRecord record = DataRecordFactory.newRecord(entry.getValue().getMetadata());
			record.init();
			while (entry.getValue().readRecord(record) != null) {
				out.println(record);
			}
		}
		return result;
	}

	/** The class of a component type, from the plugin descriptor. */
	private static Class<?> componentClass(String type) throws Exception {
		Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(GraphRunner.class.getResourceAsStream("/plugin.xml")).getDocumentElement();
		for (int i = 0; i < elements(plugin, "component").getLength(); i++) {
			Element c = (Element) elements(plugin, "component").item(i);
			if (c.getAttribute("type").equals(type)) {
				return Class.forName(c.getAttribute("className"));
			}
		}
		throw new ComponentNotReadyException("Unknown component type " + type);
	}

	/** Writes one record a line of the file (fields split by '|') into the edge, then EOF. */
	private static void fill(Edge edge, File file) throws Exception {
		DataRecord record = DataRecordFactory.newRecord(edge.getMetadata());
		record.init();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				continue;
			}
			String[] values = line.split("\\|", -1);
			for (int i = 0; i < record.getNumFields(); i++) {
				record.getField(i).fromString(i < values.length ? values[i] : null);
			}
			edge.writeRecord(record);
		}
		edge.eof();
	}
}
