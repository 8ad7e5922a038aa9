/* Stand-in of the ETL engine's properties (the engine is not part of this code):
 * key=value lines in java.util.Properties form; a key given on several lines has several values. */
package org.aldetec.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ExProperties extends Properties {

	private final Map<Object, ArrayList<String>> values = new HashMap<Object, ArrayList<String>>();

	public void setProperties(String text) throws IOException {
		load(new StringReader(text));
	}

	/** Properties.load puts each line's entry through here. */
	public synchronized Object put(Object key, Object value) {
		if (!values.containsKey(key)) {
			values.put(key, new ArrayList<String>());
		}
		values.get(key).add(String.valueOf(value));
		return containsKey(key) ? get(key) : super.put(key, value);
	}

	/** @return the key's values in the order given, or null */
	public ArrayList<String> getValues(String key) {
		return values.get(key);
	}
}
