/* Stand-in of the ETL engine's property resolver (the engine is not part of this code):
 * replaces each ${NAME} with the graph property NAME; unknown names stay as they are. */
package org.aldetec.util.property;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyRefResolver {

	private static final Pattern REF = Pattern.compile("\\$\\{(\\w+)\\}");

	private final Properties properties;

	public PropertyRefResolver(Properties properties) {
		this.properties = properties;
	}

	public String resolveRef(String value) {
		if (value == null) {
			return null;
		}
		Matcher m = REF.matcher(value);
		StringBuffer s = new StringBuffer();
		while (m.find()) {
			String v = properties != null ? properties.getProperty(m.group(1)) : null;
			m.appendReplacement(s, Matcher.quoteReplacement(v != null ? v : m.group()));
		}
		return m.appendTail(s).toString();
	}
}
