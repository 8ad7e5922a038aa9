/* Stand-in of the ETL engine's properties helper (the engine is not part of this code). */
package org.aldetec.util.property;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import org.aldetec.exception.AldetecRuntimeException;

public class PropertiesUtils {

	/** @throws AldetecRuntimeException for text that is no properties text */
	public static Properties parseProperties(String text) {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(text));
		} catch (IOException | IllegalArgumentException e) {
			throw new AldetecRuntimeException("Cannot parse properties", e);
		}
		return properties;
	}
}
