/* Stand-in of the ETL engine's sandbox URL helper (the engine is not part of this code).
 * Sandboxes live on the engine's server, which is not here: no sandbox has a local file. */
package org.aldetec.util.file;

import java.net.URL;

public class SandboxUrlUtils {

	public static boolean isSandboxUrl(URL url) {
		return "sandbox".equals(url.getProtocol());
	}

	/** @return the local file URL of a sandbox URL, or null */
	public static URL toLocalFileUrl(URL url) {
		return null;
	}
}
