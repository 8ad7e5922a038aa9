/* Stand-in of the ETL engine's node attribute reader (the engine is not part of this code):
 * a Node element's attributes, or its child <attr name="...">text</attr> elements,
 * with ${NAME} graph properties resolved. */
package org.aldetec.util.property;

import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	public String getString(String name, String defaultValue) throws AttributeNotFoundException {
		return exists(name) ? getString(name) : defaultValue;
	}

	public boolean getBoolean(String name, boolean defaultValue) throws AttributeNotFoundException {
		return exists(name) ? getBoolean(name) : defaultValue;
	}

	public int getInteger(String name, int defaultValue) throws AttributeNotFoundException {
		return exists(name) ? Integer.parseInt(getString(name).trim()) : defaultValue;
	}

	/** The attribute's value or the default when it is missing; the flag is not used by this stand-in. */
	public String getStringEx(String name, String defaultValue, RefResFlag flag) throws AttributeNotFoundException {
		return getString(name, defaultValue);
	}

	/** A duration in ms: a number of ms, or a number with the unit ms, s, m, h or d (e.g. 5s, 2m). */
	public long getTimeInterval(String name) throws AttributeNotFoundException {
		Matcher m = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?").matcher(getString(name).trim());
		if (!m.matches()) {
			throw new NumberFormatException("Not a time interval: " + getString(name));
		}
		long[] units = { 1, 1000, 60000, 3600000, 86400000 };
		int unit = m.group(2) == null ? 0 : Arrays.asList("ms", "s", "m", "h", "d").indexOf(m.group(2));
		return Long.parseLong(m.group(1)) * units[unit];
	}
}
