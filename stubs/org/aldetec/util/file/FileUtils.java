/* Stand-in of the ETL engine's file helper (the engine is not part of this code). */
package org.aldetec.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.aldetec.exception.AldetecRuntimeException;

public class FileUtils {

	/** The URL of a file URL or file name, relative ones resolved against the context URL. */
	public static URL getFileURL(URL contextURL, String fileURL) throws MalformedURLException {
		if (new File(fileURL).isAbsolute() || contextURL == null && !fileURL.matches("[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return new File(fileURL).toURI().toURL();
		}
		return new URL(contextURL, fileURL);
	}

	public static URL getFileURL(String fileURL) throws MalformedURLException {
		return getFileURL(null, fileURL);
	}

	/** The path of a file name or file URL, relative ones resolved against the context URL. */
	public static String getFile(URL contextURL, String fileURL) throws MalformedURLException {
		if (new File(fileURL).isAbsolute()) {
			return fileURL;
		}
		return contextURL != null ? new URL(contextURL, fileURL).getPath()
			: new File(fileURL.startsWith("file:") ? new URL(fileURL).getPath() : fileURL).getPath();
	}

	public static File getJavaFile(URL contextURL, String fileURL) {
		try {
			return new File(getFile(contextURL, fileURL));
		} catch (MalformedURLException e) {
			throw new AldetecRuntimeException(e);
		}
	}

	/** The whole content of a file or URL as text. */
	public static String getStringFromURL(URL contextURL, String fileURL, String charset) {
		try (InputStream in = getFileURL(contextURL, fileURL).openStream()) {
			return new String(in.readAllBytes(), charset);
		} catch (IOException e) {
			throw new AldetecRuntimeException("Cannot read " + fileURL, e);
		}
	}

	public static ReadableByteChannel getReadableChannel(URL contextURL, String fileURL) throws IOException {
		return Channels.newChannel(getFileURL(contextURL, fileURL).openStream());
	}

	/** A channel writing to a file, at its end when appending. */
	public static WritableByteChannel getWritableChannel(URL contextURL, String fileURL, boolean append) throws IOException {
		return new FileOutputStream(getFile(contextURL, fileURL), append).getChannel();
	}

	/** Closes each one that is not null. */
	public static void closeAll(Closeable... closeables) throws IOException {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				closeable.close();
			}
		}
	}
}
