/* Stand-in of the ETL engine's node attribute reader (the engine is not part of this code):
 * a Node element's attributes, or its child <attr name="...">text</attr> elements,
 * with ${NAME} graph properties resolved. */
package org.aldetec.util.property;

import java.util.Properties;

import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.graph.TransformationGraph;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public class ComponentXMLAttributes {

	private final Element element;
	private final PropertyRefResolver resolver;

	public ComponentXMLAttributes(Element element, TransformationGraph graph) {
		this.element = element;
		this.resolver = new PropertyRefResolver(graph != null ? graph.getGraphProperties() : null);
	}

	private String raw(String name) {
		if (element.hasAttribute(name)) {
			return element.getAttribute(name);
		}
		NodeList attrs = element.getElementsByTagName("attr");
		for (int i = 0; i < attrs.getLength(); i++) {
			Element attr = (Element) attrs.item(i);
			if (name.equals(attr.getAttribute("name"))) {
				return attr.getTextContent();
			}
		}
		return null;
	}

	public boolean exists(String name) {
		return raw(name) != null;
	}

	public String getString(String name) throws AttributeNotFoundException {
		String value = raw(name);
		if (value == null) {
			throw new AttributeNotFoundException(name);
		}
		return resolver.resolveRef(value);
	}

	/** @return every attribute but the excluded ones, ${NAME} resolved */
	public Properties attributes2Properties(String[] exclude) {
		Properties properties = new Properties();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			properties.setProperty(attributes.item(i).getNodeName(), resolver.resolveRef(attributes.item(i).getNodeValue()));
		}
		NodeList attrs = element.getElementsByTagName("attr");
		for (int i = 0; i < attrs.getLength(); i++) {
			Element attr = (Element) attrs.item(i);
			properties.setProperty(attr.getAttribute("name"), resolver.resolveRef(attr.getTextContent()));
		}
		for (String name : exclude) {
			properties.remove(name);
		}
		return properties;
	}

	public boolean getBoolean(String name) throws AttributeNotFoundException {
		return Boolean.parseBoolean(getString(name).trim());
	}
}
