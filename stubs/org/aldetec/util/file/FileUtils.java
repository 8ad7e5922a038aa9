/* Stand-in of the ETL engine's file helper (the engine is not part of this code). */
package org.aldetec.util.file;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtils {

	/** The path of a file name or file URL, relative ones resolved against the context URL. */
	public static String getFile(URL contextURL, String fileURL) throws MalformedURLException {
		if (new File(fileURL).isAbsolute()) {
			return fileURL;
		}
		return contextURL != null ? new URL(contextURL, fileURL).getPath()
			: new File(fileURL.startsWith("file:") ? new URL(fileURL).getPath() : fileURL).getPath();
	}
}
