/* Stand-in of the ETL engine's node attribute reader (the engine is not part of this code):
 * a Node element's attributes, or its child <attr name="...">text</attr> elements,
 * with ${NAME} graph properties resolved. */
package org.aldetec.util.property;

import org.aldetec.exception.AttributeNotFoundException;
import org.aldetec.graph.TransformationGraph;
import org.w3c.dom.Element;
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

	public boolean getBoolean(String name) throws AttributeNotFoundException {
		return Boolean.parseBoolean(getString(name).trim());
	}
}
