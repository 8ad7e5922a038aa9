/* Stand-in of the ETL engine's file name iterator (the engine is not part of this code):
 * the files one file URL names; '*' and '?' in its last part match the files of that directory. */
package org.aldetec.util;

import java.io.File;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.aldetec.exception.ComponentNotReadyException;
import org.aldetec.graph.InputPort;
import org.aldetec.graph.dictionary.Dictionary;
import org.aldetec.util.file.FileUtils;

public class ReadableChannelIterator {

	private final URL contextURL;
	private final String fileURL;
	private final List<String> files = new ArrayList<String>();

	/** The input port (for port: URLs) is not used by this stand-in. */
	public ReadableChannelIterator(InputPort inputPort, URL contextURL, String fileURL) {
		this.contextURL = contextURL;
		this.fileURL = fileURL;
	}

	/** The dictionary (for dict: URLs) is not used by this stand-in. */
	public void setDictionary(Dictionary dictionary) {
	}

	public void init() throws ComponentNotReadyException {
		try {
			File file = new File(FileUtils.getFile(contextURL, fileURL));
			String name = file.getName();
			if (name.indexOf('*') < 0 && name.indexOf('?') < 0) {
				files.add(fileURL);
				return;
			}
			PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + name);
			String[] names = file.getParentFile().list();
			if (names == null) {
				throw new ComponentNotReadyException("No such directory: " + file.getParent());
			}
			Arrays.sort(names);
			for (String n : names) {
				if (matcher.matches(Paths.get(n))) {
					files.add(new File(file.getParentFile(), n).getPath());
				}
			}
		} catch (java.net.MalformedURLException e) {
			throw new ComponentNotReadyException("Bad file URL: " + fileURL, e);
		}
	}

	public Iterator<String> getFileIterator() {
		return files.iterator();
	}
}
