/*
 * Replaces the process-wide default CommandMap with a MailcapCommandMap that is built, and later
 * creates content handlers, while a given class loader is the thread's context loader. This lets
 * mailcap lookup and handler loading see the loader that holds JavaMail.
 */
package com.welvatec.tordarel.b;

import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.MailcapCommandMap;

/**
 * Makes JavaMail's content handlers (text, html, multipart) usable when the
 * mail classes live in a plug-in's class loader rather than the one of the
 * thread that writes a message.
 */
public class MailcapCommandMapInstaller {

	/**
	 * Install a default command map that reads the mailcap files of the given
	 * class loader and loads their content handlers from it.
	 * 
	 * @param loader class loader holding JavaMail
	 */
	public static void install(final ClassLoader loader) {
		final Thread thread = Thread.currentThread();
		final ClassLoader previous = thread.getContextClassLoader();
		// The anonymous map is constructed while the given loader is the context loader. The
		// caller's own loader is restored in finally, even if construction fails.
		thread.setContextClassLoader(loader);
		try {
			CommandMap.setDefaultCommandMap(new MailcapCommandMap() {
				@Override
				public synchronized DataContentHandler createDataContentHandler(String mimeType) {
					// Handler creation happens later, on whatever thread writes a message. The
					// loader is therefore switched again for each call, and that thread's own
					// loader is restored in finally.
					final Thread t = Thread.currentThread();
					final ClassLoader old = t.getContextClassLoader();
					t.setContextClassLoader(loader);
					try {
						return super.createDataContentHandler(mimeType);
					} finally {
						t.setContextClassLoader(old);
					}
				}
			});
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
