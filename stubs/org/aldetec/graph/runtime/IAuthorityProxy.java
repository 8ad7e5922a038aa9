/* Stand-in of the ETL engine's authority proxy (the engine is not part of this code):
 * the services the host grants a running graph; here only temporary files. */
package org.aldetec.graph.runtime;

import java.io.File;
import java.io.IOException;

import org.aldetec.exception.TempFileCreationException;

public class IAuthorityProxy {

	/** A new empty file in the system's temporary directory; the size hint is not used. */
	public File newTempFile(String prefix, String suffix, int allocationHint) throws TempFileCreationException {
		try {
			return File.createTempFile(prefix, suffix);
		} catch (IOException e) {
			throw new TempFileCreationException(e);
		}
	}
}
